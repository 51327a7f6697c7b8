/*
 * Runs under Robolectric with native graphics, so the window can be drawn into a real bitmap. The
 * launcher activity is found with the package manager's MAIN/LAUNCHER query rather than by naming
 * a class. The test builds it through setup and idles the main looper so posted work finishes. It
 * then writes the window as a PNG and prints the title and each list row. The only failures come
 * from these steps throwing, since nothing is asserted.
 */
package com.bellanex.quotes.wallpapers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as its launcher does: the manifest's launcher activity, a picture of its window
 * in target/screens/start.png and what it lists on standard output. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match; if the package has no launcher activity, this throws and
        // the test fails.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> launcherClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcherClass, launch).setup().get();
        // Runs the messages that setup posted to the main looper before the window is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; a width or height of zero would make createBitmap
        // throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File screens = new File("target/screens");
        // The result of mkdirs is not checked; if the folder cannot be made, the stream below
        // fails instead.
        screens.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(screens, "start.png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println(activity.getTitle() + " lists:");
        // Relies on the launcher's layout holding dashboard_list; with any other layout this would
        // be null and the loop would throw.
        ListView list = activity.findViewById(R.id.dashboard_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
        System.out.println("picture: " + new File(screens, "start.png").getAbsolutePath());
    }
}
