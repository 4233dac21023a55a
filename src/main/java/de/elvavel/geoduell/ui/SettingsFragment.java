/*
 * Builds the settings screen from the preferences XML and binds to GameService for as long as the
 * fragment is started, so an avatar choice reaches the service only while that binding is live. A
 * separate preference clears the stored showcase state, both the library's own shot records and
 * the "showcases" preferences file, and confirms with a toast. The static hasPref and storePref
 * helpers keep per-id flags in that file; a flag starts out false and only the reset clears it.
 */
package de.elvavel.geoduell.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShotStateStore;

import de.elvavel.geoduell.GameService;
import de.elvavel.geoduell.R;

public class SettingsFragment extends PreferenceFragment implements ServiceConnection, SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String PREFS_SHOWCASES = "showcases";

    private boolean bound;
    private GameService gameService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        final ListPreference avatarListPreference = (ListPreference) findPreference(getString(R.string.pref_key_avatar));
        avatarListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false rejects the change, so the list keeps its old value. The change
                // is accepted only when the service is bound and has been given the avatar.
                boolean processed = false;
                if (bound) {
                    gameService.setAvatar(avatarListPreference.getEntries()[avatarListPreference.findIndexOfValue((String) newValue)].toString());
                    processed = true;
                }
                return processed;
            }
        });

        Preference resetShowcases = findPreference(getString(R.string.pref_key_tutorial_reset_showcases));
        resetShowcases.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ShotStateStore.reset(getActivity());
                // Calling clear and then apply empties the whole group and writes it to disk
                // asynchronously.
                getActivity().getSharedPreferences(PREFS_SHOWCASES, Context.MODE_PRIVATE).edit().clear().apply();
                Toast.makeText(getActivity(), getString(R.string.toast_reset_showcases), Toast.LENGTH_SHORT).show();
                return true;
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getActivity(), GameService.class);
        // BIND_AUTO_CREATE starts the service if needed. bound only becomes true once
        // onServiceConnected runs, so the avatar listener rejects any change made before then.
        getActivity().bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        // Pairs with the bind made in onStart, whether or not the connection completed.
        getActivity().unbindService(this);
        bound = false;
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        gameService = ((GameService.LocalBinder) service).getService();
        bound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /**
     * Returns false for any id that was never stored.
     */
    public static boolean hasPref(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_SHOWCASES, Context.MODE_PRIVATE);
        return prefs.getBoolean(id, false);
    }

    public static void storePref(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_SHOWCASES, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(id, true).apply();
    }

    public enum SettingGroups {
        SHOWCASES
    }
    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause keeps the listener attached only
        // while the screen is visible.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

}
