/*
 * Boots the app once and dumps what a user would see. AppHost launches and settles it, then the
 * decor view is laid out at 720 by 1280. The toolbar title, each bound row's title and
 * description, and the three control texts are printed. The screen is drawn into a bitmap and
 * saved as a PNG, and the activity is then torn down and the host settled once more.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app as Android's launcher does (the manifest's MAIN/LAUNCHER activity,
 * through its whole lifecycle), with AppHost doing Android's part for the services and MediaPlayer,
 * lets it settle, prints what the screen shows and writes target/screen.png. Not part of the test
 * run: `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // A fresh host clears per-process state before the launch.
        AppHost host = new AppHost();
        ActivityController<Audio556675> controller = host.launch();
        Audio556675 activity = controller.get();

        View decor = activity.getWindow().getDecorView();
        // A fixed 720 by 1280 layout makes the RecyclerView bind rows and gives the drawing below
        // its size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);

        System.out.println("Launcher activity: " + activity.getClass().getName());
        System.out.println("Toolbar title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Only rows laid out on screen are children, so the count can be below the playlist's
        // length.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) recycler.getChildAt(i);
            System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.item_title)).getText()
                    + " / " + ((TextView) row.findViewById(R.id.item_description)).getText());
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            System.out.println("Controls " + activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());
        }

        // Matches the layout size, so the drawing fills the bitmap exactly; NATIVE graphics mode
        // makes it produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        controller.pause().stop().destroy();
        // Runs whatever the pause, stop and destroy calls posted or started.
        host.settle();
    }
}
