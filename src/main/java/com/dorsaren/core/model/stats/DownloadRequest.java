package com.dorsaren.core.model.stats;

import com.dorsaren.model.TrackType;

/**
 * The request side of one download, as the script reports it. Fields are set only by the
 * constructor and have no getters.
 */
public class DownloadRequest {
	private int bufferSize;
	private int duration;
	private int bitrate;
	private TrackType type;
	private String uri;
	private String url;

	public DownloadRequest(int bufferSize, int duration, int bitrate, TrackType type, String uri, String url) {
		this.bufferSize = bufferSize;
		this.duration = duration;
		this.bitrate = bitrate;
		this.type = type;
		this.uri = uri;
		this.url = url;
	}
}
