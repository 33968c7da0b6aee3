package com.sellenor.africanews;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import com.sellenor.africanews.fragments.SimpleFeedSelectionFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The channels of one category ("code", "category"), to follow or unfollow: the list comes in the
 * extras ("feedList") or, when there is none, SimpleFeedSelectionFragment fetches it.
 */
public class FeedCategoriesActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_feed_selector);
		Bundle extras = getIntent().getExtras();
		String category = extras.getString("category");
		ArrayList<HashMap<String, String>> feeds =
				(ArrayList<HashMap<String, String>>) extras.getSerializable("feedList");
		setTitle(category);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.sub_fragment,
					SimpleFeedSelectionFragment.newInstance(extras.getString("code"), category, feeds)).commit();
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}
