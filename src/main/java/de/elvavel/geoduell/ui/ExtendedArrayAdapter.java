/*
 * Array adapter that inflates the given layout for a row when no recycled view is offered and
 * hands the filling to an ItemBuilder, either one passed in or the adapter itself. Subclasses can
 * override buildItemView, or a caller such as an activity can supply its own builder without
 * subclassing.
 */
package de.elvavel.geoduell.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class ExtendedArrayAdapter<T> extends ArrayAdapter<T> implements ItemBuilder<T> {

    protected ItemBuilder itemBuilder = this;
    protected int resource;

    public ExtendedArrayAdapter(Context context, int resource, T[] objects, ItemBuilder itemBuilder) {
        super(context, resource, objects);
        this.resource = resource;
        if (itemBuilder != null) {
            this.itemBuilder = itemBuilder;
        }
    }

    public ExtendedArrayAdapter(Context context, int resource, List<T> objects, ItemBuilder itemBuilder) {
        super(context, resource, objects);
        this.resource = resource;
        if (itemBuilder != null) {
            this.itemBuilder = itemBuilder;
        }
    }

    /**
     * Without a builder argument the adapter renders rows through its own buildItemView.
     */
    public ExtendedArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
        this.resource = resource;
        itemBuilder = this;
    }

    public ExtendedArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
        this.resource = resource;
        itemBuilder = this;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        // Recycled views are reused as they are, so a builder must set every field it shows rather
        // than rely on a freshly inflated layout.
        if (itemView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = layoutInflater.inflate(resource, parent, false);
        }
        itemBuilder.buildItemView(itemView, getItem(position), this, position);
        return itemView;
    }

    /**
     * Empty default, so rows stay as inflated unless a subclass overrides it.
     */
    @Override
    public void buildItemView(View itemView, T item, ArrayAdapter listAdapter, int position) {
    }
}
