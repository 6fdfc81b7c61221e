// Part of the FFmpeg Android library's replacement (see FFmpeg): what a caller of execute hears.
package com.github.hiteshsondhi88.libffmpeg;

/**
 * There is no onStart here, unlike the library's handler, which hears the start first.
 */
public interface FFmpegExecuteResponseHandler {

	void onProgress(String message);

	void onSuccess(String message);

	void onFailure(String message);

	void onFinish();
}
