/*
 * Sets a background on each row after the base adapter builds it. With selector mode 0 or section
 * size 0, every row gets the default selector. Otherwise rows are drawn as panel sections: top,
 * middle and bottom by position, or a single piece for a one-row list. When stretched, the first
 * row gets the stretched top and every other row the stretched middle.
 */
package com.mivorio.dev315366.app311103;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class SelectorListAdapter extends BaseListAdapter {
    /**
     * Zero keeps every row on the default background; any other value turns on the panel pieces
     * below.
     */
    private int selectorMode = 0;
    private int sectionSize = 3;
    private int defaultBackground = R.drawable.dash_list_selector_holo_light_000;
    private int stretchedTopBackground = R.drawable.selector_panel_list_top_when_stretched_000;
    private int stretchedMiddleBackground = R.drawable.selector_panel_list_middle_when_stretched_000;
    private int singleBackground = R.drawable.selector_panel_list_single_000;
    private int topBackground = R.drawable.selector_panel_list_top_000;
    private int middleBackground = R.drawable.selector_panel_list_middle_000;
    private int bottomBackground = R.drawable.selector_panel_list_bottom_000;

    private boolean stretched;

    public SelectorListAdapter(final Context context) {
        super(context);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // A null view from the base adapter is returned without a background.
        if (view != null) {
            if (selectorMode == 0 || sectionSize == 0) {
                view.setBackgroundResource(defaultBackground);
            } else {
                // panel_list sections

                if (stretched) {
                    // sections are stretched
                    if (position == 0) {
                        view.setBackgroundResource(stretchedTopBackground);
                    } else {
                        // Stretched sections have no bottom piece, so the last row also uses the
                        // middle background.
                        view.setBackgroundResource(stretchedMiddleBackground);
                    }
                } else {
                    // sections are not stretched
                    if (position == 0) {
                        // With one row, position 0 is also the last row, so it takes the single
                        // background instead of top.
                        if (super.getCount() == 1) {
                            view.setBackgroundResource(singleBackground);
                        } else{
                            view.setBackgroundResource(topBackground);
                        }
                    } else if (position == super.getCount() - 1) {
                        // With 3 rows, position 2 gets bottom and position 1 falls through to
                        // middle.
                        view.setBackgroundResource(bottomBackground);
                    } else {
                        view.setBackgroundResource(middleBackground);
                    }
                }
            }
        }

        return view;
    }
}
