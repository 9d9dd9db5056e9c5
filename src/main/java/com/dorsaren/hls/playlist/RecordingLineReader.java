package com.dorsaren.hls.playlist;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reader that keeps a copy of every line read, so the (possibly rewritten) playlist can be returned.
 */
class RecordingLineReader extends BufferedReader {

  private StringBuilder recorded = new StringBuilder();
  private String lastLine;

  RecordingLineReader(InputStreamReader in) {
    super(in);
  }

  /**
   * The final line is appended without a trailing newline, so the copy lacks the input's last
   * newline.
   */
  String getRecorded() {
    if (lastLine != null) {
      recorded.append(lastLine);
    }
    return recorded.toString();
  }

  // Replaces the most recently read line before it is recorded.
  void setLastLine(String lastLine) {
    this.lastLine = lastLine;
  }

  @Override
  public String readLine() throws IOException {
    // A line is recorded only when the next one is read, which leaves time for setLastLine to
    // rewrite it.
    if (lastLine != null) {
      recorded.append(lastLine);
      recorded.append("\n");
    }
    lastLine = super.readLine();
    return lastLine;
  }
}
