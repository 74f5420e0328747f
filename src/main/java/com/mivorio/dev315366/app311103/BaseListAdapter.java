/*
 * Shows any list of objects as single-line text rows, one row per object's String.valueOf text.
 * Subclasses fill the protected items list, and the framework reads it through getCount, getItem
 * and getView.
 */
package com.mivorio.dev315366.app311103;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over its items, each shown as one line of text.
 */
public class BaseListAdapter extends BaseAdapter {
    protected final Context context;
    /**
     * Subclasses change this list directly, so they must call notifyDataSetChanged afterwards for
     * the list view to redraw.
     */
    protected final List<Object> items = new ArrayList<Object>();

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is also the id, so an item's id changes when items are inserted or removed
        // before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Both a recycled row and a new one must be the
        // TextView that simple_list_item_1 inflates, or the cast throws.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        // String.valueOf turns a null item into the text "null" instead of throwing.
        view.setText(String.valueOf(getItem(position)));
        return view;
    }
}
