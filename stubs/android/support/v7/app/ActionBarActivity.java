package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Stand-in replacement of appcompat-v7's ActionBarActivity (not served by any registry): the app
 * uses only what FragmentActivity already has.
 */
public class ActionBarActivity extends FragmentActivity {
}
