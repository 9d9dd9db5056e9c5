/*
 * Reads an HLS playlist line by line, checks the #EXTM3U header, then reads ahead until a tag
 * shows whether it is a master or a media playlist. It hands the buffered lines to the matching
 * parser. Both parsers resolve URI lines against the base URL. They rewrite any line carrying its
 * own host, using the replacement string, and every line is recorded through RecordingLineReader,
 * so the returned text includes the rewrites. Master parsing builds renditions keyed by variant
 * URL; media parsing builds segments keyed by segment URL, with durations.
 */
package com.dorsaren.hls.playlist;

import android.net.Uri;

import com.dorsaren.core.playlist.HlsPatterns;
import com.dorsaren.core.playlist.ResourceKey;
import com.dorsaren.a.util.TeleportLog;
import com.dorsaren.hls.error.PlaylistHeaderException;
import com.dorsaren.hls.error.PlaylistParseException;
import com.dorsaren.model.TrackType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PlaylistParser {

  private static final Pattern typePattern = Pattern.compile("TYPE=([A-Z-]+)");
  private static final Pattern bandwidthPattern = Pattern.compile("BANDWIDTH=(\\d+)\\b");
  /**
   * Accepts digits and dots, so "#EXTINF:9.009," yields 9.009; the trailing \b needs a word
   * boundary after the number.
   */
  private static final Pattern extinfPattern = Pattern.compile("#EXTINF:([\\d\\.]+)\\b");
  private static final Pattern targetDurationPattern = Pattern.compile("#EXT-X-TARGETDURATION:(\\d+)\\b");
  /**
   * Captures text such as "1280x720", which is later split into width 1280 and height 720.
   */
  private static final Pattern resolutionPattern = Pattern.compile("RESOLUTION=(\\d+x\\d+)");
  /**
   * Text put in place of the matched host in URI lines that carry their own host.
   */
  private String replacement;
  /**
   * Null when the constructor Uri is not a valid URL; new URL(null, spec) then succeeds only for
   * absolute specs.
   */
  private URL baseUrl;
  private Uri uri;

  PlaylistParser(String replacement, Uri uri) {
    this.replacement = replacement;
    this.uri = uri;
    try {
      this.baseUrl = new URL(uri.toString());
    } catch (MalformedURLException e) {
      TeleportLog.error(getClass().getSimpleName(), "Url: " + uri + "\n" + e.getMessage());
    }
  }

  private MasterPlaylist parseMasterPlaylist(Uri uri, RecordingLineReader reader, Queue<String> queue) throws IOException {
    // Relative variant lines resolve against this; an absolute uri argument makes baseUrl
    // irrelevant.
    final URL playlistUrl = new URL(baseUrl, uri.toString());
    ConcurrentHashMap<ResourceKey, Rendition> renditions = new ConcurrentHashMap<>();

    String host;
    // The host comes from the constructor Uri through HOST_PATTERN; otherwise it is rebuilt from
    // scheme, host and port, and Android gives port -1 when none is set.
    Matcher matcher = HlsPatterns.HOST_PATTERN.matcher(this.uri.toString());
    if (matcher.find()) {
      host = matcher.group();
    } else {
      host = this.uri.getScheme() + "://" + this.uri.getHost() + ":" + this.uri.getPort();
    }

    // idx counts renditions in file order and becomes their id. bandwidth, size and type are never
    // reset, so each URI line takes the latest values seen from earlier tags.
    int idx = 0;
    int bandwidth = 0;
    int height = -1, width = -1;
    String type = "UNKNOWN";

    // Lines already read while detecting the playlist kind are consumed first.
    while (true) {
      String line;
      if (queue.isEmpty()) {
        line = reader.readLine();
      } else {
        line = queue.poll();
      }

      if (line == null) break;
      if (line.trim().isEmpty()) continue;

      if (line.startsWith("#")) {
        final String EXT_X_STREAM_INF = "#EXT-X-STREAM-INF";
        if (line.startsWith(EXT_X_STREAM_INF)) {
          // BANDWIDTH is required: a STREAM-INF line without it throws PlaylistParseException and
          // aborts the whole parse.
          bandwidth = parseIntAttribute(line, bandwidthPattern);

          String resolution = findGroup(line, resolutionPattern);

          // RESOLUTION is optional; without it, width and height keep their previous values, which
          // start at -1.
          if (!resolution.isEmpty()) {
            String[] pair = resolution.split("x");
            if (pair.length > 0) {
              width = Integer.parseInt(pair[0]);
              height = Integer.parseInt(pair[1]);
            }
          }
          continue;
        }

        final String EXT_X_MEDIA = "#EXT-X-MEDIA";
        if (line.startsWith(EXT_X_MEDIA)) {
          // Any #EXT-X-MEDIA line sets the type for later renditions, and a failed TYPE match
          // leaves VIDEO. SUBTITLES and CLOSED-CAPTIONS give CAPTION.
          type = "VIDEO";
          try {
            type = extractGroup(line, typePattern).replaceFirst("^(SUBTITLES|CLOSED-CAPTIONS)$", "CAPTION");
          } catch (PlaylistParseException ignored) {

          }
          continue;
        }

        continue;
      }

      URL segmentURL;
      // A line with its own host updates host and is used as the URL unchanged, while its recorded
      // copy gets the replacement in place of the matched host.
      Matcher m = HlsPatterns.HOST_PATTERN.matcher(line);
      if (m.find()) {
        host = m.group();
        String replaced = m.replaceFirst(replacement);
        segmentURL = new URL(line);
        // Must run before the next readLine, because the reader writes lastLine into the record
        // only on the next read or on getRecorded.
        reader.setLastLine(replaced);
      } else {
        segmentURL = new URL(playlistUrl, line);
      }

      // TrackType.valueOf throws IllegalArgumentException unless type names a TrackType constant.
      Rendition rendition = new Rendition(
          Integer.toString(idx), segmentURL.toString(),
          bandwidth, TrackType.valueOf(type), width, height
      );

      // A repeated variant URL overwrites the earlier rendition, but idx still advances.
      renditions.put(
          ResourceKey.fromUrl(segmentURL),
          rendition
      );

      idx++;
    }
    // Kind code 0; the last host seen becomes the master's base URL.
    return new MasterPlaylist(uri.toString(), 0, renditions, host, reader.getRecorded());
  }


  /**
   * Returns group 1 of the first match, and throws when nothing matches or the pattern does not
   * have exactly one group.
   */
  private static String extractGroup(String content, Pattern pattern) throws PlaylistParseException {
    Matcher matcher = pattern.matcher(content);
    if (!matcher.find() || matcher.groupCount() != 1) {
      throw new PlaylistParseException("Couldn't match " + pattern.pattern() + " in " + content);
    }
    return matcher.group(1);
  }


  /**
   * Consumes the first line, which is still recorded by the next read, so it stays in the returned
   * text.
   */
  private static boolean isM3u8Header(BufferedReader reader) throws IOException {
    final String line = reader.readLine();
    return line != null && line.trim().startsWith("#EXTM3U");
  }


  private MediaPlaylist parseMediaPlaylist(Uri uri, RecordingLineReader reader, Queue<String> queue) throws IOException {
    ConcurrentHashMap<ResourceKey, Segment> segments = new ConcurrentHashMap<>();
    final URL playlistUrl = new URL(baseUrl, uri.toString());

    // Holds the latest EXTINF or TARGETDURATION value and applies it to each following segment; it
    // is -1 if neither tag came first.
    double duration = -1;
    String line;
    String host;

    Matcher matcher = HlsPatterns.HOST_PATTERN.matcher(this.uri.toString());
    if (matcher.find()) {
      host = matcher.group();
    } else {
      host = this.uri.getScheme() + "://" + this.uri.getHost() + ":" + this.uri.getPort();
    }

    while (true) {
      if (queue.isEmpty()) {
        line = reader.readLine();
      } else {
        line = queue.poll();
      }

      if (line == null) break;

      // Checked before the generic # skip; an EXTINF without a numeric value throws
      // PlaylistParseException and aborts parsing.
      if (line.startsWith("#EXTINF")) {
        duration = parseDoubleAttribute(line, extinfPattern);
        continue;
      }

      if (line.startsWith("#EXT-X-TARGETDURATION")) {
        // The integer target duration is widened, so 10 becomes 10.0.
        duration = parseIntAttribute(line, targetDurationPattern);
        continue;
      }

      if (line.startsWith("#") || line.trim().isEmpty()) {
        continue;
      }


      URL segmentURL;
      Matcher m = HlsPatterns.HOST_PATTERN.matcher(line);
      // The same host rewrite as in master parsing, except that host is not updated here.
      if (m.find()) {
        segmentURL = new URL(line);
        String replaced = m.replaceFirst(replacement);
        reader.setLastLine(replaced);
      } else {
        segmentURL = new URL(playlistUrl, line);
      }

      // Keyed by the resolved URL, so a segment listed twice keeps the later entry and its
      // duration.
      segments.put(
          ResourceKey.fromUrl(segmentURL),
          new Segment(segmentURL.toString(), duration)
      );
    }
    // Kind code 1; the host from the constructor Uri becomes the base URL.
    return new MediaPlaylist(uri.toString(), 1, host, segments, reader.getRecorded());
  }

  /**
   * Like extractGroup, but returns an empty string instead of throwing when nothing matches.
   */
  private static String findGroup(String content, Pattern pattern) {
    Matcher matcher = pattern.matcher(content);
    return matcher.find() ? matcher.group(1) : "";
  }


  private static int parseIntAttribute(String line, Pattern pattern) throws PlaylistParseException {
    String valueString = extractGroup(line, pattern);
    return Integer.parseInt(valueString);
  }


  private static double parseDoubleAttribute(String line, Pattern pattern) throws PlaylistParseException {
    String valueString = extractGroup(line, pattern);
    return Double.parseDouble(valueString);
  }

  /**
   * Decodes with the platform default charset. Throws PlaylistHeaderException when #EXTM3U is
   * missing, and PlaylistParseException when the stream ends before a deciding tag.
   */
  Playlist parse(InputStream stream, Uri uri) throws IOException {
    RecordingLineReader reader = new RecordingLineReader(new InputStreamReader(stream));

    if (!isM3u8Header(reader)) {
      throw new PlaylistHeaderException("\u0412 \u0437\u0430\u0433\u0430\u043b\u043e\u0432\u043a\u0435 \u043d\u0435\u0442 \u0442\u0435\u0433\u0430 #EXTM3U ", uri);
    }

    String line;
    Queue<String> queue = new LinkedList<>();

    // Read ahead until a tag tells whether this is a master or a media playlist.
    while (true) {
      line = reader.readLine();
      if (line == null) {
        throw new PlaylistParseException("Failed to handle the playlist, could not identify any tags.");
      }
      // Trimmed lines are queued so the chosen parser sees them first, including the deciding tag;
      // for a media playlist, this lets the first EXTINF set the duration.
      line = line.trim();
      queue.add(line);

      // The first line carrying either kind of tag decides the parser; later tags of the other
      // kind are then handled as ordinary lines.
      if (line.startsWith("#EXT-X-STREAM-INF")) {
        return this.parseMasterPlaylist(uri, reader, queue);
      } else if (line.startsWith("#EXT-X-TARGETDURATION") || line.startsWith("#EXTINF")) {
        return this.parseMediaPlaylist(uri, reader, queue);
      }
    }
  }
}
