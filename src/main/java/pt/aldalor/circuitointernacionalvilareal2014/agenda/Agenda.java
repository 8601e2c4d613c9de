/*
 * Shows one day's schedule as a list, where each row shows an item's time, title and description.
 * newInstance hands the day's items over directly and also in the arguments bundle; onCreateView
 * falls back to the bundle when the field is empty, as when the pager recreates the page. Each
 * time the view is built, getAgenda fills a list of times and two maps keyed by time. The sorted
 * times back OrderAdapter, while each row reads its texts from listAgenda at the same position.
 */
package pt.aldalor.circuitointernacionalvilareal2014.agenda;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import pt.aldalor.circuitointernacionalvilareal2014.R;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemAgenda;

public class Agenda extends ListFragment{

	private View v;
	private Activity activity;
	private ArrayList<ItemAgenda> listAgenda;
	/**
	 * Item times, sorted in getAgenda; this is the adapter's backing list, so its size sets the
	 * row count.
	 */
	private ArrayList<String> hours;
	/**
	 * Description by time; a later item with the same time replaces the earlier entry, and getView
	 * only logs these values.
	 */
	private Map<String, String> rows;	
	private Map<String, String> titles;
	
	public Agenda() {}
	
	
	/**
	 * The list is kept by reference through setArrayList, and in the arguments for a page that
	 * the pager recreates through the empty constructor; myAgenda must not be null, since its
	 * size is read here.
	 */
	public static Agenda newInstance(ArrayList<ItemAgenda> myAgenda) {
		
		Agenda agenda = new Agenda();
		Log.w("Agenda" ,"myAgenda SIZE: " + myAgenda.size());
		agenda.setArrayList(myAgenda);
		Bundle args = new Bundle();
		args.putSerializable("agenda", myAgenda);
		agenda.setArguments(args);
		
		return agenda;
	}
	
	protected void setArrayList(ArrayList<ItemAgenda> myAgenda) {
		listAgenda = myAgenda;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container no view is built and no list data is prepared.
		if (container == null) {
			return null;
		}

		v = inflater.inflate(R.layout.agenda, container, false);
		activity = this.getActivity();
		// newInstance sets the field; it is empty only when the fragment was recreated from its
		// arguments.
		if (listAgenda == null)
			setArrayList((ArrayList<ItemAgenda>) getArguments().getSerializable("agenda"));
		
		// Fresh collections on each view creation, so rebuilding the view does not duplicate rows.
		hours = new ArrayList<String>();
		rows = new TreeMap<String, String>();
		titles = new TreeMap<String, String>();

		getAgenda();
		
		// The adapter wraps hours, so getAgenda must have filled it before this line.
		setListAdapter(new OrderAdapter(activity));
		
		return (LinearLayout) v;
	}

	private void getAgenda() {
		
		// One pass over the day's items; an empty list gives an empty page.
		for (int i = 0 ; i < listAgenda.size() ; i++) {
			
			ItemAgenda item = listAgenda.get(i);
			Log.w("Agenda" ,"description : " + item.getDescription());
			Log.w("Agenda" ,"titulo : " + item.getTitle());
			hours.add(item.getTime());
			rows.put(item.getTime(), item.getDescription());
			titles.put(item.getTime(), item.getTitle());
		}
		
		// Sorts the times as strings, so the order is lexical.
		Collections.sort(hours);
	}
	
	public class OrderAdapter extends ArrayAdapter<String> {

		 private Context context;

		public OrderAdapter(Context context) {

			super(context, R.layout.agenda_row, hours);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// Reuses a recycled row when the list passes one; otherwise agenda_row is inflated.
			if (v == null) {

				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.agenda_row, null);
			}

			TextView hour 		 	= (TextView)v.findViewById(R.id.row_hour);
			TextView description 	= (TextView)v.findViewById(R.id.row_description);
			TextView title 		 	= (TextView)v.findViewById(R.id.title_description);
			
			// The texts come from listAgenda at this position, while the number of rows comes from
			// hours.
			ItemAgenda item = listAgenda.get(position);
			
			String h = item.getTime();
			hour.setText(h);
			description.setText(item.getDescription());
			title.setText(item.getTitle());
			
			Log.w("Agenda" ,"description : " + rows.get(h));
			Log.w("Agenda" ,"titulo : " + titles.get(h));

			return v;
		}
	}
	
}
