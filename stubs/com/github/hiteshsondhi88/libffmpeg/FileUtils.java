// Part of the FFmpeg Android library's replacement (see FFmpeg): it names the machine's ffmpeg program.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;

import java.util.Map;

public class FileUtils {

	/** Plain "ffmpeg": the process that runs the command finds it on the PATH. */
	public static String getFFmpeg(Context context, Map<String, String> environmentVars) {
		return "ffmpeg";
	}
}
