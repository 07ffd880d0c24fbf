/*
 * Builds a colour dialog in code: a swatch view sits above three 0 to 255 sliders for red, green
 * and blue. All three sliders share one change listener that repaints the swatch from their
 * values. The sliders start from FingerDrawActivity.splitArgb of the given colour, whose index 0
 * is alpha, so the start colour's alpha is dropped and pickedColor always returns an opaque
 * colour. The tests set the package-visible bars directly, then press OK.
 */
package your.leellc.stamp.draw;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A dialog titled with the message: red, green and blue sliders start at the given colour and a
 * swatch shows the colour they make. OK hands that colour to the listener; Cancel calls nothing.
 */
public class ColorPickerDialog extends AlertDialog {

	public interface ColorPickListener {
		void onColorPicked(int color);
	}

	// red, green, blue
	SeekBar[] bars = new SeekBar[3];
	private View swatch;

	public ColorPickerDialog(Context context, int color, String message, final ColorPickListener listener) {
		super(context);
		setTitle(message);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		swatch = new View(context);
		swatch.setBackgroundColor(color);
		// The swatch is 120 pixels tall and spans the full width; it is added before the sliders,
		// so it sits on top.
		layout.addView(swatch, LinearLayout.LayoutParams.MATCH_PARENT, 120);
		int[] argb = FingerDrawActivity.splitArgb(color);
		SeekBar.OnSeekBarChangeListener update = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				swatch.setBackgroundColor(pickedColor());
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		for (int i = 0; i < 3; i++) {
			bars[i] = new SeekBar(context);
			bars[i].setMax(255);
			// argb[i + 1] skips alpha, so bar 0 takes red, bar 1 green and bar 2 blue; 0xFF336699
			// starts them at 0x33, 0x66 and 0x99.
			bars[i].setProgress(argb[i + 1]);
			bars[i].setOnSeekBarChangeListener(update);
			layout.addView(bars[i]);
		}
		setView(layout);
		setButton(BUTTON_POSITIVE, context.getString(R.string.str_OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The sliders are read at click time, so the listener gets what they show then,
				// not the start colour.
				listener.onColorPicked(pickedColor());
			}
		});
		// A null click listener only closes the dialog, so nothing is reported on Cancel.
		setButton(BUTTON_NEGATIVE, context.getString(R.string.str_cancel), (DialogInterface.OnClickListener) null);
	}

	private int pickedColor() {
		return Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
	}
}
