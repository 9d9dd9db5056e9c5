package com.dorsaren.jsbridge;

import android.webkit.JavascriptInterface;

import com.dorsaren.model.SegmentData;
import com.dorsaren.a.util.TeleportLog;
import com.dorsaren.a.webview.ResultListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives segment data and request failures from the web script and reports them to a
 * ResultListener by segment id.
 */
public class SegmentJsInterface {

	private ResultListener listener;
	/**
	 * One worker thread handles returned segments one at a time, in the order they arrive, so the
	 * bridge call returns immediately.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	public SegmentJsInterface(ResultListener listener) {
		this.listener = listener;
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void returnSegment(String id, byte[] data) {
		executor.execute(() -> storeSegment(data, id));
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void errorRequestSegment(String id, String error) {
		// Only the id reaches the listener; the error text goes to the log.
		listener.onError(id);
		TeleportLog.error(getClass().getSimpleName(), error);
	}

	private void storeSegment(byte[] data, String id) {
		// An empty payload counts as a failure, so no SegmentData is built for it.
		if (data.length == 0) {
			listener.onError(id);
			return;
		}
		listener.onResult(new SegmentData(id, data));
	}

}
