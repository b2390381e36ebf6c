package com.galtaren.spaces.spi;

import com.galtaren.spaces.ReplayResult;
import com.galtaren.spaces.serialize.SerializationException;
import com.galtaren.spaces.serialize.SerializationResult;
import com.galtaren.spaces.txn.TransactionLog;
import com.galtaren.spaces.txn.TxnLogReplayException;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * This Interface provides methods to enable Transactions which use a TransactionLog. It provides various operations
 * related to managing the transaction logs and also the main replay operation for replay a file
 */
public interface TransactionSupport {

	/**
	 * This method will trigger a refresh of all the status variables related to the transaction log
	 */
	public void refreshLogFileStatus();

	/**
	 * These counts and lists reflect the status as of the last refreshLogFileStatus call.
	 */
	public int getHotFileCount();

	public int getErrorFileCount();

	public List<String> getHotFileList();

	public List<String> getErrorFileList();

	/**
	 * Invokes the replay of a file based on the file stored in the transaction log and the location mentioned in the
	 * log.
	 * 
	 * @throws TxnLogReplayException
	 */
	public ReplayResult replayHotFile(String file) throws TxnLogReplayException;

	/**
	 * Writes the serialized form of obj into the supplied buffer for the transaction log.
	 */
	public void serializeToTransaction(Object obj, SerializationResult result, ByteBuffer buffer);

	/**
	 * Wrapper method to invoke replay on the SpaceHandle for a given result
	 */
	public void replay(SerializationResult result, TransactionLog log) throws SerializationException;

	/**
	 * Stops the log writer and reader
	 */
	public void stopTransactionLogs();

}
