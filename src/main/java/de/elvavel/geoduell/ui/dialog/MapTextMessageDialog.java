/*
 * Collects a typed message: the input field takes focus when the dialog is built, gaining focus
 * raises the soft keyboard, and OK returns the text.
 */
package de.elvavel.geoduell.ui.dialog;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import de.elvavel.geoduell.R;

public class MapTextMessageDialog extends ExtendedDialog<String, Void> {
    private EditText messageInput;

    public MapTextMessageDialog() {
        super(R.layout.dialog_map_text_message);
    }

    @Override
    protected void buildDialogView(ViewGroup view) {
        super.buildDialogView(view);

        messageInput = (EditText) view.findViewById(R.id.messageInput);
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // show the keyboard once the input field is attached
                    messageInput.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager inputMethodManager =
                                    (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            }
        });
        // Requesting focus here fires the listener above, so the keyboard appears without a tap.
        messageInput.requestFocus();
    }

    @Override
    protected String onClickOk() {
        // This returns an empty string, not null, when nothing was typed.
        return messageInput.getText().toString();
    }
}
