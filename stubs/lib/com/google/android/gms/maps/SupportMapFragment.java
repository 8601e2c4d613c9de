// Stand-in for Google Maps' SupportMapFragment: a support Fragment whose view is a plain frame
// (no tiles are drawn) and whose getMap() gives the one stand-in GoogleMap that keeps what the
// app draws on it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(getActivity());
		view.setBackgroundColor(0xFFE5E3DF);
		getMap().attachView(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (map != null)
			map.detachView();
	}

	/** Null until the fragment is attached to an activity. */
	public GoogleMap getMap() {
		// This is earlier than the public fragment, which gives null until its view is ready.
		if (map == null && getActivity() != null)
			map = new GoogleMap(getActivity().getApplicationContext());
		return map;
	}
}
