/*
 * Static fields hold the drawing settings, so every class of the package reads and writes one
 * shared copy. openDatabase fills DBHelper.database, which the test helpers later query directly.
 */
package your.leellc.stamp.draw;

import android.view.View;

/**
 * Drawing settings shared by FingerDrawActivity and DrawMyView.
 */
public class AppState {

	// Width multiplier from the canvas diagonal; 0 until the layout is measured
	public static float strokeScale;
	// Top offset of the canvas in pixels
	public static float offsetY;
	// Size of the logged coordinate space, the "V" line of the draw log
	public static float scale;
	public static int strokeLimit;
	// Last colour swatch picked
	public static int penIndex;
	public static boolean layoutReady;

	/** Opens the drawing database on the view's context. */
	public static void openDatabase(View view) {
		// Each call builds a new helper and stores its writable database in the shared static
		// field.
		DBHelper.database = new DBHelper(view.getContext()).getWritableDatabase();
	}
}
