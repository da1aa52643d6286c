/*
 * Starts the app as the Android launcher would, resolving the launcher activity from the manifest
 * instead of naming a class, and prints the visible view tree as text. It then lays the window's
 * decor view out at 1080 by 1920 pixels, draws it into a bitmap and saves that as a PNG under
 * target/. print walks the tree depth first, indenting each level by two spaces.
 */
package jp.co.zensavia.securebrowserpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start, not a test: launches the manifest's launcher activity the way the Android launcher
 * does (ACTION_MAIN / CATEGORY_LAUNCHER, under the manifest's Application) and prints what the screen
 * shows; saves a PNG of it under target/ when Robolectric's native graphics run here.
 * Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // setPackage limits resolution to this app, so resolveActivity returns its own
        // MAIN/LAUNCHER entry.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("jp.co.zensavia.securebrowserpro");
        android.content.pm.ResolveInfo info = org.robolectric.RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(launch, 0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup() takes the activity through create, start and resume and makes it visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work the activity posted to the main looper while starting, so the tree printed
        // below is the settled one.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + " under "
                + activity.getApplication().getClass().getName());
        print(root, "");
        // Exact specs force the root to 1080 by 1920 pixels, since no real window sizes it here.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static void print(View v, String indent) {
        // Returning here also skips the children, so nothing under a hidden or gone group is
        // printed.
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder();
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            if (text != null && text.length() > 0) line.append('"').append(text).append('"');
            else if (hint != null && hint.length() > 0) line.append("[").append(hint).append("]");
            if (v instanceof Checkable) line.append(((Checkable) v).isChecked() ? " (on)" : " (off)");
        }
        if (line.length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + " " + line);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }
}
