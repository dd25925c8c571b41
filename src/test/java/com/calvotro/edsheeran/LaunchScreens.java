package com.calvotro.edsheeran;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (mvn -B test -Dtest=LaunchScreens), not part of the test suite: starts
 * each launcher screen of the manifest as Android does and prints the tracks that it lists.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreens {

    @Test
    public void startEachLauncherScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Activity screen = AudioplayerScreensTest.launch(Class.forName(info.activityInfo.name)
                    .asSubclass(Activity.class));
            RecyclerView list = screen.findViewById(R.id.tracks);
            System.out.println(info.activityInfo.name + " lists:");
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
            }
        }
    }
}
