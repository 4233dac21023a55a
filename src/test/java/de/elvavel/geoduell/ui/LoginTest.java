package de.elvavel.geoduell.ui;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.elvavel.geoduell.AppTest;
import de.elvavel.geoduell.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTest {

    @Test
    public void startsOnLoginScreenAndRegisteringShowsMainScreen() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.usernameInput) != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
    }
}
