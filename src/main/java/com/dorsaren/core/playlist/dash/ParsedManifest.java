package com.dorsaren.core.playlist.dash;

import java.util.List;

/**
 * Resolvers in document order, paired with the MPD text whose BaseURL lines have been rewritten.
 */
class ParsedManifest {

	private List<SegmentResolver> segments;
	private String text;

	/**
	 *
	 * @param segments representations parsed from MPD document
	 * @param text edited text of MPD document, to be used in response instead of source text
	 */
	ParsedManifest(List<SegmentResolver> segments, String text) {
		this.segments = segments;
		this.text = text;
	}

	String getText() { return text; }

	List<SegmentResolver> getSegments() { return segments; }
}
