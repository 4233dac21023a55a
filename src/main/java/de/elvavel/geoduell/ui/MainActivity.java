/*
 * Launcher and notification target. Its container holds LoginFragment while logged out and
 * MainFragment once logged in; after a login the service's ON_RECONNECT broadcast runs initIfLogin,
 * which swaps the one for the other. The statistics, info and settings items of MainFragment's
 * menu put their screen over it on a back stack, so Back returns to it. SettingsFragment is a
 * framework fragment and goes through getFragmentManager(); while it shows, the support fragment
 * below is hidden, which also takes its menu items away.
 */
package de.elvavel.geoduell.ui;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.communication.Response;

public class MainActivity extends ExtendedActivity implements FragmentManager.OnBackStackChangedListener {

    public MainActivity() {
        super(true, true, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getFragmentManager().addOnBackStackChangedListener(this);
    }

    /**
     * Runs on every service connection and every ON_RECONNECT, so only an empty container or the
     * login screen is replaced; a shown main, statistics or info screen stays.
     */
    @Override
    protected void initIfLogin() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
        if (shown == null || shown instanceof LoginFragment) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new MainFragment()).commit();
        }
    }

    @Override
    protected void initIfLogout() {
        if (!(getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment)) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new LoginFragment()).commit();
        }
    }

    /**
     * Only ON_RECONNECT is handled here: the hosted fragments toast ON_EXCEPTION themselves, so
     * the base class's toast would show it twice.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Response.ON_RECONNECT.name())) {
            initIfLogin();
        }
    }

    /**
     * The activity sees the items before MainFragment, which handles the others of its menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.actionStatistics:
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new StatisticsFragment()).addToBackStack(null).commit();
                break;
            case R.id.actionInfo:
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new InfoFragment()).addToBackStack(null).commit();
                break;
            case R.id.actionSettings:
                getFragmentManager().beginTransaction().add(R.id.container, new SettingsFragment()).addToBackStack(null).commit();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Called when SettingsFragment is pushed or popped (Back pops the framework back stack once the
     * support one is empty): hides the support fragment below while it shows.
     */
    @Override
    public void onBackStackChanged() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            transaction.hide(shown);
        } else {
            transaction.show(shown);
        }
        transaction.commit();
    }
}
