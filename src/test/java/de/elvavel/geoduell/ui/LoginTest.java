/*
 * Robolectric tests of the login and registration form that MainActivity shows before an account
 * is logged in. Each test starts the activity and fills the username, password and optional retype
 * fields. It then clicks login or register and checks one outcome: which fragment fills the
 * container, the text of the toast that appears, whether gameService reports a login, or what the
 * stored preferences hold. The shared helpers keep the same order every time: start, then fill,
 * then click.
 */
package de.elvavel.geoduell.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import de.elvavel.geoduell.AppTest;
import de.elvavel.geoduell.R;
import de.elvavel.geoduell.TestPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTest {

    /**
     * The wait accepts either the username input or the no-open-games label. This lets the helper
     * serve both a fresh start on the login form and a start that goes straight to the main
     * screen, as in the stored-credentials test.
     */
    private MainActivity start() throws Exception {
        MainActivity activity = start(MainActivity.class, null);
        waitFor(() -> activity.findViewById(R.id.usernameInput) != null || activity.findViewById(R.id.noOpenGamesLabel) != null);
        return activity;
    }

    /**
     * A null retype means login mode: the register box is unchecked and the retype field is left
     * as it was. Any non-null retype, even an empty one, checks the box and fills the field. For
     * example, ("goodname", "secret1", "") gives a checked box with an empty retype.
     */
    private void fill(MainActivity activity, String username, String password, String retype) {
        ((CheckBox) activity.findViewById(R.id.registerCheckBox)).setChecked(retype != null);
        ((EditText) activity.findViewById(R.id.usernameInput)).setText(username);
        ((EditText) activity.findViewById(R.id.passwordInput)).setText(password);
        if (retype != null) {
            ((EditText) activity.findViewById(R.id.passwordRetypeInput)).setText(retype);
        }
    }

    private String toastAfterClick(MainActivity activity, int buttonId) throws Exception {
        // The toast record is cleared first so that the null check cannot pass on a toast left
        // over from an earlier click in the same test.
        ShadowToast.reset();
        activity.findViewById(buttonId).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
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

    @Test
    public void buttonsAreEnabledOnlyForValidInputAndRegistrationRulesShowTheirMessages() throws Exception {
        MainActivity activity = start();
        View loginButton = activity.findViewById(R.id.loginButton);
        View registerButton = activity.findViewById(R.id.registerButton);
        // Each fill overwrites the same views, so every assertion sees only the latest input: the
        // name with a space and '!' disables login, as does an empty password, a valid pair
        // enables it, and an empty retype disables register.
        fill(activity, "bad name!", "secret1", null);
        assertFalse(loginButton.isEnabled());
        fill(activity, "goodname", "", null);
        assertFalse(loginButton.isEnabled());
        fill(activity, "goodname", "secret1", null);
        assertTrue(loginButton.isEnabled());
        fill(activity, "goodname", "secret1", "");
        assertFalse(registerButton.isEnabled());

        // These inputs enable the button but fail on the click. The 3-letter name gives the
        // username-length toast, and the 5-letter "short" gives the password-length toast where
        // the 7-letter "secret1" passed. A mismatched retype gives the retype toast.
        fill(activity, "abc", "secret1", "secret1");
        assertEquals(activity.getString(R.string.invalid_username_length), toastAfterClick(activity, R.id.registerButton));
        fill(activity, "goodname", "short", "short");
        assertEquals(activity.getString(R.string.invalid_password_length), toastAfterClick(activity, R.id.registerButton));
        fill(activity, "goodname", "secret1", "secret2");
        assertEquals(activity.getString(R.string.invalid_password_retype), toastAfterClick(activity, R.id.registerButton));
        assertFalse(gameService.isLoggedIn());
    }

    @Test
    public void aTakenNameShowsItsMessage() throws Exception {
        // The other player's name serves as an account name that already exists when this activity
        // tries to register it.
        TestPlayer other = player("taken");
        MainActivity activity = start();
        fill(activity, other.name, "secret1", "secret1");
        assertEquals(activity.getString(R.string.error_user_exists), toastAfterClick(activity, R.id.registerButton));
        assertFalse(gameService.isLoggedIn());
    }

    @Test
    public void storedCredentialsLogInByThemselvesAtTheNextStart() throws Exception {
        String name = TestPlayer.uniqueName("again");
        MainActivity activity = start();
        fill(activity, name, "secret1", "secret1");
        activity.findViewById(R.id.registerButton).performClick();
        waitFor(() -> shown(activity.findViewById(R.id.noOpenGamesLabel)));
        // The first activity is finished and startService runs before the second start. The second
        // activity never gets a fill call, so reaching the main screen as the same jid shows the
        // saved credentials were used.
        activity.finish();

        startService();
        MainActivity next = start();
        waitFor(() -> shown(next.findViewById(R.id.noOpenGamesLabel)));
        assertEquals(name, gameService.getAccount().getJid());
    }

    @Test
    public void aWrongPasswordShowsItsMessageAndForgetsTheStoredCredentials() throws Exception {
        TestPlayer other = player("wrong");
        MainActivity activity = start();
        fill(activity, other.name, "not-the-password", null);
        assertEquals(activity.getString(R.string.error_login), toastAfterClick(activity, R.id.loginButton));
        // The test waits on the username preference, because it may be cleared only after the
        // toast. Once it is gone, the password is checked directly.
        waitFor(() -> gameService.getPreferences().getString("username") == null);
        assertNull(gameService.getPreferences().getString("password"));
        assertFalse(gameService.isLoggedIn());
    }
}
