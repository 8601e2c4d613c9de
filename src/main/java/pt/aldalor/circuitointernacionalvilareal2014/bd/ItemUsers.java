/*
 * Holds one user row as strings, filled from a full constructor or from a back-office JSON object.
 * Unlike ItemParticipants, the setters apply no placeholders, so empty strings and the text "null"
 * are stored as given.
 */
package pt.aldalor.circuitointernacionalvilareal2014.bd;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemUsers {

	private String dorsal, name, id, time, classification, box, team;
	
	// Construtor vazio
	public ItemUsers() {
		this.dorsal 	= null;
		this.name   	= null;
		this.id 		= null;
		this.time	    = null;
		this.classification 	= null;
		this.box 		= null;
		this.team 		= null;
	}
		
	// Construtor completo
	public ItemUsers(String dorsal, String name, String id, String time, String classification, String box, String team) {
		super();
		this.dorsal 	= dorsal;
		this.name   	= name;
		this.id 		= id;
		this.time		= time;
		this.classification 	= classification;
		this.box 		= box;
		this.team 		= team;
	}
	
	// construtor JSONObject
	public ItemUsers(JSONObject n) throws JSONException{
		// Every key must be present, or getString throws JSONException. This class reads the team
		// from NOME_EQUIPA.
		setName(n.getString("NAME"));
		setBox(n.getString("X_VARCHAR_01"));
		setId(n.getString("IDENTIFICATION"));
		setDorsal(n.getString("DORSAL"));
		// classification is read from X_VARCHAR_02, the key that ItemParticipants stores as team.
		setClassification(n.getString("X_VARCHAR_02"));
		setTime(n.getString("TIMES"));
		setTeam(n.getString("NOME_EQUIPA"));
	}
	

	public String getDorsal() {
		return dorsal;
	}

	public void setDorsal(String dorsal) {
		this.dorsal = dorsal;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTime() {
		return time;
	}

	public String getTeam() {
		return team;
	}

	public void setTime(String time) {
		// Stored as given, including null, empty or the text "null".
		this.time = time;
	}

	public String getClassification() {
		return classification;
	}

	public void setClassification(String classification) {
		this.classification = classification;
	}

	public String getBox() {
		return box;
	}

	public void setBox(String box) {
		this.box = box;
	}

	public void setTeam(String team) {
		this.team = team;
	}
		
}
