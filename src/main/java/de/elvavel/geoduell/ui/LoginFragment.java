/*
 * Shows a login screen that a checkbox switches into a registration form, and hands the entered
 * credentials to the game service inherited from the parent fragment. Each text field's watcher
 * sets a validity flag and calls enableButtons. That method decides, from the flags and the
 * checkbox, which of the two buttons can be pressed. Before sending, login and register save the
 * lowercased username and the password in the service preferences. initIfLogout later uses those
 * saved values to log in without input, and an exception broadcast deletes them. The progress
 * dialog is created in onActivityCreated, and every path that shows it relies on that having run
 * first.
 */
package de.elvavel.geoduell.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.communication.Response;
import de.elvavel.geoduell.utilities.TextValidator;

public class LoginFragment extends ExtendedFragment {

    private EditText usernameInput;
    private EditText passwordInput;
    private EditText passwordRetypeInput;

    /**
     * Set by the text watchers and combined in enableButtons. They start false, so no button can
     * be enabled before text is typed.
     */
    private boolean usernameValid;
    private boolean passwordValid;
    private boolean passwordRetypeValid;

    private Button loginButton;
    private Button registerButton;

    private CheckBox registerToggle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        usernameInput = (EditText) view.findViewById(R.id.usernameInput);
        usernameInput.addTextChangedListener(new TextValidator(usernameInput) {
            @Override
            public void validate(TextView textView, String text) {
                // The flag takes the validator's result on every text change, and the buttons are
                // then re-evaluated at once.
                usernameValid = isUsername(true);
                enableButtons();
            }
        });

        passwordInput = (EditText) view.findViewById(R.id.passwordInput);
        passwordInput.addTextChangedListener(new TextValidator(passwordInput) {
            @Override
            public void validate(TextView textView, String text) {
                passwordValid = hasText();
                enableButtons();
            }
        });

        passwordRetypeInput = (EditText) view.findViewById(R.id.passwordRetypeInput);
        // The retype field stays hidden until the registration checkbox is ticked.
        passwordRetypeInput.setVisibility(View.GONE);
        passwordRetypeInput.addTextChangedListener(new TextValidator(passwordRetypeInput) {
            @Override
            public void validate(TextView textView, String text) {
                passwordRetypeValid = hasText();
                enableButtons();
            }
        });

        loginButton = (Button) view.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                login();
            }
        });
        // Starts disabled because all validity flags are still false.
        loginButton.setEnabled(false);

        registerButton = (Button) view.findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (checkForRegistration()) {
                    register();
                }
            }
        });
        registerButton.setVisibility(View.GONE);
        registerButton.setEnabled(false);

        registerToggle = (CheckBox) view.findViewById(R.id.registerCheckBox);
        registerToggle.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking the box swaps the login button for the retype field and the register
                // button. enableButtons must run afterwards because the checkbox state is part of
                // both button conditions.
                loginButton.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                passwordRetypeInput.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                registerButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                enableButtons();
            }
        });

        return view;
    }

    private void hideKeyboard() {
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().
                    getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * At most one button can be enabled, since the checkbox state appears negated in one condition
     * and plain in the other. For example, with the box unchecked and valid username and password,
     * login is enabled even if the retype field is empty.
     */
    private void enableButtons() {
        loginButton.setEnabled(!registerToggle.isChecked() && usernameValid && passwordValid);
        registerButton.setEnabled(registerToggle.isChecked() && usernameValid && passwordValid && passwordRetypeValid);
    }

    /**
     * Runs only when register is clicked, and checks more than the live validators do: the
     * username must be 4 to 16 characters, the password 6 to 18, and the retype must equal the
     * password. Only the first failing check shows its toast. For example, username "abc" (3
     * characters) returns false with only the username-length message.
     */
    private boolean checkForRegistration() {
        boolean valid = false;
        if (usernameInput.getText().length() >= 4 && usernameInput.getText().length() <= 16) {
            if (passwordInput.getText().length() >= 6 && passwordInput.getText().length() <= 18) {
                if (!passwordInput.getText().toString().equals(passwordRetypeInput.getText().toString())) {
                    Toast.makeText(getActivity(), R.string.invalid_password_retype, Toast.LENGTH_SHORT).show();
                } else {
                    valid = true;
                }
            } else {
                Toast.makeText(getActivity(), R.string.invalid_password_length, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.invalid_username_length, Toast.LENGTH_SHORT).show();
        }

        return valid;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps the keyboard closed when the screen first appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // hide action bar
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // The non-cancellable settings stop the back key or an outside touch from dismissing the
        // dialog while a request is pending.
        progress = new ProgressDialog(getActivity());
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onStop() {
        // Closes the keyboard while the activity's focused view is still reachable, before the
        // parent's onStop runs.
        hideKeyboard();
        super.onStop();
    }

    @Override
    protected void initIfLogout() {
        super.initIfLogout();

        // Both values must be present for the automatic login; login and register write them.
        String storedUsername = gameService.getPreferences().getString("username");
        String storedPassword = gameService.getPreferences().getString("password");
        if (storedUsername != null && storedPassword != null) {
            progress.setTitle("Loading");
            progress.setMessage("anmelden...");
            progress.show();

            gameService.login(storedUsername, storedPassword);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // On an exception response the saved credentials are removed, so the next initIfLogout
        // does not retry them.
        if (intent.getAction().equals(Response.ON_EXCEPTION.name())) {
            gameService.getPreferences().removeValue("username");
            gameService.getPreferences().removeValue("password");
        }
    }

    private void login() {
        // Without a bound service the click is ignored and no dialog appears.
        if (bound) {
            progress.setTitle("Loading");
            progress.setMessage("anmelden...");
            progress.show();

            // The username is saved lowercased but sent as typed, so a later automatic login may
            // use different letter case than this first attempt.
            gameService.getPreferences().put("username", usernameInput.getText().toString().toLowerCase());
            gameService.getPreferences().put("password", passwordInput.getText().toString());

            gameService.login(usernameInput.getText().toString(), passwordInput.getText().toString());
        }
    }

    private void register() {
        if (bound) {
            progress.setTitle("Loading");
            progress.setMessage("registriere...");
            progress.show();

            // Same saving order as login; only the dialog message and the service call differ.
            gameService.getPreferences().put("username", usernameInput.getText().toString().toLowerCase());
            gameService.getPreferences().put("password", passwordInput.getText().toString());

            gameService.register(usernameInput.getText().toString(), passwordInput.getText().toString());
        }
    }

}
