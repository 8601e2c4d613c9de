/*
 * Shows a settings screen where the user picks one of three trace visibility options and says
 * whether they are a participant with a numeric frontal, all kept in the MKMakinas preferences.
 * onCreate loads the stored choice and participant state, builds a BackOfficeRequest whose
 * onTokenResponse does the saving, then calls setLayout to tick the matching checkboxes. Clicks go
 * through onCheckboxClicked, which keeps the trace boxes and the participant boxes mutually
 * exclusive and updates traceChoosed and isParticipant. The save button calls BO.getToken; in
 * onTokenResponse the frontal, trace choice and participant flag are written, putUser gets the
 * choice, and the screen closes, opening Mapa first when afterMapa is set.
 */
package pt.aldalor.circuitointernacionalvilareal2014;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemNew;
import pt.aldalor.circuitointernacionalvilareal2014.services.BackOfficeRequest;

public class LoginTrace extends Activity {

	private CheckBox checkYes, checkEmail, checkNo, checkSim, checkNao;
	/**
	 * These three values are stored under TRACEVISIBLE and passed to putUser; traceChoosed uses -1
	 * for no choice yet.
	 */
	private static final int TRACE_VISIBLE =0;
	private static final int TRACE_VISIBLE_EMAIL =1;
	private static final int TRACE_NOT_VISIBLE =2;
	/**
	 * Stays -1 until a choice is restored from preferences or a trace box is checked; while it is
	 * -1 both back and save do nothing.
	 */
	private int traceChoosed;
	private boolean isParticipant;
	private EditText editSearch;
	private BackOfficeRequest BO;
	private SharedPreferences preferences;
	/**
	 * True only when the starting intent carries afterMapa true; then leaving by save or back
	 * opens Mapa.
	 */
	private boolean afterMapa;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_trace);
		this.preferences = getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		traceChoosed = preferences.getInt("TRACEVISIBLE", -1 );

		// A nonzero stored frontal is what marks the user as a participant, so a stored 0 restores
		// the Nao box instead.
		isParticipant = preferences.getInt("FRONTAL", 0)!=0;
		Log.w("LoginTrace ", "Sou participante? "+isParticipant);
		Log.w("LoginTrace", " O meu frontal é :"+preferences.getInt("FRONTAL", 0));

		Bundle extras = getIntent().getExtras(); 
		if(extras !=null)
		{
			afterMapa = extras.getBoolean("afterMapa");
		}
		else{
			afterMapa =false;
		}
		Log.w("LoginTrace", " afterMapa - "+afterMapa);

		// Of the callbacks overridden here only onTokenResponse has a body, so it holds all the
		// saving work; every other response is ignored.
		BO = new BackOfficeRequest(this) {

			@Override
			protected void onTokenResponse() {
				Log.w("LoginTrace", ""+traceChoosed);
				SharedPreferences.Editor editor ;
				// editSearch is assigned whenever checkSim is checked, either when restoring in
				// setLayout or on click. checkEditTitle gives null for empty or all-space text,
				// which stores 0 instead. Only a number of one to nine digits is read, so parseInt
				// always succeeds; other text, a longer number too, stores 0.
				if(checkSim.isChecked() && checkEditTitle(editSearch)!=null
						&& checkEditTitle(editSearch).matches("[0-9]{1,9}")){
					Log.w("LoginTrace", "valor do meu frontal antes de converter : "+
							checkEditTitle(editSearch));
					int frontal = Integer.parseInt(checkEditTitle(editSearch));
					editor =preferences.edit();
					editor.putInt("FRONTAL", frontal);
					editor.commit();
					Log.w("LoginTrace", "valor do meu frontal : "+ frontal);
				}else{
					Log.w("LoginTrace", "Nao tenho frontal");
					editor =preferences.edit();
					editor.putInt("FRONTAL", 0);
					editor.commit();
				}
				// putUser gets the value still held in traceChoosed, which the save button has
				// already checked is above -1.
				BO.putUser(traceChoosed);
				editor =preferences.edit();
				editor.putInt("TRACEVISIBLE", traceChoosed);
				editor.putBoolean("PARTICIPANTE" ,isParticipant );
				editor.commit();
				// With afterMapa set, Mapa is started before this screen closes; otherwise the
				// screen just closes.
				if(afterMapa){
					Intent intent = new Intent(LoginTrace.this, Mapa.class);
					startActivity(intent);
					finish();
				}
				else{					
					finish();
				}

			}

			@Override
			protected void getUserOrError(String id) {
				// NOTHING HERE

			}

			@Override
			protected void getMyFriends(JSONArray friendsJsonArray) {
				// NOTHING HERE

			}

			@Override
			protected void getUserByEmail(JSONObject userJson) {
				// NOTHING HERE

			}

			@Override
			protected void getPublicUsers(JSONArray usersArray) {
				// NOTHING HERE

			}

			@Override
			protected void getMyNews(JSONArray newsJson) {
				// NOTHING HERE

			}

			@Override
			protected void getANew(ItemNew item) {
				// NOTHING HERE

			}

			@Override
			protected void getError() {
				// NOTHING HERE

			}
		};

		setLayout();
	}

	/*we don't allow the user to go to back up press just like that
	 * if user presses this button and has previous choice of trace 
	 * (=traceChoosed >-1) it goes to back up press, if not doesn't
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// With no stored or picked trace choice the press is swallowed, so a choice is needed
		// before leaving; otherwise the default handling closes the screen and afterMapa then
		// opens Mapa.
		if(traceChoosed>-1){
			super.onBackPressed();
			if(afterMapa){
				Intent intent = new Intent(LoginTrace.this, Mapa.class);
				startActivity(intent);
				finish();
			}
		}

	}

	/**
	 * Looks up a checkbox and routes its clicks to onCheckboxClicked, so all five boxes share one
	 * handler; the id must exist in login_trace, or setOnClickListener fails on null.
	 */
	private CheckBox getCheckBox(int id)
	{
		CheckBox cb = (CheckBox) findViewById(id);
		cb.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Perform action on clicks, depending on whether it's now checked
				onCheckboxClicked((CheckBox) v);
			}
		});
		return cb;
	}

	private void setLayout() {

		// first we verify which checkbox is selected
		checkYes =  getCheckBox(R.id.logintrace_checkyes);
		checkEmail =  getCheckBox(R.id.logintrace_checkemail);
		checkNo =  getCheckBox(R.id.logintrace_checkno);

		checkSim =  getCheckBox(R.id.logintrace_checksim);
		checkNao =  getCheckBox(R.id.logintrace_checknao);

		// Restores the saved trace: 0 ticks checkYes, 1 ticks checkEmail, and 2 or any other value
		// above -1 ticks checkNo. setChecked does not fire the click listener, so traceChoosed
		// keeps the loaded value.
		if( traceChoosed > -1)
		{
			if(traceChoosed == TRACE_VISIBLE) checkYes.setChecked(true);
			else if (traceChoosed == TRACE_VISIBLE_EMAIL) checkEmail.setChecked(true);
			else checkNo.setChecked(true);
		}
		// Restoring a participant also shows the frontal field filled with the stored number,
		// which assigns editSearch before onTokenResponse reads it.
		if(isParticipant){
			checkSim.setChecked(true);
			LinearLayout searchUserETL = (LinearLayout) findViewById(R.id.logintrace_searchFrontal);
			searchUserETL.setVisibility(View.VISIBLE);
			editSearch = (EditText) searchUserETL.findViewById(R.id.lp_popup_searchName);
			editSearch.setText(""+preferences.getInt("FRONTAL", 0));

		}else{
			checkNao.setChecked(true);
		}
		Button saveButton = (Button) findViewById(R.id.logintrace_savebutton);
		saveButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.w("LoginTrace", "traceChoosed"+traceChoosed);

				// The dialog appears only when all five boxes are unchecked, which can happen
				// after unchecking Sim, since that does not tick Nao.
				if (!checkEmail.isChecked() && !checkYes.isChecked() && !checkNo.isChecked() && !checkSim.isChecked()&& !checkNao.isChecked()  ) {
					// User didn't choose an option, so ask them to pick one

					final Dialog noOption = new Dialog(LoginTrace.this);
					noOption.requestWindowFeature(Window.FEATURE_NO_TITLE);
					noOption.setContentView(R.layout.option_choice);
					noOption.setCancelable(true);

					Button ok = (Button) noOption.findViewById(R.id.Ok_button);
					ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							noOption.dismiss();
						}
					});

					noOption.show();

				}else{
					// If some boxes are ticked but traceChoosed is still -1, as when only a
					// participant box is ticked, the press does nothing.
					if(traceChoosed >-1 ){

						BO.getToken();
					}
				}
			}
		});
	}

	private void onCheckboxClicked(CheckBox v){
		// Is the view now checked?
		boolean checked = v.isChecked();
		LinearLayout searchUserETL;
		// Check which checkbox was clicked
		switch(v.getId()) {
		case R.id.logintrace_checkyes:
			// Yes, Email and No act as one radio group: checking one clears the other two, while
			// unchecking one leaves traceChoosed at its old value.
			if (checked){
				traceChoosed=TRACE_VISIBLE;
				checkEmail.setChecked(false);
				checkNo.setChecked(false);
			}
			break;
		case R.id.logintrace_checkemail:
			if (checked){
				traceChoosed=TRACE_VISIBLE_EMAIL;
				checkYes.setChecked(false);
				checkNo.setChecked(false);
			}
			break;
		case R.id.logintrace_checkno:
			if (checked){
				traceChoosed=TRACE_NOT_VISIBLE;
				checkEmail.setChecked(false);
				checkYes.setChecked(false);
			}
			break;
		case R.id.logintrace_checksim:
			if(checked){
				checkNao.setChecked(false);
				isParticipant =true;
				searchUserETL = (LinearLayout) findViewById(R.id.logintrace_searchFrontal);
				searchUserETL.setVisibility(View.VISIBLE);

				editSearch = (EditText) searchUserETL.findViewById(R.id.lp_popup_searchName);

				// The field switches to number input here. A stored frontal of 0 is not copied in,
				// so the field keeps whatever it already held.
				editSearch.setInputType(InputType.TYPE_CLASS_NUMBER);
				if(preferences.getInt("FRONTAL", 0)!=0)
				{	Log.w("LoginTrace", "valor do meu frontal quando carrego no sou particpante : "+
						preferences.getInt("FRONTAL", 0));
				editSearch.setText(""+preferences.getInt("FRONTAL", 0));
				}
			}
			else
			{
				// Unchecked, the number goes, so the user is no longer a participant either.
				isParticipant =false;
				searchUserETL = (LinearLayout) findViewById(R.id.logintrace_searchFrontal);
				searchUserETL.setVisibility(View.GONE);
			}
			break;
		case R.id.logintrace_checknao:
			if(checked){
				isParticipant =false;
				checkSim.setChecked(false);
				searchUserETL = (LinearLayout) findViewById(R.id.logintrace_searchFrontal);
				searchUserETL.setVisibility(View.GONE);

			}		
			break;
		default:
			traceChoosed=TRACE_NOT_VISIBLE;
			break;
		}
	}
	/**
	 * Returns the text with its trailing spaces dropped, or null for empty or all-space text; for
	 * example "12  " splits to ["12"] and returns "12", while "   " splits to an empty array and
	 * returns null.
	 */
	private String checkEditTitle(EditText titleEdit) {
		String finalTitle;
		if (titleEdit.getText() != null) {
			finalTitle = titleEdit.getText().toString();
			if (finalTitle != null) {

				// split drops trailing empty strings, so leading and inner spaces survive the
				// rejoin below: " 1 2 " splits to ["", "1", "2"] and becomes " 1 2".
				String[] aux = finalTitle.split(" ");
				if (!finalTitle.equals("") && aux.length > 0) {

					if (finalTitle.contains(" ")) {
						String title = "";
						for (int i = 0; i < aux.length - 1; i++) {
							title += aux[i] + " ";
						}
						title += aux[aux.length - 1];

						finalTitle = title;
					}
					return finalTitle;
				}
			}
		}
		return null;
	}
}
