/*
 * Holds one DASH representation's id, bandwidth, size, track type and base URL. createResolver
 * picks a TemplateResolver when a SegmentTemplate exists and a UriResolver when there is neither a
 * template nor a SegmentList. A SegmentList without a template gets a MultiSegmentResolver. Each
 * resolver's matches tests a key's path against the representation, and resolve builds a
 * MediaTrack with an absolute URL, segment duration, bandwidth, id, type, width and height.
 */
package com.dorsaren.core.playlist.dash;

import android.net.Uri;

import com.dorsaren.model.MediaTrack;
import com.dorsaren.model.TrackType;
import com.dorsaren.core.playlist.ResourceKey;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsed DASH representation; creates the resolver that maps resource paths to segments of it.
 */


class Representation {
	private String id;
	private int bandwidth;
	private TrackType type;
	private int width;
	private int height;
	private boolean segmentList = false;
	private SegmentTemplate template;
	private URL baseUrl;
	/**
	 * Greedy: it spans from '$Number' to the last '$' in the string, so '$Number%05d$' is replaced
	 * as a whole.
	 */
	private static final Pattern numberPattern = Pattern.compile("\\$Number.*\\$"); // used to replace the $Number$ wildcard with corresponding pattern

	/**
	 * Compares case-insensitively with the enum names: 'video' gives VIDEO, while '' or
	 * 'application' gives UNKNOWN.
	 */
	private TrackType parseType(String mimeType) {
		String type = mimeType.toUpperCase();
		if (type.equals(TrackType.VIDEO.name().toUpperCase())) return TrackType.VIDEO;
		if (type.equals(TrackType.AUDIO.name().toUpperCase())) return TrackType.AUDIO;
		if (type.equals(TrackType.CAPTION.name().toUpperCase())) return TrackType.CAPTION;

		return TrackType.UNKNOWN;
	}


	/**
	 * height comes before width here, the reverse of the MediaTrack argument order.
	 */
	Representation(String id, int bandwidth, URL baseUrl, boolean segmentList, SegmentTemplate template, String mimeType,
				   int height, int width) {
		this.id = id;
		this.bandwidth = bandwidth;
		this.baseUrl = baseUrl;
		this.segmentList = segmentList;
		this.template = template;
		this.type = parseType(mimeType);
		this.width = width;
		this.height = height;

	}

	private String getId() {
		return id;
	}

	public TrackType getType() {
		return type;
	}

	SegmentResolver createResolver(URL baseUrl) {
		// A template wins even when a SegmentList is also present.
		if (template != null)
			return new TemplateResolver(this, template);
		else if (!segmentList && (template == null)) {
			return new UriResolver(this, template);
		} else {
			if(!segmentList) throw new NoSuchElementException("Not such representation");
			return new MultiSegmentResolver(this);
		}
	}

	public static final class TemplateResolver implements SegmentResolver {
		/**
		 * Matches any run of leading dots and slashes, including an empty run; for example,
		 * '../v/$Number$.m4s' loses its '../'.
		 */
		private static final Pattern leadingSlashes = Pattern.compile("^[./]*");

		private int segmentDuration;
		private Representation representation;
		private Uri baseUri;
		private Pattern initPattern;
		private Pattern mediaPattern;


		TemplateResolver(Representation representation, SegmentTemplate template) {
			this.representation = representation;
			// Used only in toString.
			this.baseUri = Uri.parse(representation.baseUrl.toString());

			try {
				// Integer division: 4000/1000 gives 4 and 1500/1000 gives 1. A zero timescale
				// throws ArithmeticException, and the raw duration is kept instead.
				this.segmentDuration = template.getDuration() / template.getTimescale();
			} catch (ArithmeticException e) {
				this.segmentDuration = template.getDuration();
			}

			compilePatterns(template);

		}

		/**
		 * Turns a template into a regex: leading dots and slashes are stripped, $RepresentationID$
		 * and $Bandwidth$ are filled in, and the first $Number...$ becomes '[0-9]*'. For id 'v1',
		 * 'seg-$RepresentationID$-$Number$.m4s' becomes 'seg-v1-[0-9]*.m4s'. Other characters stay
		 * as regex syntax, so '.' matches any character.
		 */
		private String expandTemplate(String template) {
			if (template != null) {
				Matcher m = leadingSlashes.matcher(template);
				String s = m.find() ? m.replaceFirst("") : template;

				s = s.replace("$RepresentationID$", representation.id);
				s = s.replace("$Bandwidth$", String.valueOf(representation.bandwidth));
				s = numberPattern.matcher(s).replaceFirst("[0-9]*");

				return s;
			} else {
				return null;
			}
		}

		private void compilePatterns(SegmentTemplate template) {
			if (template.getInitialization() != null) {
				this.initPattern = Pattern.compile(expandTemplate(template.getInitialization()));
			}

			if (template.getMedia() != null) {
				this.mediaPattern = Pattern.compile(expandTemplate(template.getMedia()));
			}
		}

		/**
		 * find accepts a match anywhere in the key path, so 'seg-v1-[0-9]*.m4s' accepts
		 * '/live/seg-v1-12.m4s'. The media pattern is tried before the initialization pattern.
		 */
		@Override
		public boolean matches(ResourceKey key) {
			// A template may lack either string, which leaves its pattern null.
			return (mediaPattern != null && mediaPattern.matcher(key.toString()).find())
					|| (initPattern != null && initPattern.matcher(key.toString()).find());
		}

		@Override
		public MediaTrack resolve(ResourceKey key) throws MalformedURLException {
			URL base = representation.baseUrl;

			int port = base.getPort();

			URL url = new URL(base.getProtocol() + "://" +
					base.getHost() +
					(port > 0 ? ":" + port : "") +
					key.getPath());

			return new MediaTrack(url.toString(), segmentDuration, representation.bandwidth, representation.getId(), representation.getType(),
					representation.width, representation.height);
		}

		@Override
		public String toString() {
			return "RepresentationTemplate{" +
					"representationInfo=" + representation.toString() +
					", baseUri=" + baseUri +
					", initTemplate=" + initPattern +
					", mediaTemplate=" + mediaPattern +
					'}';
		}
	}

	/**
	 * The representation is a single resource addressed by the base URL itself. Without a template
	 * the segment duration is reported as 0.
	 */
	public static final class UriResolver implements SegmentResolver {
		private int segmentDuration;
		private Representation representation;

		UriResolver(Representation representation, SegmentTemplate template) {
			this.representation = representation;
			this.segmentDuration = template == null ? 0 : template.getDuration() / template.getTimescale();
		}

		@Override
		public boolean matches(ResourceKey key) {
			// Exact string match of the base URL's path against the key path.
			return representation.baseUrl.getPath().equals(key.toString());
		}

		@Override
		public MediaTrack resolve(ResourceKey key) throws MalformedURLException {
			// A key path that starts with '/' replaces the base path, while the scheme and host
			// come from the base URL.
			URL url = new URL(representation.baseUrl, key.getPath());
			return new MediaTrack(url.toString(), segmentDuration, representation.bandwidth, representation.getId(), representation.getType(),
					representation.width, representation.height);
		}

		@Override
		public String toString() {
			return "RepresentationUri{" +
					"representationInfo=" + representation.toString() +
					'}';
		}
	}

	/**
	 * Accepts any key whose directory part equals the base URL's path.
	 */
	public final class MultiSegmentResolver implements SegmentResolver {
		Representation representation;

		MultiSegmentResolver(Representation representation) {
			this.representation = representation;
		}

		@Override
		public boolean matches(ResourceKey key) {
			Uri uri = Uri.parse(key.getPath());
			// Removes the last segment's text; for example, '/v1/seg-3.m4s' gives '/v1/', which is
			// compared with a base path of '/v1/'.
			String path = uri.getPath().replace(uri.getLastPathSegment(), "");

			return representation.baseUrl.getPath().equals(path);
		}

		@Override
		public MediaTrack resolve(ResourceKey key) throws MalformedURLException {
			URL url = new URL(representation.baseUrl, key.getPath());
			// Duration is reported as 0 because SegmentList timing is not read.
			return new MediaTrack(url.toString(), 0, representation.bandwidth, representation.getId(), representation.getType()
					, representation.width, representation.height);
		}

		@Override
		public String toString() {
			return "RepresentationMultiSegment{" +
					"representationInfo=" + representation.toString() +
					'}';
		}
	}

}
