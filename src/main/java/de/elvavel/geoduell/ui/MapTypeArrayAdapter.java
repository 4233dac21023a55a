/*
 * Renders map types as rows showing a country flag and the name in the device language; the
 * superclass inflates list_item_map_type and calls buildItemView for each row.
 */
package de.elvavel.geoduell.ui;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.model.MapTypeEntity;

import java.util.List;
import java.util.Locale;

public class MapTypeArrayAdapter extends ExtendedArrayAdapter<MapTypeEntity> {
	/**
	 * The given ItemBuilder is passed to the superclass; the other constructor leaves it out.
	 */
	public MapTypeArrayAdapter(Context context, List<MapTypeEntity> mapTypes, ItemBuilder itemBuilder) {
		super(context, R.layout.list_item_map_type, mapTypes, itemBuilder);
	}
	
	public MapTypeArrayAdapter(Context context, List<MapTypeEntity> mapTypes) {
		super(context, R.layout.list_item_map_type, mapTypes);
	}
	
	@Override
	public void buildItemView(View itemView, MapTypeEntity mapType, ArrayAdapter adapter, int position) {
		ImageView flagImageView = (ImageView)itemView.findViewById(R.id.flag);
		// The drawable name is flag_ plus the lower-cased country code, e.g. DE gives flag_de.
		// Locale.ROOT keeps the lowercase result the same on every device. A missing drawable
		// yields 0 and falls back to flag_unknown.
		int resId = getContext().getResources().getIdentifier("flag_" + mapType.getCountryCode().toLowerCase(Locale.ROOT) , "drawable", getContext().getPackageName());
		if (resId == 0) {
			resId = R.drawable.flag_unknown;
		}
		flagImageView.setImageResource(resId);
		
		Button nameButton = (Button)itemView.findViewById(R.id.name);
		nameButton.setText(mapType.getName(Locale.getDefault()));
	}
}
