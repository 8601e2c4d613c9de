/*
 * Holds one agenda entry as plain strings, used as the row type between the back office code and
 * the agenda table. It is Serializable, so it can be passed whole in an Intent extra or a Bundle.
 */
package pt.aldalor.circuitointernacionalvilareal2014.bd;

import java.io.Serializable;

/**
 * An agenda entry, as stored in the AGENDA table.
 */
public class ItemAgenda implements Serializable {

	private String title, id, description, data, time;

	// Construtor vazio
	public ItemAgenda() {
	}

	// Construtor completo
	public ItemAgenda(String title, String description, String data, String time, String id) {
		// The parameters come in the order title, description, data, time, id, unlike the fields.
		// From the back office, data is the day as MM-dd and time the HOUR text.
		this.title = title;
		this.description = description;
		this.data = data;
		this.time = time;
		this.id = id;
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

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
