/*
 * Holds one participant's result row as strings, filled either from a full constructor or from a
 * back-office JSON object. The JSON constructor goes through the setters, so setTime and
 * setClassification replace an empty or "null" value with placeholder text. The full constructor
 * assigns fields directly and applies no placeholders.
 */
package pt.aldalor.circuitointernacionalvilareal2014.bd;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemParticipants {

	/**
	 * box holds the prov argument, or X_VARCHAR_01 when built from JSON.
	 */
	private String dorsal, name, bi, time, team, box, classification;
	
	// Construtor vazio
	public ItemParticipants() {
		this.dorsal 	= null;
		this.name   	= null;
		this.bi 		= null;
		this.time		= null;
		this.team 		= null;
		this.box 		= null;
		this.classification = null;
	}
		
	// Construtor completo
	public ItemParticipants(String dorsal, String name, String bi, String time, String team, 
							String prov, String classification) {
		super();
		this.dorsal 	= dorsal;
		this.name   	= name;
		this.bi 		= bi;
		this.time		= time;
		this.team 		= team;
		this.box 		= prov;
		this.classification = classification;
	}
	
	// construtor JSONObject
	public ItemParticipants(JSONObject n) throws JSONException{
		// getString throws JSONException for any missing key, so all seven keys are required. A
		// JSON null is read as the text "null".
		setName(n.getString("NAME"));
		setBox(n.getString("X_VARCHAR_01"));
		setBi(n.getString("IDENTIFICATION"));
		setDorsal(n.getString("DORSAL"));
		setTeam(n.getString("X_VARCHAR_02"));
		setTime(n.getString("TIMES"));
		setClassification(n.getString("POSITION"));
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

	public String getBi() {
		return bi;
	}

	public void setBi(String bi) {
		this.bi = bi;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		// time must not be null, or equals throws. An empty value or "null" becomes
		// "000:00:00:00".
		if(time.equals("") || time.equals("null")){
			this.time = "000:00:00:00";
		}
		else{
			this.time = time;
		}
	}

	public String getTeam() {
		return team;
	}

	public void setTeam(String team) {
		this.team = team;
	}

	public String getBox() {
		return box;
	}

	public void setBox(String box) {
		this.box = box;
	}

	public String getClassification() {
		return classification;
	}

	public void setClassification(String classification) {
		// classification must not be null. An empty value or "null" becomes "N/A".
		if(classification.equals("") || classification.equals("null")){
			this.classification = "N/A";
		}
		else{
			this.classification = classification;
		}
	}
		
}
