package com.dorsaren.core.model.stats;

/**
 * Timing and buffering figures for one download. Only bufferSize can be read back; the rest are
 * stored only.
 */
public class DownloadTimings {

	private long startTime;
	private long endTime;
	private int chunkCount;
	private int bufferSize;
	private int queueLength;
	private int retries;

	public DownloadTimings(long startTime, long endTime, int chunkCount, int bufferSize, int queueLength, int retries) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.chunkCount = chunkCount;
		this.bufferSize = bufferSize;
		this.queueLength = queueLength;
		this.retries = retries;
	}

	public int getTotalTime() {
		return bufferSize;
	}
}
