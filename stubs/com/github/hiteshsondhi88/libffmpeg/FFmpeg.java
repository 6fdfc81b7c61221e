// Replacement for the FFmpeg Android library, written from this app's calls: it runs each command with
// the machine's own ffmpeg program (see FileUtils) instead of a binary built for Android.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class FFmpeg {

	private static FFmpeg instance;

	/**
	 * The context is ignored here, whereas the library keeps it to locate its binary.
	 */
	public static synchronized FFmpeg getInstance(Context context) {
		if (instance == null) {
			instance = new FFmpeg();
		}
		return instance;
	}

	/**
	 * Runs cmd as it is given (cmd[0] is the program) on a thread of its own. On the main thread the
	 * handler hears each line of output (stderr and stdout together), then the whole output as success
	 * when the exit code is 0 and as failure otherwise, then the end.
	 */
	public void execute(final String[] cmd, final FFmpegExecuteResponseHandler handler) {
		// A second command sent while one is running starts alongside it here, whereas the library
		// refuses it with an already-running exception.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {

			@Override
			public void run() {
				final StringBuilder output = new StringBuilder();
				int exitCode;
				try {
					Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
					process.getOutputStream().close();
					BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					for (String line; (line = reader.readLine()) != null;) {
						output.append(line).append('\n');
						final String progress = line;
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								handler.onProgress(progress);
							}
						});
					}
					exitCode = process.waitFor();
				} catch (Exception e) {
					output.append(e);
					exitCode = -1;
				}
				final boolean success = exitCode == 0;
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						if (success) {
							handler.onSuccess(output.toString());
						} else {
							handler.onFailure(output.toString());
						}
						handler.onFinish();
					}
				});
			}
		}).start();
	}
}
