/*
 * Parses a DASH MPD into a list of SegmentResolvers plus an edited copy of its text. parse reads
 * the whole stream into memory and splits it into lines. It then walks the MPD, Period,
 * AdaptationSet and Representation elements with a pull parser, resolving each BaseURL against the
 * one above it and passing SegmentTemplates down. Each BaseURL read edits its source line through
 * BASE_URL_PATTERN and the replacement string, and parse rebuilds the text from the edited lines.
 * lines and baseUrl are instance state set by parse, so calls on one instance must not overlap.
 */
package com.dorsaren.core.playlist.dash;

import android.net.Uri;

import com.dorsaren.core.playlist.HlsPatterns;
import com.dorsaren.hls.error.PlaylistParseException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class MpdParser {

    /**
     * Made once in the constructor; parse takes a new parser from it on each call.
     */
    private XmlPullParserFactory factory;
    private URL baseUrl;
    private String[] lines; //MPD file lines
    /**
     * Used as a Matcher replacement string, so '$' and backslash in it have group-reference
     * meaning.
     */
    private String replacement;

    MpdParser(String replacement) {
        try {
            this.factory = XmlPullParserFactory.newInstance();
            this.replacement = replacement;
        } catch (XmlPullParserException e) {
            throw new RuntimeException("Could`n create XmlPullParserFactory", e);
        }
    }

    private static boolean isStartTag(XmlPullParser parser, String name) throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(name);
    }

    private static boolean isEndTag(XmlPullParser parser, String name) throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals(name);
    }

    /**
     * Reads the attribute with no namespace and returns def when the attribute is absent.
     */
    private static String getAttribute(XmlPullParser parser, String name, String def) {
        String res = parser.getAttributeValue("", name);
        return res == null ? def : res;
    }

    /**
     * Reads to end of stream in 1024-byte chunks and leaves the stream open for the caller.
     */
    private byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        BufferedInputStream bfi = new BufferedInputStream(is);
        byte[] buf = new byte[1024];
        int count;
        while ((count = bfi.read(buf)) != -1) {
            bos.write(buf, 0, count);
        }
        return bos.toByteArray();
    }

    /** reads "baseURL" tag text and replaces it in corresponding line */
    private String readUrlText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // getLineNumber is 1-based, hence line-1. It must be read before nextText moves the parser
        // to the end tag. Only the first match on the line of the BaseURL start tag is replaced.
        int line = parser.getLineNumber();
        Matcher m = HlsPatterns.BASE_URL_PATTERN.matcher(this.lines[line-1]);
        if (m.find()) this.lines[line-1] = m.replaceFirst(replacement);
        // Returns the source URL text, not the replacement, so the resolvers use the original
        // address while the emitted manifest carries the replaced one.
        return parser.nextText();
    }

    private Representation parseRepresentation(URL baseUrl, XmlPullParser parser, SegmentTemplate segmentTemplate,  String mime) throws IOException, XmlPullParserException {
        // Attributes are read while the parser sits on the Representation start tag. A non-numeric
        // bandwidth, height or width throws NumberFormatException.
        String id = getAttribute(parser, "id", "0");
        int bandwidth = Integer.parseInt(getAttribute(parser, "bandwidth", "0"));
        int height = Integer.parseInt(getAttribute(parser, "height", "-1"));
        int width = Integer.parseInt(getAttribute(parser, "width", "-1"));
        // The Representation's own mimeType overrides the inherited one, and only the text before
        // '/' is kept.
        mime = getAttribute(parser, "mimeType", mime).split("/")[0];
        boolean isSegmentList = false;
        SegmentTemplate template = null;

        // Scans children up to the Representation end tag, stepping over elements other than the
        // three handled below.
        do {
            parser.next();

            if (isStartTag(parser, "BaseURL")) {
                baseUrl = new URL(baseUrl, readUrlText(parser));
            } else if (isStartTag(parser, "SegmentList")) {
                isSegmentList = true;
            } else if (isStartTag(parser, "SegmentTemplate")) {
                SegmentTemplate ownTemplate = parseSegmentTemplate(parser);
                // merge keeps the inherited template's set values and fills its nulls and zeros
                // from the template declared here. For example, inherited media 'v$Number$.m4s'
                // with timescale 0 plus an own timescale of 1000 gives that media with timescale
                // 1000.
                template = segmentTemplate == null ? ownTemplate : segmentTemplate.merge(ownTemplate);
            }
        } while(!isEndTag(parser, "Representation"));

        template = template == null ? segmentTemplate : template;

        // Only the presence of SegmentList is recorded; its children are not read.
        return new Representation(id, bandwidth, baseUrl, isSegmentList, template, mime, height, width);
    }

    private SegmentTemplate parseSegmentTemplate(XmlPullParser parser) {
        // A missing initialization or media gives null, and a missing timescale or duration gives
        // 0, which merge treats as unset.
        String initialization = parser.getAttributeValue(null, "initialization");

        String media = parser.getAttributeValue(null, "media");

        int timescale = Integer.parseInt(getAttribute(parser, "timescale", "0"));
        int duration = Integer.parseInt(getAttribute(parser, "duration", "0"));

        return new SegmentTemplate(initialization, media, timescale, duration);
    }

    /**
     * Called on an AdaptationSet start tag. BaseURL and SegmentTemplate update locals as the scan
     * goes, so they apply only to Representations that come after them in the document.
     */
    private List<SegmentResolver> parseAdaptationSet(URL baseUrl, XmlPullParser parser) throws IOException, XmlPullParserException {

        List<SegmentResolver> representations = new ArrayList<>();

        SegmentTemplate segmentTemplate = null;

        // Keeps only the part before '/', for example "video/mp4" gives "video". Without the
        // attribute the mime is "", which a Representation's own mimeType may then set.
        String mime = getAttribute(parser, "mimeType", "").split("/")[0];

        do {
            parser.next();

            if (isStartTag(parser, "Representation")) {
                Representation re = parseRepresentation(baseUrl, parser, segmentTemplate, mime);
                // The resolver kind is chosen from the Representation's own base URL and template.
                representations.add(re.createResolver(baseUrl));
            } else if (isStartTag(parser, "BaseURL")) {
                baseUrl = new URL(baseUrl, readUrlText(parser));
            } else if (isStartTag(parser, "SegmentTemplate")) {
                segmentTemplate = parseSegmentTemplate(parser);
            }
        } while(!isEndTag(parser, "AdaptationSet"));

        return representations;
    }

    /**
     * Collects resolvers from every AdaptationSet in the Period. Each set is resolved against the
     * Period's BaseURL if one comes before it.
     */
    private List<SegmentResolver> parsePeriod(XmlPullParser parser, URL baseUrl) throws IOException, XmlPullParserException {

        List<SegmentResolver> representations = new ArrayList<>();

        do {
            parser.next();
            if (isStartTag(parser, "BaseURL")) {
                baseUrl = new URL(baseUrl, readUrlText(parser));
            } else if (isStartTag(parser, "AdaptationSet")) {
                representations.addAll(parseAdaptationSet(baseUrl, parser));
            }
        } while(!isEndTag(parser, "Period"));

        return representations;
    }

    ParsedManifest parse(InputStream is, Uri uri) throws IOException, XmlPullParserException {
        // Stored in a field, but the resolution below works from the local url.
        this.baseUrl = new URL(uri.toString());
        byte[] allBytes = readAll(is);
        // Decoded with the platform default charset; the parser below reads the same bytes.
        String allFile = new String(allBytes);
        // split drops trailing empty strings, so 'a\nb\n\n' gives two lines and is rebuilt as
        // 'a\nb\n'.
        this.lines = allFile.split("\n");

        XmlPullParser parser = this.factory.newPullParser();
        // A null encoding lets the parser detect it from the document.
        parser.setInput(new ByteArrayInputStream(allBytes), null);

        List<SegmentResolver> representations = new ArrayList<>();

        // The first event after the document start must be the MPD start tag; anything else is
        // rejected.
        if (parser.next() != XmlPullParser.START_TAG || !"MPD".equals(parser.getName()))
            throw new PlaylistParseException("inputStream does not contains a valid media presentation description");

        URL url = baseUrl;

        do {
            parser.next();

            if (isStartTag(parser, "Period")) {
                representations.addAll(parsePeriod(parser, url));
            } else if (isStartTag(parser, "BaseURL")) {
                // Top-level BaseURL and Location replace the URL outright instead of resolving
                // against it, so a relative value throws MalformedURLException. Either one affects
                // only the Periods that follow it.
                url = new URL(readUrlText(parser));
            } else if (isStartTag(parser, "Location")) {
                url = new URL(readUrlText(parser));
            }
        } while(!isEndTag(parser, "MPD"));

        // building result
        StringBuilder sb = new StringBuilder();
        // Every line gets a newline appended, so a file without a final newline gains one.
        for (String line : this.lines)sb.append(line).append("\n");

        return new ParsedManifest(representations, sb.toString());
    }

}
