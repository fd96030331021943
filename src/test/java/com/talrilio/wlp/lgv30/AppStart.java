package com.talrilio.wlp.lgv30;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does: Robolectric creates the Application that the manifest names,
 * then this starts the activity of the manifest's launcher intent filter and prints the tiles that
 * the welcome screen shows. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Starts the launcher activity through its launch intent and brings it to the resumed state. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<T> launcher = (Class<T>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, launch).setup();
    }

    /** The titles of the welcome screen's tiles, as the grid shows them. */
    static String[] tileTitles(Activity welcome) {
        GridView grid = (GridView) welcome.findViewById(R.id.gridView);
        ListAdapter adapter = grid.getAdapter();
        String[] titles = new String[adapter.getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) adapter.getView(i, null, grid).findViewById(R.id.titleText)).getText().toString();
        }
        return titles;
    }

    @Test
    public void start() throws Exception {
        Activity welcome = AppStart.<Activity>launch().get();
        System.out.println(welcome.getApplication().getClass().getName() + " started " + welcome.getClass().getName());
        String[] titles = tileTitles(welcome);
        for (int i = 0; i < titles.length; i++) {
            System.out.println("tile " + i + ": " + titles[i]);
        }
    }
}
