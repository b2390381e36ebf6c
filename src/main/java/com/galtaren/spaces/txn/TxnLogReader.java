package com.galtaren.spaces.txn;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.serialize.SerializationException;
import com.galtaren.spaces.serialize.SerializationResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reads length-prefixed records written by TransactionLog and hands each to the TransactionSupport
 * replay.
 */
public class TxnLogReader {
	private static Log log = LogFactory.getLog(TxnLogReader.class);
	private File hot_dir;
	private File err_dir;
	private File cold_dir;
	private TransactionLog txlLogSystem;

	private enum State { INITIAL, READING_HEADER, READING_BODY, DONE;}

	public TxnLogReader(File hot, File cold, File err, TransactionLog txlLogSystem) throws IOException {
		hot_dir = hot;
		cold_dir = cold;
		err_dir = err;
		this.txlLogSystem = txlLogSystem;
	}

	public void setup() {
	}

	public void close() {
	}

	enum When {
		Earliest, Latest
	};

	/**
	 * The file is moved to the cold directory once every record was read; an IOException leaves it
	 * in the hot directory and reaches the caller.
	 */
	public void replayFile(File f) throws IOException, SerializationException {
		FileChannel input = null;
		try {
			SerializationResult result = null;
			input = new FileInputStream(f).getChannel();
			while ((result = nextTxn(input)) != null) {
				txlLogSystem.txnSupport.replay(result, txlLogSystem);
			}
		} catch (IOException e) {
			log.error("Exception during des-serialization due to: "+e.getMessage(), e);
			throw e;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		moveToCold(f);
	}

	private void moveToCold(File txlFile) throws IOException {
		String coldFileName = cold_dir.getAbsolutePath() + File.separator + txlFile.getName();
		File coldTxlFile = new File(coldFileName);
		log.info("Move file: " + txlFile.getAbsolutePath() + " -> " + coldTxlFile.getAbsolutePath());
		if (!txlFile.renameTo(coldTxlFile)) {
			throw new IOException("Could not move " + txlFile.getAbsolutePath() + " to " + coldTxlFile.getAbsolutePath());
		}
	}

	private static Lock listFilesLock = new ReentrantLock();

	private ArrayList<TxlFile> getTxlFiles(File dirFile) throws IOException {
		listFilesLock.lock();
		try {
			// Get all of the .txl files in the WAL directory.
			File[] txLogs = dirFile.listFiles(TxLogFilenameFilter.instance);

			// then, build an array list of lock/txlog pairs
			ArrayList<TxlFile> txLogsList = new ArrayList<TxlFile>(txLogs.length);

			for (File f : txLogs) {
				String lockFileName = f.getName() + ".lock";
				// The lock is looked up in hot_dir whatever dirFile is.
				File lockFile = new File(hot_dir + File.separator + lockFileName);
				TxlFile txlFile = new TxlFile(f, lockFile);
				txLogsList.add(txlFile);
			}
			// Sorted by name; the millisecond suffix in names of equal digit count keeps that in
			// creation order.
			Collections.sort(txLogsList);
			return txLogsList;
		} finally {
			listFilesLock.unlock();
		}
	}

	/**
	 * Returns null when fewer than 4 header bytes, or fewer body bytes than the header gives, could
	 * be read, which marks the end of the file; a partly written last record is not replayed.
	 */
	private SerializationResult nextTxn(FileChannel input) throws IOException {
		ByteBuffer headerBuff = ByteBuffer.allocate(4);
		input.read(headerBuff);
		if (headerBuff.hasRemaining()) {
			// incomplete header: end of channel reached
			return null;
		}
		headerBuff.flip();
		int numBytes = headerBuff.getInt();

		ByteBuffer body = ByteBuffer.allocate(numBytes);
		// A single read may fill the body only partly, so reading goes on until the end of the file.
		while (body.hasRemaining() && input.read(body) >= 0) {
		}
		if (body.hasRemaining()) {
			return null;
		}
		body.flip();
		return new SerializationResult(body);
	}

	static class TxLogFilenameFilter implements FilenameFilter {
		static TxLogFilenameFilter instance = new TxLogFilenameFilter();

		@Override
		public boolean accept(File dir, String name) {
			return name.endsWith(".txl");
		}
	}

	static class TxlFile implements Comparable<TxlFile> {
		final File file;
		final File lockFile;

		TxlFile(File file, File lock) {
			this.file = file;
			lockFile = lock;
		}

		File file() {
			return file;
		}

		File lockFile() {
			return lockFile;
		}

		boolean isLocked() {
			return lockFile.exists();
		}

		@Override
		public int compareTo(TxlFile other) {
			return file.getName().compareTo(other.file.getName());
		}
	}

}
