/*
 * Holds a SegmentTemplate's initialization and media strings plus its timescale and duration.
 * merge returns a new template in which this one's values win and its null strings or zero numbers
 * are taken from other. merge(null) returns this unchanged.
 */
package com.dorsaren.core.playlist.dash;

class SegmentTemplate {

	private String initialization;
	private String media;
	private int timescale;
	private int duration;

	SegmentTemplate(String initialization, String media, int timescale, int duration) {
		this.initialization = initialization;
		this.media = media;
		this.timescale = timescale;
		this.duration = duration;
	}

	SegmentTemplate merge(SegmentTemplate other) {
		if (other != null) {
			String initialization = this.initialization == null ? other.initialization : this.initialization;
			String media = this.media == null ? other.media : this.media;
			// Zero counts as unset, so an explicit 0 on this template is replaced by other's
			// value.
			int timescale = this.timescale == 0 ? other.timescale : this.timescale;
			int duration = this.duration == 0 ? other.duration : this.duration;


			return new SegmentTemplate(initialization, media, timescale, duration);
		} else {
			return this;
		}
	}

	String getInitialization() {
		return initialization;
	}

	String getMedia() {
		return media;
	}

	int getTimescale() {
		return timescale;
	}

	public int getDuration() {
		return duration;
	}
}
