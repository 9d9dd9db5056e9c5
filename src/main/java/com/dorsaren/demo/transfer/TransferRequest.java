/*
 * Bundles a labelled transfer of one kind with its byte count and time. The four values come from
 * the constructor and are read back through getters, and there are no setters.
 */
package com.dorsaren.demo.transfer;

/**
 * Plain holder: the byte count and time are stored unchecked.
 */
public class TransferRequest {

  private String label;
  private TransferKind kind;
  private int bytes;
  /**
   * An int here, unlike the long time held by TransferProgress.
   */
  private int time;

  public TransferRequest(String label, TransferKind kind, int bytes, int time) {
    this.label = label;
    this.kind = kind;
    this.bytes = bytes;
    this.time = time;
  }

  public String getLabel() {
    return this.label;
  }

  public TransferKind getKind() {
    return this.kind;
  }

  public int getBytes() {
    return this.bytes;
  }

  public int getTime() {
    return this.time;
  }
}
