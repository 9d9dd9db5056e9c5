package com.dorsaren.core.model.stats;

import com.dorsaren.delivery.DeliveryType;
import com.dorsaren.model.P2pMode;

/**
 * Outcome of one download. Only peerId, size and deliveryType can be read back; the other fields
 * are reachable only by reflection.
 */
public class DownloadResult {
	private int waitTimeout;
	private int flags;
	private int downloadTimeout;
	private int haves;
	private String segmentId;
	private boolean connected;
	private boolean succeeded;
	private int swarmSize;
	private P2pMode mode;
	private long size;
	private DeliveryType deliveryType;
	private String peerId;

	/**
	 * The argument order differs from the field order: peerId comes first here but is stored last.
	 */
	public DownloadResult(String peerId, int waitTimeout, int flags, int downloadTimeout, int haves, String segmentId, boolean connected, boolean succeeded, int swarmSize
			, P2pMode mode, long size, DeliveryType deliveryType) {
		this.waitTimeout = waitTimeout;
		this.flags = flags;
		this.downloadTimeout = downloadTimeout;
		this.haves = haves;
		this.segmentId = segmentId;
		this.connected = connected;
		this.succeeded = succeeded;
		this.swarmSize = swarmSize;
		this.mode = mode;
		this.size = size;
		this.deliveryType = deliveryType;
		this.peerId = peerId;
	}

    public String getPeerId() {
        return peerId;
    }

	public long getSize() {
		return size;
	}

	public DeliveryType getDeliveryType() {
		return deliveryType;
	}
}
