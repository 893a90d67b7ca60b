/*
 * Boots the app inside one Robolectric test method. The binder of a freshly created playback
 * service must be registered before the activity is built, because the bind happens during setup.
 * The main looper is then drained so posted work runs before the screen is read. The window and
 * any showing alert dialog are laid out and drawn onto one bitmap, which is saved after the list
 * rows are printed.
 */
package com.jalnebex.app.qasidah;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

/**
 * The start: does Android's part under Robolectric and no more. It creates MainActivity, answers
 * the app's bind of QasidahPlaybackService as Android would, prints what the first screen shows
 * and writes target/screen.png. Run it with the README's start command (not a test: surefire
 * leaves it out of `mvn test`).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Set before the activity exists, so any storage check made at launch sees the storage as
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		QasidahPlaybackService service = Robolectric.buildService(QasidahPlaybackService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, QasidahPlaybackService.class), service.onBind(new Intent()));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs everything posted to the main looper during setup before the views are measured and
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(activity.getWindow().getDecorView(), canvas);
		// Drawn on the same canvas after the activity, so the dialog covers the top of the screen
		// image.
		if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
			System.out.println("Dialog: " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
			draw(ShadowDialog.getLatestDialog().getWindow().getDecorView(), canvas);
		}
		ListView list = (ListView) activity.findViewById(R.id.listView);
		// The null check also ends the loop at once when the layout has no listView.
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			TypeQasidahList row = (TypeQasidahList) list.getAdapter().getItem(i);
			// Rows whose Filename is "?" are printed in brackets, so they stand apart from rows
			// with a file.
			System.out.println("Row: " + ("?".equals(row.Filename) ? "[" + row.RomanTitle + "]" : row.RomanTitle));
		}

		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: target/screen.png");
	}

	private static void draw(View view, Canvas canvas) {
		// Width is fixed at 480 and height capped at 800 to match the bitmap. Layout then uses the
		// measured size, so the whole view tree has bounds before draw.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.draw(canvas);
	}
}
