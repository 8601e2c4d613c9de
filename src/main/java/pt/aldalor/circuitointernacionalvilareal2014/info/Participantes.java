/*
 * Shows the race's participants as an expandable list: each group is one participant's name and
 * dorsal, and its single child shows time, team, box and classification. When the "USERSETLUPDATE"
 * preference is set and the device is online, it loads the cached participants from the local
 * database and also asks the back office for the next page. Otherwise it only fills the list from
 * the database. Back-office callbacks store each page, advance the saved page number and clear the
 * flag once a page holds fewer than 100 entries. Binding the last group asks for another page.
 * Search looks up a dorsal or BI in the back office when online, or in the loaded lists when
 * offline.
 */
package pt.aldalor.circuitointernacionalvilareal2014.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.circuitointernacionalvilareal2014.R;
import pt.aldalor.circuitointernacionalvilareal2014.bd.BDHelper;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemNew;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemParticipants;
import pt.aldalor.circuitointernacionalvilareal2014.services.BackOfficeRequest;

public class Participantes extends Fragment {
    private Activity activity;
    private View v;

    private ExpandableListView expListView;
    private ProgressDialog progress;
    private EditText editSearch;
    private TextView popupError;
    private SharedPreferences preferences;
    /**
     * getToken is called before each request, and the page or search request itself is sent from
     * onTokenResponse.
     */
    private BackOfficeRequest BO;
    /**
     * Holds the result of the last database read; each read replaces it instead of adding to it.
     */
    private List<ItemParticipants> items;
    /**
     * Next page to request, advanced when a page arrives. It is kept in preferences under
     * "pageUserETL" so paging resumes where it stopped after the fragment is recreated, and it
     * starts at 1 when nothing is stored.
     */
    private int pageUserETL;

    // BO
    private boolean pesquisa;
    /**
     * Set by searchParticipantBO and read by the next onTokenResponse: parameter is "1" for a BI
     * and "0" for a dorsal, and valor is the trimmed input.
     */
    private String parameter;
    private String valor;

    /**
     * Kept in step: index i of listHeaderNames, listHeaderDorsal and listParticipantsBI is the
     * same participant, and listDataChild maps that name to its four details. Because the map is
     * keyed by name, two participants with the same name both show the details added last.
     */
    private HashMap<String, List<String>> listDataChild;
    private List<String> listHeaderNames;
    private List<String> listHeaderDorsal;
    private List<String> listParticipantsBI;
    /**
     * Reads the same list objects as the fields above, so appending to them and calling
     * notifyDataSetChanged is enough to show new rows.
     */
    private ExpandableListAdapter listAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.participantes, container, false);

        activity = getActivity();
        preferences = activity.getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
        pageUserETL = preferences.getInt("pageUserETL", 1);

        // The lists must exist before setListView hands them to the adapter.
        listHeaderNames = new ArrayList<String>();
        listHeaderDorsal = new ArrayList<String>();
        listParticipantsBI = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        navigationBar();

        Button searchButton = (Button)v.findViewById(R.id.info_pt_searchButton);
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFriendsDialog();
            }
        });

        // Created before setListView, because prepareListData may call BO.getToken straight away.
        BO = new BackOfficeRequest(activity) {
            @Override
            protected void onTokenResponse() {
                // The page is requested here and advanced and committed only when it arrives, in
                // getPublicUsers, so a failed page is asked again. For example, with pageUserETL 3
                // it requests page 3 and stores 4 once page 3 came, so the next token fetches page 4.
                if(pesquisa == false){
                    BO.getUsersETLByPage(pageUserETL, 100);
                }else{
                    // Cleared before the search request, so later token responses go back to
                    // paging.
                    pesquisa=false;
                    Log.w("Participantes", "parameter: " + parameter);
                    Log.w("Participantes", "valor: " + valor);
                    BO.getUserETLByIdent(parameter,valor);
                }
            }

            // The callbacks this screen does not use are left empty.
            @Override
            protected void getUserOrError(String id) {}

            @Override
            protected void getUserByEmail(JSONObject obj) {}

            @Override
            protected void getMyNews(JSONArray array) {}

            @Override
            protected void getPublicUsers(JSONArray array) {
                pageUserETL += 1;
                Editor editor = preferences.edit();
                editor.putInt("pageUserETL", pageUserETL);
                editor.commit();
                // A short page is taken as the last one. Clearing the flag stops both
                // prepareListData and the last-group check from asking again. For example, a page
                // of 100 keeps the flag set and a page of 37 clears it.
                if(array.length() < 100){
                    editor = preferences.edit();
                    editor.putBoolean("USERSETLUPDATE",false);
                    editor.commit();
                }

                // Database inserts run on the background task, list building when it finishes,
                // on the UI thread. The progress dialog is dismissed then too.
                GetUserAsync asyncTask = new GetUserAsync();
                asyncTask.execute(array);
            }

            // Receives the search result requested in onTokenResponse. A null array shows the
            // error dialog, an empty one shows the not-found text in the search popup, and
            // otherwise only the first element is shown.
            @Override
            protected void getMyFriends(JSONArray array) {
                if(progress != null)
                    progress.dismiss();
                if(array == null){
                    Log.w("Participantes", "getUserByEmail: ERRO!");
                    showErrorDialog();
                }else{
                    try {
                        if(array.length()>0){
                            ItemParticipants item = new ItemParticipants(array.getJSONObject(0));
                            showParticipanteDialog(item);
                        }else{
                            // popupError belongs to the search popup, which is still open because
                            // the search was started from it.
                            popupError.setVisibility(View.VISIBLE);
                            popupError.setText(R.string.info_pt_errorexists);
                        }
                    } catch (JSONException e) {
                        // A parse failure is only logged; the progress dialog was already
                        // dismissed above.
                        e.printStackTrace();
                    }
                }
            }
            @Override
            protected void getANew(ItemNew item) {
            }
            @Override
            protected void getError() {
                if(progress != null)
                    progress.dismiss();
                showErrorDialog();
            }
        };

        setListView();
        return v;
    }

    /**
     * The OK button also dismisses the progress dialog if one is still held, so an error never
     * leaves the wait screen up.
     */
    private void showErrorDialog() {
        final Dialog errorLayout = new Dialog(activity);
        errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorLayout.setContentView(R.layout.errordialog);
        errorLayout.setCancelable(true);

        Button okButton = (Button)errorLayout.findViewById(R.id.error_ok);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(progress != null)
                    progress.dismiss();
                errorLayout.dismiss();
            }
        });
        errorLayout.show();
    }

    private void setListView() {
        expListView = (ExpandableListView)v.findViewById(R.id.participants_expandableListView);
        listAdapter = new ExpandableListAdapter(activity, listHeaderNames,listHeaderDorsal, listDataChild);
        // The adapter is attached while the lists are still empty; prepareListData fills them
        // afterwards.
        expListView.setAdapter(listAdapter);

        prepareListData();

        // The scroll listener only logs the state; paging is triggered from getGroupView instead.
        expListView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        Log.i("","here scrolling is finished - SCROLL_STATE_IDLE");
                        break;
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        Log.i("","here scrolling is finished - SCROLL_STATE_TOUCH_SCROLL");
                    case OnScrollListener.SCROLL_STATE_FLING:
                        Log.i("","its scrolling.... - SCROLL_STATE_FLING");
                        break;
                    default:
                        break;
                }
            }
            @Override
            public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
            }
        });
    }

    private void prepareListData() {
        // In the online branch, the cached rows load through GetBDAsync while a token is requested
        // for the next page. The progress dialog stays up until GetUserAsync stores the page or
        // getError runs. In the other branch the database is read on the UI thread, and the rows
        // are added before onCreateView returns the view.
        if(preferences.getBoolean("USERSETLUPDATE", true) && isOnline()){
            progress = new ProgressDialog(activity);
            progress.setCancelable(false);
            progress.setIndeterminate(true);
            progress.show();
            progress.setContentView(R.layout.wait);

            GetBDAsync asyncBD = new GetBDAsync();
            asyncBD.execute();

            // The database read and the token request start together.
            BO.getToken();
        }else{
            BDHelper db = new BDHelper(activity);
            items = db.getParticipants();

            for(int i = 0; i< items.size(); i++) {
                addToLists(items.get(i));
            }
            db.closeDB();
        }
    }

    /**
     * Loads cached participants into the shared lists. The database is opened on the UI thread in
     * onPreExecute and read in the background; onPostExecute closes it and, on the UI thread that
     * the adapter reads them on, appends to the lists before the list refresh.
     */
    private class GetBDAsync extends AsyncTask<Void, Void, Void> {
        /**
         * Opened on the UI thread in onPreExecute and closed in onPostExecute, so it stays open
         * only for the background read.
         */
        private BDHelper db;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            db = new BDHelper(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Writes the shared items field, which onPostExecute reads back once the read is done.
            items = db.getParticipants();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            db.closeDB();

            for(int i = 0; i< items.size(); i++) {
                addToLists(items.get(i));
            }
            // The rows were appended after the adapter was attached, so the list is refreshed
            // here.
            listAdapter.notifyDataSetChanged();
        }
    }

    /** Appends one participant to the lists the adapter reads: a group and its four details. */
    private void addToLists(ItemParticipants item) {
        List<String> child = new ArrayList<String>();

        String name = item.getName();

        Log.w("Participantes", "NAME: " + name);

        // The order is fixed: getChildView reads index 0 as time, 1 as team, 2 as box and 3 as
        // classification.
        child.add(item.getTime());
        child.add(item.getTeam());
        child.add(item.getBox());
        child.add(item.getClassification());

        listDataChild.put(name, child);
        listHeaderNames.add(name);
        listHeaderDorsal.add(item.getDorsal());
        listParticipantsBI.add(item.getBi());
    }

    /**
     * Stores each received participant in the database in the background, then appends it to the
     * lists on the UI thread. An element that fails to parse is skipped and the loop continues with
     * the next one.
     */
    private class GetUserAsync extends AsyncTask<JSONArray, Void, Void> {
        private BDHelper db;
        /**
         * Filled in the background and read only in onPostExecute, so the lists the adapter reads
         * are changed only on the UI thread.
         */
        private List<ItemParticipants> received = new ArrayList<ItemParticipants>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            db = new BDHelper(activity);
        }

        @Override
        protected Void doInBackground(JSONArray... params) {
            for(int i=0; i<params[0].length(); i++){
                try {
                    JSONObject object = params[0].getJSONObject(i);
                    Log.w("Participantes", "obj: " + object);
                    ItemParticipants item = new ItemParticipants(object);
                    // An item is added to received only after its insert returns, so every listed
                    // row went through the database.
                    db.insertItemParticipants(item);
                    received.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog is dismissed last, after the new rows are appended and the list
            // is refreshed.
            db.closeDB();
            for(ItemParticipants item : received) {
                addToLists(item);
            }
            listAdapter.notifyDataSetChanged();
            if(progress != null)
                progress.dismiss();
        }
    }

    /**
     * Returns true when an active network is connected or connecting, and false when there is no
     * active network.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    private void navigationBar(){
        TextView titlenavbar = getTextView(v, R.id.participantes_titlenavbar);
        titlenavbar.setText(R.string.info_partic);
    }

    /**
     * Fills the popup from one search result, with the name and dorsal in bold.
     */
    private void showParticipanteDialog(ItemParticipants item) {
        AlertDialog.Builder builder  = new AlertDialog.Builder(activity);
        View layout = activity.getLayoutInflater().inflate(R.layout.participantes_popup, null);

        TextView name = getTextViewBold(layout, R.id.ppu_name);
        TextView dorsal = getTextViewBold(layout, R.id.ppu_dorsal);
        TextView team = getTextView(layout, R.id.ppu_class);
        TextView box = getTextView(layout, R.id.ppu_box);
        TextView duration = getTextView(layout, R.id.ppu_duration);
        TextView position = getTextView(layout, R.id.ppu_position);

        name.setText(item.getName());
        dorsal.setText(item.getDorsal());
        team.setText(item.getTeam());
        box.setText(item.getBox());
        duration.setText(item.getTime());
        position.setText(item.getClassification());

        builder.setView(layout);
        builder.setCancelable(true);
        builder.create();
        builder.show();
    }

    /**
     * Opens the search popup, which accepts numbers only. When online, the value goes to
     * searchParticipantBO and the result arrives in getMyFriends. When offline, the loaded lists
     * are searched and the matching group is expanded and selected.
     */
    private void showFriendsDialog() {
        final Dialog searchLayout = new Dialog(activity);
        searchLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
        searchLayout.setContentView(R.layout.searchfriends);
        searchLayout.setCancelable(true);

        editSearch = (EditText) searchLayout.findViewById(R.id.lp_popup_searchName);
        editSearch.setInputType(InputType.TYPE_CLASS_NUMBER);

        TextView title = (TextView)searchLayout.findViewById(R.id.titlenavigationBar);
        title.setText(R.string.info_pt_title);

        TextView description = (TextView)searchLayout.findViewById(R.id.lp_popup_description);
        description.setText(R.string.info_pt_desc);

        // Kept in a field so getMyFriends can write the not-found message into this popup.
        popupError = (TextView)searchLayout.findViewById(R.id.lp_popup_error);

        Button okButton = (Button)searchLayout.findViewById(R.id.form_ok);
        okButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                popupError.setVisibility(View.INVISIBLE);

                if(isOnline()){
                    // The popup stays open so that a not-found message from getMyFriends can
                    // appear in it.
                    searchParticipantBO();

                    // Replaces any earlier progress dialog in the field; getMyFriends or getError
                    // dismisses this one.
                    progress = new ProgressDialog(activity);
                    progress.setCancelable(false);
                    progress.setIndeterminate(true);
                    progress.show();
                    progress.setContentView(R.layout.wait);
                }else{
                    int pos = searchParticipant();
                    if(pos > -1){
                        // The group index equals the list position, because all the lists are
                        // appended in step.
                        expListView.expandGroup(pos);
                        expListView.setSelectedGroup(pos);
                        searchLayout.dismiss(); // hide
                    }else{
                        popupError.setVisibility(View.VISIBLE);
                        popupError.setText(R.string.info_pt_error);
                        searchLayout.show(); // show
                    }
                }
            }
        });

        Button cancelButton = (Button)searchLayout.findViewById(R.id.form_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.dismiss();
            }
        });

        searchLayout.show();
    }

    /**
     * Values longer than four characters are matched against BIs, the rest against dorsals.
     * For example, "12" searches dorsals and "12345678" searches BIs. It returns the first match,
     * or -1 when nothing matches or the input is empty.
     */
    private int searchParticipant() {
        // Empty or space-only input gives null here.
        String value = checkEditTitle(editSearch);
        if(value == null)
            return -1;
        Log.w("Participantes", "value lenght: " + value.length());
        if(value.length() > 4){
            if(listParticipantsBI.contains(value)){
                // indexOf returns the first match, so with duplicate BIs or dorsals the earlier
                // participant wins.
                return listParticipantsBI.indexOf(value);
            }
        }else{
            if(listHeaderDorsal.contains(value)){
                return listHeaderDorsal.indexOf(value);
            }
        }
        return -1;
    }

    /**
     * Sends "1" for values longer than four characters and "0" otherwise, the same split as the
     * offline search. When the input is empty, valor becomes null, parameter keeps its previous
     * value and the request is still made.
     */
    private void searchParticipantBO() {
        valor = checkEditTitle(editSearch);
        if(valor != null){
            Log.w("Participantes", "valor lenght: " + valor.length());
            if(valor.length() > 4){
                parameter = "1";
            }else{
                parameter = "0";
            }
        }
        // Set before getToken, so the following onTokenResponse sends a search instead of a page
        // request.
        pesquisa = true;
        BO.getToken();
    }

    /**
     * Returns the text rejoined from its space-split pieces, or null when the text is null, empty
     * or only spaces. split drops trailing empty pieces, so "12  " gives "12", while inner empty
     * pieces are rejoined, so "1  2" stays "1  2". A text of only spaces splits into zero pieces
     * and gives null.
     */
    private String checkEditTitle(EditText editText) {
        if(editText.getText() == null)
            return null;
        String s = editText.getText().toString();
        if(s != null){
            String[] ssplit = s.split(" ");
            if(!s.equals("") && ssplit.length > 0){
                String string = "";
                if(s.contains(" ")){
                    int max = ssplit.length-1;
                    for(int i = 0; i< max; i++){
                        string += ssplit[i] +" ";
                    }
                    string+=ssplit[max];
                }else{
                    string=s;
                }
                return string;
            }
        }
        return null;
    }

    private TextView getTextViewBold(View view, int id){
        TextView textView = (TextView) view.findViewById(id);
        textView.setTypeface(null, Typeface.BOLD);
        return textView;
    }

    private TextView getTextView(View view, int id){
        return (TextView) view.findViewById(id);
    }


    /**
     * Each group has exactly one child, which shows all four details of that participant.
     */
    public class ExpandableListAdapter extends BaseExpandableListAdapter {

        private Context _context;
        private List<String> _listHeaderNames;
        private List<String> _listHeaderDorsal;
        private HashMap<String, List<String>> _listDataChild;

        public ExpandableListAdapter(Context context, List<String> listHeaderNames, List<String> listHeaderDorsal, HashMap<String, List<String>> listChildData) {
            this._context = context;
            this._listHeaderNames = listHeaderNames;
            this._listHeaderDorsal = listHeaderDorsal;
            this._listDataChild = listChildData;
        }

        @Override
        public List<String> getChild(int groupPosition, int childPosititon) {
            // The child position is ignored: the whole detail list of the group's name is
            // returned.
            return this._listDataChild.get(this._listHeaderNames.get(groupPosition));
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            List<String> child = getChild(groupPosition, childPosition);

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.participantes_item, null);
            }

            // These use the fragment's own getTextView helper.
            TextView duration = getTextView(convertView, R.id.pi_duration);
            TextView team = getTextView(convertView, R.id.pi_class);
            TextView box = getTextView(convertView, R.id.team_box);
            TextView classification = getTextView(convertView, R.id.pi_classification);

            duration.setText(child.get(0));
            team.setText(child.get(1));
            box.setText(child.get(2));
            classification.setText(child.get(3));

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public String getGroup(int groupPosition) {
            return this._listHeaderNames.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this._listHeaderNames.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String headerTitle = getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.participantes_group, null);
            }

            TextView headerName = getTextViewBold(convertView, R.id.pg_name);
            headerName.setText(headerTitle);

            TextView headerDorsal = getTextViewBold(convertView, R.id.pg_dorsal);
            // The dorsal is read at the same index as the name, which relies on the lists being
            // kept in step.
            headerDorsal.setText(_listHeaderDorsal.get(groupPosition));

            // Reaching the last group loads the next page from the back office
            if(groupPosition == listHeaderNames.size()-1){
                Log.w("Participantes", " IS FINISH ");
                // Uses the same condition as prepareListData. Each time the last group is bound
                // while the flag is set and no request keeps its dialog up, a progress dialog and
                // token request start.
                if(preferences.getBoolean("USERSETLUPDATE", true) && isOnline() && (progress == null || !progress.isShowing())){
                    progress = new ProgressDialog(activity);
                    progress.setCancelable(false);
                    progress.setIndeterminate(true);
                    progress.show();
                    progress.setContentView(R.layout.wait);
                    // The isShowing check means only one page request runs at a time. GetUserAsync
                    // or getError dismisses the dialog, and then the next bind of the last group
                    // can ask for the following page.
                    BO.getToken();
                }
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, which shift as rows are added, so they are not stable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition){
            // The detail rows only display data and cannot be selected.
            return false;
        }

    }

}
