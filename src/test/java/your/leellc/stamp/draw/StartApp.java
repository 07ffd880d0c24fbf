/*
 * Builds FingerDrawActivity through the full create, start, resume and visible sequence, gives it
 * window focus, renders the decor view into an ARGB_8888 bitmap and writes it as PNG. The bitmap
 * takes the decor view's laid-out size, so the capture must come after visible(). The printed log
 * is the shared SharedDrawState.drawLog.
 */
package your.leellc.stamp.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: launches FingerDrawActivity as the Android host would, saves the
 * window drawn with native graphics to target/start.png and prints its path and the draw log.
 * Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<FingerDrawActivity> controller =
                Robolectric.buildActivity(FingerDrawActivity.class).create().start().resume().visible();
        // Delivers window focus as the host would once the window shows, before the capture.
        controller.windowFocusChanged(true);
        View window = controller.get().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // The relative path resolves against the working directory; if target does not exist,
        // FileOutputStream throws.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 is ignored.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png.getAbsolutePath());
        System.out.println("Draw log:\n" + SharedDrawState.drawLog);
    }
}
