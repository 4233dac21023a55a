/*
 * Shows all map types held by the game service as a fast-scrolling list, sorted by their names in
 * the device's default locale. Each row is built by the hosting activity through the adapter.
 */
package de.elvavel.geoduell.ui;

import android.os.Bundle;
import android.view.View;

import de.elvavel.geoduell.model.MapTypeEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class MapTypesFragment extends ExtendedListFragment<MapTypeEntity> {
	
	private MapTypeArrayAdapter listAdapter = null;
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        this.getListView().setFastScrollEnabled(true);
    }
	
	@Override
	protected void initIfLogin() {
		super.initIfLogin();
		
		// Copies the service's map types into a new list, so sorting the list leaves the service's
		// map unchanged.
		ArrayList<MapTypeEntity> mapTypeList = new ArrayList<MapTypeEntity>();
		mapTypeList.addAll(this.gameService.mapTypes.values());
		
		// String.compareTo is case-sensitive, so a name such as "alps" sorts after "Zurich".
		Collections.sort(mapTypeList, new Comparator<MapTypeEntity>() {

			@Override
			public int compare(MapTypeEntity lhs, MapTypeEntity rhs) {
				return lhs.getName(Locale.getDefault()).compareTo(rhs.getName(Locale.getDefault()));
			}
		});
		
		// The hosting activity must implement ItemBuilder, or this cast throws ClassCastException.
		this.listAdapter = new MapTypeArrayAdapter(this.getActivity(), mapTypeList, (ItemBuilder)this.getActivity());
		this.setListAdapter(listAdapter);
	}
}
