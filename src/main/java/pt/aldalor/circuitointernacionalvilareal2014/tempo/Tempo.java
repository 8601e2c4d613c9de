/*
 * A pager page that shows one day's weather from a list of six strings passed in its arguments
 * under "TIME VALUES". onCreateView inflates the layout and keeps the view, then setTimeValues
 * fills it. The list is read by position: day, month, main temperature, maximum, minimum and
 * description. Texts use two fonts loaded from assets, and the description picks an icon.
 */
package pt.aldalor.circuitointernacionalvilareal2014.tempo;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pt.aldalor.circuitointernacionalvilareal2014.R;

public class Tempo extends Fragment{
	
	private Activity activity;
	private View v;
	private ArrayList<String> values;
	
	/**
	 * Takes no arguments; the data arrives through setArguments, which lets the framework recreate
	 * the fragment.
	 */
	public Tempo(){
	}	

	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		// With no parent container there is nothing to attach to, so no view is built.
		if (container == null){
			return null; 
		}
		
		v = inflater.inflate(R.layout.tempo, container, false);
		
		activity = getActivity(); 
		
		// Arguments must be set before the view is created, and the list must hold at least six
		// entries, since every index up to 5 is read below.
		values = getArguments().getStringArrayList("TIME VALUES");
		
		setTimeValues();
		
		// The cast requires the root of R.layout.tempo to be a RelativeLayout.
		return (RelativeLayout) v;
	}
	
	private void setTimeValues(){
		TextView dateDia = (TextView) v.findViewById(R.id.tempoD1dateDia);
		TextView dateMes = (TextView) v.findViewById(R.id.tempoD1dateMes);
		TextView actualTempo = (TextView) v.findViewById(R.id.tempoD1graus);
		TextView actualTempoSimbolo = (TextView) v.findViewById(R.id.tempoD1grausSimbolo);
		TextView maxTempo = (TextView) v.findViewById(R.id.tempoD1maxgraus);
		TextView minTempo = (TextView) v.findViewById(R.id.tempoD1mingraus);
		ImageView icone = (ImageView) v.findViewById(R.id.tempoD1icone);
		
		Typeface lightc = Typeface.createFromAsset(activity.getAssets(),"Font/CODELIGHT.OTF");
		Typeface boldc = Typeface.createFromAsset(activity.getAssets(),"Font/CODEBOLD.OTF");
		
		dateDia.setTypeface(boldc);
		dateDia.setText(values.get(0));
		
		dateMes.setTypeface(lightc);
		dateMes.setText(values.get(1));
		
		actualTempo.setTypeface(lightc);
		actualTempo.setText(values.get(2));
		
		actualTempoSimbolo.setTypeface(lightc);
		// A small "o" beside the main number acts as the degree mark.
		actualTempoSimbolo.setText("o");
		
		maxTempo.setTypeface(boldc);
		maxTempo.setText("max: " + values.get(3) + "º");
		
		minTempo.setTypeface(boldc);
		minTempo.setText("min: " + values.get(4) + "º");
		
		String weatherDesc = values.get(5);
		Log.w("Tempo", "weatherDesc" + weatherDesc);

		
		// Matches are exact and case-sensitive. For example, "Partly cloudy" with a lowercase c
		// misses "Partly Cloudy" and reaches the default, which happens to use the same icon.
		if (weatherDesc.equals("Sunny")) {
			icone.setImageResource(R.drawable.sunny);
		} else if (weatherDesc.equals("Rainy") || weatherDesc.equals("Light rain")) {
			icone.setImageResource(R.drawable.rainy);
		} else if (weatherDesc.equals("Cloudy") || weatherDesc.equals("Overcast")) {
			icone.setImageResource(R.drawable.cloudy);
		} else if (weatherDesc.equals("Stormy")) {
			icone.setImageResource(R.drawable.stormy);
		} else if (weatherDesc.equals("Partly Cloudy")) {
			icone.setImageResource(R.drawable.partly_cloudy);
		} else if(weatherDesc.equals("Patchy rain nearby") || weatherDesc.equals("Light rain shower") || weatherDesc.equals("Patchy light drizzle")){
			icone.setImageResource(R.drawable.patchyrainnearby);
		} else {
			icone.setImageResource(R.drawable.partly_cloudy);
		}
	}
}
