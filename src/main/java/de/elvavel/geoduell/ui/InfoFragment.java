/*
 * Shows the info screen. onCreateView finds three containers, and onActivityCreated, which runs
 * after it, fills each with one text row per entry of the third-party licence, icon source and
 * sound source string arrays. Tapping the logo seven times sends a test notification through
 * gameService.
 */
package de.elvavel.geoduell.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.elvavel.geoduell.R;

public class InfoFragment extends ExtendedFragment {

	/**
	 * Counts logo taps; it is reset on the seventh, so every seventh tap sends a notification.
	 */
	private int clickCount = 0;
	private LinearLayout thirdPartyLicencesContainer;
	private LinearLayout iconSourcesContainer;
	private LinearLayout soundSourcesContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_info, container, false);

		ImageView logo = (ImageView) view.findViewById(R.id.logo);
		logo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickCount++;
				if (clickCount == 7) {
					clickCount = 0;
					sendTestNotification();
				}
			}
		});

		thirdPartyLicencesContainer = (LinearLayout) view.findViewById(R.id.thirdPartyLicencesContainer);
		iconSourcesContainer = (LinearLayout) view.findViewById(R.id.iconSourcesContainer);
		soundSourcesContainer = (LinearLayout) view.findViewById(R.id.soundSourcesContainer);

		return view;
	}

	private void sendTestNotification() {
		Intent notificationIntent = new Intent(getActivity(), MainActivity.class);
		// The notification's intent targets MainActivity; the strings passed are Test and an empty
		// one.
		gameService.sendNotification("Test", "", notificationIntent, MainActivity.class, true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// ins Layout übernehmen
		String[] thirdPartyLicences = getResources().getStringArray(R.array.third_party_licences);
		// Each entry becomes a full-width row with a 10 px top margin; web URLs in the text are
		// auto-linked so they can be tapped.
		for (String thirdPartyLicence : thirdPartyLicences) {
			TextView thirdPartyLicenceTextView = new TextView(getActivity());
			thirdPartyLicenceTextView.setAutoLinkMask(Linkify.WEB_URLS);
			thirdPartyLicenceTextView.setText(thirdPartyLicence);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 10, 0, 0);
			thirdPartyLicenceTextView.setLayoutParams(params);
			thirdPartyLicencesContainer.addView(thirdPartyLicenceTextView);
		}

		String[] iconSources = getResources().getStringArray(R.array.icon_sources);
		// Same row layout for the icon sources.
		for (String iconSource : iconSources) {
			TextView iconSourceTextView = new TextView(getActivity());
			iconSourceTextView.setAutoLinkMask(Linkify.WEB_URLS);
			iconSourceTextView.setText(iconSource);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 10, 0, 0);
			iconSourceTextView.setLayoutParams(params);
			iconSourcesContainer.addView(iconSourceTextView);
		}

		// Same row layout for the sound sources.
		String[] soundSources = getResources().getStringArray(R.array.sound_sources);
		for (String soundSource : soundSources) {
			TextView soundSourceTextView = new TextView(getActivity());
			soundSourceTextView.setAutoLinkMask(Linkify.WEB_URLS);
			soundSourceTextView.setText(soundSource);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 10, 0, 0);
			soundSourceTextView.setLayoutParams(params);
			soundSourcesContainer.addView(soundSourceTextView);
		}
	}

}
