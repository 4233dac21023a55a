/*
 * Base activity with a main fragment in R.id.container that a sub fragment can slide over, using a
 * back-stack replace to show it and a pop to return. Subclasses supply the main fragment;
 * createSubFragment may return null, and slideIn(T2, boolean) can supply a sub fragment later.
 * onBackStackChanged derives showingSub from the back-stack count, and the toggle does not set it.
 * addToBackStack decides whether Back and the home button pop the sub fragment or finish the
 * activity. Both flags survive recreation, and the sub fragment is saved only while it shows.
 */
package de.elvavel.geoduell.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;

import de.elvavel.geoduell.R;

import java.util.UUID;

public abstract class AbstractSlideInFragmentActivity<T1 extends Fragment, T2 extends Fragment> extends ExtendedActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Changes only in onBackStackChanged, so it updates after the manager has run a commit or pop,
     * not at the moment toggleFragments is called.
     */
    private boolean showingSub = false;
    /**
     * Chooses what Back and home do while the sub fragment shows: true pops it, false finishes the
     * activity. toggleFragments puts the replace on the back stack whatever this flag holds.
     */
    private boolean addToBackStack = false;

    private T1 mainFragment;
    private T2 subFragment;

    public AbstractSlideInFragmentActivity(boolean useGameService, boolean useBroadcastReceiver, boolean useGesture) {
        super(useGameService, useBroadcastReceiver, useGesture);
        mainFragment = createMainFragment();
        subFragment = createSubFragment();
        if (subFragment != null) {
            subFragment.setUserVisibleHint(false);
        }
    }

    /**
     * The default returns null, meaning there is no sub fragment until one is passed to
     * slideIn(T2, boolean).
     */
    public T2 createSubFragment() {
        return null;
    }

    public T1 getMainFragment() {
        return mainFragment;
    }

    public T2 getSubFragment() {
        return subFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds only the main fragment; the sub fragment is attached later by the
        // replace in toggleFragments.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, mainFragment, UUID.randomUUID().toString())
                    .commit();
        } else {
            showingSub = savedInstanceState.getBoolean("showingSub");
            addToBackStack = savedInstanceState.getBoolean("addToBackStack");
            mainFragment = (T1) getSupportFragmentManager().getFragment(savedInstanceState, "mainFragment");
            // A sub fragment that was showing is taken from the saved state; otherwise none was
            // saved, so a new one is made as in the constructor.
            if (showingSub) {
                subFragment = (T2) getSupportFragmentManager().getFragment(savedInstanceState, "subFragment");
            } else {
                subFragment = createSubFragment();
                if (subFragment != null) {
                    subFragment.setUserVisibleHint(false);
                }
            }
        }
        // Registered on each onCreate, so from here on showingSub follows every commit and pop of
        // this activity's manager.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("showingSub", showingSub);
        outState.putBoolean("addToBackStack", addToBackStack);
        getSupportFragmentManager().putFragment(outState, "mainFragment", mainFragment);
        // The sub fragment is stored only while it shows, since putFragment throws for a fragment
        // that is not in the manager.
        if (subFragment != null && showingSub) {
            getSupportFragmentManager().putFragment(outState, "subFragment", subFragment);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Does nothing while the sub fragment already shows and reuses the stored addToBackStack
     * value; with no sub fragment it only logs a warning.
     */
    public void slideIn() {
        if (subFragment != null) {
            if (!showingSub) {
                slideIn(subFragment, addToBackStack);
            }
        } else {
            Log.w(this.getLocalClassName(), "subfragment is null");
        }
    }

    /**
     * Stores the new fragment and back-stack choice before toggling, so a later slideIn() reuses
     * both. If called while the sub fragment shows, the toggle pops back to the main fragment.
     */
    public void slideIn(T2 subFragment, boolean addToBackStack) {
        this.subFragment = subFragment;
        this.addToBackStack = addToBackStack;
        toggleFragments();
    }

    /**
     * Uses the same toggle as slideIn, so it returns to the main fragment only when showingSub is
     * true.
     */
    public void slideOut() {
        toggleFragments();
    }

    private void toggleFragments() {
        if (showingSub) {
            // Popping reverses the replace and brings the main fragment back; showingSub turns
            // false once the pop has run and onBackStackChanged fires.
            getSupportFragmentManager().popBackStack();
            mainFragment.setUserVisibleHint(true);
            subFragment.setUserVisibleHint(false);
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The four animations cover entering and leaving for the replace and for its reversal
            // when it is popped.
            transaction.setCustomAnimations(R.anim.push_left_in,
                    R.anim.push_left_out, R.anim.push_left_in,
                    R.anim.push_left_out);
            // replace takes the main fragment out of the container; the back-stack entry restores
            // it on pop.
            transaction.replace(R.id.container, subFragment, UUID.randomUUID().toString());
            transaction.addToBackStack(null).commit();
            mainFragment.setUserVisibleHint(false);
            subFragment.setUserVisibleHint(true);
        }
    }

    public abstract T1 createMainFragment();

    @Override
    public void onBackStackChanged() {
        // Any back-stack entry means the sub fragment is on screen. For example, after one
        // slide-in the count is 1 and showingSub is true; after the pop the count is 0 and
        // showingSub is false.
        showingSub = (getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    @Override
    public void onBackPressed() {
        // Back pops only when the sub fragment shows and was slid in with addToBackStack true; in
        // every other case the activity closes, even while a sub fragment is on screen.
        if (addToBackStack && showingSub) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button follows the same rule as Back.
                if (addToBackStack && showingSub) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    finish();
                }
                break;
            default:
                // Other items go to the superclass, and its result is returned.
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

}
