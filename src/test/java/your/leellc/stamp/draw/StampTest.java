/*
 * Robolectric tests of stamp placement on the drawing view. Each test calls start(), picks a stamp
 * through SealActivity, then taps or drags on the canvas. It then checks three things together:
 * canvas pixels, the replay draw log, and the IconPOS rows stored for the open drawing "tmp".
 * Stored coordinates are screen pixels scaled to a 3000-unit grid, so expected rows are built with
 * x and y rather than hard-coded.
 */
package your.leellc.stamp.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StampTest extends DrawTestBase {

    /**
     * Opaque ARGB colour of the test stamp's square, sampled 25 pixels above each tap point, where
     * the placed square is expected.
     */
    static final int SQUARE_BLUE = 0xFF6699FF;

    /** the IconPOS rows of the open drawing as "IconID IconNum StartX StartY" */
    static String rows() {
        // SELECT * ties this to the table's column order: indexes 2, 8, 3 and 4 are read as
        // IconID, IconNum, StartX and StartY, and ordering by _id keeps insertion order.
        Cursor c = DBHelper.database.rawQuery("SELECT * FROM IconPOS WHERE Filename = ? ORDER BY _id", new String[]{"tmp"});
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) b.append(c.getInt(2)).append(' ').append(c.getString(8)).append(' ')
                .append(c.getInt(3)).append(' ').append(c.getInt(4)).append('\n');
        c.close();
        return b.toString();
    }

    int x(float px) {
        // Scales a screen x to the 0–3000 stored range, rounding to nearest; with a 480-pixel-wide
        // screen, 100 gives 100*3000/480 = 625.0, plus 0.5, truncated to 625.
        return (int) (px * 3000 / SharedDrawState.screenWidth + 0.5);
    }

    int y(float py) {
        return (int) (py * 3000 / SharedDrawState.screenHeight + 0.5);
    }

    @Test
    public void pickedStampIsPlacedAtEachTap() {
        start();
        SealActivity seal = pickStamp(1);
        // The list has one child per icon resource, and picking one closes SealActivity.
        assertEquals(SharedDrawState.iconResIds.length, stampList(seal).getChildCount());
        assertTrue(seal.isFinishing());
        tap(100, 150);
        assertEquals(SQUARE_BLUE, pixel(100, 150 - 25));
        assertEquals(text(R.string.str_drag), ShadowToast.getTextOfLatestToast());
        tap(220, 300);
        assertEquals(SQUARE_BLUE, pixel(220, 300 - 25));
        // Each placement appends one log line, numbered I0, I1 in placement order.
        assertTrue(log().endsWith("B 9\nI0\nI1\n"));
        assertEquals("1 I0 " + x(100) + " " + y(150) + "\n1 I1 " + x(220) + " " + y(300) + "\n", rows());
    }

    @Test
    public void backInStampListBringsTheBrushBack() {
        start();
        click(R.id.imageButton19);
        click(R.id.imgBrush4);
        SealActivity seal = pickStamp(-1);
        assertTrue(seal.isFinishing());
        // Backing out of the list with -1 leaves no stamp chosen and the view in mode 3.
        assertEquals(3, view.mode);
        assertEquals(-1, SharedDrawState.stampState);
        // replay draws the next strokes with that brush too
        assertTrue(log().endsWith("B 9\nB 3\n"));
    }

    @Test
    public void draggingAStampMovesIt() {
        start();
        pickStamp(1);
        tap(100, 150);
        touch(MotionEvent.ACTION_DOWN, 100, 150);
        assertTrue(view.draggingIcon);
        // While the stamp is held, it has no IconPOS row; ACTION_UP writes it back.
        assertEquals("", rows());
        touch(MotionEvent.ACTION_MOVE, 150, 220);
        touch(MotionEvent.ACTION_MOVE, 220, 300);
        touch(MotionEvent.ACTION_UP, 220, 300);
        // The moved stamp is logged again under the next number, I1, and I0 is gone.
        assertTrue(log().endsWith("B 9\nI1\n"));
        assertEquals("1 I1 " + x(220) + " " + y(300) + "\n", rows());
        assertEquals(SQUARE_BLUE, pixel(220, 300 - 25));
        assertFalse(isInk(pixel(100, 150 - 25)));
    }

    @Test
    public void selectedStampIsDeletedOnlyWhenConfirmed() {
        start();
        pickStamp(1);
        tap(100, 150);
        // Opens the stamp tools and enters delete-selection mode, where a tap on a stamp asks for
        // confirmation.
        click(R.id.imageButton15);
        click(R.id.imgbtnStampDel);
        assertTrue(view.selectionMode);
        tap(100, 150);
        assertEquals(text(R.string.str_delstamp), message(latestDialog()));
        // Cancelling keeps the stamp in the log and on the canvas.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(log().endsWith("I0\n"));
        assertEquals(SQUARE_BLUE, pixel(100, 150 - 25));

        tap(100, 150);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(log().contains("I0"));
        assertEquals("", rows());
        assertFalse(isInk(pixel(100, 150 - 25)));

        // Selection mode is off after the next tap on an empty spot.
        tap(250, 350);
        assertFalse(view.selectionMode);
    }

    @Test
    public void undoRemovesThePlacedStamp() {
        start();
        pickStamp(1);
        tap(100, 150);
        tap(220, 300);
        // Undo drops only the last placement, I1, from log, table and canvas.
        click(R.id.imgbtnUndo1);
        assertFalse(log().contains("I1"));
        assertTrue(log().contains("I0"));
        assertEquals("1 I0 " + x(100) + " " + y(150) + "\n", rows());
        assertFalse(isInk(pixel(220, 300 - 25)));
        assertEquals(SQUARE_BLUE, pixel(100, 150 - 25));
    }
}
