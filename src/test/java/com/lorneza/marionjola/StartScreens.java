/*
 * Opens every launcher activity of the app's own package and waits for its recycler list to fill.
 * It then lays the window out at 480 by 800, prints the title and each row's title and
 * description, and saves a PNG. The screens bind the one AudioService that ServiceRunner holds,
 * while a StreamServer answers on port 8000.
 */
package com.lorneza.marionjola;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: opens each screen that the manifest lists in the launcher, under
 * Robolectric with the stand-in stream server running, prints what it shows and writes a picture
 * of it to target/screens/. Run with: mvn -B test -Dtest=StartScreens
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceRunner runner = new ServiceRunner();
        StreamServer server = new StreamServer(8000);
        File pictures = new File("target/screens");

        pictures.mkdirs();
        // A bindService call for AudioService gets this instance's binder, so the screens and
        // runUntil work on the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                runner.get(AudioService.class).onBind(null));

        try {
            for (ResolveInfo launcher : app.getPackageManager().queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0)) {
                Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class))
                        .setup().get();
                RecyclerView list = screen.findViewById(R.id.recycler);

                // A screen whose list stays empty fails after ten seconds.
                runner.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
                View root = screen.getWindow().getDecorView();
                // The layout matches the bitmap's size, so the drawing covers the whole picture.
                root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 480, 800);

                System.out.println(launcher.activityInfo.name + ": " + screen.getTitle());

                // Only the rows that the recycler has laid out as children are printed, not every
                // item in the adapter.
                for (int i = 0; i < list.getChildCount(); i++) {
                    System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText()
                            + " - " + ((TextView) list.getChildAt(i).findViewById(R.id.row_description)).getText());
                }

                Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(picture));

                try (FileOutputStream out = new FileOutputStream(new File(pictures, screen.getClass().getSimpleName() + ".png"))) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
        finally {
            // This runs even when a screen fails, so the services are destroyed and the port is
            // freed.
            runner.close();
            server.stop();
        }
    }
}
