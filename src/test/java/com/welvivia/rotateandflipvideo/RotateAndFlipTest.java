/*
 * Each test makes a synthetic video with the machine's ffmpeg in a temporary folder, opens
 * WorkspaceActivity on it and waits for its commands to end. Some tests then check the screen;
 * others follow the start tap into ProcessingActivity. Results are judged by decoding one frame at
 * 1 s, from both input and output, as raw 8-bit grey pixels. The frames are compared pixel by
 * pixel against mean-error thresholds, so small encoding differences pass.
 */
package com.welvivia.rotateandflipvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs through its activities, with the machine's ffmpeg on videos that each test makes. */
@RunWith(RobolectricTestRunner.class)
public class RotateAndFlipTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private WorkspaceActivity workspace;

	private static byte[] ffmpeg(String... args) throws Exception {
		// "-v error" keeps ffmpeg quiet except for errors, which go to the test's stderr; -y
		// overwrites, so a test can write in.mp4 again.
		List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
		cmd.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// All of stdout is read before waitFor, so a full pipe cannot block the process; any
		// nonzero exit fails the test.
		byte[] output = process.getInputStream().readAllBytes();
		assertEquals(0, process.waitFor());
		return output;
	}

	/** A 320x240 test pattern of 3.5 s. */
	private File video() throws Exception {
		return video("320x240", 3.5);
	}

	private File video(String size, double duration) throws Exception {
		File file = new File(folder.getRoot(), "in.mp4");
		// testsrc at 10 fps gives 35 frames for 3.5 s, encoded as H.264 with yuv420p.
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=10:duration=" + duration, "-c:v", "libx264", "-pix_fmt", "yuv420p", file.getPath());
		return file;
	}

	private void open(File video) {
		workspace = Robolectric.buildActivity(WorkspaceActivity.class, new Intent().putExtra("inputVidAddress", video.getPath())).setup().get();
		Launcher.runUntilCommandsEnd();
	}

	private Button start() {
		return workspace.findViewById(R.id.button_start);
	}

	private LinearLayout icons() {
		return workspace.findViewById(R.id.scrollLayout);
	}

	@Test
	public void openingAVideoBuildsCoverButtonAndIcons() throws Exception {
		open(video());
		assertEquals(View.VISIBLE, start().getVisibility());
		assertEquals("Click to flip Horizontally", start().getText().toString());
		assertEquals(8, icons().getChildCount());
		assertTrue(new File(workspace.getCacheDir(), "input_hd.png").length() > 0);
	}

	@Test
	public void openingAClipUnderASecondWithFourDigitWidth() throws Exception {
		open(video("1280x720", 0.5));
		assertEquals(View.VISIBLE, start().getVisibility());
		start().performClick();
		// The VideoDetail sent with the start intent holds what the workspace probed from the
		// file.
		VideoDetail detail = (VideoDetail) shadowOf(workspace).getNextStartedActivity().getSerializableExtra("videoDetail");
		assertEquals(1280, detail.getWidth());
		assertEquals(720, detail.getHeight());
	}

	@Test
	public void aFileThatIsNotAVideoBuildsNothing() throws Exception {
		// The name ends in .mp4 but the content is text, so the probe fails and the workspace
		// builds no button or icons.
		File file = folder.newFile("notes.mp4");
		Files.writeString(file.toPath(), "not a video");
		open(file);
		assertNotEquals(View.VISIBLE, start().getVisibility());
		assertEquals(0, icons().getChildCount());
	}

	/** Taps the icon, then start, and runs ProcessingActivity: the grey frames at 1 s of input and output. */
	private byte[][] process(int icon) throws Exception {
		File input = video();
		open(input);
		icons().getChildAt(icon).performClick();
		start().performClick();
		Intent intent = shadowOf(workspace).getNextStartedActivity();
		ProcessingActivity processing = Robolectric.buildActivity(ProcessingActivity.class, intent).setup().get();
		Launcher.runUntilCommandsEnd();
		String output = intent.getStringExtra("outputVidAddress");
		assertEquals("Video saved at " + output, ((TextView) processing.findViewById(R.id.text_output)).getText().toString());
		// A bar past 90 shows that the progress lines were parsed and divided by the probed
		// duration.
		assertTrue(((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress() > 90);
		// Putting -ss before -i seeks the input to 1 s; one frame as gray rawvideo is one byte per
		// pixel, so 320 * 240 = 76,800 bytes.
		byte[] in = ffmpeg("-ss", "1", "-i", input.getPath(), "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-");
		byte[] out = ffmpeg("-ss", "1", "-i", output, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-");
		// A rotated 240x320 frame has the same byte count, so this check holds for both the flip
		// and the turn.
		assertEquals(320 * 240, out.length);
		return new byte[][] {in, out};
	}

	@Test
	public void startWritesTheFlippedVideo() throws Exception {
		byte[][] frames = process(1);
		byte[] in = frames[0], out = frames[1];
		long flipped = 0, same = 0;
		for (int i = 0; i < out.length; i++) {
			// Output pixel i sits at row i / 320 and column i % 320, and its mirror is input row
			// 239 - row; for example, i = 0 is compared with in[239 * 320] = in[76480].
			flipped += Math.abs((out[i] & 0xFF) - (in[(239 - i / 320) * 320 + i % 320] & 0xFF));
			same += Math.abs((out[i] & 0xFF) - (in[i] & 0xFF));
		}
		// The mean error against the mirror is under 4 grey levels, and the unflipped error is at
		// least five times larger, so an unchanged copy fails.
		assertTrue(flipped < out.length * 4 && same > flipped * 5);
	}

	@Test
	public void startWritesTheWholeFrameTurnedClockwise() throws Exception {
		byte[][] frames = process(5);
		assertEquals("Click to rotate by 90 deg.", start().getText().toString());
		byte[] in = frames[0], out = frames[1];
		// The output is 240 wide and 320 tall: its row y, column x is the input's row 239 - x, column y.
		long turned = 0;
		for (int i = 0; i < out.length; i++) {
			// Example: i = 0 is compared with input row 239, column 0, which is in[76480]; i = 1
			// is compared with row 238, column 0, which is in[76160].
			turned += Math.abs((out[i] & 0xFF) - (in[(239 - i % 240) * 320 + i / 240] & 0xFF));
		}
		assertTrue(turned < out.length * 4);
	}

	@Test
	public void aFailingCommandAsksToTryAgain() {
		// The input file does not exist, so ffmpeg exits nonzero; the bare VideoDetail has
		// duration 0.
		Intent intent = new Intent().putExtra("cmdArray", new String[] {"ffmpeg", "-i", "missing.mp4", "out.mp4"})
				.putExtra("outputVidAddress", "out.mp4").putExtra("videoDetail", new VideoDetail());
		ProcessingActivity processing = Robolectric.buildActivity(ProcessingActivity.class, intent).setup().get();
		Launcher.runUntilCommandsEnd();
		assertEquals("Please try again", ShadowToast.getTextOfLatestToast());
		// The success callback never ran, so the text view keeps its empty text.
		assertEquals("", ((TextView) processing.findViewById(R.id.text_output)).getText().toString());
	}
}
