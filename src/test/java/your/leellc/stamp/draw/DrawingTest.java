/*
 * Checks the drawing screen: start reads the "Config" preferences into the paint and writes the
 * log header, and strokes and taps both paint and log. The swatch, width and brush panels set the
 * paint, store the choice and mark the selected button. Erase, undo, replay, clear and back each
 * act on the log, the pixels and the IconPOS rows. Each test starts a fresh activity, so the log
 * begins with the header lines written by start.
 */
package your.leellc.stamp.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;

public class DrawingTest extends DrawTestBase {

    /**
     * SWATCHES and SWATCH_COLORS pair by index, so button P<i> must give colour i.
     */
    static final int[] SWATCHES = {R.id.ImageButtonP0, R.id.ImageButtonP1, R.id.ImageButtonP2, R.id.ImageButtonP3,
            R.id.ImageButtonP4, R.id.ImageButtonP5, R.id.ImageButtonP6, R.id.ImageButtonP7, R.id.ImageButtonP8,
            R.id.ImageButtonP9, R.id.ImageButtonP10, R.id.ImageButtonP11, R.id.ImageButtonP12};
    static final int[] SWATCH_COLORS = {Color.BLACK, Color.RED, 0xFFFAFF09, Color.BLUE, Color.GREEN, 0xFF9900CC,
            0xFFFF6600, 0xFF009933, 0xFF996633, 0xFF00FFFF, Color.MAGENTA, 0xFFAAAAAA, Color.WHITE};
    /**
     * Paired by index with the widths 1, 2, 3, 6, 12, 18 and 24 in
     * widthButtonsSetTheWidthAndShowSelection.
     */
    static final int[] WIDTHS = {R.id.imageButton9, R.id.ImageButton08, R.id.imageButton10, R.id.imageButton11,
            R.id.imageButton12, R.id.imageButton13, R.id.imageButton34};
    static final int[] BRUSHES = {R.id.imgBrush1, R.id.imgBrush2, R.id.imgBrush3, R.id.imgBrush4, R.id.imgBrush5,
            R.id.imgBrush6, R.id.imgBrush7, R.id.imgBrush8, R.id.imgBrush9, R.id.imgBrush10, R.id.imgBrush11,
            R.id.imgBrush12};

    @Test
    public void startReadsConfigAndWritesLogHeader() {
        config("pencolor3", Color.RED);
        config("brushcolor3", 3);
        config("bgcolor3", Color.YELLOW);
        start();
        assertEquals(Color.RED, view.blackPaint.getColor());
        assertEquals(3, view.mode);
        assertEquals(Color.YELLOW, ((ColorDrawable) view.getBackground()).getColor());
        // The header is the logged coordinate size, f for the background and C for the pen as
        // alpha, red, green and blue, then W for the width and B for the brush; yellow is 255 255
        // 255 0 and red is 255 255 0 0.
        assertEquals("V 3000\nf 255 255 255 0\nC 255 255 0 0\nW 6\nB 3\n", log());
    }

    @Test
    public void strokeDrawsAndLogsItsPath_tapLogsAPoint() {
        start();
        assertFalse(isInk(pixel(150, 100)));
        stroke(50, 250, 100);
        assertTrue(isInk(pixel(150, 100)));
        // A stroke logs S for the down point, one M per move and T on the up, all in log
        // coordinates.
        assertTrue(log().matches("(?s).*B 0\nS \\d+ \\d+\n(M \\d+ \\d+\n)+T\n"));
        tap(100, 200);
        assertTrue(isInk(pixel(100, 200)));
        // Coordinates scale to 3000, so x 100 becomes 938, which is 100 * 3000 / 320 rounded up
        // from 937.5; the test therefore expects a 320-pixel-wide canvas, and y uses the measured
        // screenHeight.
        assertTrue(log().endsWith("T\nP 938 " + Math.round(200 * 3000f / SharedDrawState.screenHeight) + "\n"));
    }

    @Test
    public void swatchesSetThePenColour() {
        start();
        for (int i = 0; i < SWATCHES.length; i++) {
            click(R.id.imageButton18);
            click(SWATCHES[i]);
            assertEquals(SWATCH_COLORS[i], view.blackPaint.getColor());
            assertEquals(SWATCH_COLORS[i], configInt("pencolor3"));
            assertEquals(SWATCH_COLORS[i], ((ColorDrawable) activity.findViewById(R.id.imgBackColor).getBackground()).getColor());
            int[] argb = FingerDrawActivity.splitArgb(SWATCH_COLORS[i]);
            // Swatch 0 is skipped because black is already the pen colour in the header.
            if (i > 0) assertTrue(log().endsWith("C " + argb[0] + " " + argb[1] + " " + argb[2] + " " + argb[3] + "\n"));
        }
    }

    @Test
    public void widthButtonsSetTheWidthAndShowSelection() {
        start();
        int[] widths = {1, 2, 3, 6, 12, 18, 24};
        for (int i = 0; i < WIDTHS.length; i++) {
            click(R.id.imageButton14);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.LayoutStroke).getVisibility());
            int before = log().length();
            click(WIDTHS[i]);
            assertEquals(widths[i], view.blackPaint.getStrokeWidth(), 0f);
            // Each width button appends exactly one W line.
            assertEquals("W " + widths[i] + "\n", log().substring(before));
            for (int k = 0; k < WIDTHS.length; k++)
                assertEquals(k == i, isSelected(button(WIDTHS[k])));
        }
    }

    private static boolean isSelected(View button) {
        // normal backgrounds are light grey, selected ones orange
        int centre = ((BitmapDrawable) button.getBackground()).getBitmap().getPixel(16, 16);
        return Color.red(centre) == 0xFF && Color.blue(centre) == 0x33;
    }

    @Test
    public void brushButtonsSetTheModeAndHighlight() {
        start();
        // There is no brush button for modes 7 and 9; mode 7 is the eraser.
        int[] modes = {0, 1, 2, 3, 4, 5, 6, 8, 10, 11, 12, 13};
        // The loop runs from the last button down, so every pass moves the highlight and the last
        // one leaves mode 0.
        for (int i = BRUSHES.length - 1; i >= 0; i--) {
            click(R.id.imageButton19);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.layBrush).getVisibility());
            click(BRUSHES[i]);
            assertEquals(modes[i], view.mode);
            assertEquals(modes[i], configInt("brushcolor3"));
            assertTrue(log().endsWith("B " + modes[i] + "\n"));
            for (int k = 0; k < BRUSHES.length; k++)
                assertEquals(k == i ? 0xFF66CCFF : Color.TRANSPARENT,
                        ((ColorDrawable) button(BRUSHES[k]).getBackground()).getColor());
        }
    }

    @Test
    public void eraserClearsDrawnPixels() {
        start();
        stroke(50, 250, 100);
        click(R.id.imgbtnEraser1);
        assertEquals(7, view.mode);
        // The eraser is logged as a brush change, B 7, after the stroke's T.
        assertTrue(log().endsWith("T\nB 7\n"));
        stroke(100, 200, 100);
        // The erasing stroke from 100 to 200 clears x 150 but leaves x 60, which only the first
        // stroke drew.
        assertFalse(isInk(pixel(150, 100)));
        assertTrue(isInk(pixel(60, 100)));
    }

    @Test
    public void undoRemovesTheLastDrawingCommandAndReplays() {
        start();
        String header = log();
        // Undo on a header-only log changes nothing, so the header lines are never removed.
        click(R.id.imgbtnUndo1);
        assertEquals(header, log());
        stroke(50, 250, 100);
        String afterFirst = log();
        stroke(50, 250, 200);
        click(R.id.imgbtnUndo1);
        // Undo drops the whole last stroke, S through T, and replays the rest.
        assertEquals(afterFirst, log());
        assertTrue(isInk(pixel(150, 100)));
        assertFalse(isInk(pixel(150, 200)));
    }

    @Test
    public void replayClearsAtAnEraseLineAndTakesAnEmptyLog() {
        start();
        stroke(50, 250, 100);
        // An E line clears the canvas during replay, so the earlier stroke is gone.
        SharedDrawState.drawLog.append("E\n");
        view.redraw();
        assertFalse(isInk(pixel(150, 100)));
        SharedDrawState.drawLog.setLength(0);
        // Replaying an empty log leaves only a W line, with no V, f or C header.
        view.redraw();
        assertEquals("W 6\n", log());
    }

    @Test
    public void trashAsksThenClearsOrKeeps() {
        start();
        String header = log();
        pickStamp(0);
        tap(160, 300);
        click(R.id.imageButton19);
        stroke(50, 250, 100);
        click(R.id.imageButton15);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layClear).getVisibility());
        click(R.id.imgbtnTrash1);
        AlertDialog dialog = latestDialog();
        assertEquals(text(R.string.str_drawclear), message(dialog));
        // Cancelling keeps the stroke pixels and the log.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(isInk(pixel(150, 100)));
        assertNotEquals(header, log());

        click(R.id.imageButton15);
        click(R.id.imgbtnTrash1);
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming resets the log to the header, clears the pixels and deletes the 'tmp' stamp
        // rows.
        assertEquals(header, log());
        assertFalse(isInk(pixel(150, 100)));
        assertEquals(0, stampRows("tmp"));
    }

    @Test
    public void backKeyAsksThenLeavesOrStays() {
        start();
        pickStamp(0);
        tap(160, 300);
        back(activity);
        assertEquals(text(R.string.str_drawnotfinish), message(latestDialog()));
        // Staying keeps the 'tmp' stamp row; leaving finishes the activity and deletes it.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertEquals(1, stampRows("tmp"));

        back(activity);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(0, stampRows("tmp"));
    }

    @Test
    public void colorTableButtonsCloseThePanels() {
        start();
        int[] table = {R.id.ImageButton01, R.id.ImageButton02, R.id.ImageButton03, R.id.ImageButton04, R.id.ImageButton05};
        for (int id : table) {
            click(R.id.imageButton14);
            click(id);
            // Each colour table button hides the stroke panel as INVISIBLE and tableRow1 as GONE.
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.LayoutStroke).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.tableRow1).getVisibility());
        }
    }
}
