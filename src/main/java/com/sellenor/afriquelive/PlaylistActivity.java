/*
 * Lists the stations in the user's saved playlist and starts the player with the station that was
 * tapped. The list view and the saved playlist are passed together to mFeedMan.loadRadiosPlaylist,
 * and the maps it returns are what a tap reads by position. Rows and that returned list must
 * therefore stay in the same order.
 */
package com.sellenor.afriquelive;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sellenor.africanews.R;

import java.util.HashMap;
import java.util.List;

/**
 * The user's playlist of stations; a tap plays one.
 */
public class PlaylistActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        setTitle(R.string.songs);
        ListView list = findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty));
        final List<HashMap<String, String>> stations = mFeedMan.loadRadiosPlaylist(list, mSettings.getPlayList());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Copies the row's map so the keys added below leave the returned list untouched.
                // The image, description and country keys are filled from the playlist's
                // image_url, desc and code values before the map goes to the player.
                HashMap<String, String> station = new HashMap<>(stations.get(position));
                station.put("image", station.get("image_url"));
                station.put("description", station.get("desc"));
                station.put("country", station.get("code"));
                Intent intent = new Intent(PlaylistActivity.this, PlayerActivity.class);
                intent.putExtra("media", station);
                startActivity(intent);
            }
        });
    }

    @Override
    protected Handler getMsgHandler() {
        return null;
    }
}
