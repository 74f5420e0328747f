package com.mivorio.dev315366.app311103;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.SubMenu;

/**
 * This is a provider for a share action. It is responsible for creating views
 * that enable data sharing and also to show a sub menu with sharing activities
 * if the hosting item is placed on the overflow menu.
 */
public class ShareActionProvider extends ActionProvider {

    /**
     * Read only by setHistoryFile, which attaches a history observer only when this field is
     * non-null.
     */
    ShareTargetListener dataModel;

    /**
     * The default max number of activities to show in the submenu.
     */
    private static final int DEFAULT_INITIAL_ACTIVITY_COUNT = 4;

    private HistoryObserver historyObserver;

    final Context context;

    /**
     * The number of activities that the sub-menu will show at the first
     * request.
     */
    private int maxActivities = DEFAULT_INITIAL_ACTIVITY_COUNT;

    private final ShareMenuItemClickListener menuClickListener = new ShareMenuItemClickListener(
        this, (byte)0);

    String historyFile = "share_history.xml";

    /**
     * Creates a new instance.
     *
     * @param context Context for accessing resources.
     */
    public ShareActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Sets an intent with information about the share action.
     *
     * @param shareIntent The share intent.
     */
    public final void setIntent(Intent shareIntent) {
        // The model is looked up by the current historyFile, so a later setHistoryFile makes
        // subsequent calls fetch by the new name.
        RankingHost dataModel = RankingHost.get(
            context, historyFile);
        dataModel.setIntent(shareIntent);
    }

    /**
     * Sets the file name of the file that keeps historical data
     * about sharing operations. The default history is stored in a file with
     * the name "share_history.xml".
     *
     * @param historyFile The share history file name.
     */
    public final void setHistoryFile(String historyFile) {
        this.historyFile = historyFile;
        if (dataModel != null) {
            if (historyObserver == null) {
                historyObserver = new ShareHistoryObserver(
                    this, (byte)0);
            }
            RankingHost dataModel = RankingHost.get(
                context, historyFile);
            dataModel.setHistoryObserver(historyObserver);
        }
    }

    @Override
    public boolean hasSubMenu() {
        // Always true, so the item can expand into the share submenu when it sits on the overflow
        // menu.
        return true;
    }

    @Override
    public View onCreateActionView() {
        RankingHost dataModel = RankingHost.get(context,
            historyFile);
        ActivityChooserView chooserView = new ActivityChooserView(context);
        chooserView.setDataModel(dataModel);
        TypedValue outTypedValue = new TypedValue();
        // The resolved resourceId is passed straight to getDrawable; if the theme lacks this
        // attribute the id stays 0 and the lookup throws.
        context.getTheme().resolveAttribute(R.attr.actionModeShareDrawable,
            outTypedValue, true);
        Drawable drawable = context.getResources().getDrawable(
            outTypedValue.resourceId);
        chooserView.setOverflowDrawable(drawable);
        chooserView.setProvider(this);
        chooserView.setupDefaultButton();
        chooserView.setupOverflowButton();
        return chooserView;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // The submenu is rebuilt on every prepare; without clearing, items would be added again
        // each time.
        subMenu.clear();
        RankingHost dataModel =
            RankingHost.get(context, historyFile);
        PackageManager packageManager = context.getPackageManager();
        final int expandedActivityCount = dataModel.getActivityCount();
        // With 7 share targets and maxActivities 4, the menu shows 4 items plus a "see all" entry
        // listing all 7.
        final int collapsedActivityCount = Math.min(
            expandedActivityCount, maxActivities);
        for (int i = 0; i < collapsedActivityCount; i++) {
            ResolveInfo activity = dataModel.getActivity(i);
            subMenu.add(0, i, i, activity.loadLabel(packageManager))
                .setIcon(activity.loadIcon(packageManager))
                .setOnMenuItemClickListener(menuClickListener);
        }
        if (collapsedActivityCount < expandedActivityCount) {
            // Uses the first unused index as id and order, so "see all" sorts after the direct
            // items.
            SubMenu expandedSubMenu = subMenu.addSubMenu(0,
                collapsedActivityCount, collapsedActivityCount,
                context.getString(R.string.activity_chooser_view_see_all));
            for (int i = 0; i < expandedActivityCount; i++) {
                ResolveInfo activity = dataModel.getActivity(i);
                // In both menus an item's id equals its index in the data model.
                expandedSubMenu.add(0, i, i, activity.loadLabel(packageManager))
                    .setIcon(activity.loadIcon(packageManager))
                    .setOnMenuItemClickListener(menuClickListener);
            }
        }
    }
}
