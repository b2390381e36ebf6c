/*
 * Checked exception for transaction log setup failures, optionally wrapping an IOException cause.
 */
package com.galtaren.spaces.txn;

import java.io.IOException;

public class  TxnLogSetupException extends Exception {

	public TxnLogSetupException(IOException exception) {
		super(exception);
	}

	public TxnLogSetupException() {

	}
}
