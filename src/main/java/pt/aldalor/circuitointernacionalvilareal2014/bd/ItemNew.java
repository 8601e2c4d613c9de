/*
 * Holds one news item as plain strings, built by BackOfficeRequest.getItemNew and stored in or
 * updated from the news table. The full constructor fills the content fields, while read and
 * created are set apart through their setters.
 */
package pt.aldalor.circuitointernacionalvilareal2014.bd;

/**
 * A news item as stored in the NEWS table. created is the back office's CREATED date, stored as LAST_UPDT.
 */
public class ItemNew {

	/**
	 * imagelink is filled only when the item is fetched one by one with its full image, and is
	 * null otherwise. thumbnail falls back to newsDefault.jpg when the row has no small image.
	 */
	private String id, title, subtitle, description, url, imagelink, thumbnail, read, created;

	// Construtor vazio
	public ItemNew() {
	}

	// Construtor completo
	public ItemNew(String id, String title, String subtitle, String description, String url, String imagelink, String thumbnail) {
		// read and created stay null here; getItemNew sets created right after construction.
		this.id = id;
		this.title = title;
		this.subtitle = subtitle;
		this.description = description;
		this.url = url;
		this.imagelink = imagelink;
		this.thumbnail = thumbnail;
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

	public String getRead() {
		return read;
	}

	public void setRead(String read) {
		this.read = read;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}
}
