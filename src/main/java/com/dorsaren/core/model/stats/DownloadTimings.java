package com.dorsaren.core.model.stats;

/**
 * Timing figures for one download. Only timeToLastByte can be read back; the rest are stored
 * only.
 */
public class DownloadTimings {

	private long startTime;
	private long timeToFinish;
	private int timeToHave;
	private int timeToLastByte;
	private int timeToSent;
	private int timeToFirstByte;

	public DownloadTimings(long startTime, long timeToFinish, int timeToHave, int timeToLastByte, int timeToSent, int timeToFirstByte) {
		this.startTime = startTime;
		this.timeToFinish = timeToFinish;
		this.timeToHave = timeToHave;
		this.timeToLastByte = timeToLastByte;
		this.timeToSent = timeToSent;
		this.timeToFirstByte = timeToFirstByte;
	}

	public int getTotalTime() {
		return timeToLastByte;
	}
}
