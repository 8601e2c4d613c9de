/*
 * Shows two groups in an expandable list, friends first and then public users who are not friends,
 * and lets the user move people between them. All data comes through a BackOfficeRequest. A token
 * is requested first, and its callback then fetches either the friend list or a single user by
 * e-mail, as chosen by the isGetFriends flag; the friend list in turn triggers the public-user
 * fetch. Each friend holds one of nine colour names, taken from the shared colores pool and drawn
 * as a coloured circle. Clicking a row moves it to the other group, and pressing Back posts the
 * friend list if anything changed.
 */
package pt.aldalor.circuitointernacionalvilareal2014;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.circuitointernacionalvilareal2014.bd.BDHelper;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemNew;
import pt.aldalor.circuitointernacionalvilareal2014.services.BackOfficeRequest;

public class ListPeople extends Activity {

	private ExpandableListView expListView;
	private ExpandableListAdapter listAdapter;
	/**
	 * The header titles are also the keys of listDataChild, which maps each title to the id list
	 * for that group: index 0 is friends, index 1 is everyone else.
	 */
	private List<String> listDataHeader;
	private HashMap<String, List<String>> listDataChild;

	/**
	 * Ids of the group 0 rows in display order; a child position in group 0 indexes this list
	 * directly.
	 */
	private List<String> friendsIds;
	/**
	 * Keyed by friend id, these give the colour name, the username and the online flag (1 means
	 * online) used when drawing group 0 rows.
	 */
	private Map<String, String> friendsColorsById;
	private Map<String, String> friendsNamesById;
	private Map<String, Integer> friendsOnlineById;
	private Map<String, Integer> peopleOnlineById;

	/**
	 * Ids shown in group 1. peopleNamesById keeps names for every public user, including those who
	 * became friends, so a removed friend can be put back.
	 */
	private List<String> peopleIds;
	private Map<String, String> peopleNamesById;

	/**
	 * Pool of unused colour names. Automatic picks take the first entry, and removing a friend
	 * appends that friend's colour.
	 */
	private ArrayList<String> colores;
	private Dialog searchLayout;
	private EditText editEmail;
	private BackOfficeRequest BO;
	/**
	 * Set by any row click or by a friend added by e-mail.
	 */
	private boolean isModified;

	/**
	 * Maps a colour name to the asset path of its circle image.
	 */
	private static final Map<String, String> circles = createCircles();

	private ProgressDialog progress;

	private BDHelper db;

	private TextView popupError;

	/**
	 * Tells onTokenResponse which request to send, so it must be set before each getToken call.
	 */
	private boolean isGetFriends;

	/**
	 * Read by onTokenResponse when isGetFriends is false.
	 */
	private String searchEmail;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_people);

		db = new BDHelper(this);

		Button searchButton = (Button) this.findViewById(R.id.lp_searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showFriendsDialog();
			}
		});
		// Nine colours, matching the nine keys of circles and the nine-friend limit. The pool must
		// be filled before prepareListData, because getMyFriends removes taken colours from it.
		colores = new ArrayList<String>();
		colores.add("YELLOW");
		colores.add("ORANGE");
		colores.add("RED");
		colores.add("PURPLE");
		colores.add("BROWN");
		colores.add("GREEN");
		colores.add("DARKGREEN");
		colores.add("BLUE");
		colores.add("DARKBLUE");

		// Create ProgressDialog
		progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		// Replaces the dialog content with the wait layout. It stays up until the public-user list
		// has been handled.
		progress.setContentView(R.layout.wait);

		// get the listview
		expListView = (ExpandableListView) findViewById(R.id.lp_expandableListView);
		// preparing list data
		prepareListData();

		// The adapter holds the same header list and map objects, so later changes to friendsIds
		// and peopleIds appear after notifyDataSetChanged without rebuilding it.
		listAdapter = new ExpandableListAdapter(this, listDataHeader,
				listDataChild);

		// setting list adapter
		expListView.setAdapter(listAdapter);

		// Listview Group click listener
		expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning false keeps the default expand and collapse behaviour.
				return false;
			}
		});

		// Listview on child click listener
		expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long idi) {

				// Any click counts as a change, even one the friend limit blocks.
				isModified = true;

				if (groupPosition == 0) {
					String id = friendsIds.get(childPosition);

					// Removes by value, since id is a String; the public-list branch below removes by index.
					friendsIds.remove(id);

					// Only ids known from the public list return to group 1; a friend missing from
					// that list just leaves group 0.
					if (peopleNamesById.containsKey(id))
						peopleIds.add(id);

					String color = friendsColorsById.get(id);
					// The colour goes back to the end of the pool. With pool [PURPLE, BROWN],
					// removing a YELLOW friend gives [PURPLE, BROWN, YELLOW], so the next
					// automatic pick is still PURPLE.
					colores.add(color);
					listAdapter.notifyDataSetChanged();

				} else {

					String id = peopleIds.get(childPosition);

					// Keeps the friend count at most nine, the number of colours in the pool.
					if (friendsIds.size() < 9) {
						// The int overload removes the clicked row by index.
						peopleIds.remove(childPosition);

						// A null colour makes addNewFriend take the first free colour from the
						// pool.
						addNewFriend(id, peopleNamesById.get(id), null,
								peopleOnlineById.get(id));

						listAdapter.notifyDataSetChanged();

					} else {
						showErrorFriends();
					}

					listDataChild.put(listDataHeader.get(0), friendsIds);
					listDataChild.put(listDataHeader.get(1), peopleIds);
					listAdapter.notifyDataSetChanged();
				}

				// Returning false leaves default click handling in place for both groups.
				return false;

			}
		});
		expListView.expandGroup(0);
		expListView.expandGroup(1);
	}

	@Override
	public void onBackPressed() {
		// The default Back handling finishes the activity. The wait dialog shown afterwards is
		// dismissed in onDestroy.
		super.onBackPressed();
		progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		progress.setContentView(R.layout.wait);
		// The list is sent only if a row was clicked or a friend added by e-mail since the screen
		// opened.
		if (isModified) {
			saveFriendsList();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progress != null)
			progress.dismiss();
	}

	/** Salva a lista de amigos para o backoffice */
	private void saveFriendsList() {
		Log.w("ListPeople", " SAVE FRIENDS LIST ");
		JSONArray array = new JSONArray();
		// Each friend becomes {"friend_id", "colour"}. A friend whose put throws is left out, and
		// an empty friend list posts an empty array.
		for (int i = 0; i < friendsIds.size(); i++) {
			String id = friendsIds.get(i);
			JSONObject friend = new JSONObject();
			try {
				friend.put("friend_id", id);
				friend.put("colour", friendsColorsById.get(id));
				array.put(friend);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (array != null) {
			BO.postFriends(array);
		}
	}

	/**
	 * Método privado que cria e preenche os Array Lists
	 */
	private void prepareListData() {
		listDataHeader = new ArrayList<String>();
		listDataChild = new HashMap<String, List<String>>();

		// Adding the group headers
		listDataHeader.add(getString(R.string.lp_friends));
		listDataHeader.add(getString(R.string.lp_all));

		friendsIds = new ArrayList<String>();
		friendsColorsById = new TreeMap<String, String>();
		friendsNamesById = new TreeMap<String, String>();
		friendsOnlineById = new TreeMap<String, Integer>();
		peopleOnlineById = new TreeMap<String, Integer>();

		peopleIds = new ArrayList<String>();
		peopleNamesById = new TreeMap<String, String>();

		// The callbacks below run the load chain and the e-mail search, and they write into the
		// lists and maps created above.
		BO = new BackOfficeRequest(this) {

			@Override
			protected void onTokenResponse() {
				if (isGetFriends) {
					BO.getFriends();
				} else {
					BO.getUsersByEmail(searchEmail);
				}
			}

			@Override
			protected void getMyFriends(JSONArray response) {
				// A null response skips parsing but still goes on to the public users, so the wait
				// dialog is closed either way.
				if (response != null) {
					for (int i = 0; i < response.length(); i++) {
						try {
							JSONObject item = response.getJSONObject(i);
							String name = item.getString("USERNAME");
							String color = item.getString("COLOUR");
							String id = item.getString("FRIEND_ID");
							String online = item.getString("ACTIVE_USER");
							Log.w("friend getMyFriends", "name " + name + " online : " + online);

							// A colour that came from the server is taken out of the pool so
							// automatic picks cannot reuse it. An unknown colour leaves the pool
							// unchanged.
							if (colores.contains(color))
								colores.remove(color);

							// ACTIVE_USER is parsed as an int; getChildView treats 1 as online.
							addNewFriend(id, name, color, Integer.parseInt(online));

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// Public users are fetched only after the friends are in place, because the
				// friendsIds check below relies on them.
				BO.getPublicUsers();
			}

			@Override
			protected void getPublicUsers(JSONArray response) {

				if (response != null) {
					Log.w("ListPeople", "getPublicUsers*************************************** ");
					for (int i = 0; i < response.length(); i++) {
						try {

							JSONObject item = response.getJSONObject(i);
							Log.w("ListPeople", "getPublicUsers : " + item);
							Log.w("ListPeople", "getPublicUsers : " + item.getString("NAME"));
							String id = item.getString("ROW_ID");
							Log.w("ListPeople", "getPublicUsers Id: " + id);
							String name = item.getString("NAME");
							Log.w("ListPeople", "getPublicUsers Nome: " + name);
							String online = item.getString("ACTIVE_USER");
							Log.w("ListPeople", "getPublicUsers Online: " + online);
							

							// Friends are kept out of group 1. Names and online flags are stored
							// for every user, which is what lets a removed friend move back.
							if (!friendsIds.contains(id)) {
								Log.w("friend getPublicUsers","Inseri os dados nas listas dos peoples : name " + name + " online : " + online);
								peopleIds.add(id);
							}

							peopleNamesById.put(id, name);
							peopleOnlineById.put(id, Integer.parseInt(online));
							listAdapter.notifyDataSetChanged();
						} catch (JSONException e) {
							Log.w("friend getPublicUsers","excapçao : " + e.toString());
							e.printStackTrace();
						}
					}
				}

				// Ends the wait started in onCreate; this also runs when the response is null.
				if (progress != null)
					progress.dismiss();

			}

			@Override
			protected void getUserOrError(String id) {

			}

			@Override
			protected void getMyNews(JSONArray response) {

			}

			@Override
			protected void getANew(ItemNew item) {

			}

			@Override
			protected void getError() {
				// The generic error dialog's OK button closes this screen.
				showErrorDialog();
			}

			@Override
			protected void getUserByEmail(JSONObject response) {
				// No match: the search dialog stays open with a not-found message.
				if (response == null) {
					popupError.setVisibility(View.VISIBLE);
					popupError.setText(R.string.lp_popup_editNotExists);
					searchLayout.show();
				} else {
					Log.w("ListPeople", "getUserByEmail : " + response);
					try {
						String userId = response.getString("ROW_ID");
						String name = response.getString("NAME");
						String online = response.getString("ACTIVE_USER");
						Log.w("ListPeople", "name " + name + " online : " + online);
			
						// An existing friend is not added twice; an error is shown in the search
						// dialog instead.
						if (friendsIds.contains(userId)) {
							popupError.setVisibility(View.VISIBLE);
							popupError.setText(R.string.lp_popup_editAlreadyExists);
							searchLayout.show();
						} else if (friendsIds.size() < 9) {
							Log.w("ListPeople", "Adicionei 1 amigo : " + name);
							addNewFriend(userId, name, null,Integer.parseInt(online));
							isModified = true;
							searchLayout.dismiss();
						} else {
							// A tenth friend is refused, as on a click: the nine colours are taken.
							showErrorFriends();
						}
						// Uses the Object overload, so a new friend who was listed in group 1 is
						// removed there by value.
						if (peopleIds.contains(userId) && friendsIds.contains(userId))
							peopleIds.remove(userId);

						listAdapter.notifyDataSetChanged();

					} catch (JSONException e) {
						db.closeDB();
						e.printStackTrace();
					}
				}
				// In this file, db is used only to be closed here.
				db.closeDB();
			}
		};

		// Setting the flag first sends the token response to getFriends.
		isGetFriends = true;
		BO.getToken();

		// The lists are registered right after the request is started. They are the same objects
		// the callbacks fill.
		listDataChild.put(listDataHeader.get(0), friendsIds);
		listDataChild.put(listDataHeader.get(1), peopleIds);

	}

	/**
	 * Child data per group comes from the header-to-id-list map, but each row's name, colour
	 * circle and online icon are looked up by id in the outer maps.
	 */
	public class ExpandableListAdapter extends BaseExpandableListAdapter {

		private Context _context;
		private List<String> _listDataHeader; // header titles
		// child data in format of header title, child title
		private HashMap<String, List<String>> _listDataChild;

		public ExpandableListAdapter(Context context,
				List<String> listDataHeader,
				HashMap<String, List<String>> listChildData) {
			this._context = context;
			this._listDataHeader = listDataHeader;
			this._listDataChild = listChildData;
		}

		@Override
		public String getChild(int groupPosition, int childPosititon) {
			return this._listDataChild.get(this._listDataHeader
					.get(groupPosition)).get(childPosititon);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids are positions, and they shift when rows move between groups.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			final String key = getChild(groupPosition, childPosition);
			String childText;

			// The id is looked up in the name map of its own group.
			if (groupPosition == 0) {
				childText = friendsNamesById.get(key);
			} else {
				childText = peopleNamesById.get(key);
			}

			// A new row is inflated only when the list offers no recycled view.
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) this._context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(
						R.layout.list_people_item, null);
			}
			Log.w("ListPeople", "GROUP POSITION: " + groupPosition);
			ImageView circleIV = (ImageView) convertView
					.findViewById(R.id.lblImageItem);

			if (groupPosition == 0) {
				circleIV.setImageBitmap(getBitmapFromAsset(circles
						.get(friendsColorsById.get(key))));
			} else {

				// Clearing the image stops a recycled friend row from keeping its colour circle in
				// group 1.
				circleIV.setImageBitmap(null);

			}
			ImageView online = (ImageView) convertView
					.findViewById(R.id.imageViewOnline);
		
			if (groupPosition == 0) {
			// Any value other than 1 shows the offline icon.
			if (friendsOnlineById.get(key) == 1)
				online.setBackgroundResource(R.drawable.bt_online);
			else
				online.setBackgroundResource(R.drawable.bt_offline);
			}else {
				if (peopleOnlineById.get(key) == 1)
					online.setBackgroundResource(R.drawable.bt_online);
				else
					online.setBackgroundResource(R.drawable.bt_offline);
			}

			TextView txtListChild = (TextView) convertView
					.findViewById(R.id.lblListItem);

			txtListChild.setText(childText);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return this._listDataChild.get(this._listDataHeader
					.get(groupPosition)).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return this._listDataHeader.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return this._listDataHeader.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			String headerTitle = (String) getGroup(groupPosition);
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) this._context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.list_people_group,
						null);
			}

			TextView lblListHeader = (TextView) convertView
					.findViewById(R.id.lblListHeader);
			lblListHeader.setTypeface(null, Typeface.BOLD);
			lblListHeader.setText(headerTitle);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// False because ids are positions that change as rows move between groups.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Opens the named asset and decodes it. The method returns null if the asset cannot be
		 * opened, and decodeStream also yields null for data it cannot decode.
		 */
		public Bitmap getBitmapFromAsset(String strName) {
			AssetManager assetManager = _context.getAssets();
			InputStream istr;
			Bitmap bitmap = null;
			try {
				istr = assetManager.open(strName);
				bitmap = BitmapFactory.decodeStream(istr);
				istr.close();
			} catch (IOException e) {
				return null;
			}
			return bitmap;

		}
	}

	private static Map<String, String> createCircles() {
		Map<String, String> maps = new TreeMap<String, String>();
		maps.put("YELLOW", "Maps/circle0.png");
		maps.put("ORANGE", "Maps/circle1.png");
		maps.put("RED", "Maps/circle2.png");
		maps.put("PURPLE", "Maps/circle3.png");
		maps.put("BROWN", "Maps/circle4.png");
		maps.put("GREEN", "Maps/circle5.png");
		maps.put("DARKGREEN", "Maps/circle6.png");
		maps.put("BLUE", "Maps/circle7.png");
		maps.put("DARKBLUE", "Maps/circle8.png");

		return maps;
	}

	/** Mostra a caixa de erro para quando o limite de amigos é excedida */
	private void showErrorFriends() {
		final Dialog errorFriends = new Dialog(this);
		errorFriends.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorFriends.setContentView(R.layout.newfriendserror);

		Button okButton = (Button) errorFriends.findViewById(R.id.error_ok);
		okButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (progress != null)
					progress.dismiss();
				// OK also closes any wait dialog left open, then closes this dialog.
				errorFriends.dismiss();
			}

		});

		errorFriends.show();
	}

	/** Mostra a caixa de erro para quando existe um erro generico do sistema */
	private void showErrorDialog() {
		final Dialog errorLayout = new Dialog(this);
		errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorLayout.setContentView(R.layout.errordialog);
		errorLayout.setCancelable(true);

		Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);
		okButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (progress != null)
					progress.dismiss();
				// A failed request closes the whole screen, not just the dialog.
				finish();
				errorLayout.dismiss();
			}

		});

		errorLayout.show();
	}

	/** Mostra a caixa de dialogo para adicionar uma nova pessoa aos amigos */
	private void showFriendsDialog() {
		// A new dialog is built on each click. The editEmail and popupError fields then point at
		// the newest one, and searchNewFriend and getUserByEmail use them.
		searchLayout = new Dialog(this);
		searchLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		searchLayout.setContentView(R.layout.searchfriends);
		searchLayout.setCancelable(true);

		editEmail = (EditText) searchLayout
				.findViewById(R.id.lp_popup_searchName);
		popupError = (TextView) searchLayout.findViewById(R.id.lp_popup_error);

		Button okButton = (Button) searchLayout.findViewById(R.id.form_ok);
		okButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				searchNewFriend();
			}
		});
		Button cancelButton = (Button) searchLayout
				.findViewById(R.id.form_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				searchLayout.dismiss();
			}
		});

		searchLayout.show();
	}

	/** Procura por um novo amigo através do e-mail que foi digitado */
	private void searchNewFriend() {
		// Null means the field was empty or held only spaces.
		searchEmail = checkEditTitle(editEmail);
		Log.w("ListPeople", "Email: " + searchEmail);
		if (searchEmail != null) {
			// Sends the next token response to getUsersByEmail instead of getFriends.
			isGetFriends = false;
			BO.getToken();
		} else {
			// Invalid input keeps the dialog open with an error message.
			popupError.setVisibility(View.VISIBLE);
			popupError.setText(R.string.lp_popup_editError);
			searchLayout.show();
		}

	}

	/** Devolve o texto digitado, ou null se estiver vazio */
	private String checkEditTitle(EditText editText) {
		if (editText.getText() != null) {
			String s = editText.getText().toString();

			if (s != null) {
				String[] ssplit = s.split(" ");
				if (!s.equals("") && ssplit.length > 0) {

					// junta de novo as partes separadas por espaços
					if (s.contains(" ")) {
						String string = "";
						int max = ssplit.length - 1;
						for (int i = 0; i < max; i++) {
							string += ssplit[i] + " ";
						}
						return string + ssplit[max];
					} else {
						return s;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Adiciona um novo amigo na lista de amigos a partir dos dados recebidos,
	 * se a cor não é especificada então é escolhida automaticamente a primeira
	 * cor da lista ainda disponivel
	 * 
	 * @param id
	 * @param name
	 * @param color
	 * @param online
	 */
	private void addNewFriend(String id, String name, String color, int online) {
		// Appends to group 0 only. Callers take the id out of peopleIds themselves.
		friendsIds.add(id);
		friendsNamesById.put(id, name);
		friendsOnlineById.put(id, online);
		
		// escolhe automaticamente a cor
		if (color == null) {
			// remove(0) needs a non-empty pool; callers cap friends at nine for this reason.
			friendsColorsById.put(id, colores.remove(0));
		} else {
			friendsColorsById.put(id, color);
		}
		// Logs the colour that was passed in, which is null when the colour was chosen
		// automatically.
		Log.w("ListPeople", "name = " + id + " color = " + color);
	}
}
