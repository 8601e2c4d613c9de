/*
 * Holds one map point as plain strings, built by BackOfficeRequest.getPointsByEvent and stored as
 * a whole list.
 */
package pt.aldalor.circuitointernacionalvilareal2014.bd;

/**
 * A point of interest of the map, as stored in the POINTS table.
 */
public class ItemPoint {

	/**
	 * Latitude and longitude stay as the text received and are not parsed here. imageLink is
	 * always "point<n>.png", with n the row's position in the answer, even when no such file was
	 * written.
	 */
	private String latitude, longitude, descricao, imageLink, url;

	// Construtor vazio
	public ItemPoint() {
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getImageLink() {
		return imageLink;
	}

	public void setImageLink(String imageLink) {
		this.imageLink = imageLink;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
