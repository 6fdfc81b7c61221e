/*
 * Callers set the package-visible fields before calling either execute method. context must be the
 * MyApplication, since it is cast to reach FFmpeg, and activityContext hosts the dialog.
 * videoDetail supplies the duration that turns ffmpeg's elapsed time into a percentage. The dialog
 * is made on the first run and reused after that. Both outcomes pass through end, and onFinish
 * then closes the dialog.
 */
package com.welvivia.rotateandflipvideo;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs cmdArray through the application's FFmpeg instance while a dialog shows how far it is, then
 * hands ffmpeg's whole output to a ProcessResult.
 */
public class ProcessCommand {

	public interface ProcessResult {
		void process(String message);
	}

	String[] cmdArray;
	Context context;
	ProgressDialog progressDialog;
	VideoDetail videoDetail;
	Context activityContext;

	/** The result hears the output when the command succeeds; else the user is asked to try again. */
	public void simpleExecuteOnSuccess(ProcessResult result) {
		execute(result, true);
	}

	/** The result hears the output when the command fails; else the user is asked to try again. */
	public void simpleExecuteOnFailure(ProcessResult result) {
		execute(result, false);
	}

	private void execute(final ProcessResult result, final boolean onSuccess) {
		// Made once per ProcessCommand, so later runs reuse it; setCancelable(false) keeps the
		// user from closing it before onFinish.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activityContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("Please wait");
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
		((MyApplication) context).getFfmpegInstance().execute(cmdArray, new FFmpegExecuteResponseHandler() {

			@Override
			public void onProgress(String message) {
				// A progress line holds "time=HH:MM:SS.xx": the percentage of the duration done.
				Matcher matcher = Pattern.compile("time=(\\d+):(\\d\\d):(\\d\\d(\\.\\d+)?)").matcher(message);
				if (matcher.find()) {
					// Example: "time=00:01:30.50" gives 0*3600 + 1*60 + 30.5 = 90.5 s; with a 181
					// s duration the bar gets (int)(9050 / 181) = 50.
					double time = Double.parseDouble(matcher.group(1)) * 3600 + Double.parseDouble(matcher.group(2)) * 60 + Double.parseDouble(matcher.group(3));
					// The division is in double, so a zero duration gives Infinity, which the cast
					// turns into Integer.MAX_VALUE, or NaN at time 0, which becomes 0.
					progressDialog.setProgress((int) (time * 100 / videoDetail.getDuration()));
				}
			}

			@Override
			public void onSuccess(String message) {
				end(message, onSuccess);
			}

			@Override
			public void onFailure(String message) {
				// The flag is inverted here, so simpleExecuteOnFailure's result hears failures,
				// and a success gets the toast.
				end(message, !onSuccess);
			}

			@Override
			public void onFinish() {
				progressDialog.dismiss();
			}

			// expected is true when the outcome is the one the caller asked to hear.
			private void end(String message, boolean expected) {
				if (expected) {
					result.process(message);
				} else {
					Toast.makeText(context, "Please try again", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
