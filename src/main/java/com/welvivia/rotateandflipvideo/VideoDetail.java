/*
 * A Serializable value carried between activities as an intent extra, so its fields must stay
 * serializable. Every field is zero until set, as in a bare new VideoDetail(). ProcessCommand
 * divides elapsed time by duration for the progress bar.
 */
package com.welvivia.rotateandflipvideo;

import java.io.Serializable;

/** What the probe of the input video found: duration in seconds, frame size and aspect. */
public class VideoDetail implements Serializable {

	private double duration;
	private int width;
	private int height;
	private float aspect;

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setAspect(float aspect) {
		this.aspect = aspect;
	}
}
