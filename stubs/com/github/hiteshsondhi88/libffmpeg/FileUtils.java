// Part of the FFmpeg Android library's replacement (see FFmpeg): it finds the machine's ffmpeg program.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;

import java.io.File;
import java.util.Map;

public class FileUtils {

	/** The path of the first ffmpeg program on the PATH, or plain "ffmpeg" when none is found there. */
	public static String getFFmpeg(Context context, Map<String, String> environmentVars) {
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			File ffmpeg = new File(dir, "ffmpeg");
			if (ffmpeg.canExecute()) {
				return ffmpeg.getAbsolutePath();
			}
		}
		return "ffmpeg";
	}
}
