/*
 * Checks that the app's launcher intent resolves to UserPreferenceActivity, shown without an
 * action bar. It also checks that ticking GPS and picking the second state in the dialog are
 * written to the default SharedPreferences.
 */
package com.jaldatia.qiblacompass.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.jaldatia.qiblacompass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserPreferenceActivityTest {
    @Test
    public void launcherOpensSettingsWithoutTitleAndKeepsChoices() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        UserPreferenceActivity activity =
            Robolectric.buildActivity(UserPreferenceActivity.class, launch).setup().get();
        assertEquals(UserPreferenceActivity.class.getName(), launch.getComponent().getClassName());
        assertNull(activity.getActionBar());

        // Tick GPS, then pick the second state in the list's dialog
        ListView list = activity.getListView();
        // The arguments are (view, position, id), with no row view passed; position 0 is GPS and
        // position 1 opens the state dialog.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        // The list posts this dismiss to the dialog's window, where Robolectric doesn't run it
        dialog.dismiss();
        // Runs the work posted to the main looper, so the preference writes and the dismiss have
        // finished before the prefs are read.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean(activity.getString(R.string.gps_pref_key), false));
        // The expected value is the entry at index 1 of state_keys, matching position 1 clicked in
        // the dialog.
        assertEquals(activity.getResources().getStringArray(R.array.state_keys)[1],
            prefs.getString(activity.getString(R.string.state_location_pref_key), null));
    }
}
