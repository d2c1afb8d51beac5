/*
 * Walks through the app's launch as a runnable script rather than a check: it resolves the
 * launcher activity from the package manifest and steps it through its lifecycle. After each stage
 * it prints every visible text, then presses Retry and prints again once the second pairing check
 * has settled.
 */
package info.syvolix.tvsmbmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (README): resolves the launcher activity from the manifest, starts it as Android
 * does and prints the texts of each screen it shows, then presses Retry once.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws when no launcher activity is declared, and takes the first match when
        // there are several.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type,
                launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        // The cast requires the launcher to be MainActivity, whose executor is drained below; only
        // create has run, so the first print shows the screen before start and resume.
        MainActivity activity = (MainActivity) controller.create().get();
        print("Start screen", activity);
        controller.start().resume().visible();
        Harness.settle(activity.executor);
        print("After the pairing check", activity);
        Harness.find(Harness.root(activity), activity.getString(R.string.retry)).performClick();
        print("Retry pressed", activity);
        Harness.settle(activity.executor);
        print("After the pairing check again", activity);
    }

    static void print(String title, Activity activity) {
        System.out.println("== " + title);
        for (String text : Harness.texts(Harness.root(activity))) System.out.println(text);
    }
}
