package com.Velmevo.djhowyoulikethat;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start here (not one of the tests): Robolectric hosts AudioplayerActivity, Host runs the
 * services it starts, and what the screen shows is printed. With -Dtrack=N, track N is tapped first.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Host host = new Host();
        // Bound before setup, so the cache service exists when the activity starts.
        host.bindCache();
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        // Runs the services started during setup before the grid is read.
        host.runServices();
        RecyclerView grid = controller.get().findViewById(R.id.tracks);
        String track = System.getProperty("track");
        if (track != null) {
            // Only laid-out children exist here, so N must be below the grid's child count.
            grid.getChildAt(Integer.parseInt(track)).performClick();
            // Waits up to 30 seconds for a toast or dialog 2, whichever the tap ends in.
            host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                    || shadowOf(controller.get()).getDialogById(2) != null, 30000);
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("track " + i + ": " + ((TextView) grid.getChildAt(i)).getText());
        }
        System.out.println("columns: " + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Dialog 3 is printed before dialog 2.
        for (int id : new int[] {3, 2}) {
            // Robolectric's removeDialog forgets a dialog without dismissing it: look dialogs up by id.
            Dialog dialog = shadowOf(controller.get()).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog " + id + ": " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        controller.destroy();
        host.close();
    }
}
