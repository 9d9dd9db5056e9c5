package com.dorsaren.demo.transfer;

/**
 * Plain holder: title and direction are stored as label and kind; offset and length are stored
 * unchecked.
 */
public class TransferRequest {

  private String label;
  private TransferKind kind;
  private int offset;
  private int length;

  public TransferRequest(String title, TransferKind direction, int offset, int length) {
    this.label = title;
    this.kind = direction;
    this.offset = offset;
    this.length = length;
  }

  public String getLabel() {
    return this.label;
  }

  public TransferKind getKind() {
    return this.kind;
  }

  public int getOffset() {
    return this.offset;
  }

  public int getLength() {
    return this.length;
  }
}
