package com.dorsaren.demo.transfer;

/**
 * Fields are set only in the constructor and have no setters, so an instance never changes.
 */
public class TransferProgress {
  private TransferKind kind;
  private int count;
  private long bytes;

  public TransferProgress(TransferKind direction, int count, long bytes) {
    this.kind = direction;
    this.count = count;
    this.bytes = bytes;
  }

  public long getTime() {
    return bytes;
  }

  public TransferKind getKind() {
    return kind;
  }

  public int getCount() {
    return count;
  }
}
