package com.dorsaren.core.model.stats;

import com.dorsaren.delivery.DeliveryType;
import com.dorsaren.model.P2pMode;

/**
 * Outcome of one download. Only url, timeMs and response can be read back; the other fields are
 * reachable only by reflection.
 */
public class DownloadResult {
	private int statusCode;
	/**
	 * Byte counts are int, so a transfer above Integer.MAX_VALUE bytes (about 2 GiB) cannot be
	 * stored as is.
	 */
	private int bytesSent;
	private int bytesReceived;
	private int attempts;
	private String errorMessage;
	private boolean fromCache;
	private boolean succeeded;
	private int priority;
	private P2pMode request;
	private long timeMs;
	private DeliveryType response;
	private String url;

	/**
	 * The argument order differs from the field order: url comes first here but is stored last.
	 */
	public DownloadResult(String url, int status, int sent, int received, int attempts, String error, boolean fromCache, boolean succeeded, int priority
			, P2pMode requestType, long timeMs, DeliveryType response) {
		this.statusCode = status;
		this.bytesSent = sent;
		this.bytesReceived = received;
		this.attempts = attempts;
		this.errorMessage = error;
		this.fromCache = fromCache;
		this.succeeded = succeeded;
		this.priority = priority;
		this.request = requestType;
		this.timeMs = timeMs;
		this.response = response;
		this.url = url;
	}

    public String getPeerId() {
        return url;
    }

	public long getSize() {
		return timeMs;
	}

	public DeliveryType getDeliveryType() {
		return response;
	}
}
