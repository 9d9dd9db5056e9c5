/*
 * Holds one download's time, outcome and timing figures. It has no setters, so none of the three
 * changes after construction.
 */
package com.dorsaren.core.model.stats;

public class DownloadRecord {
	private long time;
	private DownloadResult result;
	private DownloadTimings timings;

	public DownloadRecord(long time, DownloadResult result, DownloadTimings timings) {
		this.time = time;
		this.result = result;
		this.timings = timings;
	}

	public long getTime() {
		return time;
	}

	public DownloadResult getResult() {
		return result;
	}

	public DownloadTimings getTimings() {
		return timings;
	}
}
