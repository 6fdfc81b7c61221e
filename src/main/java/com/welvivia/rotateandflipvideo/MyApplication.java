/*
 * Keeps the one FFmpeg instance, made at startup, that ProcessCommand reaches by casting the
 * application context.
 */
package com.welvivia.rotateandflipvideo;

import android.app.Application;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

public class MyApplication extends Application {

	private FFmpeg ffmpeg;

	@Override
	public void onCreate() {
		super.onCreate();
		ffmpeg = FFmpeg.getInstance(this);
	}

	public FFmpeg getFfmpegInstance() {
		return ffmpeg;
	}
}
