/*
 * Holds one artist as plain strings, filled field by field through its setters by
 * BackOfficeRequest.getItemArtist before being stored.
 */
package pt.aldalor.circuitointernacionalvilareal2014.bd;

/**
 * An artist, as stored in the ARTISTS table.
 */
public class ItemArtist {

	/**
	 * imagelink and thumbnail are file names in the app's files dir, not addresses. imagelink is
	 * null when the row had no image, while thumbnail falls back to newsDefault.jpg.
	 */
	private String id, title, subtitle, description, url, imagelink, thumbnail;

	// Construtor vazio
	public ItemArtist() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImagelink() {
		return imagelink;
	}

	public void setImagelink(String imagelink) {
		this.imagelink = imagelink;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
}
