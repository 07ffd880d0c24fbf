/*
 * Shared harness for the activity tests. It resets the static drawing state, writes and reads the
 * "Config" preferences and starts FingerDrawActivity through its full lifecycle. It also offers
 * helpers for clicks, touches, dialogs, pixels, the draw log and IconPOS rows. A test must call
 * start before any helper that uses activity or view, since both stay null until then. The dialog
 * helpers read Robolectric's latest shown dialog, so each must follow the action that opened it.
 */
package your.leellc.stamp.draw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts FingerDrawActivity as the host does and drives it with clicks and touches. */
@RunWith(RobolectricTestRunner.class)
public abstract class DrawTestBase {

    ActivityController<FingerDrawActivity> controller;
    FingerDrawActivity activity;
    DrawMyView view;

    @Before
    public void resetSharedState() {
        // static state outlives an activity, as on a device between two launches
        SharedDrawState.recordId = 0;
        SharedDrawState.recordName = null;
        // -1 means no stamp choice carries over from an earlier test.
        SharedDrawState.stampState = -1;
        SharedDrawState.hasPickedImage = false;
        SharedDrawState.pickedBitmap = null;
    }

    static void config(String key, int value) {
        // commit writes synchronously, so the value is there when start reads it.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("Config", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    static int configInt(String key) {
        // -12345 is returned for a missing key, so any assertion expecting a stored colour or mode
        // fails.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("Config", Context.MODE_PRIVATE).getInt(key, -12345);
    }

    /** create, start, resume, visible, then the window focus that measures the canvas */
    FingerDrawActivity start() {
        controller = Robolectric.buildActivity(FingerDrawActivity.class).create().start().resume().visible();
        controller.windowFocusChanged(true);
        activity = controller.get();
        // The pixel and touch helpers reach the DrawMyView from the layout through this field.
        view = activity.findViewById(R.id.drawMyView1);
        return activity;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    ImageButton button(int id) {
        return activity.findViewById(id);
    }

    void touch(int action, float x, float y) {
        // Down time, event time and meta state are 0; dispatchTouchEvent runs the view's touch
        // handling for the event.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // recycle returns the event to the pool once the view has handled it.
        event.recycle();
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** a horizontal stroke in 20-pixel moves */
    void stroke(float x0, float x1, float y) {
        touch(MotionEvent.ACTION_DOWN, x0, y);
        // Moves go every 20 pixels from x0 + 20 and may stop short of x1, and the up event at x1
        // ends the stroke; from 50 to 250 that is 10 moves, at 70 through 250.
        for (float x = x0 + 20; x <= x1; x += 20) touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x1, y);
    }

    /** presses the stamp button, answers in SealActivity (stamp k, or back for -1) and comes back */
    SealActivity pickStamp(int k) {
        click(R.id.imageButton16);
        // The stamp button must start SealActivity with a plain intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SealActivity.class.getName(), started.getComponent().getClassName());
        // setup runs the whole lifecycle, so the stamp list exists before a child is clicked.
        SealActivity seal = Robolectric.buildActivity(SealActivity.class, started).setup().get();
        if (k < 0) back(seal);
        else stampList(seal).getChildAt(k).performClick();
        // Cycling the drawing activity back to resumed matches a return from SealActivity, and the
        // choice left in SharedDrawState.stampState is picked up there.
        controller.pause().stop().restart().resume();
        return seal;
    }

    /** the back key, as the user presses it */
    static void back(Activity screen) {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static ViewGroup stampList(SealActivity seal) {
        ViewGroup content = seal.findViewById(android.R.id.content);
        // content holds the ScrollView and the ScrollView holds the LinearLayout, so child k is
        // stamp k.
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    int pixel(int x, int y) {
        // Reads the view's drawing bitmap, which leaves out the background colour or picture, so
        // an undrawn pixel is not ink.
        return view.canvasBitmap.getPixel(x, y);
    }

    static boolean isInk(int pixel) {
        // Alpha above 200 counts as drawn; untouched or erased pixels stay below it.
        return Color.alpha(pixel) > 200;
    }

    String log() {
        return SharedDrawState.drawLog.toString();
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** presses a button of the latest dialog and runs what it posted */
    static void press(int which) {
        latestDialog().getButton(which).performClick();
        // Idling the main looper runs what the button posted, such as a save or a finish.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** the number of IconPOS rows under the filename */
    static int stampRows(String filename) {
        // Filename is bound as an argument; 'tmp' counts the stamps of the open drawing.
        Cursor c = DBHelper.database.rawQuery("SELECT * FROM IconPOS WHERE Filename = ?", new String[]{filename});
        int n = c.getCount();
        c.close();
        return n;
    }
}
