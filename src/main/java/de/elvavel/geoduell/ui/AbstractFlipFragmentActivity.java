/*
 * Base activity that stacks two fragments in R.id.container and flips between them like a card,
 * showing one and hiding the other. The constructor calls the two factory methods before onCreate.
 * On a fresh start both fragments are added and the back one is hidden. After recreation, the
 * fragment manager's saved instances replace the fresh ones, and the saved showingBack flag
 * restores which side is visible. flipCard toggles that flag and swaps visibility with a rotate
 * animation.
 */
package de.elvavel.geoduell.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import de.elvavel.geoduell.R;

public abstract class AbstractFlipFragmentActivity<T1 extends Fragment, T2 extends Fragment> extends ExtendedActivity {

    /**
     * True while the back fragment is the visible one; it is saved and restored across recreation.
     */
    private boolean showingBack = false;

    private T1 frontFragment;
    private T2 backFragment;

    public AbstractFlipFragmentActivity(boolean useGameService, boolean useBroadcastReceiver, boolean useGesture) {
        super(useGameService, useBroadcastReceiver, useGesture);
        frontFragment = createFrontFragment();
        backFragment = createBackFragment();
        // The back side starts hidden, so it is marked as not visible to the user from the start.
        this.backFragment.setUserVisibleHint(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragments are added only on a fresh start; after recreation the manager already holds
        // them, and adding them again would put duplicates in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, frontFragment)
                    .add(R.id.container, backFragment)
                    .hide(backFragment).commit();
        } else {
            showingBack = savedInstanceState.getBoolean("showingBack");
            // The instances made in the constructor are dropped here for the ones the manager
            // restored, so the getters return the fragments that are actually attached.
            frontFragment = (T1) getSupportFragmentManager().getFragment(savedInstanceState, "frontFragment");
            backFragment = (T2) getSupportFragmentManager().getFragment(savedInstanceState, "backFragment");
            // Only the hidden state of the back fragment is reapplied; when showingBack is true,
            // this code hides neither fragment.
            if (!showingBack) {
                getSupportFragmentManager().beginTransaction().hide(backFragment).commit();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("showingBack", showingBack);
        getSupportFragmentManager().putFragment(outState, "frontFragment", frontFragment);
        getSupportFragmentManager().putFragment(outState, "backFragment", backFragment);
        super.onSaveInstanceState(outState);
    }

    public void flipCard(boolean toRight) {
        Fragment hideFragment;
        Fragment showFragment;

        if (showingBack) {
            hideFragment = backFragment;
            showFragment = frontFragment;
        } else {
            hideFragment = frontFragment;
            showFragment = backFragment;
        }
        // The flag flips before the transaction is built, so the next call reverses this one.
        showingBack = !showingBack;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (toRight) {
            transaction.setCustomAnimations(R.anim.rotate_in, R.anim.rotate_out);
        } else {
            transaction.setCustomAnimations(R.anim.rotate_in, R.anim.rotate_out);
        }
        transaction.hide(hideFragment).show(showFragment).commit();

        // The visibility hints follow the swap, so each fragment can tell whether it is the one on
        // screen.
        hideFragment.setUserVisibleHint(false);
        showFragment.setUserVisibleHint(true);
    }

    public T1 getFrontFragment() {
        return frontFragment;
    }

    public T2 getBackFragment() {
        return backFragment;
    }

    public abstract T1 createFrontFragment();

    public abstract T2 createBackFragment();

}
