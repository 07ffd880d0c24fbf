/*
 * Tests the pen and background colour dialogs and the choosing of a background picture, driving
 * FingerDrawActivity through DrawTestBase. The colour cases open a ColorPickerDialog, move its
 * sliders and press a button. They then check the paint, the "Config" preference, the log and the
 * drawn pixels. The picture cases answer the image request with a PNG written to a temp file,
 * which the DecodingImages shadow decodes from the Uri.
 */
package your.leellc.stamp.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Registers the shadow for every test here, so MediaStore image reads go through DecodingImages.
 */
@Config(shadows = BackgroundTest.DecodingImages.class)
public class BackgroundTest extends DrawTestBase {

    /** Robolectric's getBitmap hands back a blank bitmap whatever the Uri; this reads the file as a device does */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingImages {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // try-with-resources closes the stream; for a missing file openInputStream throws, and
            // the unreadable-picture test expects that to end as an error toast.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** moves the sliders of the open colour dialog and presses OK */
    static void pick(int color) {
        // Only red, green and blue can be set, so only opaque colours come back unchanged from OK.
        ColorPickerDialog dialog = (ColorPickerDialog) latestDialog();
        dialog.bars[0].setProgress(Color.red(color));
        dialog.bars[1].setProgress(Color.green(color));
        dialog.bars[2].setProgress(Color.blue(color));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static String title(ColorPickerDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void customPenColourFromTheDialog() {
        config("pencolor3", 0xFF336699);
        start();
        click(R.id.imageButton18);
        click(R.id.ImageButtonP13);
        ColorPickerDialog dialog = (ColorPickerDialog) latestDialog();
        assertEquals(text(R.string.str_pencolor), title(dialog));
        // 0xFF336699 splits into 0x33, 0x66 and 0x99, the slider positions the dialog must start
        // from.
        assertEquals(0x33, dialog.bars[0].getProgress());
        assertEquals(0x66, dialog.bars[1].getProgress());
        assertEquals(0x99, dialog.bars[2].getProgress());
        pick(0xFF10C020);
        assertEquals(0xFF10C020, view.blackPaint.getColor());
        assertEquals(0xFF10C020, configInt("pencolor3"));
        assertEquals(0xFF10C020, ((ColorDrawable) activity.findViewById(R.id.imgBackColor).getBackground()).getColor());
        // The C line gives alpha, red, green and blue in decimal: 0xFF10C020 becomes 255 16 192
        // 32.
        assertTrue(log().endsWith("C 255 16 192 32\n"));
        stroke(50, 250, 100);
        // The stroke at y 100 from x 50 to 250 crosses x 150, so that pixel takes the new pen
        // colour.
        assertEquals(0xFF10C020, pixel(150, 100));
    }

    @Test
    public void cancelledColourDialogChangesNothing() {
        start();
        String before = log();
        click(R.id.ImageButton07);
        ((ColorPickerDialog) latestDialog()).bars[0].setProgress(200);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(before, log());
        // White is the background when no bgcolor3 is stored.
        assertEquals(Color.WHITE, view.backgroundColor);
    }

    @Test
    public void backgroundColourReplacesTheLogLineAndReplays() {
        start();
        stroke(50, 250, 100);
        // The line count is kept to show that the background change replaces the f line instead of
        // adding one.
        int lines = log().split("\n").length;
        click(R.id.ImageButton07);
        assertEquals(text(R.string.str_bgcolor), title((ColorPickerDialog) latestDialog()));
        pick(0xFFFFCC00);
        assertEquals(0xFFFFCC00, ((ColorDrawable) view.getBackground()).getColor());
        assertEquals(0xFFFFCC00, configInt("bgcolor3"));
        // The f line carries the background as alpha, red, green and blue: 0xFFFFCC00 becomes 255
        // 255 204 0 in the second line, while the stroke lines stay.
        assertTrue(log().startsWith("V 3000\nf 255 255 204 0\nC 255 0 0 0\n"));
        assertEquals(lines, log().split("\n").length);
        // The stroke is replayed over the new background, so its pixel is still ink.
        assertTrue(isInk(pixel(150, 100)));
    }

    @Test
    public void backgroundMode2AsksForAColourAtStart() {
        // Mode 2 opens the background colour dialog during start, with no click.
        config("globalC_bgmode", 2);
        start();
        assertEquals(text(R.string.str_bgcolor), title((ColorPickerDialog) latestDialog()));
    }

    /**
     * Writes a solid-colour PNG of the given size to a temp file and returns its file Uri for
     * answerPick.
     */
    static Uri writeImage(int width, int height, int color) throws Exception {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        File file = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static void answerPick(Activity activity, Uri uri) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(2, request.requestCode);
        Intent asked = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("image/*", asked.getType());
        // Answers with RESULT_OK and the Uri as data.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void backgroundPictureAtStartThenFromTheButton() throws Exception {
        config("globalC_bgmode", 1);
        start();
        // In mode 1, the background button shows the bg_picture drawable.
        assertTrue(((BitmapDrawable) button(R.id.ImageButton07).getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(activity.getResources(), R.drawable.bg_picture)));
        int w = SharedDrawState.screenWidth, h = SharedDrawState.screenHeight;
        // The image is 2h wide and w tall; turned upright it is w by 2h, so fitting it into the w
        // by h canvas halves it to about w/2 by h.
        answerPick(activity, writeImage(2 * h, w, Color.BLUE));
        assertTrue(SharedDrawState.hasPickedImage);
        // turned upright, then scaled to fit the canvas
        Bitmap picked = SharedDrawState.pickedBitmap;
        assertTrue(picked.getHeight() > picked.getWidth());
        assertTrue(picked.getWidth() <= w && picked.getHeight() <= h);
        Bitmap shown = ((BitmapDrawable) view.getBackground()).getBitmap();
        // The centre of the shown background is blue, so the picture covers the middle of the
        // canvas.
        assertEquals(Color.BLUE, shown.getPixel(w / 2, h / 2));
        // A picture background still writes an f line.
        assertTrue(log().startsWith("V 3000\nf "));

        stroke(50, 250, 100);
        String drawn = log();
        click(R.id.ImageButton07);
        answerPick(activity, writeImage(10, 10, Color.RED));
        // A new picture leaves the log as it was, and the stroke is redrawn over the red picture.
        assertTrue(log().startsWith(drawn));
        assertTrue(isInk(pixel(150, 100)));
        assertEquals(Color.RED, ((BitmapDrawable) view.getBackground()).getBitmap().getPixel(w / 2, h / 2));
    }

    @Test
    public void cancelledOrUnreadablePictureLeavesTheDrawing() throws Exception {
        config("globalC_bgmode", 1);
        start();
        answerPick(activity, writeImage(10, 10, Color.RED));
        stroke(50, 250, 100);
        String drawn = log();
        ShadowActivity shadow = shadowOf(activity);
        click(R.id.ImageButton07);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // Cancelling the request keeps the earlier picture and shows no toast.
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(SharedDrawState.hasPickedImage);
        assertNull(ShadowToast.getTextOfLatestToast());

        click(R.id.ImageButton07);
        request = shadow.getNextStartedActivityForResult();
        // A Uri to a missing file makes the decode throw; the activity must then show the error
        // toast, keep the log and the ink, and clear hasPickedImage.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/no/such.png"))));
        assertEquals(text(R.string.str_PictureGetErr), ShadowToast.getTextOfLatestToast());
        assertEquals(drawn, log());
        assertTrue(isInk(pixel(150, 100)));
        assertFalse(SharedDrawState.hasPickedImage);
    }
}
