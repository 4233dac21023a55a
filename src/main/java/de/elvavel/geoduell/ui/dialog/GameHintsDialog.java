/*
 * Shows the strings of a hint array as text rows stacked in the inflated layout; neither button
 * produces a result.
 */
package de.elvavel.geoduell.ui.dialog;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.elvavel.geoduell.R;

public class GameHintsDialog extends ExtendedDialog<Void, Void> {
    public GameHintsDialog() {
        super(R.layout.dialog_game_hints);
    }

    @Override
    protected void buildDialogView(ViewGroup view) {
        super.buildDialogView(view);

        // Each string becomes its own TextView, in array order.
        String[] gameHints = getResources().getStringArray(R.array.text_game_hints);
        for (String gameHint : gameHints) {
            TextView textView = new TextView(getActivity());
            textView.setText(gameHint);

            // LinearLayout params assume the inflated root is a LinearLayout. Each row has full
            // width and a top margin of 10 raw pixels.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 10, 0, 0);
            textView.setLayoutParams(layoutParams);

            view.addView(textView);
        }
    }
}
