/*
 * Lets the user pick a sound from an array resource, preview it, and return its raw resource id on
 * OK. buildDialogView wires the spinner and the play toggle. onActivityCreated, which runs
 * afterwards, loads the ids and names and sets the adapter. A single MediaPlayer field holds the
 * current preview; it is recreated for each play and released in onDestroy. onCompletion resets
 * the button icon when a sound ends.
 */
package de.elvavel.geoduell.ui.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.ui.ExtendedArrayAdapter;

public class MapSoundMessageDialog extends ExtendedDialog<Integer, Void> implements MediaPlayer.OnCompletionListener {
    /**
     * Cleared by the first selection callback, so only later user selections trigger playback.
     */
    private boolean initPhase = true;
    /**
     * soundResourceIds and soundNames are parallel arrays: the adapter position indexes both, so
     * they must share order and length.
     */
    private Integer[] soundResourceIds;
    private String[] soundNames;
    private Spinner soundSpinner;
    private ImageButton playButton;
    private MediaPlayer mediaPlayer;

    public MapSoundMessageDialog() {
        super(R.layout.dialog_map_sound_message);
    }

    @Override
    protected void buildDialogView(ViewGroup view) {
        super.buildDialogView(view);

        soundSpinner = (Spinner) view.findViewById(R.id.soundSpinner);
        soundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // the first selection comes from setting the adapter, not from the user
                if (initPhase) {
                    initPhase = false;
                } else {
                    playSound();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                stopSound();
            }
        });

        playButton = (ImageButton) view.findViewById(R.id.playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This toggles: it plays when no player exists or nothing is playing, and stops
                // otherwise.
                if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                    playSound();
                } else {
                    stopSound();
                }
            }
        });
    }

    @Override
    protected Integer onClickOk() {
        // Returns the raw resource id of the chosen sound, not its position.
        return soundSpinner.getSelectedItem() != null ? (Integer) soundSpinner.getSelectedItem() : null;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion may be reported off the UI thread, so the icon change is posted to it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playButton.setImageResource(android.R.drawable.ic_media_play);
            }
        });
    }

    private void playSound() {
        Integer soundResourceId = (Integer)soundSpinner.getSelectedItem();
        if (soundResourceId != null) {
            // The previous player is released before a new one is created, so at most one player
            // holds resources.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = MediaPlayer.create(getActivity(), soundResourceId);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.start();
            playButton.setImageResource(android.R.drawable.ic_media_pause);
        }
    }

    private void stopSound() {
        if (mediaPlayer != null) {
            // The stopped player is kept until the next play or onDestroy.
            mediaPlayer.stop();
        }
        playButton.setImageResource(android.R.drawable.ic_media_play);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TypedArray soundMessages = getResources().obtainTypedArray(R.array.sound_messages);
        soundResourceIds = new Integer[soundMessages.length()];
        for(int i=0; i < soundMessages.length(); i++) {
            // An entry that is not a resource reference yields -1.
            soundResourceIds[i] = soundMessages.getResourceId(i, -1);
        }
        // The TypedArray must be recycled once the ids have been copied out.
        soundMessages.recycle();
        soundSpinner.setAdapter(new SoundArrayAdapter(getActivity(), soundResourceIds));

        // Names load after setAdapter but before any row is drawn, and buildItemView reads them by
        // position.
        soundNames = getResources().getStringArray(R.array.sound_message_names);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops when the fragment pauses; the player itself stays until onDestroy
        // releases it.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        super.onDestroy();
    }

    public class SoundArrayAdapter extends ExtendedArrayAdapter<Integer> {
        public SoundArrayAdapter(Context context, Integer[] soundResourceIds) {
            super(context, R.layout.list_item_sound, soundResourceIds);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows reuse the closed-spinner row layout.
            return getView(position, convertView, parent);
        }

        @Override
        public void buildItemView(View itemView, Integer soundResourceId, ArrayAdapter listAdapter, int position) {
            TextView nameTextView = (TextView) itemView.findViewById(R.id.name);
            // Looks the name up by adapter position in the parallel soundNames array.
            nameTextView.setText(soundNames[position]);
        }
    }
}
