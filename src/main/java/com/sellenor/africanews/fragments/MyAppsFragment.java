/*
 * Builds a page that shows a title taken from its arguments and a button that opens the other-apps
 * link from the string resources through a view intent.
 */
package com.sellenor.africanews.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellenor.africanews.R;

/**
 * The drawer's "other apps" page: its title, and a link to the maker's apps on the store.
 */
public class MyAppsFragment extends Fragment {
	private static final String ARG_NAME = "name";

	public static MyAppsFragment newInstance(String name, String menuItem) {
		MyAppsFragment fragment = new MyAppsFragment();
		Bundle args = new Bundle();
		// The name goes into the arguments bundle rather than a field, so that it survives when
		// the system recreates the fragment.
		args.putString(ARG_NAME, name);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_apps, container, false);
		((TextView) view.findViewById(R.id.title)).setText(getArguments().getString(ARG_NAME));
		// The link string is resolved when the button is clicked, so the fragment must still be
		// attached at that moment.
		view.findViewById(R.id.other_apps).setOnClickListener(v -> startActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.other_apps_link)))));
		return view;
	}
}
