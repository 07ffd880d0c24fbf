/*
 * Builds a scrolling vertical list of stamp images from SharedDrawState.iconResIds. It reports the
 * choice through the static stampState and sets no activity result, so the caller reads that field
 * when it comes back.
 */
package your.leellc.stamp.draw;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Lists the stamps of SharedDrawState.iconResIds. Touching one sets SharedDrawState.stampState to
 * its index; the back key sets it to -1. Either way the activity finishes.
 */
public class SealActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < SharedDrawState.iconResIds.length; i++) {
			// A final copy of i, because the anonymous listener can capture only final locals;
			// each row keeps its own index.
			final int index = i;
			ImageView stamp = new ImageView(this);
			stamp.setImageResource(SharedDrawState.iconResIds[i]);
			stamp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SharedDrawState.stampState = index;
					finish();
				}
			});
			list.addView(stamp);
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is handled here, and returning true stops the default handling, so
		// stampState is always -1 before the activity finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SharedDrawState.stampState = -1;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
