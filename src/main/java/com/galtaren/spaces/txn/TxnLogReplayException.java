/*
 * Checked exception for failed replays of hot transaction log files, carrying a message, a cause,
 * or both.
 */
package com.galtaren.spaces.txn;

public class TxnLogReplayException extends Exception {
	public TxnLogReplayException(String message) {
		super(message);
	}
	public TxnLogReplayException(Exception ex) {
		super(ex);
	}

	public TxnLogReplayException(String message, Exception ex) {
		super(message, ex);
	}
}
