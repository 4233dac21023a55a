package de.elvavel.geoduell.utilities;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * Watches one text field and hands its new text to validate after every change; subclasses judge
 * the text there with the checks below.
 */
public abstract class TextValidator implements TextWatcher {

    /**
     * Letters, digits and . _ -, a plain subset of what an XMPP server accepts in a local part.
     */
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9._-]+");

    private TextView textView;

    public TextValidator(TextView textView) {
        this.textView = textView;
    }

    public abstract void validate(TextView textView, String text);

    @Override
    public void afterTextChanged(Editable s) {
        validate(textView, s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * An empty text passes only when the field is not required. The length is not checked here:
     * the caller checks it on submit and names it in its own message.
     */
    public boolean isUsername(boolean required) {
        String text = textView.getText().toString();
        return text.isEmpty() ? !required : USERNAME.matcher(text).matches();
    }

    /**
     * False for an empty text or one of white space only.
     */
    public boolean hasText() {
        return textView.getText().toString().trim().length() > 0;
    }
}
