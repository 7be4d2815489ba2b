/*
 * Builds the requested screen's intent, hosts the app's services, sets the activity up and lets it
 * settle for about a second. It then draws the window's decor view into a bitmap, saves that as a
 * PNG file and prints the visible texts by walking the view tree.
 */
package com.ixlerel.dev739608.app921747;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts one screen in Robolectric, with the services it binds and starts, the host here: -Dscreen=preferences, or the simple name of a
 * launcher activity (Audioplayer_1600267925_fd8e1986da, Photogallery_1600267931_20ed83a9e9),
 * which is resolved through the MAIN/LAUNCHER intent as a home-screen tap. Saves a screenshot to
 * target/screen-NAME.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenStarter {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "");
        Context context = RuntimeEnvironment.getApplication();
        Intent intent;
        if ("preferences".equals(screen)) {
            intent = new Intent(context, PodcastPreferences.class);
        } else {
            // Asks the package manager for this package's launcher activities, the same query a
            // home screen makes.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            intent = null;
            List<ResolveInfo> entries = context.getPackageManager().queryIntentActivities(launcher, 0);
            for (ResolveInfo entry : entries) {
                // Matches on the simple class name after the last dot; if several entries match,
                // the last one in the list wins.
                if (entry.activityInfo.name.endsWith("." + screen)) {
                    intent = new Intent(launcher).setClassName(context, entry.activityInfo.name);
                }
            }
            // An unknown name fails here, before any activity or service is created.
            if (intent == null) throw new IllegalArgumentException("no launcher entry " + screen);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ServiceHost host = new ServiceHost();
        // Services are bound before the activity is set up, so binds made during setup can be
        // answered.
        host.bindAppServices();
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs started services and the main looper in 20 ms steps for 1000 ms, so the screenshot
        // shows the settled state.
        host.settle(1000);
        View root = activity.getWindow().getDecorView();
        // The decor view already has its laid-out size after setup; a width or height of zero
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the test run's working directory, and an existing file is
        // overwritten.
        File out = new File("target/screen-" + screen + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
        printTexts(root);
    }

    /**
     * Walks the tree depth-first in child order and prints every shown TextView with text,
     * including subclasses such as buttons; hidden views and empty texts are skipped.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
