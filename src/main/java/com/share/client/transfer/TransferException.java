package com.share.client.transfer;

/**
 * A link-sharing transfer failed; the code tells the listeners why (e.g. 514 bad response from
 * the server, 522 an I/O failure while sending, 534 a local write failure, 0 anything else).
 */
public class TransferException extends Exception {
  public final int code;

  public TransferException(int code) {
    this.code = code;
  }

  public TransferException(int code, String message) {
    super(message);
    this.code = code;
  }
}
