/*
 * Creates a StationFragment whose arguments carry the code under "param1" and the caller's bundle
 * under "param2", adding nothing else.
 */
package com.sellenor.afriquelive.fragments;

import android.os.Bundle;

public class StationFavoritesFragment extends StationFragment {

	public static BaseFragment newInstance(String code, Bundle bundle) {
		StationFragment fragment = new StationFavoritesFragment();
		Bundle args = new Bundle();
		args.putString("param1", code);
		args.putBundle("param2", bundle);
		fragment.setArguments(args);
		return fragment;
	}
}
