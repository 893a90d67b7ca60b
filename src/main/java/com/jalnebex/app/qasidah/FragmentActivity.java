/*
 * Adds one fragment to fragContainer, picked by the intent's "id" extra: the about item gives
 * AboutFragment, and any other id, or no extra at all (read as 0), gives PrefsFragment.
 */
package com.jalnebex.app.qasidah;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

/**
 * Hosts the settings or the about screen on the large layout. MainActivity starts it with the
 * extra "id" set to R.id.action_settings or R.id.action_about, and refreshes its panes when it
 * returns.
 */
public class FragmentActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        // Skipped on recreation, because the fragment manager restores the fragment itself and a
        // second add would stack another copy.
        if (savedInstanceState == null) {
            Fragment frag;

            if (getIntent().getIntExtra("id", 0) == R.id.action_about) {
                frag = new AboutFragment();
            }
            else {
                frag = new PrefsFragment();
            }

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragContainer, frag)
                    .commit();
        }
    }
}
