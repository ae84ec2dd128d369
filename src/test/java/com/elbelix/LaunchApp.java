package com.elbelix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start example, kept out of the plain test run: does the host's part, starting the
 * launcher activity that the manifest names, and prints what the first screen shows.
 * Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // The launcher is taken from the manifest, so this follows whichever activity the manifest
        // marks, without naming it.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class);
        Robolectric.buildActivity(activity, launcher).setup();
        System.out.println("started " + activity.getName());
        // Expects the first launch to show a dialog with these four TextViews; with none this
        // throws a NullPointerException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : new int[] {R.id.title, R.id.message, R.id.no, R.id.yes}) {
            String name = dialog.getContext().getResources().getResourceEntryName(id);
            System.out.println(name + ": " + ((TextView) dialog.findViewById(id)).getText());
        }
    }
}
