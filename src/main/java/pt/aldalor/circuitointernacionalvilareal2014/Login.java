/*
 * Signs the user in by one of three paths: an email and password login or register dialog,
 * Facebook, or Google+. Each path checks or gathers the user's details and sends them through a
 * BackOfficeRequest subclass. The reply arrives in getUserOrError, which reads the isLogin and
 * isSocialNet flags left by the last submit method to choose what happens next. On success it
 * stores REGISTADO in the shared preferences, then either finishes or opens LoginTrace, passing
 * afterMapa along. The single progress field is shared by every path and is dismissed by whichever
 * callback or error dialog ends the attempt.
 */
package pt.aldalor.circuitointernacionalvilareal2014;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.plus.PlusClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemNew;
import pt.aldalor.circuitointernacionalvilareal2014.services.BackOfficeRequest;

/**
 * Acts as its own Google+ connection and failure listener and as the click listener for the
 * Google+ sign-in button, so these callbacks all run on this activity's fields.
 */
public class Login extends Activity implements ConnectionCallbacks,
		OnConnectionFailedListener, OnClickListener {
	/**
	 * One watcher is attached to every form field. Any edit turns all three labels black again,
	 * undoing the red set by validation or by a failed reply.
	 */
	private TextWatcher titleCheck;
	private Button formSubmitRegister;
	private Button formSubmitLogin;
	private TextView formTextName;
	private TextView formTextEmail;
	private TextView formTextPass;
	private EditText formEmail;
	private EditText formPass;
	private EditText formName;
	private TextView error;
	/**
	 * Created in onCreate. Only getUserOrError and getError react to replies; every other override
	 * ignores its data.
	 */
	private BackOfficeRequest BO;
	private Dialog registerDialog;
	private ProgressDialog progress;
	/**
	 * Written by submitLogin, submitForm and submitLoginSN before each request and read only when
	 * the reply arrives, so the last submit decides the branch.
	 */
	private boolean isLogin;
	/**
	 * Read from the launching intent. It controls where Back goes and is forwarded to LoginTrace.
	 */
	private boolean afterMapa;
	private boolean isSocialNet;
	private SharedPreferences preferences;

	// REQUISITOS PARA O GOOGLE+
	private ProgressDialog mConnectionProgressDialog;
	private PlusClient mPlusClient;
	/**
	 * Holds the last Google+ connection failure so a later tap can start its resolution. Null
	 * means no failure is pending.
	 */
	private ConnectionResult mConnectionResult;
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;

	/**
	 * Builds a new Facebook session. It becomes the active session and is opened for read with the
	 * given permissions and callback only when a cached token was loaded or allowLoginUI is true;
	 * otherwise it returns null. The one call here passes true, so the session is always opened.
	 */
	private static Session openActiveSession(Activity activity,
			boolean allowLoginUI, Session.StatusCallback callback,
			List<String> permissions) {
		Session.OpenRequest openRequest = new Session.OpenRequest(activity)
				.setPermissions(permissions).setCallback(callback);
		Session session = new Session.Builder(activity).build();
		if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())
				|| allowLoginUI) {
			Session.setActiveSession(session);
			session.openForRead(openRequest);
			return session;
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		titleCheck = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (formTextName != null)
					formTextName.setTextColor(Color.BLACK);
				if (formTextEmail != null)
					formTextEmail.setTextColor(Color.BLACK);
				if (formTextPass != null)
					formTextPass.setTextColor(Color.BLACK);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				/* Do nothing */
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				/* Do nothing */
			}

		};
		// The private preferences file is where the REGISTADO flag is written after any successful
		// sign-in.
		preferences = this.getSharedPreferences("MKMakinas",
				Context.MODE_PRIVATE);
		/* Verificar se vem depois do Mapa */
		Log.w("Login", "O meu frontal antes do login é :" +preferences.getInt("FRONTAL", 0));
		// An intent with no extras leaves afterMapa false, so Back behaves normally and LoginTrace
		// receives false.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			afterMapa = extras.getBoolean("afterMapa");
		else
			afterMapa = false;
		// setLayout runs before BO is assigned. This works because its listeners touch BO only
		// when clicked, which happens after onCreate returns.
		setLayout();
		BO = new BackOfficeRequest(this) {

			@Override
			protected void onTokenResponse() {
				/* Do nothing nesta parte */
			}

			@Override
			protected void getANew(ItemNew item) {
				/* Do nothing nesta parte */

			}

			@Override
			protected void getMyNews(JSONArray response) {
				/* Do nothing nesta parte */
			}

			@Override
			protected void getPublicUsers(JSONArray response) {
				/* Do nothing nesta parte */

			}

			@Override
			protected void getMyFriends(JSONArray response) {
				/* Do nothing nesta parte */

			}

			// One callback serves the social, login and register paths. isSocialNet and isLogin,
			// set by the last submit method, choose the branch. On the social path a null result
			// shows the general error and the user is not marked registered.
			@Override
			protected void getUserOrError(String result) {

				Log.w("Login", "O id que retorna depois de me registar é  : " + result);
				/* Se tiver utilizado, uma rede social em vez de registo normal */
				if (isSocialNet && result != null) {
					Editor editor = preferences.edit();
					editor.putBoolean("REGISTADO", true);
					editor.commit();
					Intent i = new Intent(Login.this, LoginTrace.class);
					i.putExtra("afterMapa", afterMapa);
					Login.this.startActivity(i);
					Login.this.finish();
				} else if (isSocialNet) {
					showErrorDialog();
				} else {
					/* Caso seja um registo normal ou login normal */
					if (result == null) {
						/* Se devolver null */
						if (formTextName != null)
							formTextName.setTextColor(Color.RED);
						if (formTextEmail != null)
							formTextEmail.setTextColor(Color.RED);
						if (formTextPass != null)
							formTextPass.setTextColor(Color.RED);
						// The same message is shown whether a login or a register was rejected,
						// because the branch only knows the result was null.
						Login.this.showMyDialogError(R.string.login_error_mailexits);
						if (progress != null) {
							progress.dismiss();
						}
						Log.w("Login", "LOGIN ERROR");
					} else {
						Editor editor = preferences.edit();
						editor.putBoolean("REGISTADO", true);
						editor.commit();
						if (progress != null)
							progress.dismiss();
						if (registerDialog != null)
							registerDialog.dismiss();
						// A plain login just closes this screen and returns to whatever started
						// it. A new registration goes on to LoginTrace instead.
						if (isLogin) {
							Login.this.finish();
						} else {
							Intent i = new Intent(Login.this,
									LoginTrace.class);
							i.putExtra("afterMapa", afterMapa);
							Login.this.startActivity(i);
							Login.this.finish();
						}
					}
				}
			}

			@Override
			protected void getUserByEmail(JSONObject result) {
				/* Do nothing nesta parte */

			}

			@Override
			protected void getError() {
				// Closing and clearing the Facebook token means the next tap on the Facebook
				// button starts a fresh login rather than reusing a failed session.
				Session session = Session.getActiveSession();
				if (session != null) {
					session.closeAndClearTokenInformation();
					Session.setActiveSession(null);
				}
				showErrorDialog();
			}
		};
		/* Vou criar um dialog para o Google+ */
		mConnectionProgressDialog = new ProgressDialog(this);
		mConnectionProgressDialog.setMessage(getString(R.string.login_google));
		// Both callback roles are this activity. No connection starts here, because onStart calls
		// connect.
		mPlusClient = new PlusClient.Builder(this, this, this)
				.setActions("http://schemas.google.com/AddActivity",
						"http://schemas.google.com/BuyActivity").build();
		SignInButton button = (SignInButton) findViewById(R.id.sign_in_button);
		button.setOnClickListener(this);
		LoginButton loginBtn = (LoginButton) findViewById(R.id.login_button);
		loginBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				List<String> permissions = new ArrayList<String>();
				permissions.add("email");
				openActiveSession(Login.this, true, new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state,
							Exception e) {
						// The status callback can run for several state changes; only an opened
						// session triggers the profile request.
						if (session.isOpened()) {
							Request.executeMeRequestAsync(session,
									new Request.GraphUserCallback() {
										public void onCompleted(
												GraphUser user,
												Response response) {
											if (user != null) {
												// A token is requested before the social post is
												// sent, as on the other paths.
												BO.getToken();
												String nome = user.getName();
												String email = user.getProperty("email")
														.toString();
												submitLoginSN(nome, email);
											}
										}
									});
						}
					}
				}, permissions);
			}
		});
		// With no network, the dialog is opened with first set to true, so its OK button closes
		// the activity; otherwise a token is fetched straight away.
		if (isOnline() == false)
			showInternetDialog(true);
		else
			BO.getToken();
	}

	@Override
	public void onBackPressed() {
		// super already finishes this activity. When afterMapa is set, Mapa is started explicitly
		// so Back returns to the map.
		super.onBackPressed();
		/* Apenas se vier do mapa é que ao fazer Back volta para o Mapa */
		if (afterMapa) {
			Intent i = new Intent(Login.this, Mapa.class);
			Login.this.startActivity(i);
			Login.this.finish();
		}
	}

	/* Codigo para a validação do Google+ */
	@Override
	protected void onStart() {
		super.onStart();
		mPlusClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mPlusClient.disconnect();
	}

	/* Verificar se a aplicacao tem ligacao a internet */
	private boolean isOnline() {
		// A connection that is still connecting counts as online.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	private void showInternetDialog(final boolean first) {
		final Dialog errorLayout = new Dialog(this);
		errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorLayout.setContentView(R.layout.errordialog);
		// The dialog cannot be cancelled, so the user must press OK. When first is true, that
		// press closes the whole activity.
		errorLayout.setCancelable(false);
		TextView err = (TextView) errorLayout.findViewById(R.id.errorMessage);
		err.setText(R.string.login_di_message);
		Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (progress != null)
					progress.dismiss();
				if (first)
					Login.this.finish();
				errorLayout.dismiss();
			}
		});
		errorLayout.show();
	}

	@Override
	public void onClick(View view) {
		// Only the Google+ button is handled here. If the client is already connected, a tap does
		// nothing.
		switch (view.getId()) {
		case R.id.sign_in_button:
			if (!mPlusClient.isConnected()) {
				if (isOnline() == true) {
					// The wait dialog appears only when online and stays until onDisconnected, an
					// error dialog, or another dismiss clears it.
					progress = new ProgressDialog(Login.this);
					progress.setIndeterminate(true);
					progress.setCancelable(true);
					progress.show();
					progress.setContentView(R.layout.wait);
				}
				Log.w("Login", "onConnectionFailed mConnectionResult " + mConnectionResult);
				// With no stored failure, the connection dialog is shown and the code waits.
				// onConnectionFailed then starts resolution because that dialog is showing, or
				// onConnected signs the user in.
				if (mConnectionResult == null) {
					mConnectionProgressDialog.show();
				} else {
					try {
						Log.w("Login", "onConnectionFailed startResolutionForResult");
						mConnectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
					} catch (SendIntentException e) {
						// The stored resolution could not be launched, so it is dropped and a
						// reconnect is started to obtain a new result.
						mConnectionResult = null;
						mPlusClient.connect();
					}
				}
			}
			break;
		}
	}

	private void setLayout() {
		Button custom = (Button) findViewById(R.id.form_customLogin);
		custom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A token is requested each time a form dialog opens, before the user submits.
				BO.getToken();
				showLoginDialog();
			}
		});
		Button registar = (Button) findViewById(R.id.form_customRegister);
		registar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				BO.getToken();
				showRegisterDialog();
			}
		});
	}

	private void showMyDialogError(int value) {
		if (progress != null)
			progress.dismiss();
		final Dialog errorLayout = new Dialog(this);
		errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorLayout.setContentView(R.layout.errordialog);
		errorLayout.setCancelable(true);
		TextView err = (TextView) errorLayout.findViewById(R.id.errorMessage);
		err.setText(value);
		Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (progress != null)
					progress.dismiss();
				errorLayout.dismiss();
			}
		});
		errorLayout.show();
	}

	private void showLoginDialog() {
		final Dialog loginDialog = new Dialog(this);
		loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loginDialog.setContentView(R.layout.loginpopup);
		loginDialog.setCancelable(true);
		// These shared fields are re-pointed to this dialog's views. Validation and reply handling
		// therefore act on whichever dialog was opened last.
		formEmail = (EditText) loginDialog.findViewById(R.id.form_editemail);
		formPass = (EditText) loginDialog.findViewById(R.id.form_editpass);
		formEmail.addTextChangedListener(titleCheck);
		formPass.addTextChangedListener(titleCheck);
		formTextEmail = (TextView) loginDialog.findViewById(R.id.form_email);
		formTextPass = (TextView) loginDialog.findViewById(R.id.form_pass);
		error = (TextView) loginDialog.findViewById(R.id.form_error);
		formSubmitLogin = (Button) loginDialog.findViewById(R.id.form_submit);
		formSubmitLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isOnline() == true) {
					progress = new ProgressDialog(Login.this);
					progress.setIndeterminate(true);
					progress.setCancelable(false);
					progress.show();
					progress.setContentView(R.layout.wait);
					// The dialog closes only when validation passed and the request was sent. On
					// failure it stays open showing the error, and submitLogin has already
					// dismissed progress.
					if (submitLogin(checkEditTitle(formEmail), checkEditTitle(formPass)) == true)
						loginDialog.dismiss();
				} else {
					showInternetDialog(false);
				}
			}
		});
		loginDialog.show();
	}

	private boolean submitLogin(String email, String pass) {
		isLogin = true;
		isSocialNet = false;
		if (email == null || isValidEmail(email) == false) {
			formTextEmail.setTextColor(Color.RED);
			error.setText(R.string.login_error_email);
			error.setVisibility(View.VISIBLE);
			if (progress != null) {
				progress.dismiss();
			}
			Log.w("Login", "LOGIN ERROR");
			return false;
		} else {
			/* O Email é valido */
			if (pass == null) {
				formTextPass.setTextColor(Color.RED);
				error.setText(R.string.login_error_pass);
				error.setVisibility(View.VISIBLE);
				if (progress != null) {
					progress.dismiss();
				}
				Log.w("Login", "LOGIN ERROR");
				return false;
			} else {
				/* Passou a validacao dos dados */
				BO.getUserByLogin(email, pass);
				return true;
			}
		}
	}

	private void submitLoginSN(String name, String mail) {
		Log.w("login", "vou-me logar com o facebook e vou chamar o postUserSocialNet");
		isSocialNet = true;
		// isLogin is left unchanged, because getUserOrError checks isSocialNet first.
		BO.postUserSocialNet(name, mail, 2);
	}

	private void showRegisterDialog() {
		// Kept in a field so getUserOrError can dismiss it on success. Unlike the login dialog, it
		// stays open while the reply is awaited.
		registerDialog = new Dialog(this);
		registerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		registerDialog.setContentView(R.layout.loginregister);
		registerDialog.setCancelable(true);
		formName = (EditText) registerDialog.findViewById(R.id.form_editname);
		formEmail = (EditText) registerDialog.findViewById(R.id.form_editemail);
		formPass = (EditText) registerDialog.findViewById(R.id.form_editpass);
		formName.addTextChangedListener(titleCheck);
		formEmail.addTextChangedListener(titleCheck);
		formPass.addTextChangedListener(titleCheck);
		formTextName = (TextView) registerDialog.findViewById(R.id.form_name);
		formTextEmail = (TextView) registerDialog.findViewById(R.id.form_email);
		formTextPass = (TextView) registerDialog.findViewById(R.id.form_pass);
		error = (TextView) registerDialog.findViewById(R.id.form_error);
		formSubmitRegister = (Button) registerDialog
				.findViewById(R.id.form_submit);
		formSubmitRegister.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isOnline() == true) {
					progress = new ProgressDialog(Login.this);
					progress.setIndeterminate(true);
					progress.setCancelable(false);
					progress.show();
					progress.setContentView(R.layout.wait);
					submitForm(checkEditTitle(formName),
							checkEditTitle(formEmail), checkEditTitle(formPass));
				} else {
					showInternetDialog(false);
				}

			}
		});
		registerDialog.show();
	}

	private void showErrorDialog() {
		final Dialog errorLayout = new Dialog(this);
		errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorLayout.setContentView(R.layout.errordialog);
		errorLayout.setCancelable(true);
		// Unlike showMyDialogError, no message text is set, so the layout's own text is shown.
		Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (progress != null) {
					progress.dismiss();
				}
				errorLayout.dismiss();
			}
		});
		errorLayout.show();

	}

	private void submitForm(String name, String email, String pass) {
		// Fields are checked in order: name, then email, then password. Only the first failure is
		// reported and no request is sent.
		isLogin = false;
		isSocialNet = false;
		if (name == null) {
			/* O nome nao e valido */
			formTextName.setTextColor(Color.RED);
			error.setText(R.string.login_error_name);
			error.setVisibility(View.VISIBLE);
			if (progress != null) {
				progress.dismiss();
			}
			Log.w("Login", "LOGIN ERROR");
		} else {
			if (email == null || isValidEmail(email) == false) {
				/* O Email não e valido */
				formTextEmail.setTextColor(Color.RED);
				error.setText(R.string.login_error_email);
				error.setVisibility(View.VISIBLE);
				if (progress != null) {
					progress.dismiss();
				}
				Log.w("Login", "LOGIN ERROR");
			} else {
				/* O Email é valido */
				if (pass == null) {
					formTextPass.setTextColor(Color.RED);
					error.setText(R.string.login_error_pass);
					error.setVisibility(View.VISIBLE);
					if (progress != null) {
						progress.dismiss();
					}
					Log.w("Login", "LOGIN ERROR");
				} else {
					/* Passou a validacao dos dados */
					if (name.length() >= 26) {
						/* Nome longo: primeiro nome seguido das iniciais dos restantes */
						String[] parts = name.split(" ");
						// Names of 26 or more characters are shortened to the first word plus
						// initials. "Maria Joana Silva Pereira Costa" (31 characters) becomes
						// "Maria J. S. P. C. ", trailing space included. Empty parts from double
						// spaces are skipped. A 26-character name with no spaces is sent as itself
						// plus a space.
						String newName = parts[0] + " ";
						for (int i = 1; i < parts.length; i++)
							if (parts[i].length() > 0)
								newName += parts[i].charAt(0) + ". ";
						BO.postUserByRegister(newName, email, pass, 2);
					} else
						BO.postUserByRegister(name, email, pass, 2);
				}
			}
		}
	}

	private String checkEditTitle(EditText edit) {
		// Returns the text with trailing spaces removed, or null when nothing remains. split drops
		// trailing empty strings: "ana  " gives ["ana"] and then "ana", while "  " gives no parts
		// and then null. Leading and inner spaces are kept, so " ana" stays " ana".
		String texto = null;
		if (edit.getText() != null)
			texto = edit.getText().toString();
		if (texto != null) {
			String[] parts = texto.split(" ");
			if (texto.equals("") == false && parts.length > 0) {
				texto = "";
				for (int i = 0; i < parts.length - 1; i++)
					texto += parts[i] + " ";
				texto += parts[parts.length - 1];
				return texto;
			}
		}
		return null;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		/* MÉTODO PARA O GOOGLE+ */
		Log.w("LOGIN","onConnectionFailed : " + result.getErrorCode());
		// Resolution starts only while the connection dialog is showing, that is, after the user
		// tapped the button. A failure from the automatic connect in onStart is only stored.
		if (mConnectionProgressDialog.isShowing()) {
			if (result.hasResolution()) {
				try {
					result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
					Log.w("LOGIN","onConnectionFailed - TRY");
				} catch (SendIntentException e) {
					mPlusClient.connect();
					Log.w("LOGIN","onConnectionFailed - CATCH");
				}
			}
		}
		// Stored in every case, so the next tap can start its resolution from onClick.
		mConnectionResult = result;
		Log.w("LOGIN","onConnectionFailed");
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// This also runs after the automatic connect in onStart. An account that is already
		// authorised is therefore signed in through the social path without a tap.
		mConnectionProgressDialog.dismiss();
		Log.w("LOGIN", "onConnected");
		BO.getToken();
		Log.w("LOGIN", "Nome: " + mPlusClient.getCurrentPerson().getDisplayName());
		Log.w("LOGIN", "Mail : " + mPlusClient.getAccountName());
		String nome = mPlusClient.getCurrentPerson().getDisplayName();
		String email = mPlusClient.getAccountName();
		submitLoginSN(nome, email);
	}

	@Override
	public void onDisconnected() {
		// Clears the wait dialog opened by a Google+ tap when the client drops.
		if (progress != null) {
			progress.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		Log.w("LOGIN", "onActivityResult requestCode : " + requestCode + " , responseCode : " + responseCode);
		// After the user accepts a Google+ resolution, the stored failure is cleared and the
		// client reconnects; onConnected follows if that succeeds.
		if (requestCode == REQUEST_CODE_RESOLVE_ERR&& responseCode == RESULT_OK) {
			// Se permitiu, vou conectar novamente o Google+
			Log.w("LOGIN", "onActivityResult primeiro if");
			mConnectionResult = null;
			mPlusClient.connect();
		}
		if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE&& responseCode == RESULT_OK) {
			/*
			 * Entra aqui, quando chamo o activity result do Facebook, após ser
			 * chamado o onActivityResult para o google Plus
			 */
			/* Vou meter o progress para aparecer quando entro, no Facebook */
			Log.w("LOGIN", "onActivityResult segundo if");
			// The wait dialog covers the Facebook profile request and stays up until
			// getUserOrError or getError handles the reply.
			progress = new ProgressDialog(Login.this);
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			progress.show();
			progress.setContentView(R.layout.wait);
			// Passing the result to the active session, which openActiveSession set, is what
			// drives its status callback to the opened state.
			Session.getActiveSession().onActivityResult(this, requestCode,
					responseCode, intent);
		}
	}

	/* Metodo para validar o email */
	public boolean isValidEmail(String target) {
		/* metodo feito sem o auxilio da variavel Patterns.EMAIL_ADDRESS */
		String ePattern = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		java.util.regex.Pattern p = java.util.regex.Pattern.compile(ePattern,
				java.util.regex.Pattern.CASE_INSENSITIVE);
		java.util.regex.Matcher m = p.matcher(target);
		if (m.matches()) {
			Log.w("LOGIN", "MAIL VALIDO");
			return true;
		} else {
			Log.w("LOGIN", "MAIL INVALIDO");
			return false;
		}
	}
}
