/*
 * Turns SDK download and upload records into the demo's transfer objects: TransferRequest for
 * per-peer totals and TransferProgress for summaries. A download is PDN when its result's delivery
 * type is PDN and CDN in every other case; uploads are always PDN_UPLOAD.
 */
package com.dorsaren.demo;

import com.dorsaren.delivery.DeliveryType;
import com.dorsaren.core.model.stats.DownloadRecord;
import com.dorsaren.core.model.stats.DownloadStatSegment;
import com.dorsaren.demo.transfer.TransferKind;
import com.dorsaren.demo.transfer.TransferProgress;
import com.dorsaren.demo.transfer.TransferRequest;

@SuppressWarnings("WeakerAccess")
public class StatFactory {

	public static TransferRequest fromDownload(DownloadStatSegment statSegment) {
		TransferKind kind;
		if (statSegment.getResult().getDeliveryType() == DeliveryType.PDN) {
			kind = TransferKind.PDN_DOWNLOAD;
		} else {
			kind = TransferKind.CDN_DOWNLOAD;
		}
		return create(statSegment.getResult().getPeerId(), kind, statSegment.getResult().getSize(),
			statSegment.getTimings().getTotalTime());
	}

	public static TransferRequest fromUpload(DownloadRecord downloadRecord) {
		return create(downloadRecord.getResult().getPeerId(), TransferKind.PDN_UPLOAD, downloadRecord.getResult().getSize(),
			downloadRecord.getTimings().getTotalTime()
		);
	}

	private static TransferRequest create(String peerId, TransferKind kind, long bytes, long time) {
		// Both the byte count and the time are cast to int, which keeps only the low 32 bits, so
		// values above 2147483647 wrap.
		return new TransferRequest(peerId, kind, (int) bytes, (int) time);
	}

	private static TransferProgress createSummary(TransferKind kind, long bytes, long time) {
		// Unlike create, this keeps the time as a long.
		return new TransferProgress(kind, (int) bytes, time);
	}

	/**
	 * The size goes through createSummary, which narrows it to int.
	 */
	public static TransferProgress summaryFromDownload(DownloadStatSegment statSegment) {
		// The third argument is the segment's timestamp, not its total time.
		return createSummary((statSegment.getResult().getDeliveryType() == DeliveryType.PDN) ? TransferKind.PDN_DOWNLOAD :
			TransferKind.CDN_DOWNLOAD, statSegment.getResult().getSize(), statSegment.getTimestamp());
	}

	public static TransferProgress summaryFromUpload(DownloadRecord downloadRecord) {
		return createSummary(TransferKind.PDN_UPLOAD, downloadRecord.getResult().getSize(), downloadRecord.getTime());
	}
}
