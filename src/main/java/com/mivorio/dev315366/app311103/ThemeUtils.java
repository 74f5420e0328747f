/*
 * Static helpers the screens call from their activity and menu callbacks, using the action bar
 * library's types. addMenuItems puts the About item in, and handleMenuItem answers it by showing
 * dialog 0, which each activity must be able to create. The theme id is read from the manifest and
 * passed on to the theme hooks, which change nothing.
 */
package com.mivorio.dev315366.app311103;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * What the screens share about their look and their menu: the theme id, the action bar set-up, the
 * common menu items (About, which opens dialog 0) and the title named in the share text.
 */
final class ThemeUtils {
    /**
     * Menu.FIRST serves as the item id; handleMenuItem recognises About only by this id.
     */
    static final int MENU_ABOUT = Menu.FIRST;

    /**
     * The application theme from the manifest; the app has only that one.
     */
    static int getThemeId(Context context) {
        // ApplicationInfo.theme is 0 when the manifest names no theme.
        return context.getApplicationInfo().theme;
    }

    static void setupActionBar(ActionBar actionBar, boolean homeAsUp, Drawable background) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        // A null background keeps the theme's own action bar background.
        if (background != null) {
            actionBar.setBackgroundDrawable(background);
        }
    }

    /**
     * With a single theme the action bar keeps the look the manifest theme gives it.
     */
    static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
    }

    static void updateActionBar(ActionBar actionBar, int themeId) {
    }

    static void addMenuItems(MenuInflater inflater, Menu menu) {
        menu.add(Menu.NONE, MENU_ABOUT, Menu.CATEGORY_SECONDARY, "About");
    }

    static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == MENU_ABOUT) {
            activity.showDialog(0);
            return true;
        }
        return false;
    }

    /**
     * The name put into "listening to %s": the screen's title, which is its station's name.
     */
    static String getAppTitle(Activity activity, int themeId) {
        return activity.getTitle().toString();
    }
}
