/*
 * Answers script queries for a segment's duration by looking up its id in the shared map of
 * pending segment requests.
 */
package com.dorsaren.jsbridge;

import android.webkit.JavascriptInterface;

import com.dorsaren.model.SegmentRequest;

import java.util.concurrent.ConcurrentHashMap;

public class DurationJsInterface {

	private ConcurrentHashMap<String, SegmentRequest> segments;

	public DurationJsInterface(ConcurrentHashMap<String, SegmentRequest> segments) {
		this.segments = segments;
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public int getDuration(String id) {
		int duration = 0;
		try {
			// The duration is rounded to the nearest int, so 5.5 becomes 6. A null anywhere in the
			// lookup chain leaves 0.
			duration = Math.round(segments.get(id).source.getSegment().getDuration());
		} catch (NullPointerException e) {
			/* Unknown segment: duration stays 0 */
		}

		return duration;
	}
}
