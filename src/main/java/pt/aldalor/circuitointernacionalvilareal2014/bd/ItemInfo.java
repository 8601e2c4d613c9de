/*
 * Holds one information item as plain strings, built by BackOfficeRequest.getItemInfo and stored
 * or updated in the info table. It is Serializable, so a whole item can travel in an Intent extra.
 */
package pt.aldalor.circuitointernacionalvilareal2014.bd;

/**
 * An information row of a theme, as stored in the INFO table.
 */
public class ItemInfo implements java.io.Serializable {

	/**
	 * imageLink and thumbnail are file names in the app's files dir, or null when the row had no
	 * image. theme is already mapped by BackOfficeRequest.theme to the name the screens look up.
	 */
	private String title, id, description, url, imageLink, theme, subcategory, thumbnail;

	// Construtor vazio
	public ItemInfo() {
	}

	// Construtor completo
	public ItemInfo(String title, String description, String url, String imageLink, String theme, String id, String subcategory, String thumbnail) {
		// The parameters come in the order title, description, url, imageLink, theme, id,
		// subcategory, thumbnail, which differs from the field order, so callers must keep to it.
		this.title = title;
		this.description = description;
		this.url = url;
		this.imageLink = imageLink;
		this.theme = theme;
		this.id = id;
		this.subcategory = subcategory;
		this.thumbnail = thumbnail;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getImageLink() {
		return imageLink;
	}

	public void setImageLink(String imageLink) {
		this.imageLink = imageLink;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getSubcategory() {
		return subcategory;
	}

	public void setSubcategory(String subcategory) {
		this.subcategory = subcategory;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
}
