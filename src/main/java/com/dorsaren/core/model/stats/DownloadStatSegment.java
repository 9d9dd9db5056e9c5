/*
 * Pairs a download's timestamp, outcome and timings with the request that produced it. The request
 * has no getter and shows up only in toString, which prints each nested object through that
 * object's own toString.
 */
package com.dorsaren.core.model.stats;

public class DownloadStatSegment {

	private long timestamp;
	private DownloadResult result;
	private DownloadTimings timings;
	private DownloadRequest request;

	public DownloadStatSegment(long timestamp, DownloadResult result, DownloadTimings timings, DownloadRequest request) {
		this.timestamp = timestamp;
		this.result = result;
		this.timings = timings;
		this.request = request;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public DownloadResult getResult() {
		return result;
	}

	public DownloadTimings getTimings() {
		return timings;
	}

	@Override
	public String toString() {
		return "DownloadStatSegment{" +
				"timestamp=" + timestamp +
				", result=" + result +
				", timings=" + timings +
				", request=" + request +
				'}';
	}
}
