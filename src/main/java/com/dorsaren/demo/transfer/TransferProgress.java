/*
 * Pairs a transfer kind with a count and a time. All three are set only in the constructor and
 * exposed through getters, with no setters.
 */
package com.dorsaren.demo.transfer;

public class TransferProgress {
  private TransferKind kind;
  private int count;
  private long time;

  public TransferProgress(TransferKind kind, int count, long time) {
    this.kind = kind;
    this.count = count;
    this.time = time;
  }

  public long getTime() {
    return time;
  }

  public TransferKind getKind() {
    return kind;
  }

  public int getCount() {
    return count;
  }
}
