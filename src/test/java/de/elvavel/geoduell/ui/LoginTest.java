package de.elvavel.geoduell.ui;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import de.elvavel.geoduell.AppTest;
import de.elvavel.geoduell.R;
import de.elvavel.geoduell.TestPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTest {

    private MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.usernameInput) != null || activity.findViewById(R.id.noOpenGamesLabel) != null);
        return activity;
    }

    private void fill(MainActivity activity, String username, String password, String retype) {
        ((CheckBox) activity.findViewById(R.id.registerCheckBox)).setChecked(retype != null);
        ((EditText) activity.findViewById(R.id.usernameInput)).setText(username);
        ((EditText) activity.findViewById(R.id.passwordInput)).setText(password);
        if (retype != null) {
            ((EditText) activity.findViewById(R.id.passwordRetypeInput)).setText(retype);
        }
    }

    @Test
    public void registeringANewNameShowsTheMainScreenWithNoOpenGames() throws Exception {
        MainActivity activity = start();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
        fill(activity, TestPlayer.uniqueName("reg"), "secret1", "secret1");
        activity.findViewById(R.id.registerButton).performClick();
        waitFor(() -> shown(activity.findViewById(R.id.noOpenGamesLabel)));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
    }
}
