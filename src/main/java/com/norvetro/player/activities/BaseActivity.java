/*
 * The base class of the app's activities. In onCreate it loads the default preferences and checks
 * whether the Google Play services package is installed. It keeps the quick-controls panel in step
 * with MusicPlayer through a META_CHANGED receiver that is registered only between onStart and
 * onStop, so broadcasts sent while the activity is stopped are missed. Layouts supply the views
 * with the quick_title, quick_play_pause and quickcontrols_container ids. initQuickControls wires
 * the play/pause button on the main thread after a trivial background step.
 */
package com.norvetro.player.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvetro.player.MusicPlayer;
import com.norvetro.player.R;
import com.norvetro.player.slidinguppanel.SlidingUpPanelLayout;

/**
 * Settings, the quick controls of the player panel and the player's meta-changed broadcast.
 */
public class BaseActivity extends AppCompatActivity {

    protected SharedPreferences preferences;
    /**
     * True when the package info lookup succeeds, that is, when the package is installed. Its
     * enabled state and version are not checked.
     */
    protected boolean playServicesAvailable;

    private final BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onMetaChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            getPackageManager().getPackageInfo("com.google.android.gms", 0);
            playServicesAvailable = true;
        } catch (PackageManager.NameNotFoundException e) {
            playServicesAvailable = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(metaChangedReceiver, new IntentFilter(MusicPlayer.META_CHANGED));
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop, pairing with the registration in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(metaChangedReceiver);
        super.onStop();
    }

    /**
     * Shows the playing title and state in the quick controls.
     */
    public void onMetaChanged() {
        TextView title = findViewById(R.id.quick_title);
        Button playPause = findViewById(R.id.quick_play_pause);
        // In layouts without the quick controls the title is null and nothing is updated. The
        // play/pause button is assumed present whenever the title is.
        if (title != null) {
            title.setText(MusicPlayer.getTrackName());
            playPause.setText(MusicPlayer.isPlaying() ? "Пауза" : "Играть");
        }
    }

    public void showCastMiniController() {
    }

    public void hideCastMiniController() {
    }

    /**
     * A tap on the panel expands it, or collapses it when expanded.
     */
    public void setPanelSlideListeners(final SlidingUpPanelLayout panelLayout) {
        // The container must exist in the layout. Calling this again replaces the earlier click
        // listener.
        findViewById(R.id.quickcontrols_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (panelLayout.isPanelExpanded()) {
                    panelLayout.collapsePanel();
                } else {
                    panelLayout.expandPanel();
                }
            }
        });
    }

    /**
     * doInBackground does no work. The task only serves to run onPostExecute later on the main
     * thread.
     */
    public class initQuickControls extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            findViewById(R.id.quick_play_pause).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MusicPlayer.playOrPause();
                    // Refreshes right away because playOrPause sends no broadcast of its own.
                    onMetaChanged();
                }
            });
            onMetaChanged();
        }
    }
}
