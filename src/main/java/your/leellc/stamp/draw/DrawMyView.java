/*
 * Implements a finger-drawing view: touches become strokes, taps or icon placements drawn onto an
 * offscreen bitmap, and each action is also appended as a one-line text command to
 * SharedDrawState.drawLog, with icon positions kept in IconPOS rows tagged 'tmp'. onTouchEvent
 * routes events to onTouchDown, onDragMove and onTouchUp, which share the current path, last point
 * and drag flags, while onDraw copies the bitmap to screen and overlays the unfinished stroke or
 * dragged icon. redraw reads the log back line by line (V, f, C, W, B, S, M, T, I, P, E) through
 * the same drawPathWithEffect and drawPointStamp helpers the live gestures use. Logged coordinates
 * are scaled by AppState.scale against the screen size and mapped back with logScale during
 * replay. onSizeChanged must run before any drawing, because it creates the bitmap and its canvas.
 */
package your.leellc.stamp.draw;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

/**
 * Draws strokes, stamps and icons into an offscreen bitmap and records every action as text in
 * SharedDrawState.drawLog, which redraw replays. Icon positions live in IconPOS rows with Filename
 * 'tmp'.
 */
@SuppressLint({"ParserError"})
public class DrawMyView extends View {

    // Target for every committed stroke, stamp and icon; created over canvasBitmap in
    // onSizeChanged and copied to the screen in onDraw.
    public Canvas canvas;
    public Bitmap canvasBitmap;
    // redPaint draws the live eraser and rainbow segments and the rainbow commit; blackPaint holds
    // the current colour and width, which redraw compares with the last replayed values.
    public Paint redPaint;
    public Paint blackPaint;

    // Created in onSizeChanged with bitmap filtering; used for every bitmap blit in this view.
    private Paint bitmapPaint;
    // Unfinished stroke in screen pixels; onDraw draws it each frame until onTouchUp commits it to
    // the bitmap and resets it.
    private Path path;
    // True from an accepted touch-down until the lift; a second touch-down is ignored and
    // ACTION_MOVE is dropped while it is false.
    private boolean touching;
    // Set by the first move that passes moveThreshold; at lift it decides between committing a
    // stroke (T) and stamping a single point (P).
    private boolean pathStarted;

    // Last accepted point; in modes 6 and 7 it is the midpoint of the last segment, because each
    // segment is drawn at once and the path restarts there.
    private float lastX;
    private float lastY;

    // Where a picked-up icon currently sits; onDraw draws it there and onTouchUp drops it there.
    private float pendingX;
    private float pendingY;

    // Hit-test margin in logged units, recomputed at each touch-down as 30 * scale / 1000, so a
    // scale of 1000 gives 30.
    private float hitRadius;
    // A move shorter than 16 pixels on both axes is ignored, so a slightly shaky tap still ends as
    // a point stamp.
    private float moveThreshold = 16f;
    public int strokeStyle;
    // Fill colour for the view and snapshot when no image is picked; replaced by f lines during
    // redraw.
    public int backgroundColor;

    // Number for the next icon tag "I<n>", which is both the drawLog line and the IconNum key; the
    // constructor sets it one past the highest stored tag.
    private int iconCount;
    // Stroke mode: 6 is rainbow, 7 erases, 9 places an icon instead of drawing, and the other
    // values pick effects in drawPathWithEffect and drawPointStamp.
    public int mode;
    // Rainbow colours, one per segment; paletteIndex wraps with modulo 11 and returns to 0 at each
    // touch-down and each replayed S line.
    public int[] palette = new int[11];
    public int paletteIndex = 0;

    // Set when a touch-down picks up an icon; moves then only track pendingX/pendingY and the lift
    // places it again.
    public boolean draggingIcon = false;
    // While set, a touch on an icon asks to delete it and a touch elsewhere clears the flag; moves
    // and lifts do nothing more.
    public boolean selectionMode;

    Toast toast;
    Context context;

    // --- Paint drawing methods ---

    /** Applies mode-specific mask/pathEffect, draws the path, then restores colour, width, effect and xfermode. */
    private void drawPathWithEffect(Canvas c, Path p, int paintMode, Paint paint, int color) {
        // Returns before anything is drawn while AppState.strokeScale is zero, including the
        // eraser guide below.
        if (AppState.strokeScale == 0) return;

        // The guide shows only while a finger is down; onTouchUp clears touching first in this
        // mode, so the guide never reaches the bitmap.
        if (paintMode == 7 && touching) {
            drawGuide(c, lastX, lastY);
        }

        // An empty path, such as right after touch-down, draws nothing, but the guide above has
        // already been drawn.
        if (p.isEmpty()) return;

        // Colour and unscaled width are saved for the restore at the end; width 6 with strokeScale
        // 2 draws at 12, and sw is that scaled width used to size blurs and shapes.
        int  savedColor = paint.getColor();
        float savedW    = paint.getStrokeWidth();
        paint.setStrokeWidth(AppState.strokeScale * savedW);
        float sw = paint.getStrokeWidth();

        // Cases that call drawPath themselves add extra passes; the final drawPath after the
        // switch still runs with whatever the case left, so case 8 draws white solid, then colour
        // outer twice.
        switch (paintMode) {
            case 8:
                // Outline glow: white edge, colour blur
                paint.setColor(Color.WHITE);
                paint.setMaskFilter(new BlurMaskFilter(sw * 3 / 2, Blur.SOLID));
                c.drawPath(p, paint);
                paint.setColor(savedColor);
                paint.setMaskFilter(new BlurMaskFilter(sw * 3 / 2, Blur.OUTER));
                c.drawPath(p, paint);
                break;
            case 7:
                // Eraser: erase using CLEAR compositing, reset filters
                paint.setMaskFilter(null);
                paint.setColor(Color.TRANSPARENT);
                // Nothing is drawn in this case; the single final drawPath clears pixels along the
                // path, and the xfermode is reset right after it.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                break;
            case 5:
                paint.setMaskFilter(new EmbossMaskFilter(new float[]{1, 1, 1}, 0.4f, 10f, 8.2f));
                break;
            case 2:
                // Inner blur
                paint.setMaskFilter(new BlurMaskFilter(sw * 3 / 2, Blur.INNER));
                break;
            case 3: {
                // Solid blur, drawn twice
                paint.setMaskFilter(new BlurMaskFilter(sw * 3 / 2, Blur.SOLID));
                c.drawPath(p, paint);
                break;
            }
            case 1: {
                // Outer blur + dashed dot core + glow
                paint.setMaskFilter(new BlurMaskFilter(sw, Blur.NORMAL));
                c.drawPath(p, paint);
                c.drawPath(p, paint);
                // A small dot (radius sw / 4) is stamped every 2/3 of sw along the path, drawn
                // white for a bright core.
                paint.setPathEffect(new PathDashPathEffect(createDotPath(sw), sw * 2 / 3, 0,
                                                           PathDashPathEffect.Style.ROTATE));
                paint.setColor(Color.WHITE);
                paint.setMaskFilter(null);
                c.drawPath(p, paint);
                paint.setPathEffect(null);
                paint.setColor(savedColor);
                paint.setMaskFilter(new BlurMaskFilter(sw, Blur.OUTER));
                break;
            }
            case 6:
                // Rainbow: drawn with the paint as it is
                break;
            case 4: {
                // Blurred thin line
                float thin = sw / 3;
                if (thin < 1f) thin = 1.01f;
                paint.setStrokeWidth(thin);
                paint.setMaskFilter(new BlurMaskFilter(thin * 3, Blur.NORMAL));
                break;
            }
            case 10:
                // Star dash path
                paint.setMaskFilter(null);
                // Stars with inner radius sw and point radius 2 * sw, stamped every 4 * sw and
                // turned along the path; sw 6 gives radii 6 and 12 every 24 pixels.
                paint.setPathEffect(
                        new PathDashPathEffect(createStarPath(5, (int) sw, (int) (sw * 2)),
                                               (int) (sw * 4), 0, PathDashPathEffect.Style.ROTATE));
                break;
            case 11:
                // Outer-blurred star dash + glow
                paint.setPathEffect(
                        new PathDashPathEffect(createStarPath(5, (int) sw, (int) (sw * 2)),
                                               (int) (sw * 4), 0, PathDashPathEffect.Style.ROTATE));
                paint.setColor(Color.WHITE);
                paint.setMaskFilter(new BlurMaskFilter(sw * 3 / 2, Blur.SOLID));
                c.drawPath(p, paint);
                paint.setColor(savedColor);
                paint.setMaskFilter(new BlurMaskFilter(sw * 3 / 2, Blur.OUTER));
                c.drawPath(p, paint);
                break;
            case 12:
                // Heart dash path
                paint.setMaskFilter(null);
                // The cast binds to sw before the multiplication: sw 6.5 gives a heart 30 wide and
                // 19 tall, stamped every 17 pixels.
                paint.setPathEffect(
                        new PathDashPathEffect(createHeartPath((int) sw * 5, (int) (sw * 3)),
                                               (int) (sw * 8 / 3), 0, PathDashPathEffect.Style.ROTATE));
                break;
            case 13:
                // Heart stamp + glow
                paint.setPathEffect(
                        new PathDashPathEffect(createHeartPath((int) sw * 5, (int) (sw * 3)),
                                               (int) (sw * 8 / 3), 0, PathDashPathEffect.Style.ROTATE));
                paint.setColor(Color.WHITE);
                paint.setMaskFilter(new BlurMaskFilter(sw * 3 / 2, Blur.SOLID));
                c.drawPath(p, paint);
                paint.setColor(savedColor);
                paint.setMaskFilter(new BlurMaskFilter(sw * 3 / 2, Blur.OUTER));
                c.drawPath(p, paint);
                break;
            default:
                paint.setMaskFilter(null);
                break;
        }

        // Final pass for every case; effect and xfermode are cleared and width and colour restored
        // so the paint is ready for the next stroke.
        c.drawPath(p, paint);
        paint.setPathEffect(null);
        paint.setXfermode(null);
        paint.setStrokeWidth(savedW);
        paint.setColor(savedColor);
    }

    /**
     * Applies mode-specific mask/pathEffect (if any) and draws a single tap stamp.
     * Restores colour, stroke width and style afterwards; the mask filter is left set.
     */
    private void drawPointStamp(Canvas c, float x, float y, int strokeStyle, Paint paint, int color) {
        // Same zero-scale guard as drawPathWithEffect, and the same width scaling follows.
        if (AppState.strokeScale == 0) return;

        int  savedColor = paint.getColor();
        float savedW    = paint.getStrokeWidth();
        paint.setStrokeWidth(AppState.strokeScale * savedW);
        float sw = paint.getStrokeWidth();

        paint.setStyle(Paint.Style.FILL);

        switch (strokeStyle) {
            case 6:
                // A tap in rainbow mode is stamped red, not with a palette colour.
                paint.setColor(Color.RED);
                break;
            case 1:
                paint.setColor(Color.WHITE);
                paint.setMaskFilter(new BlurMaskFilter(sw / 2, Blur.SOLID));
                c.drawCircle(x, y, sw / 2, paint);
                paint.setColor(savedColor);
                paint.setMaskFilter(new BlurMaskFilter(sw / 2, Blur.OUTER));
                c.drawCircle(x, y, sw, paint);
                break;
            case 2:
                paint.setMaskFilter(new BlurMaskFilter(sw / 2, Blur.INNER));
                break;
            case 3:
                paint.setMaskFilter(new BlurMaskFilter(sw / 2, Blur.SOLID));
                c.drawCircle(x, y, sw / 2, paint);
                break;
            case 4:
                paint.setMaskFilter(new BlurMaskFilter(sw / 2, Blur.NORMAL));
                break;
            case 5:
                paint.setMaskFilter(new EmbossMaskFilter(new float[]{1, 1, 1}, 0.4f, 10f, 8.2f));
                break;
            case 7:
                paint.setMaskFilter(null);
                paint.setColor(Color.TRANSPARENT);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                break;
            case 8:
                // Outline glow: white circle + saved-colour ring
                paint.setColor(Color.WHITE);
                paint.setMaskFilter(new BlurMaskFilter(sw / 2, Blur.SOLID));
                c.drawCircle(x, y, sw / 2, paint);
                paint.setColor(savedColor);
                paint.setMaskFilter(new BlurMaskFilter(sw / 2, Blur.OUTER));
                c.drawCircle(x, y, sw / 2, paint);
                break;
            case 10:
                paint.setMaskFilter(null);
                paint.setPathEffect(
                        new PathDashPathEffect(createStarPath(5, (int) sw, (int) (sw * 2)),
                                               (int) (sw * 4), 0, PathDashPathEffect.Style.ROTATE));
                break;
            case 11:
                // Outer-blurred star + white inner glow
                paint.setPathEffect(
                        new PathDashPathEffect(createStarPath(5, (int) sw, (int) (sw * 2)),
                                               (int) (sw * 4), 0, PathDashPathEffect.Style.ROTATE));
                paint.setColor(Color.WHITE);
                paint.setMaskFilter(new BlurMaskFilter(sw / 2, Blur.SOLID));
                c.drawCircle(x, y, sw / 2, paint);
                paint.setColor(savedColor);
                paint.setMaskFilter(new BlurMaskFilter(sw / 2, Blur.OUTER));
                c.drawCircle(x, y, sw / 2, paint);
                break;
            case 12:
                paint.setMaskFilter(null);
                paint.setPathEffect(
                        new PathDashPathEffect(createHeartPath((int) sw * 5, (int) (sw * 3)),
                                               (int) (sw * 8 / 3), 0, PathDashPathEffect.Style.TRANSLATE));
                break;
            case 13:
                // Dashed heart + white dot glow
                paint.setPathEffect(
                        new PathDashPathEffect(createHeartPath((int) sw * 5, (int) (sw * 3)),
                                               (int) (sw * 8 / 3), 0, PathDashPathEffect.Style.TRANSLATE));
                paint.setColor(Color.WHITE);
                paint.setMaskFilter(new BlurMaskFilter(sw / 4, Blur.SOLID));
                c.drawCircle(x, y, sw / 4, paint);
                paint.setColor(savedColor);
                paint.setMaskFilter(new BlurMaskFilter(sw / 4, Blur.OUTER));
                c.drawCircle(x, y, sw / 4, paint);
                break;
            default:
                paint.setMaskFilter(null);
                break;
        }

        // Radius is sw / 2 for styles up to 11 and sw / 4 for 12 and 13; sw 12 gives 6 or 3.
        c.drawCircle(x, y, strokeStyle > 11 ? sw / 4 : sw / 2, paint);

        // Reset effects and restore width, colour and style
        paint.setPathEffect(null);
        // Resetting the xfermode matters after case 7, or later draws with this paint would keep
        // clearing pixels.
        paint.setXfermode(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(savedW);
        paint.setColor(savedColor);
    }

    // --- Icon helpers ---

    /** Draws the eraser guide bitmap with its bottom-left corner at (x, y). */
    private void drawGuide(Canvas c, float x, float y) {
        // Decoded from resources on every call and recycled after drawing, so onDraw decodes it
        // each frame while erasing.
        Bitmap guide = BitmapFactory.decodeResource(getResources(), R.drawable.eraser_guide);
        c.save();
        c.drawBitmap(guide, x, y - guide.getHeight(), bitmapPaint);
        c.restore();
        if (guide != null) {
            guide.recycle();
        }
    }

    /** Loads the given icon and scales it to a quarter of the canvas width. */
    private Bitmap loadIconBitmap(int iconIndex) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // ARGB_8888 keeps the icon's alpha so its transparent parts show the drawing beneath.
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // iconIndex indexes SharedDrawState.iconResIds directly; a value outside that array
        // throws.
        Bitmap raw = BitmapFactory.decodeResource(getResources(),
                SharedDrawState.iconResIds[iconIndex], opts);
        // Always square, screenWidth / 4 on a side whatever the source aspect ratio. A width of
        // 720 gives 180 x 180.
        return Bitmap.createScaledBitmap(raw, SharedDrawState.screenWidth / 4,
                SharedDrawState.screenWidth / 4, true);
    }

    /** Draws an icon at (screenX, screenY), recycles the bitmap, and logs the placement. */
    private void placeIcon(float screenX, float screenY, int iconIndex) {
        Bitmap bmp = loadIconBitmap(iconIndex);
        // The icon is centred on the touch point.
        canvas.drawBitmap(bmp, screenX - bmp.getWidth() / 2,
                              screenY - bmp.getHeight() / 2, bitmapPaint);
        // The last icon's pixel size, which onTouchDown adds to logged coordinates when
        // hit-testing.
        SharedDrawState.iconWidth  = bmp.getWidth();
        SharedDrawState.iconHeight = bmp.getHeight();
        // Centre converted to logged units as in onDragMove; with width 720 and scale 1000, x 360
        // gives 500. EndX/EndY add the bitmap's pixel size, so a 180-pixel icon there gives EndX
        // 680.
        int px = (int) (screenX * AppState.scale / SharedDrawState.screenWidth + 0.5);
        int py = (int) ((screenY - AppState.offsetY) * AppState.scale / SharedDrawState.screenHeight + 0.5);
        int rx = px + bmp.getWidth();
        int ry = py + bmp.getHeight();
        bmp.recycle();
        // The log line holds only the tag; position and icon index live in the IconPOS row with
        // the same IconNum, which redraw looks up.
        SharedDrawState.drawLog.append("I" + iconCount + "\n");
        String sql = "INSERT INTO IconPOS(Filename,IconID,StartX,StartY,EndX,EndY,IconNum) values('tmp'" +
                "," + iconIndex + "," + px + "," + py + "," + rx + "," + ry + "," +
                "'I" + iconCount + "')";
        DBHelper.database.execSQL(sql);
        // Raised after the insert, so every placement, including a dropped dragged icon, gets a
        // fresh tag at the end of the log.
        iconCount++;
    }

    // --- Constructor ---

    public DrawMyView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Opened before the IconPOS queries below.
        AppState.openDatabase(this);
        selectionMode = false;

        // Dragging icon
        draggingIcon = false;
        this.context = context;

        // Setup drawing tool
        redPaint = new Paint();
        // Round joins and caps on both paints keep wide strokes smooth at corners and ends.
        redPaint.setAntiAlias(true);
        redPaint.setDither(true);
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeJoin(Paint.Join.ROUND);
        redPaint.setStrokeCap(Paint.Cap.ROUND);
        redPaint.setColor(Color.RED);
        redPaint.setStrokeWidth(6f);

        blackPaint = new Paint();
        blackPaint.setAntiAlias(true);
        blackPaint.setDither(true);
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStyle(Paint.Style.STROKE);
        blackPaint.setStrokeJoin(Paint.Join.ROUND);
        blackPaint.setStrokeCap(Paint.Cap.ROUND);
        blackPaint.setStrokeWidth(6f);

        AppState.strokeLimit = 6;

        path = new Path();
        backgroundColor = Color.WHITE;
        mode = 0;

        // Setup rainbow palette
        palette[0] = 0xffff0000;
        palette[1] = 0xffff7f00;
        palette[2] = 0xffffbb00;
        palette[3] = 0xffffff00;
        palette[4] = 0xffafff00;
        palette[5] = 0xff00ff00;
        palette[6] = 0xff00ffff;
        palette[7] = 0xff007fff;
        palette[8] = 0xff0000ff;
        palette[9] = 0xff6600ff;
        palette[10] = 0xffff00ff;

        // recordId 0 means a new drawing with no stored icons.
        if (SharedDrawState.recordId == 0) {
            iconCount = 0;
        } else {
            Cursor icons = DBHelper.database.rawQuery("SELECT * FROM IconPOS WHERE Filename = ?",
                    new String[]{String.valueOf(SharedDrawState.recordName)});
            // Column 2 is read as the icon index, 3 to 6 as the coordinates and 8 as the "I<n>"
            // tag, the layout placeIcon writes.
            int count = icons.getCount();
            icons.moveToFirst();
            int lastIcon = 0;

            // Copy the file's icons into the 'tmp' working set
            for (int i = 0; i < count; ++i) {
                int iconNum = Integer.valueOf(icons.getString(8).substring(1));
                if(iconNum > lastIcon) lastIcon = iconNum;
                DBHelper.database.execSQL("INSERT INTO IconPOS" +
                                "(Filename,IconID,StartX,StartY,EndX,EndY,IconNum) values" +
                                "('tmp',"+icons.getInt(2)+","+icons.getInt(3)+","+icons.getInt(4)+","+icons.getInt(5)+","+
                                icons.getInt(6)+",'"+icons.getString(8)+"')");
                icons.moveToNext();
            }
            // Tags I0, I3 and I7 give iconCount 8, so new icons never reuse a tag; with no rows,
            // iconCount becomes 1.
            iconCount = lastIcon + 1;
            icons.close();
        }

    }

    // --- Path shape factories (pure geometry, no state) ---

    private static Path createDotPath(float strokeWidth) {
        Path p = new Path();
        // Centred on the origin because PathDashPathEffect stamps the shape relative to it; sw 6
        // gives radius 1.5, stamped every 4 pixels in case 1.
        p.addCircle(0, 0, strokeWidth / 4, Path.Direction.CCW);
        return p;
    }

    // Heart b wide and h tall from two cubic curves; the offsets put the top notch at the origin
    // and the tip at (0, 3h/4).
    private Path createHeartPath(float b, float h) {
        float sx = -b / 2f, sy = -h / 4f;
        Path path = new Path();
        path.moveTo(sx + b / 2f, sy + h / 4f);
        path.cubicTo(sx + b / 5f,      sy,           sx + b / 4f,      sy + h * 4f / 5f, sx + b / 2f,      sy + h);
        path.cubicTo(sx + b * 3f / 4f, sy + h * 4f / 5f, sx + b * 4f / 5f, sy,           sx + b / 2f,      sy + h / 4f);
        return path;
    }

    /** Five-pointed star with points at radius sr and inner corners at radius r. */
    private static Path createStarPath(int numRays, int r, int sr) {
        Path star = new Path();
        // Points are 72 degrees apart and each inner corner sits 36 degrees after its point.
        double angle = 2 * Math.PI / 5;
        double half = Math.PI / 5;

        // Starts at (sr, 0); with sr 12 and r 6, the first inner corner rounds to (5, 4), and the
        // loop's last point returns to the start.
        star.moveTo((int) (Math.cos(0.0) * sr + 0.5), (int) (Math.sin(0.0) * sr + 0.5));
        star.lineTo((int) (Math.cos(half) * r + 0.5), (int) (Math.sin(half) * r + 0.5));

        for (int i = 1; i <= 5; ++i) {
            double t = i * angle;
            star.lineTo((int) (Math.cos(t) * sr + 0.5), (int) (Math.sin(t) * sr + 0.5));
            t += half;
            star.lineTo((int) (Math.cos(t) * r + 0.5), (int) (Math.sin(t) * r + 0.5));
        }
        return star;
    }

    // --- Colour helpers (filling int[4] slots) ---

    /** Reads ARGB ints (indexes 1–4) from a space-separated line and returns the packed colour int. */
    public static int parseColor(String[] items) {
        // items[0] is the command letter; alpha goes to bits 24–31 and blue to 0–7, so "C 255 255
        // 0 0" gives 0xFFFF0000. Values above 255 spill into the next channel.
        return (Integer.valueOf(items[4]) | (Integer.valueOf(items[3]) << 8) |
               (Integer.valueOf(items[2]) << 16)) | (Integer.valueOf(items[1]) << 24);
    }

    /** Unpacks a colour int into out[0]=A, out[1]=R, out[2]=G, out[3]=B. */
    public static int[] splitArgb(int color) {
        // Masking after each shift drops the sign bits of the alpha byte; 0xFF336699 gives 255,
        // 51, 102, 153, the order redraw writes into C lines for parseColor.
        return new int[]{(color >> 24) & 0xff, (color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff};
    }

    // --- Touch helpers ---

    /** Accumulates a pen-move segment: updates draw log, path, and live-draws for modes 7/6. */
    private void onDragMove(float x, float y) {
        // In selection mode movement is ignored; the touch-down already handled the icon.
        if (selectionMode) return;
        if (draggingIcon) { pendingX = x; pendingY = y; return; }
        // Stamp mode draws nothing on move, so lastX/lastY stay at the touch-down point where
        // onTouchUp places the icon.
        if (mode == 9) return;

        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        // Either axis is enough: 10 pixels in x and 20 in y passes a threshold of 16.
        if (dx >= moveThreshold || dy >= moveThreshold) {
            if (!pathStarted) {
                // Coordinates are logged in a size-independent space: x * scale / screenWidth,
                // rounded. With screenWidth 720 and scale 1000, x = 360 is logged as 500, and
                // redraw maps it back as 500 * 720 / 1000 = 360. The "S" line uses the touch-down
                // point and is written once, before the first move that passes the threshold.
                SharedDrawState.drawLog.append("S " +
                        (int)(lastX * AppState.scale / SharedDrawState.screenWidth + 0.5) + " " +
                        (int)((lastY - AppState.offsetY) * AppState.scale / SharedDrawState.screenHeight + 0.5) + "\n");
            }
            SharedDrawState.drawLog.append("M " +
                    (int)(x * AppState.scale / SharedDrawState.screenWidth + 0.5) + " " +
                    (int)((y - AppState.offsetY) * AppState.scale / SharedDrawState.screenHeight + 0.5) + "\n");
            // The previous point is the control and the midpoint the end, which smooths the line;
            // the last half segment is added by lineTo on lift.
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            // Eraser segments are cleared straight into the bitmap as the finger moves, and the
            // path restarts at the midpoint so each piece is drawn once.
            if (mode == 7) {
                redPaint.setMaskFilter(null);
                redPaint.setColor(Color.TRANSPARENT);
                // Width is blackPaint's width times strokeScale, the same scaling
                // drawPathWithEffect applies.
                redPaint.setStrokeWidth(blackPaint.getStrokeWidth() * AppState.strokeScale);
                redPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawPath(path, redPaint);
                lastX = (x + lastX) / 2;
                lastY = (y + lastY) / 2;
                path.close();
                path = new Path();
                path.reset();
                path.moveTo(lastX, lastY);
                redPaint.setXfermode(null);
            } else if (mode == 6) {
                redPaint.setStrokeWidth(blackPaint.getStrokeWidth() * AppState.strokeScale);
                redPaint.setColor(palette[paletteIndex]);
                canvas.drawPath(path, redPaint);
                paletteIndex = (paletteIndex + 1) % palette.length;
                lastX = (x + lastX) / 2;
                lastY = (y + lastY) / 2;
                path.close();
                path = new Path();
                path.reset();
                path.moveTo(lastX, lastY);
            } else {
                // Other modes keep the whole stroke in path; the raw point becomes the next
                // control point.
                lastX = x;
                lastY = y;
            }
            pathStarted = true;
        }
    }

    /** Begins a stroke or drag-pickup; resets state and checks for icon hit detection. */
    private void onTouchDown(float x, float y) {
        // A second touch-down before the lift is ignored.
        if (touching) return;

        path.reset();
        path.moveTo(x, y);
        paletteIndex = 0;

        lastX = x;
        lastY = y;
        pathStarted = false;

        // Touch point in logged units, shifted by half the last icon's pixel size before the
        // overlap test.
        int logX      = (int)(x * AppState.scale / SharedDrawState.screenWidth + 0.5);
        int logY      = (int)((y - AppState.offsetY) * AppState.scale / SharedDrawState.screenHeight + 0.5);
        int centerX   = logX + SharedDrawState.iconWidth / 2;
        int centerY   = logY + SharedDrawState.iconHeight / 2;
        hitRadius     = 30f * AppState.scale / 1000f;

        // Overlap test in logged units with hitRadius as margin; ORDER BY _id DESC makes the first
        // row the one with the highest _id.
        Cursor hits = DBHelper.database.rawQuery(
                "SELECT * FROM IconPOS WHERE (Filename = 'tmp') " +
                "AND (StartX < " + (centerX + hitRadius) + " AND EndX > " + (centerX - hitRadius) + ") " +
                "AND (StartY < " + (centerY + hitRadius) + " AND EndY > " + (centerY - hitRadius) + ") " +
                "ORDER BY _id DESC",
                null);

        if (hits.getCount() > 0) {
            hits.moveToFirst();
            // Column 2 is the icon index, column 8 the tag that names the log line and the row.
            SharedDrawState.pendingIconId = hits.getInt(2);
            SharedDrawState.selectedEntry = hits.getString(8);

            if (selectionMode) {
                confirmDelete();
            } else {
                // Picking up removes the tag's log line through its newline and the row, replays
                // the log, then onDraw draws the icon under the finger.
                int indexStart = SharedDrawState.drawLog.indexOf(SharedDrawState.selectedEntry, 0);
                int indexEnd   = SharedDrawState.drawLog.indexOf("\n", indexStart + 1);
                SharedDrawState.drawLog.delete(indexStart, indexEnd + 1);
                DBHelper.database.execSQL(
                        "DELETE FROM IconPOS WHERE Filename = 'tmp' AND IconNum ='" + SharedDrawState.selectedEntry + "'");
                redraw();
                draggingIcon = true;
                pendingX = x;
                pendingY = y;
            }
        } else if (selectionMode) {
            // A touch on empty space leaves selection mode.
            selectionMode = false;
        }

        hits.close();
        touching = true;
    }

    /** Commits the stroke to the canvas bitmap, places a dropped icon, or ends a selection touch. */
    private void onTouchUp() {
        // In selection mode the lift only ends the touch; deletion waits for the dialog.
        if (selectionMode) {
            touching = false;
            return;
        }
        if (draggingIcon) {
            // The icon keeps its index but is logged again under a new tag at the drop point.
            placeIcon(pendingX, pendingY, SharedDrawState.pendingIconId);
            draggingIcon = false;
        } else if (pathStarted) {
            // Adds the last half segment; in modes 6 and 7 the path only holds the piece since the
            // last midpoint.
            path.lineTo(lastX, lastY);
            if (mode == 6) {
                // rainbow: use blackPaint's width on redPaint
                redPaint.setStrokeWidth(blackPaint.getStrokeWidth());
                drawPathWithEffect(canvas, path, mode, redPaint, backgroundColor);
            } else {
                // Cleared before drawing so the eraser guide is not drawn into the bitmap.
                touching = false;
                drawPathWithEffect(canvas, path, mode, blackPaint, backgroundColor);
            }
            path.reset();
            // T closes the stroke in the log; redraw draws it when it reaches this line.
            SharedDrawState.drawLog.append("T\n");
            pathStarted = false;
        } else if (mode == 6) {
            // Mirrors the stroke case: a rainbow tap uses redPaint at blackPaint's unscaled width,
            // which redraw reproduces for P lines.
            redPaint.setStrokeWidth(blackPaint.getStrokeWidth());
            drawPointStamp(canvas, lastX, lastY, mode, redPaint, backgroundColor);
            SharedDrawState.drawLog.append("P " +
                    (int)(lastX * AppState.scale / SharedDrawState.screenWidth + 0.5) + " " +
                    (int)((lastY - AppState.offsetY) * AppState.scale / SharedDrawState.screenHeight + 0.5) + "\n");
            pathStarted = false;
        } else if (mode == 9) {
            // Stamp mode places the chosen icon at the touch-down point and shows a short hint.
            placeIcon(lastX, lastY, SharedDrawState.stampState);
            toast = Toast.makeText(context, getResources().getString(R.string.str_drag), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            pathStarted = false;
        } else {
            // A tap without movement becomes a point stamp and a P line.
            drawPointStamp(canvas, lastX, lastY, mode, blackPaint, backgroundColor);
            SharedDrawState.drawLog.append("P " +
                    (int)(lastX * AppState.scale / SharedDrawState.screenWidth + 0.5) + " " +
                    (int)((lastY - AppState.offsetY) * AppState.scale / SharedDrawState.screenHeight + 0.5) + "\n");
            pathStarted = false;
        }
        // Set here too so a following touch-down is accepted.
        touching = false;
    }

    /** Sets the view background to the composited snapshot (with background image) or solid colour. */
    public void updateBackground() {
        // With a picked image the background becomes createSnapshot's bitmap, otherwise the solid
        // colour; either way the drawing bitmap is then cleared, so earlier strokes must be
        // replayed.
        if (SharedDrawState.hasPickedImage) {
            setBackground(new BitmapDrawable(getResources(), createSnapshot()));
        } else {
            setBackgroundColor(backgroundColor);
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }


    // Show delete selected icon
    void confirmDelete() {
        // Themed wrapper so the dialog uses the light device-default dialog style.
        AlertDialog.Builder alert = new AlertDialog.Builder(
                new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog));
        // Not cancelable, so only Cancel or OK closes it.
        alert.setCancelable(false).setTitle(null).setMessage(getResources().getString(R.string.str_delstamp));
        alert.setNegativeButton(getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.setPositiveButton(getResources().getString(R.string.str_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // Runs only on OK, after the touch has ended: removes the tag's log line and row
                // as a pickup does, then replays without starting a drag.
                int indexStart = SharedDrawState.drawLog.indexOf(SharedDrawState.selectedEntry, 0);
                int indexEnd = SharedDrawState.drawLog.indexOf("\n", indexStart + 1);
                SharedDrawState.drawLog.delete(indexStart, indexEnd + 1);
                DBHelper.database.execSQL("DELETE FROM IconPOS WHERE Filename = 'tmp' AND IconNum ='" + SharedDrawState.selectedEntry + "'");
                redraw();
            }
        });
        alert.show();
    }


    // Builds a new bitmap of the drawing's size with the picked image centred or backgroundColor
    // filled, then the drawing bitmap over it.
    public Bitmap createSnapshot() {
        Bitmap snapshot = Bitmap.createBitmap(canvasBitmap.getWidth(), canvasBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(snapshot);
        if (SharedDrawState.hasPickedImage) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // Screen 720 x 1280 and image 720 x 960 give top 160 and left 0; an image larger than
            // the screen gets negative offsets and is cropped on both sides.
            int fromTopHeight = (SharedDrawState.screenHeight - SharedDrawState.pickedBitmap.getHeight()) / 2;
            int fromLeftWidth = (SharedDrawState.screenWidth - SharedDrawState.pickedBitmap.getWidth()) / 2;
            tempCanvas.drawBitmap(SharedDrawState.pickedBitmap, fromLeftWidth, fromTopHeight, bitmapPaint);
        } else {
            // Without an image, backgroundColor fills the snapshot and the strokes are drawn over it.
            tempCanvas.drawColor(backgroundColor);
        }
        tempCanvas.drawBitmap(canvasBitmap, 0, 0, bitmapPaint);
        return snapshot;
    }


    /** Replays the draw log onto the canvas. */
    public void redraw() {

        // Same zero-scale guard as the drawing helpers; the log is not touched.
        if (AppState.strokeScale == 0) return;

        Log.v("sql", "redraw");

        // bluePaint mirrors redPaint and greenPaint mirrors blackPaint; both start from Paint
        // defaults until C and W lines set them.
        Path tmpPath = new Path();
        Paint bluePaint = new Paint();
        bluePaint.setAntiAlias(true);
        bluePaint.setDither(true);
        bluePaint.setStyle(Paint.Style.STROKE);
        bluePaint.setStrokeJoin(Paint.Join.ROUND);
        bluePaint.setStrokeCap(Paint.Cap.ROUND);

        Paint greenPaint = new Paint();
        greenPaint.setAntiAlias(true);
        greenPaint.setDither(true);
        greenPaint.setStyle(Paint.Style.STROKE);
        greenPaint.setStrokeJoin(Paint.Join.ROUND);
        greenPaint.setStrokeCap(Paint.Cap.ROUND);

        // Each line is a command letter followed by space-separated integers.
        String[] script = SharedDrawState.drawLog.toString().split("\n");
        int tmpMode = 0;
        float startX = 0f;
        float startY = 0f;
        // Coordinates are read as fractions of logScale, 1000 unless a V line gives another value.
        float logScale = 1000f;

        for (int i = 0; i < script.length; i++) {
            String[] content = script[i].split(" ");
            if (content[0].equals("V")) {  // Size of the logged coordinate space
                logScale = Float.parseFloat(content[1]);
            } else if (content[0].equals("f")) { // Set background color
                backgroundColor = parseColor(content);
                // updateBackground also clears the bitmap, so anything replayed before an f line
                // is gone.
                updateBackground();
            } else if (content[0].equals("C")) { // Set green paint color
                greenPaint.setColor(parseColor(content));
            } else if (content[0].equals("W")) { // Set green paint stroke width
                greenPaint.setStrokeWidth(Integer.valueOf(content[1]));
            } else if (content[0].equals("B")) { // Stroke mode
                tmpMode = Integer.valueOf(content[1]);
            } else if (content[0].equals("S")) { // Start a path
                // Mirrors onTouchDown: palette restarts and the path begins at the mapped point.
                paletteIndex = 0;
                tmpPath.reset();
                // Maps to the current screen; logged 500 with logScale 1000 and width 1080 gives
                // 540.
                startX = Integer.valueOf(content[1]) * SharedDrawState.screenWidth / logScale;
                startY = Integer.valueOf(content[2]) * SharedDrawState.screenHeight / logScale + AppState.offsetY;
                tmpPath.moveTo(startX, startY);
            } else if (content[0].equals("M")) { // Path drawing
                float endX = Integer.valueOf(content[1]) * SharedDrawState.screenWidth / logScale;
                float endY = Integer.valueOf(content[2]) * SharedDrawState.screenHeight / logScale + AppState.offsetY;
                // Same midpoint smoothing as onDragMove, with startX/startY in the role of
                // lastX/lastY.
                tmpPath.quadTo(startX, startY, (endX + startX) / 2, (endY + startY) / 2);
                if (tmpMode == 7) { // Eraser
                    bluePaint.setMaskFilter(null);
                    bluePaint.setColor(Color.TRANSPARENT);
                    bluePaint.setStrokeWidth(greenPaint.getStrokeWidth() * AppState.strokeScale);
                    bluePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas.drawPath(tmpPath, bluePaint);
                    tmpPath.close();
                    tmpPath = new Path();
                    tmpPath.reset();
                    tmpPath.moveTo((endX + startX) / 2, (endY + startY) / 2);
                    bluePaint.setXfermode(null);
                    startX = (endX + startX) / 2;
                    startY = (endY + startY) / 2;
                } else if (tmpMode == 6) { // rainbow stroke
                    bluePaint.setStrokeWidth(greenPaint.getStrokeWidth() * AppState.strokeScale);
                    bluePaint.setColor(palette[paletteIndex]);
                    canvas.drawPath(tmpPath, bluePaint);
                    paletteIndex = (paletteIndex + 1) % palette.length;
                    tmpPath.close();
                    tmpPath = new Path();
                    tmpPath.reset();
                    tmpPath.moveTo((endX + startX) / 2, (endY + startY) / 2);
                    startX = (endX + startX) / 2;
                    startY = (endY + startY) / 2;
                } else {
                    startX = endX;
                    startY = endY;
                }
            } else if (content[0].equals("T")) { // Release the finger to draw
                // Finishes like onTouchUp; rainbow uses the unscaled width because
                // drawPathWithEffect scales it.
                tmpPath.lineTo(startX, startY);
                if (tmpMode == 6) {
                    bluePaint.setStrokeWidth(greenPaint.getStrokeWidth());
                    drawPathWithEffect(canvas, tmpPath, tmpMode, bluePaint, backgroundColor);
                } else {
                    drawPathWithEffect(canvas, tmpPath, tmpMode, greenPaint, backgroundColor);
                }
                tmpPath.reset();
            } else if (content[0].startsWith("I")) { // icon
                // Looks up the row by the whole tag; if the icon was deleted or moved, no row
                // matches and nothing is drawn for this line.
                Cursor iconRow = DBHelper.database.rawQuery("SELECT * FROM IconPOS WHERE Filename = 'tmp' AND IconNum = '" + content[0] + "'", null);
                if (iconRow.getCount() > 0) {
                    iconRow.moveToFirst();
                    // StartX/StartY are the centre placeIcon stored, so the icon is centred there.
                    startX = iconRow.getInt(3) * SharedDrawState.screenWidth / logScale;
                    startY = iconRow.getInt(4) * SharedDrawState.screenHeight / logScale + AppState.offsetY;

                    Bitmap iconBitmap = loadIconBitmap(iconRow.getInt(2));
                    canvas.drawBitmap(iconBitmap, startX - iconBitmap.getWidth() / 2, startY - iconBitmap.getHeight() / 2, bitmapPaint);
                    tmpPath.reset();
                }
                iconRow.close();
            } else if (content[0].equals("P")) { // point
                startX = Integer.valueOf(content[1]) * SharedDrawState.screenWidth / logScale;
                startY = Integer.valueOf(content[2]) * SharedDrawState.screenHeight / logScale + AppState.offsetY;
                if (tmpMode == 6) {
                    bluePaint.setStrokeWidth(greenPaint.getStrokeWidth());
                    drawPointStamp(canvas, startX, startY, tmpMode, bluePaint, backgroundColor);
                } else {
                    drawPointStamp(canvas, startX, startY, tmpMode, greenPaint, backgroundColor);
                }
                tmpPath.reset();
            } else if (content[0].equals("E")) { // Erase
                // E clears the bitmap, dropping everything replayed so far.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }
        }

        // Log the current paint settings where they differ from the replayed ones
        if (greenPaint.getColor() != blackPaint.getColor()) {
            int[] argb = splitArgb(blackPaint.getColor());
            SharedDrawState.drawLog.append("C " + argb[0] + " " + argb[1] + " " + argb[2] + " " + argb[3] + "\n");
        }
        if (greenPaint.getStrokeWidth() != blackPaint.getStrokeWidth()) {
            SharedDrawState.drawLog.append("W " + (int) blackPaint.getStrokeWidth() + "\n");
        }
        if (tmpMode != mode) {
            SharedDrawState.drawLog.append("B " + mode + "\n");
        }
        // Schedules onDraw so the replayed bitmap appears.
        invalidate();

    }


    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {

        // Committed work comes from the bitmap; the unfinished stroke or the dragged icon is drawn
        // over it only on screen.
        canvas.drawBitmap(canvasBitmap, 0, 0, bitmapPaint);
        if (draggingIcon) {
            // The dragged icon is decoded again on each frame.
            Bitmap dragIcon = loadIconBitmap(SharedDrawState.pendingIconId);
            canvas.drawBitmap(dragIcon, pendingX - dragIcon.getWidth() / 2,
                                        pendingY - dragIcon.getHeight() / 2, bitmapPaint);
        } else {
            // Passes the screen canvas, so the stroke and the eraser guide are shown without
            // entering the bitmap.
            drawPathWithEffect(canvas, path, mode, mode == 6 ? redPaint : blackPaint, backgroundColor);
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // Each size change starts from a new blank bitmap; the earlier drawing is not copied over,
        // and redraw replays it from the log.
        canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(canvasBitmap);
        updateBackground();

        // Assigned after updateBackground, so the first call's snapshot is drawn before this paint
        // exists.
        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Coordinates are relative to this view.
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored unless a touch-down was accepted.
                if (!touching) return true;
                onDragMove(x, y);
                break;
            // A cancelled gesture ends as a lift does, so the next touch-down is taken.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                onTouchUp();
                break;
            default:
                // Other actions are consumed without a redraw.
                return true;
        }

        // Every handled event requests a redraw so the stroke follows the finger.
        invalidate();
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

}
