/*
 * Hosts a MapTypesFragment and also acts as an ItemBuilder that fills map-type rows with a flag
 * and a localized name, the same way MapTypeArrayAdapter does.
 */
package de.elvavel.geoduell.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.model.MapTypeEntity;

import java.util.Locale;

public class MapTypesActivity extends ExtendedActivity implements ItemBuilder<MapTypeEntity> {
	public MapTypesActivity() {
		super(false, false, false);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map_types);

        // The fragment is added only when the layout contains the container.
        if (findViewById(R.id.fragmentContainer) != null) {
            if (savedInstanceState != null) {
                // On recreation the fragment manager restores the fragment, so adding it again
                // would show two copies.
                return;
            }

	        MapTypesFragment mapTypesFragment = new MapTypesFragment();

	        getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, mapTypesFragment).commit();
        }
    }
	
	@Override
	public void buildItemView(View itemView, MapTypeEntity mapType, ArrayAdapter adapter, int position) {
		ImageView flagImageView = (ImageView)itemView.findViewById(R.id.flag);
		// Same lookup as in the adapter: a code such as FR becomes flag_fr, and a code with no
		// drawable gets 0 and then flag_unknown.
		int resId = getResources().getIdentifier("flag_" + mapType.getCountryCode().toLowerCase(Locale.ROOT) , "drawable", getPackageName());
		if (resId == 0) {
			resId = R.drawable.flag_unknown;
		}
		flagImageView.setImageResource(resId);
		
		Button nameButton = (Button)itemView.findViewById(R.id.name);
		nameButton.setText(mapType.getName(Locale.getDefault()));
	}
}
