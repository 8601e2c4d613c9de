/*
 * Shows the event circuit on a satellite map, with points of interest and periodically refreshed
 * markers for the user's friends, and lets a registered user start or stop a background trace
 * service. onCreate reads the GPX track into points, builds the map and circuit polygon, then
 * wires the buttons. onResume restarts the friend refresh cycle each time the activity comes back.
 * A repeating timer drives a progress bar and, about every TIME_GPS seconds, asks the back office
 * for a token; the back-office callbacks then fetch friends and turn each one into a single marker
 * per username. Settings such as inService, polygonVisible, TIME_GPS and DATA_FIM are shared
 * through the MKMakinas preferences.
 */
package pt.aldalor.circuitointernacionalvilareal2014;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import pt.aldalor.circuitointernacionalvilareal2014.bd.BDHelper;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemNew;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemPoint;
import pt.aldalor.circuitointernacionalvilareal2014.services.BackOfficeRequest;

/**
 * Map screen activity. Its fields are shared by the lifecycle callbacks, the button listeners, the
 * timer ticks posted with runOnUiThread and the back-office callbacks.
 */
public class Mapa extends FragmentActivity {
	// members
	protected static final String TAG = "MAPA";	
	private GoogleMap mMap;

	/**
	 * Seconds counted in the current refresh cycle. startTimer resets it, and the progress bar
	 * shows it modulo 60.
	 */
	private int countTimer;
	/**
	 * Null when no refresh cycle is running. onPause cancels and clears it, so onResume never adds
	 * a second timer to one that is still running.
	 */
	private Timer timerProgressBar;
	/**
	 * Wait dialog. It is dismissed by the first location update, by onPause or by the offline
	 * branch of onResume, and the location listener only zooms while it is non-null.
	 */
	private ProgressDialog progress;
	private ProgressBar progressBar;
	/**
	 * Whether the trace service counts as running. It is mirrored to the inService preference so
	 * the trace button shows the right icon after the activity is recreated.
	 */
	private boolean inService;
	
	private Polygon polygon;
	/**
	 * Circuit visibility. It is persisted as polygonVisible and applied again to each new polygon.
	 */
	private boolean polygonVisible;
	/**
	 * Fixed rectangle the camera fits when the circuit is shown or when the first location update
	 * arrives.
	 */
	private LatLngBounds bounds;
	/**
	 * Track points from the GPX file. The list is empty if the file could not be read, and it is
	 * reused whenever the polygon is redrawn.
	 */
	private List<LatLng> points;
	private BDHelper db;
	
	private Intent traceService;

	private SharedPreferences preferences;
	
	private BackOfficeRequest BO;
	/**
	 * Last non-empty friend list. An empty response keeps the previous list, so the markers are
	 * redrawn from it.
	 */
	private JSONArray friends;
	/**
	 * One marker per username, so a new position replaces the old marker instead of adding a
	 * second one.
	 */
	private Map<String, Marker> markers;
	
	private static final String defaultCircle = "Maps/circle_ina.png";
	/**
	 * Asset icons keyed by a friend's COLOUR value. defaultCircle is used instead for friends
	 * whose FLAG is not 1.
	 */
	private static final Map<String, String> circles = createCircles();

	private static Map<String, String> createCircles() {
		Map<String, String> result = new TreeMap<String, String>();
		result.put("YELLOW", "Maps/circle0.png");
		result.put("ORANGE", "Maps/circle1.png");
		result.put("RED", "Maps/circle2.png");
		result.put("PURPLE", "Maps/circle3.png");
		result.put("BROWN", "Maps/circle4.png");
		result.put("GREEN", "Maps/circle5.png");
		result.put("DARKGREEN", "Maps/circle6.png");
		result.put("BLUE", "Maps/circle7.png");
		result.put("DARKBLUE", "Maps/circle8.png");

		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapa);

		// shared preferences stores data to be used in running process
		preferences = getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		// Restores the last toggle of the trace button, also after the activity was recreated.
		inService = preferences.getBoolean("inService", false);
		// <service> maintenance and notification
		traceService = new Intent(this, TraceService.class);
		
		// Stays up until the first location update, when the listener in setUpMap zooms the camera
		// and dismisses it.
		progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		progress.setContentView(R.layout.wait);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setBackgroundColor(Color.WHITE);
		
		// TIME_GPS sets both the bar's range and, in startTimer, the tick at which a refresh
		// fires. Both places default to 15, so the two stay aligned.
		if (preferences.getString("TIME_GPS", null) != null) {
			progressBar.setMax(Integer.parseInt(preferences.getString("TIME_GPS", null)));
		} else {
			progressBar.setMax(15);
		}
		progressBar.setProgress(0);
		
		polygonVisible = preferences.getBoolean("polygonVisible", false);

		friends = new JSONArray();
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		navigationBar();
		// points must be loaded before setUpMap, because the polygon is built from them.
		// getCoordinatesGPX catches its own errors, so a missing GPX file leaves points empty
		// instead of reaching this catch.
		try {
			getCoordinatesGPX();
			setUpMap();
			setUpPointsOfInterest();
		} catch (Exception e) {
			showInternetDialog();
		}
		// Runs even when map setup failed, so the buttons exist behind the no-internet dialog.
		setLayout();
	}
	
	/**
	 * Ticks once a second after a one-second delay. Each tick is moved to the UI thread because it
	 * touches views and BO. With TIME_GPS 15, the tick showing 16 calls BO.getToken, and then this
	 * timer is cancelled and a fresh one is started.
	 */
	private void startTimer(){
		countTimer = 0;
		timerProgressBar = new Timer();
		timerProgressBar.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Mapa.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {				
						// The modulo keeps the bar value in 0..59, so a refresh can only fire
						// while TIME_GPS + 1 is below 60.
						int value = countTimer % 60;
						progressBar.setProgress(value);
						Log.w("Mapa", "progressBar - " + value);
						// Worked case for the first cycle: ticks show 0, 1, ..., 16, so the
						// refresh comes on the 17th tick. BO is assigned right after startTimer in
						// startShowTraceUsers, well before this tick.
						if(value == (Integer.parseInt(preferences.getString("TIME_GPS", "15"))+1)){				
							BO.getToken();	
							if(timerProgressBar != null){
								timerProgressBar.cancel();
							}
							timerProgressBar = null;
							progressBar.setProgress(0);
							// The countTimer++ below still runs after startTimer zeroes the
							// counter, so the next cycle's first tick shows 1 and reaches 16 after
							// 16 ticks.
							startTimer();
						}
						countTimer++;
					}
				});
			}
		}, 1000, 1000);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();	
		Log.w("Mapa", "estou no onresume");
		// This reads the key again with default true, so a key that was never saved ends up shown
		// once the activity resumes.
		polygonVisible = preferences.getBoolean("polygonVisible", true);
		
		if(isOnline()){
			Log.w("Mapa", "estou com net no onresume");
			// FIRSTTIMEMAP is set to false before the tutorial opens, so the tutorial appears only
			// on the first online resume.
			if(preferences.getBoolean("FIRSTTIMEMAP", true)){
				Log.w("FIRSTIMEMAP", "ENTREI PELA PRIMEIRA VEZ");
				SharedPreferences.Editor editPr = preferences.edit();
				editPr.putBoolean("FIRSTTIMEMAP", false);
				editPr.commit();
				final Dialog tutorialDialog = new Dialog(this);
				tutorialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				tutorialDialog.setContentView(R.layout.tutorial);
				TextView endEventDateText = (TextView) tutorialDialog.findViewById(R.id.EndEventDate);
				// convertDateToString may return null, and string concatenation turns that into
				// the text null.
				endEventDateText.setText(endEventDateText.getText() + convertDateToString());

				tutorialDialog.setCancelable(true);
				tutorialDialog.show();
				tutorialDialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						tutorialDialog.dismiss();
					}
				});
				
			}
			
			// Runs on every online resume: it clears old friend markers and starts a new timer.
			// onPause has already cancelled the previous timer.
			startShowTraceUsers();
		}else{
			Log.w("Mapa", "estou sem net");
			if (progress != null) {
				progress.dismiss();
			}
			showInternetDialog();
		}
		// Called after startShowTraceUsers because removeMarkers clears every map marker, points
		// of interest included, and this call redraws them.
		setUpPointsOfInterest();

		// polygon stays null until setUpMap has drawn it, for example when no map was obtained.
		if (polygon != null) {
			polygon.setVisible(polygonVisible);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (progress != null) {
			progress.dismiss();
		}
		// Cancelling here keeps timers from piling up, because onResume always starts a new one.
		if(timerProgressBar != null){
			timerProgressBar.cancel();
			timerProgressBar = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * GoogleMap.clear removes every marker and shape, the circuit included, so the polygon is
	 * rebuilt from points with the stored visibility. The markers map still holds the removed
	 * handles; startShowTraceUsers replaces it right after this call.
	 */
	private void removeMarkers() {
		// Remove all markers and overlays from the map
		mMap.clear();

		// circuito por cima das coordenadas - desenhar circuito no mapa
		polygon = mMap.addPolygon(new PolygonOptions().addAll(points)
				.fillColor(0x33FFFFFF).strokeColor(Color.RED).strokeWidth(3));
		polygon.setVisible(polygonVisible);
	}

	/**
	 * True while the active network is connected or still connecting. False when there is no
	 * active network.
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	// NAV BAR
	private void navigationBar() {
		TextView tv = (TextView) findViewById(R.id.titlenavigationBar);
		tv.setText(R.string.mapa_name);

	}

	/**
	 * Adds the mapa_button layout on top of the map view and wires the buttons by state. A
	 * registered user who is online before the end date gets help, follow-me and trace. An
	 * unregistered user gets only a register button. After the end date, or when offline, every
	 * action except the circuit toggle is disabled.
	 */
	private void setLayout() {
		RelativeLayout rel_btn = null;
		Button bt = null;

		View vie = findViewById(R.id.map);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rel_btn = (RelativeLayout) layoutInflater.inflate(R.layout.mapa_button,null);
		((ViewGroup) vie).addView(rel_btn);

		final Button buttonTrace = (Button) findViewById(R.id.buttonTrace);
		if (inService) {
			buttonTrace.setBackgroundResource(R.drawable.bt_coord_act);
		} else {
			buttonTrace.setBackgroundResource(R.drawable.bt_coord);
		}
		
		// A null layout makes getButton search the activity's own layout instead of the overlay.
		Button btRegister = getButton(null, R.id.mapa_button_register);
		Button btListPeople = getButton(rel_btn, R.id.buttonShowTrace);
		Button btFollowMe = getButton(rel_btn, R.id.buttonFollowMe);
		
		if (dateEventPassed() != true && isOnline()) {
			if (preferences.getBoolean("REGISTADO", false) == true) {
				btRegister.setText("");			            

				// Shrinks the register button to a 25 by 25 help icon. LayoutParams sizes are in
				// pixels.
				LayoutParams lp = btRegister.getLayoutParams();
				lp.width = 25;
				lp.height = 25;
				btRegister.setLayoutParams(lp);
				btRegister.setBackgroundResource(R.drawable.xml_icon_help);
				
				
				btRegister.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final Dialog tutorialDialog = new Dialog(Mapa.this);
						tutorialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						tutorialDialog.setContentView(R.layout.tutorial);
						TextView endEventDateText = (TextView) tutorialDialog.findViewById(R.id.EndEventDate);
						endEventDateText.setText(endEventDateText.getText() + convertDateToString());
						
						tutorialDialog.setCancelable(true);
						tutorialDialog.show();
						tutorialDialog.setOnCancelListener(new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								tutorialDialog.dismiss();
							}
						});
					}
				});
				
				//Follow Me

				btFollowMe.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("SimpleDateFormat")
					public void onClick(View v) {
						// The link ends with today's yyyyMMdd string followed by that number plus
						// the user id. With user id 7, the second part is the eight-digit date
						// value increased by 7, which still fits in an int. User id 0 is used when
						// none is stored.
						String date = new SimpleDateFormat("yyyyMMdd").format(Calendar
								.getInstance().getTime());
						int userid = preferences.getInt("MYUSERID", 0);
						Log.w("Mapa", "" + userid);
						Log.w("Mapa", "" + date);
						
						String msg = getString(R.string.FollowMeDesc)
								+ getString(R.string.FollowMeLink)+ date
									+ (Integer.parseInt(date) + userid)
									+ "?event_id="
									+ "1012";
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] { "" });
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.title_and_app));
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
						emailIntent.setType("message/rfc822");
						// The second setType replaces the first, so the intent goes out as
						// plain/text.
						emailIntent.setType("plain/text");
						// If no app can handle the send, the exception is swallowed and nothing is
						// shown.
						try {
							startActivity(Intent.createChooser(emailIntent,
									getString(R.string.info_mail_chooser)));
						} catch (ActivityNotFoundException ex) {
							
						}
					}
				});
				
				//Traçado
				
				buttonTrace.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A TRACEVISIBLE value of 2, which is also the default when unset, sends
						// the user to LoginTrace instead of toggling the trace.
						if (preferences.getInt("TRACEVISIBLE", 2) != 2) {
							if (!inService) {
								// Schedules the service through the alarm before inService flips.
								// checkGPS only prompts the user and does not block the start.
								startNotification();

								inService = true;
								checkGPS();
								buttonTrace.setBackgroundResource(R.drawable.bt_coord_act);
							} else {
								if (traceService != null) {
									stopService(traceService);
								}

								buttonTrace.setBackgroundResource(R.drawable.bt_coord);

								inService = false;						
							}
							// Persisted on both paths so that onCreate and showInternetDialog see
							// the current state.
							SharedPreferences.Editor editPr = preferences.edit();
							editPr.putBoolean("inService", inService);
							editPr.commit();	
						} else {
							Intent intent = new Intent(Mapa.this, LoginTrace.class);
							startActivity(intent);
							Log.w("MAPA", "SHOW POPUP A DIZER QUE TEM QUE PERMITIR TRACE");
						}
					}
				});
			} else {
				buttonTrace.setVisibility(Button.INVISIBLE);
				btListPeople.setVisibility(Button.INVISIBLE);
				btFollowMe.setVisibility(Button.INVISIBLE);
				btRegister.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(Mapa.this, Login.class);
						intent.putExtra("afterMapa", true);
						startActivity(intent);
						// The map is finished after Login starts. afterMapa is an extra passed to
						// Login.
						Mapa.this.finish();
					}
				});
			}
			btListPeople.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Replaces progress with a new wait dialog. onPause dismisses it once
					// ListPeople covers this activity, and because progress is non-null again, the
					// next location update also re-zooms the camera.
					progress = new ProgressDialog(Mapa.this);
					progress.setIndeterminate(true);
					progress.setCancelable(false);
					progress.show();
					progress.setContentView(R.layout.wait);

					Intent intent = new Intent(Mapa.this, ListPeople.class);
					startActivity(intent);
				}
			});

		} else {
			progressBar.setBackgroundColor(Color.GRAY);
			
			buttonTrace.setEnabled(false);
			buttonTrace.setVisibility(Button.INVISIBLE);
			btRegister.setEnabled(false);
			btListPeople.setEnabled(false);
			btListPeople.setVisibility(Button.INVISIBLE);
			btFollowMe.setEnabled(false);
			btFollowMe.setVisibility(Button.INVISIBLE);
			// Offline before the end date, the controls are only greyed out. After the end date,
			// the trace service is also stopped and the end dialog is shown.
			if(dateEventPassed()){
				btRegister.setVisibility(Button.INVISIBLE);
				// traceService is set in onCreate, so this branch stops the service on every load
				// after the end date.
				if (traceService != null) {
					stopService(traceService);
					inService = false;
				}
				showDatePassedDialog();				
			}		
		}

		// The circuit toggle is wired in every state. Showing the circuit also fits the camera to
		// bounds.
		bt = getButton(rel_btn, R.id.buttonShowCircuit);
		bt.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				if (polygon != null) {
					if (polygonVisible) {
						polygonVisible = false;
						polygon.setVisible(false);
					} else {
						polygonVisible = true;
						polygon.setVisible(true);
						mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
					}
					SharedPreferences.Editor editPr = preferences.edit();
					editPr.putBoolean("polygonVisible", polygonVisible);
					editPr.commit();
				}
			}
		});
	}
	
	/**
	 * The dialog is not cancelable, so only its OK button closes it, and the activity stays open.
	 */
	private void showDatePassedDialog(){

		final Dialog datePassed = new Dialog(Mapa.this);
		datePassed.requestWindowFeature(Window.FEATURE_NO_TITLE);
		datePassed.setContentView(R.layout.end_event);

		TextView msg = (TextView) datePassed.findViewById(R.id.errorMessage);
		msg.setText(msg.getText() + " Data de fim do evento : " + convertDateToString());
		datePassed.setCancelable(false);				

		// Ok
		Button ok = (Button) datePassed.findViewById(R.id.end_event_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				datePassed.dismiss();
			}
		});
		// show
		datePassed.show();	
		
	}

	/**
	 * Parses DATA_FIM as yyyy-MM-dd, which yields midnight at the start of that day, and compares
	 * it with the current time. Any moment after that midnight compares as later, so the end day
	 * itself already counts as passed. A value that does not parse makes the method return false.
	 */
	private boolean dateEventPassed(){
		preferences = getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		//Data de fim do evento, formato : yyyy-mm-dd
		String data_fim = preferences.getString("DATA_FIM", "2014-06-31");
		boolean passed = false;
    	DateFormat df = new SimpleDateFormat("yyyy-MM-dd"); 
    	
    	//Data de hoje
		Date today = new Date();
		df.format(today);
		
		Log.w("data", "Hoje formatado: " + today);
		Log.w("data", "Data fim do servidor = " + data_fim);
		
		try {
			//formatar data do servidor
			df = new SimpleDateFormat("yyyy-MM-dd");
			Date data_fim_formatada = df.parse(data_fim);
			
			Log.w("data", "data_fim formatada= " + data_fim_formatada);
			// A positive result means the current time is later than the parsed end date.
			int datee = today.compareTo(data_fim_formatada);
			Log.w("data", ""+datee);
			//caso a data de hoje seja superior à data de fim do evento
			if(datee>=1){
				Log.w("data", "maior ou igual a 1");
				passed = true;
			}else{
				Log.w("data", "igual 0 ou menor");
				//evento ainda não terminou
				passed = false;
			}
			
		} catch (ParseException e) {
			Log.w("data", "excepçao apanhada na data");
			//erro no formato da data
			e.printStackTrace();
		}
		
		
		return passed;
	}
	
	/**
	 * Prompts only when the GPS provider is off. Yes opens the system location settings, and no
	 * just closes the dialog. The trace start that called this method goes ahead either way.
	 */
	private void checkGPS() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) { 
			Log.w("GPS", "Vou tentar localizar-te");
			final Dialog gpsNotification = new Dialog(this);
			gpsNotification.requestWindowFeature(Window.FEATURE_NO_TITLE);
			gpsNotification.setContentView(R.layout.mapa_gpsdialog);
			gpsNotification.setCancelable(false);
							
			Button sim = (Button) gpsNotification.findViewById(R.id.button_gps_sim);
			sim.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					gpsNotification.dismiss();
					Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(i);
				}
			});

			Button nao = (Button) gpsNotification.findViewById(R.id.button_gps_no);
			nao.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gpsNotification.cancel();
				}
			});
			gpsNotification.show();
		}
	}
	
	private void showInternetDialog() {
		// A user who is tracing may stop the service before leaving. The buttons of both variants
		// finish the activity, since the map needs network.
		if(inService){
			final Dialog noInternet = new Dialog(this);
			noInternet.requestWindowFeature(Window.FEATURE_NO_TITLE);
			noInternet.setContentView(R.layout.error_internet_trace);
			// This dialog is cancelable, so the back key closes it without finishing the activity,
			// unlike its two buttons.
			noInternet.setCancelable(true);

			Button sim = (Button) noInternet.findViewById(R.id.form_yes);
			sim.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					inService = false;
					SharedPreferences.Editor editPr = preferences.edit();
					editPr.putBoolean("inService", inService);
					editPr.commit();
					stopService(traceService);
					noInternet.dismiss();
					Mapa.this.finish();
				}
			});

			Button nao = (Button) noInternet.findViewById(R.id.form_nao);
			nao.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					noInternet.dismiss();
					Mapa.this.finish();
				}
			});
			noInternet.show();
		}else{
			final Dialog noInternet = new Dialog(this);
			noInternet.requestWindowFeature(Window.FEATURE_NO_TITLE);
			noInternet.setContentView(R.layout.error_internet);
			// This dialog is not cancelable: OK, which finishes the activity, is the only way out.
			noInternet.setCancelable(false);
			Button ok = (Button) noInternet.findViewById(R.id.error_ok);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					noInternet.dismiss();
					Mapa.this.finish();
				}
			});
			noInternet.show();	
		}
	}

	/**
	 * Adds a press tint to the button's background. On touch down a lighting filter adds a blue
	 * component, and on release the filter is cleared. Returning false leaves the event
	 * unconsumed, so click listeners still fire.
	 */
	private Button getButton(RelativeLayout rel_btn, int id) {
		Button bt;
		if(rel_btn == null){
			bt = (Button) findViewById(id);
		}else{
			bt = (Button) rel_btn.findViewById(id);
		}
		
		bt.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							v.getBackground().setColorFilter(
									new LightingColorFilter(0xFFFFFFFF, 0xFF005DFF));
							break;
						case MotionEvent.ACTION_UP:
							v.getBackground().clearColorFilter();
							break;
						}
						return false;
					}

				});
		return bt;		
	}
	

/**
 * Starts one friend-refresh cycle and creates the back-office client whose callbacks turn friend
 * data into markers. onTokenResponse requests friends with coordinates, and getMyFriends parses
 * each entry through getPointParse. The callbacks this screen does not use are left empty.
 */
private void startShowTraceUsers () {
	// markers is null only before the first call. On every later resume the map, if there is one,
	// is cleared before a new marker map and a new timer are created.
	if(markers != null && mMap != null){
		removeMarkers();
	}
	
	markers = new HashMap<String, Marker>();
	startTimer();
	BO = new BackOfficeRequest(this){

			@Override
			protected void onTokenResponse(){
				Log.w("Mapa", "onTokenResponse");
					BO.getFriendsWithCoordinates();
			
			}		
			@Override
			protected void getMyFriends(JSONArray response) {
				// A null response changes nothing. An empty one redraws the previous list, and a
				// non-empty one replaces it.
				if (response != null) {
					if (response.length() > 0) {
						friends = response;
					}
					Log.w("Mapa", "getMyFriends");
					for(int i = 0; i < friends.length(); i++){
						// A bad entry is skipped without stopping the loop.
						try {
							getPointParse(friends.getJSONObject(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			@Override
			protected void getError() {
				
			}
			@Override
			protected void getPublicUsers(JSONArray response) {
				
			}
			@Override
			protected void getUserByEmail(JSONObject response) {
				
			}
			@Override
			protected void getUserOrError(String errorMessage) {
				
			}
			@Override
			protected void getMyNews(JSONArray response) {
				
			}
			@Override
			protected void getANew(ItemNew item) {
				
			}			

	};
	
}

/**
 * Schedules traceService through AlarmManager at time 0, a moment already in the past, which the
 * alarm manager delivers at once. Cancelling the matching PendingIntent first (request code 1,
 * same intent) keeps only one start pending.
 */
private void startNotification() {
	AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

	PendingIntent pi = PendingIntent.getService(this, 1, traceService, 0);
	am.cancel(pi);
	am.set(AlarmManager.RTC_WAKEUP, 0, pi);
}

/**
 * Parses DATA_FIM with the yyyy-MM-dd pattern and formats it back, so the text shown is the date
 * as the parser read it. Returns null when the value does not parse.
 */
private String convertDateToString() {
	
	DateFormat apresentation = new SimpleDateFormat("yyyy-MM-dd");
	String date = null;
	
	try {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date endDate = df.parse(preferences.getString("DATA_FIM", "2014-06-31"));
		date = "" + apresentation.format(endDate);
	} catch (ParseException e1) {
		return null;
	}
	
	return date;
}

/**
 * Reads LAST_UPDT_TMZ, FLAG, COLOUR, USERNAME, LATITUDE and LONGITUDE. Any missing or malformed
 * field throws, and that friend gets no marker. The snippet shows BO.formatMyHour applied to the
 * parsed update time.
 */
private void getPointParse(JSONObject friend){
	String color, name, friendDateTXT;
	long lastTime;
	double lat, lng;
	int flag;
	
	try {
		Log.i("Mapa", "-------------------------------------------------");
		friendDateTXT = friend.getString("LAST_UPDT_TMZ");
		lastTime = BO.formatMyDate(friendDateTXT).getTime();
		flag = friend.getInt("FLAG");
		Log.i("MAPA", "friend.getString(LAST_UPDT_TMZ) - " + friend.getString("LAST_UPDT_TMZ"));
		Log.w("Mapa", "flag: " + flag);
		// FLAG 1 picks the colour icon from circles. Any other flag gets the inactive circle.
		if(flag == 1){
			color = circles.get(friend.getString("COLOUR"));
		}else{
			color = defaultCircle;
		}
		name = friend.getString("USERNAME");
		lat = friend.getDouble("LATITUDE");
		lng = friend.getDouble("LONGITUDE");

		Log.w("Mapa", "name: " + name);
		Log.w("Mapa", "lat: " + lat);
		Log.w("Mapa", "lng: " + lng);

		
		addNewMarker(name, BO.formatMyHour(lastTime), color, new LatLng(lat, lng));
		Log.i("Mapa", "-------------------------------------------------");
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Does nothing while markers is null, that is, before startShowTraceUsers first ran. color is an
 * asset path used as the marker icon.
 */
private void addNewMarker(String username, String hour, String color, LatLng latlng) {
	Marker marker;
	
	if(markers != null){
		if(markers.containsKey(username)) {
			markers.get(username).remove();
			markers.remove(username);
		}
		marker = mMap.addMarker(new MarkerOptions().position(latlng).snippet(hour)
				.icon(BitmapDescriptorFactory.fromAsset(color))
				.title(username));

		markers.put(username, marker);
	}
}

/* Map and point of interest initialize methods */

private void setUpMap() {
	// getMap can return null when no map is available. mMap then stays null, and the methods that
	// check it skip drawing.
	if (mMap == null) {
		mMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();

		if (mMap != null) {
			mMap.setMyLocationEnabled(true);
			mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

			// circuito por cima das coordenadas - desenhar circuito no mapa
			polygon = mMap.addPolygon(new PolygonOptions().addAll(points)
					.fillColor(0x33FFFFFF).strokeColor(Color.RED).strokeWidth(3));

			mMap.setOnCameraChangeListener(new OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
				}
			});

			// On the first location update while the wait dialog exists, the camera fits the
			// circuit bounds and the dialog is dismissed. Setting progress to null makes later
			// updates leave the camera alone.
			mMap.setOnMyLocationChangeListener(new OnMyLocationChangeListener() {
				@Override
				public void onMyLocationChange(Location location) {
					if (progress != null) {
						mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
						progress.dismiss();
						progress = null;
					}
				}
			});
		}
	}
}

private void setUpPointsOfInterest() {
	// Without a map, as in setUpMap, there is nothing to draw the points on.
	if (mMap == null)
		return;

	// The helper is opened only for this one read and closed before any drawing.
	BDHelper db = new BDHelper(getApplicationContext());

	List<ItemPoint> iP = new ArrayList<ItemPoint>();
	iP = db.getPoints();
	db.closeDB();

	String path = "";
	Bitmap bitmap = null;
	Log.w(TAG, "items pontos de interesse size : " + iP.size());
	for (int i = 0; i < iP.size(); i++) {
		ItemPoint item = iP.get(i);
		bitmap = null;
		// Icon images live under the app's files directory at each item's image link. A missing or
		// undecodable file falls back to the default marker.
		File file = new File(this.getFilesDir(), item.getImageLink());

		if (file.exists()) {
			path = file.getPath();
			bitmap = BitmapFactory.decodeFile(path);
		}
		Log.w(TAG, "path: " + path);
		if (bitmap != null) {
			mMap.addMarker(new MarkerOptions()
					.position(
							new LatLng(Double.parseDouble(item.getLatitude()),
									Double.parseDouble(item.getLongitude())))
					.title(item.getDescricao())
					.icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
		} else {
			mMap.addMarker(new MarkerOptions().position(
					new LatLng(Double.parseDouble(item.getLatitude()), Double
							.parseDouble(item.getLongitude()))).title(
					item.getDescricao()));
		}
	}
}

/**
 * Reads every trkpt element of the GPX file in the files directory into points, using its lat and
 * lon attributes in document order, so the polygon follows the track.
 */
private void getCoordinatesGPX() {
	// An unreadable GPX leaves no points: the circuit is then empty, not missing.
	points = new ArrayList<LatLng>();
	double maxlat, maxlon, minlat, minlon;

	// The minimums form the south-west corner and the maximums the north-east corner, the order
	// LatLngBounds expects.
	maxlat = 41.30763;
	maxlon = -7.71607;
	minlat = 41.29974;
	minlon = -7.73239;

	// The camera bounds are fixed corners and are not derived from the GPX points, so they are
	// set even when the GPX cannot be read.
	bounds = new LatLngBounds(new LatLng(minlat, minlon),new LatLng(maxlat, maxlon));
	FileInputStream fis = null;
	try{
		File gpxFile = new File(this.getFilesDir(), "Maratona2014_40km.gpx");

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

		fis = new FileInputStream(gpxFile);
		Document dom = documentBuilder.parse(fis);

		Element root = dom.getDocumentElement();
		NodeList items = root.getElementsByTagName("trkpt");

		NamedNodeMap attributes;

		// A failure partway through the file keeps the points read so far.
		for(int i = 0; i < items.getLength(); i++){

			attributes = (items.item(i)).getAttributes();

			points.add(new LatLng(
					Double.parseDouble(attributes.getNamedItem("lat").getTextContent()), 
					Double.parseDouble(attributes.getNamedItem("lon").getTextContent())
					));
		}
	}  catch (Exception e) {
		e.printStackTrace();
	} finally {
		// Closed whether or not the parse succeeded.
		try {
			if (fis != null)
				fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
}
