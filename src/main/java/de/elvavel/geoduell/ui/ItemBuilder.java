/*
 * Callback that fills one ArrayAdapter row view for one item.
 */
package de.elvavel.geoduell.ui;

import android.view.View;
import android.widget.ArrayAdapter;

public interface ItemBuilder<T> {

	public void buildItemView(View convertView, T item, ArrayAdapter adapter, int position);
}
