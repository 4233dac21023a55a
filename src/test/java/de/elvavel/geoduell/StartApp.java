/*
 * Builds the launcher activity under Robolectric, runs the main looper until its container holds a
 * fragment's view, then draws the whole window into a bitmap and writes it as a PNG file.
 */
package de.elvavel.geoduell;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import de.elvavel.geoduell.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): the launcher activity under Robolectric against the running
 * servers, its screen saved as target/screen.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast is needed because findViewById returns a plain View; a child appears only once
        // the service is bound and a fragment has been committed.
        waitFor(() -> activity.findViewById(R.id.container) != null && ((android.view.ViewGroup) activity.findViewById(R.id.container)).getChildCount() > 0);
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, so it resolves against the working directory of the run.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("GeoDuell started; screen saved as " + file.getAbsolutePath());
    }
}
