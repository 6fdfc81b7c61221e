/*
 * Drives the app the way a user would, polling the main looper, since commands run on background
 * threads and post their results back to it. After the workspace is set up it waits for that
 * screen's commands to end. A hidden start button then means nothing was built. Otherwise it may
 * tap an icon by index and then taps start. The intent that start produced is built into
 * ProcessingActivity. The console gets the button labels and then either the saved path or the
 * last toast.
 */
package com.welvivia.rotateandflipvideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric, its host here, as a caller's startActivity would, and plays the user's
 * taps: mvn -q test -Dtest=Launcher -Dvideo=FILE [-Dicon=N] [-Dout=DIR]. Each screen is saved in DIR.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		File out = new File(System.getProperty("out", "out")).getAbsoluteFile();
		out.mkdirs();
		// The app's external-storage paths then resolve inside DIR, beside the screenshots.
		ShadowEnvironment.setExternalStorageDirectory(out.toPath());
		Intent intent = new Intent().putExtra("inputVidAddress", new File(System.getProperty("video")).getAbsolutePath());
		WorkspaceActivity workspace = Robolectric.buildActivity(WorkspaceActivity.class, intent).setup().get();
		Button start = workspace.findViewById(R.id.button_start);
		runUntilCommandsEnd();
		// A hidden button means the workspace gave up, as it does on a file that is not a video;
		// the screenshot is still saved.
		if (start.getVisibility() != View.VISIBLE) {
			System.out.println("The workspace was not built.");
			save(workspace, new File(out, "workspace.png"));
			return;
		}
		ImageView cover = workspace.findViewById(R.id.cover_container);
		// The cover can appear after the commands end, so this waits for its drawable before the
		// screenshot.
		runUntil(() -> cover.getDrawable() != null);
		System.out.println(start.getText());
		save(workspace, new File(out, "workspace.png"));
		String icon = System.getProperty("icon");
		if (icon != null && !icon.isEmpty()) {
			((LinearLayout) workspace.findViewById(R.id.scrollLayout)).getChildAt(Integer.parseInt(icon)).performClick();
			System.out.println(start.getText());
			save(workspace, new File(out, "workspace_icon.png"));
		}
		start.performClick();
		// Robolectric records started activities without launching them, so the recorded intent is
		// built into ProcessingActivity here.
		Activity processing = Robolectric.buildActivity(ProcessingActivity.class, shadowOf(workspace).getNextStartedActivity()).setup().get();
		runUntilCommandsEnd();
		TextView text = processing.findViewById(R.id.text_output);
		// An empty text means the success callback never ran, so the latest toast is printed
		// instead; that is null if no toast appeared.
		System.out.println(text.getText().length() > 0 ? text.getText() : ShadowToast.getTextOfLatestToast());
		save(processing, new File(out, "processing.png"));
	}

	/** Runs the main looper until the last progress dialog is gone: every command has ended. */
	static void runUntilCommandsEnd() {
		// At least one dialog must have been shown before this is called, since the latest dialog
		// is read without a check.
		runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	static void runUntil(BooleanSupplier condition) {
		// Each round drains the main looper's queued tasks, which include the posted ffmpeg
		// callbacks, then checks the condition and sleeps 20 ms. After 60 s, or on interrupt, it
		// returns quietly and leaves the caller's next check to fail.
		long end = System.currentTimeMillis() + 60000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (!condition.getAsBoolean() && System.currentTimeMillis() < end && sleep());
	}

	private static boolean sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			// Returning false ends runUntil's loop at once.
			return false;
		}
		return true;
	}

	private static void save(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out, because its measured size sets the bitmap's
		// size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
	}
}
