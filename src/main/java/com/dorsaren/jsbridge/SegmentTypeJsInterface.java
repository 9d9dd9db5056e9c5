/*
 * Answers script queries for a segment's track type code by looking up its id in the shared map of
 * pending segment requests.
 */
package com.dorsaren.jsbridge;

import android.webkit.JavascriptInterface;

import com.dorsaren.model.SegmentRequest;
import com.dorsaren.model.TrackType;

import java.util.concurrent.ConcurrentHashMap;

public class SegmentTypeJsInterface {

	private ConcurrentHashMap<String, SegmentRequest> segments;

	public SegmentTypeJsInterface(ConcurrentHashMap<String, SegmentRequest> segments) {
		this.segments = segments;
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public int getSegmentType(String id) {
		int typeCode;

		try {
			typeCode = segments.get(id).source.getSegment().getTrackType().code;
		} catch (NullPointerException e) {
			// An unknown id, or any null in the lookup chain, gives the UNKNOWN code instead of
			// failing the script call.
			typeCode = TrackType.UNKNOWN.code;
		}

		return typeCode;
	}
}
