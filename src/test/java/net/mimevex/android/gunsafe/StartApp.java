package net.mimevex.android.gunsafe;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The start command (README): launches the launcher activity under Robolectric and prints what
 * its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Activity activity = AppHarness.start().get();
        System.out.println("Started " + activity.getClass().getSimpleName());
        System.out.println(AppHarness.describe(activity));
        System.out.println("Permissions asked: " + String.join(", ",
                Shadows.shadowOf(activity).getLastRequestedPermission() == null ? new String[0]
                        : Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
