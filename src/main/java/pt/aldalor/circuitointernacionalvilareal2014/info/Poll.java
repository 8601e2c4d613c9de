/*
 * Shows one poll as a pie chart with a title and a coloured legend, all taken from the fragment's
 * arguments: PIETITLE, the ARRAYFLOAT percentages and the ARRAYNAMES labels. Index i of the
 * percentages, the names and the pieColors resource array describe the same slice, so the names
 * and colours need at least as many entries as there are percentages. Tapping a slice writes its
 * name and whole-number percentage, in its colour, below the chart.
 */
package pt.aldalor.circuitointernacionalvilareal2014.info;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.kenyang.piechart.PieChart;

import pt.aldalor.circuitointernacionalvilareal2014.R;

public class Poll extends Fragment {

	private Activity activity;
	private View v;
	private ArrayList<Float> alPercentage;
	private ArrayList<String> allNames;
	private TextView selected;
	private String colors[];
	
	private LinearLayout pollLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
        v = inflater.inflate(R.layout.poll, container, false);
        activity = getActivity();
        
        Bundle bundle = getArguments();
		String pieTitle = bundle.getString("PIETITLE");
		setTitle(pieTitle);
		
		float[] arrayFloat = bundle.getFloatArray("ARRAYFLOAT");
		alPercentage = new ArrayList<Float>();
		for(int i = 0; i<arrayFloat.length; i++){
			alPercentage.add(arrayFloat[i]);
		}
		
		// The sum is only logged and is not checked here.
		float count = 0;
		for(int i = 0; i<arrayFloat.length; i++){
			count+=alPercentage.get(i);
			Log.w("Poll", "AF: " + arrayFloat[i] + " AP: " + alPercentage.get(i));
		}
		Log.w("Poll", "count: " + count);
		allNames  = getArguments().getStringArrayList("ARRAYNAMES");
		
		selected = (TextView) v.findViewById(R.id.pieChart_selected);
		
		// drawPie must run before setLegend, because it loads the colors that the legend reads.
		drawPie();
		setLegend();
        return v;
    }
	
	private void setTitle(String pieTitle) {
		TextView title = (TextView) v.findViewById(R.id.pieChart_title);
		title.setText(pieTitle);
	}
	
	private void drawPie() {
		PieChart pie = (PieChart) v.findViewById(R.id.pieChart);
		colors = getResources().getStringArray(R.array.pieColors);
		try{
			pie.setAdapter(alPercentage, colors); 

			pie.setOnSelectedListener(new PieChart.OnSelectedLisenter(){
				@Override
				public void onSelected(int iSelectedIndex) {
					selected.setTextColor(Color.parseColor(colors[iSelectedIndex]));
					// intValue truncates, so a slice of 33.7 is shown as "33%".
					selected.setText(allNames.get(iSelectedIndex) + " - " + alPercentage.get(iSelectedIndex).intValue() + "%");
				}
			});

		}catch(Exception e){
			e.printStackTrace();
			// The listener is set after setAdapter, so when setAdapter throws, tapping shows
			// nothing. Only the "NOT_EQUAL_TO_100" message gets its own log line.
			if(e.getMessage().equals("NOT_EQUAL_TO_100"))
				Log.e("kenyang", "percentage is not equal to 100");
		}
	}

	private void setLegend() {
		pollLayout = (LinearLayout) v.findViewById(R.id.poll_layout);
		
		// Each legend row is a 15 by 15 colour square followed by the label in the same colour.
		for(int i=0; i<alPercentage.size(); i++){
			LinearLayout rowLayout = new LinearLayout(activity);
			rowLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			rowLayout.setPadding(0, 0, 0, 5);
			
			TextView row = new TextView(activity);
			row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			row.setPadding(10, 0, 0, 0);
			row.setText(allNames.get(i) + " - " + alPercentage.get(i).intValue() + "%");
			row.setTextSize(16);
			row.setTextColor(Color.parseColor(colors[i]));
			
			View view = new View(activity);
			view.setBackgroundColor(Color.parseColor(colors[i]));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15, 15);
			params.setMargins(0, 10, 0, 0);
			view.setLayoutParams(params);

			rowLayout.addView(view);
			rowLayout.addView(row);
			pollLayout.addView(rowLayout);
		}
	}
	
	/**
	 * Fills a 100 by 100 rectangle at the top-left in a colour given as a string for
	 * Color.parseColor.
	 */
	public class DrawView extends View {
		Paint paint = new Paint();
		String color;
		public DrawView(Context context, String color) {
			super(context);
			this.color = color;
		}

		@Override
		public void onDraw(Canvas canvas) {
			paint.setStrokeWidth(0);
			paint.setColor(Color.parseColor(color));
			canvas.drawRect(0, 0, 100, 100, paint);
		}
	}

}
