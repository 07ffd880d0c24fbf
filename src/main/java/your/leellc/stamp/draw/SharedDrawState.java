/*
 * Static fields hold the open drawing's log, canvas size, background picture, stamp choice and
 * record identity, so they outlive any single activity. The tests reset recordId, recordName,
 * stampState and the picked image before each run.
 */
package your.leellc.stamp.draw;

import android.graphics.Bitmap;

/**
 * State shared by FingerDrawActivity, DrawMyView and SealActivity while a drawing is open.
 */
public class SharedDrawState {

	// Text commands of the drawing, replayed by DrawMyView.redraw
	public static StringBuffer drawLog;
	// Canvas size in pixels, without the bottom toolbar
	public static int screenWidth, screenHeight;
	public static Bitmap pickedBitmap;
	public static boolean hasPickedImage;
	// _id and Filename of the AppUID record being edited; recordId 0 is a new drawing
	public static int recordId;
	public static String recordName;
	// The stamp picked in SealActivity, an index into iconResIds, -1 for none
	public static int stampState = -1;
	public static boolean sealPending;
	// prefs "Config": globalC_Mode (1 edits the saved drawing) and globalC_bgmode (0 colour, 1 picture, 2 colour asked at start)
	public static int editMode, backgroundMode;
	public static String rootPath, backgroundPath;
	/**
	 * SealActivity lists the stamps in this order, so stampState 0 means stamp_circle and 3 means
	 * stamp_star.
	 */
	public static int[] iconResIds = { R.drawable.stamp_circle, R.drawable.stamp_square,
			R.drawable.stamp_triangle, R.drawable.stamp_star };
	// IconNum ("I<n>") and IconID of the stamp last touched
	public static String selectedEntry;
	public static int pendingIconId;
	// Pixel size of the stamp last placed
	public static int iconWidth, iconHeight;
}
