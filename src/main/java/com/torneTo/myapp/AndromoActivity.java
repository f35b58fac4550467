package com.torneTo.myapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, colours the
 * action bar from the toolbar_theme style, offers Up navigation to a declared parent screen and
 * calls onDelayedAdLoad() once the first layout has run.
 */
public abstract class AndromoActivity extends FragmentActivity {
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    /** Class names of the screens Up may return to, in order of preference. */
    public abstract String[] getParentClassNamesArray();

    // Analytics and detail screens are not rebuilt; subclasses still name themselves through these.
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the action bar colours are known: color is the toolbar theme's colorPrimary and
     * textColor its android:textColorPrimary, both -1 when the app theme names no toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else if (isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // A view posts its runnable once it is attached, after the first layout pass.
        getWindow().getDecorView().post(delayedAdLoad);
    }

    /**
     * Runs after the subclass's onCreate, so the views the swatch colours are there by now.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int color = -1;
        int textColor = -1;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            color = ThemeUtils.getThemeColor(this, themeId);
            textColor = ThemeUtils.getThemeTextColor(this, themeId);
            ActionBar actionBar = getActionBar();
            if (actionBar != null && isToolbarEnabled()) {
                actionBar.setBackgroundDrawable(new ColorDrawable(color));
            }
        }

        onToolbarSwatchReady(color, textColor);
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Shows the title in the action bar. */
    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called once after the first layout. The frame shows no ad of its own; subclasses load
     * theirs here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes a subclass's onCreateOptionsMenu once it has inflated its items. The frame adds no
     * items of its own, so the inflater and the flag pass through unused.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home goes up to the first declared parent screen, bringing an existing instance to the front.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = ParentChecker.findDeclared(this, getParentClassNamesArray());
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go up to. A screen class keeps one checker in a
     * static field, so the package lookup runs once per tag (the kind of parent screen asked for).
     */
    public static class ParentChecker {
        private final Map<String, Boolean> answers = new HashMap<String, Boolean>();

        public boolean isReachable(Activity activity, String tag) {
            Boolean answer = answers.get(tag);
            if (answer == null) {
                answer = activity instanceof AndromoActivity &&
                        findDeclared(activity, ((AndromoActivity) activity).getParentClassNamesArray()) != null;
                answers.put(tag, answer);
            }

            return answer;
        }

        /** The first of the class names that the manifest declares as an activity, or null. */
        static String findDeclared(Activity activity, String[] classNames) {
            if (classNames == null) {
                return null;
            }

            PackageManager pm = activity.getPackageManager();
            for (String name : classNames) {
                try {
                    pm.getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared: try the next one.
                }
            }

            return null;
        }
    }
}
