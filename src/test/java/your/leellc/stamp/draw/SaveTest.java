/*
 * Tests saving. After confirmation, the save writes the log to FingerDrawStamp/ICEdrawfile.db and
 * zips it into try.zip. It then stores the zip, a thumbnail, Comment and Mode in a new AppUID row
 * named pic<n>, writes a JPEG under StampDraw and moves the 'tmp' stamp rows to the new name. Edit
 * mode 1 replays a saved record and then replaces that record in place. A failed save keeps the
 * drawing open and shows a toast.
 */
package your.leellc.stamp.draw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SaveTest extends DrawTestBase {

    static File appFile(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
    }

    static Bitmap picture(String path) throws IOException {
        // The path is resolved under the app's files directory by appFile.
        byte[] bytes = Files.readAllBytes(appFile(path).toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** a stroke and a stamp, so that a save has both */
    void startAndDraw() {
        start();
        stroke(50, 250, 100);
        pickStamp(0);
        tap(160, 250);
    }

    void save() {
        click(R.id.imageButton8);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Filename, Comment, Mode of each AppUID row */
    static String records() {
        Cursor c = DBHelper.database.rawQuery("SELECT Filename, Comment, Mode FROM AppUID ORDER BY _id", null);
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) b.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ').append(c.getInt(2)).append('\n');
        c.close();
        return b.toString();
    }

    static byte[] blob(String column, String filename) {
        Cursor c = DBHelper.database.rawQuery("SELECT " + column + " FROM AppUID WHERE Filename = ?", new String[]{filename});
        c.moveToFirst();
        byte[] bytes = c.getBlob(0);
        c.close();
        return bytes;
    }

    @Test
    public void saveWritesTheLogZipRecordAndPicture() throws IOException {
        startAndDraw();
        click(R.id.imageButton8);
        assertEquals(text(R.string.str_drawfinish), message(latestDialog()));
        // Answering no keeps the activity open and saves nothing yet.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        String drawn = log();
        save();
        assertTrue(activity.isFinishing());
        // The log file holds exactly the log text.
        assertEquals(drawn, new String(Files.readAllBytes(appFile("FingerDrawStamp/ICEdrawfile.db").toPath())));
        byte[] zip = Files.readAllBytes(appFile("FingerDrawStamp/try.zip").toPath());
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(appFile("FingerDrawStamp/try.zip")))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("ICEdrawfile.db", entry.getName());
            // The zip holds the log under ICEdrawfile.db, because ZipArchiver keeps only the file
            // name.
            assertEquals(drawn, new String(FingerDrawActivity.readAllBytes(in)));
        }
        // The first save of a colour background gets pic1, Comment 'false' and Mode 0.
        assertEquals("pic1 false 0\n", records());
        // DrawingFile holds the zip bytes unchanged.
        assertArrayEquals(zip, blob("DrawingFile", "pic1"));
        byte[] photo = blob("Photo", "pic1");
        // The thumbnail width is a third of the canvas width less 6, which is 100 for a 320-pixel
        // canvas.
        assertEquals(SharedDrawState.screenWidth / 3 - 6, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
        Bitmap picture = picture("StampDraw/pic1.jpg");
        // The saved picture is as tall as the view less the tableRow5 bar.
        assertEquals(view.getHeight() - activity.findViewById(R.id.tableRow5).getHeight(), picture.getHeight());
        // Red below 60 at 150,100 allows for JPEG noise around the black stroke.
        assertTrue(Color.red(picture.getPixel(150, 100)) < 60);
        assertEquals(1, stampRows("pic1"));
        assertEquals(0, stampRows("tmp"));
    }

    @Test
    public void failedSaveKeepsTheDrawingOpen() {
        start();
        stroke(50, 250, 100);
        String drawn = log();
        // A directory at the zip path makes the zip write fail.
        assertTrue(appFile("FingerDrawStamp/try.zip").mkdir());
        save();
        assertFalse(activity.isFinishing());
        assertEquals("Save failed", ShadowToast.getTextOfLatestToast());
        assertEquals(drawn, log());
        // No AppUID row is added when the save fails.
        assertEquals("", records());
    }

    @Test
    public void nextDrawingWithAPictureIsSavedAsTheNextName() throws Exception {
        start();
        stroke(50, 250, 100);
        save();
        config("globalC_bgmode", 1);
        start();
        BackgroundTest.answerPick(activity, BackgroundTest.writeImage(10, 10, Color.RED));
        save();
        // The second save takes the next name, and a picked picture gives Comment 'true', Mode 1
        // and a copy under background as pic2.alm.
        assertEquals("pic1 false 0\npic2 true 1\n", records());
        assertTrue(appFile("FingerDrawStamp/background/pic2.alm").exists());
        assertTrue(appFile("StampDraw/pic2.jpg").exists());
    }

    @Test
    public void editingReplaysTheSavedDrawingAndReplacesIt() throws IOException {
        startAndDraw();
        save();
        // After the save the log holds a second V 3000 header, and the text before it is the saved
        // drawing.
        String saved = log().substring(0, log().indexOf("V 3000", 1));

        config("globalC_Mode", 1);
        // recordId 1 and name pic1 select the saved record for editing.
        SharedDrawState.recordId = 1;
        SharedDrawState.recordName = "pic1";
        start();
        assertTrue(log().startsWith(saved));
        assertTrue(isInk(pixel(150, 100)));
        // The stamp tapped at 160,250 shows ink at y 225, 25 pixels above the tap.
        assertTrue(isInk(pixel(160, 250 - 25)));
        // Opening the record for editing brings its stamp back as one 'tmp' row.
        assertEquals(1, stampRows("tmp"));
        back(activity);
        // Editing asks with the modify messages instead of the new-drawing ones.
        assertEquals(text(R.string.str_modifynotfinish), message(latestDialog()));
        press(DialogInterface.BUTTON_NEGATIVE);

        stroke(50, 250, 300);
        click(R.id.imageButton8);
        assertEquals(text(R.string.str_modifyfinish), message(latestDialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        // Saving an edit rewrites pic1 instead of adding a row, and moves the 'tmp' stamp back to
        // it.
        assertEquals("pic1 false 0\n", records());
        assertEquals(1, stampRows("pic1"));
        assertEquals(0, stampRows("tmp"));
        Bitmap picture = picture("StampDraw/pic1.jpg");
        // The new stroke at y 300 is in the rewritten picture.
        assertTrue(Color.red(picture.getPixel(150, 300)) < 60);
    }

    @Test
    public void editingWithNoSavedFileStartsAFreshLog() {
        config("globalC_Mode", 1);
        start();
        // With no saved file, mode 1 begins a fresh log whose f line is opaque white, 255 255 255
        // 255.
        assertEquals("V 3000\nf 255 255 255 255\nC 255 0 0 0\nW 6\nB 0\n", log());
    }
}
