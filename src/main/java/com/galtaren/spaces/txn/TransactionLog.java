/*
 * Appends serialized transactions to a single active .txl file per queue. The directories sit
 * under rootDir/tx-spaces/vsName, with log-hot, log-cold and log-err each holding a metaspace
 * subdirectory. init must run first: it creates the directories and the TxnLogReader, and reopens
 * an active file if one exists. writeTransaction opens or creates a file through rollover when
 * none is open, then writes a 4-byte length header and the body, and forces both to disk. A
 * sibling ".lock" file marks the active file; rollover, switchToErrorMode and stop close the
 * channel and delete that marker. errorMode chooses the error directory over the hot one for new
 * or reopened files.
 */
package com.galtaren.spaces.txn;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.serialize.SerializationResult;
import com.galtaren.spaces.spi.TransactionSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TransactionLog {
	private static Log log = LogFactory.getLog(TransactionLog.class);

	private static final String SPACES_DIR_NAME = "tx-spaces";


	private final String metaspace;
	private final String queueName;
	private final String rootDir;
	private final String vsName;
	/**
	 * Overwritten by each setupDir call and read only inside it.
	 */
	private File log_dir;

	private File hot_dir;
	private File err_dir;
	private File cold_dir;
	public static final String HOT_DIR = "log-hot";
	public static final String COLD_DIR = "log-cold";
	public static final String ERR_DIR = "log-err";


	/**
	 * txLog, txOut and txLock describe the active file, its append channel and its lock marker,
	 * and are set or cleared to null together.
	 */
	private File txLog;
	private FileChannel txOut;
	private File txLock;

	/**
	 * Reentrant, because rollover(File) calls rollover() and switchToErrorMode calls
	 * clearUpCurrentFile while already holding it.
	 */
	private Lock lock = new ReentrantLock();

	TransactionSupport txnSupport;

	private static String FILE_EXT = ".txl";

	/**
	 * The body buffer starts at 4096 bytes and may be replaced by a larger one in
	 * writeTransaction; the header needs only 4 of its 1024 bytes.
	 */
	ByteBuffer txBodyBuffer = ByteBuffer.allocateDirect(4096);
	ByteBuffer headerBuffer = ByteBuffer.allocateDirect(1024);

	public TransactionLog(String rootDir, String metaspace, String queueName, String vsName, TransactionSupport txnSupport) {
		this.rootDir = rootDir;
		this.metaspace = metaspace;
		this.queueName = queueName;
		this.vsName = vsName;
		this.txnSupport = txnSupport;
	}

	/**
	 * setup must come before initFileHandles because it assigns hot_dir and err_dir, which the
	 * file lookup reads.
	 */
	public void init() throws TxnLogSetupException {
		try {
			setup();
			initFileHandles(queueName);
		} catch (IOException ex) {
			log.error("Setting up TransactionLog for metaspace: " + metaspace + " queue: " + queueName + " failed with exception:" + ex.getMessage());
			throw new TxnLogSetupException(ex);
		}
	}

    private TxnLogReader logParser;



	/**
	 * Reopens an existing queueName_*.txl in the directory picked by errorMode, in append mode so
	 * earlier records stay. More than one match fails setup. With no match the handles stay null,
	 * and the first writeTransaction creates a file through rollover.
	 */
	private void initFileHandles(String queueName) throws TxnLogSetupException {
		File dirName = errorMode.get() ? err_dir : hot_dir;
		File[] files = dirName.listFiles(new TxLogFileFilter(queueName, true));
		if(files.length > 1)
		{
			log.error("Multiple files found matching the log criteria for queue" + queueName + " for metaspace " + metaspace + " please fix this and restart");
			throw new TxnLogSetupException();
		}
		if(files.length == 1)
		{
			txLog = files[0];
			log.info("HotFile found: " + txLog.getName() + " for metapace: "+metaspace);
			try {
				txOut = new FileOutputStream(txLog, true).getChannel();
				// The marker is recreated if missing so the reopened file is treated as active
				// again.
				txLock = new File(txLog.getAbsolutePath() + ".lock");
                if(!txLock.exists()){
                	txLock.createNewFile();
                }
				log.info("Successfully opened file: " + txLog.getName());
			}
			catch (FileNotFoundException fnfe) {
				log.error("Could not find a file that just matched the criteria - this is serious: "+txLog.getAbsolutePath() + " due to: "+fnfe.getMessage());
				txLock = null;
				txLog = null;
				txOut = null;
				throw new TxnLogSetupException(fnfe);
			}
			catch (IOException exception) {
				log.error("Seems that the txLock file was null and attempting to create this file resulted in an Exception: "+txLock.getAbsolutePath() + " due to: "+exception.getMessage());
				txLock = null;
				txLog = null;
				txOut = null;
				throw new TxnLogSetupException(exception);
			}
		}
    }
	public void setup() throws IOException {
		// For example, rootDir "/data" and vsName "vs1" give "/data/tx-spaces/vs1", and setupDirs
		// then adds log-hot/<metaspace> and the other two directories below it.
		String folder = rootDir + File.separator + SPACES_DIR_NAME + File.separator + vsName;
        setupDirs(folder);
    }

	void setupDirs(String dir) throws IOException {
        // connect home directory
        setupDir(dir);

        hot_dir = new File(dir + File.separator + HOT_DIR + File.separator + metaspace);
        setupDir(hot_dir.getAbsolutePath());
        cold_dir = new File(dir + File.separator + COLD_DIR + File.separator + metaspace);
        setupDir(cold_dir.getAbsolutePath());
        err_dir = new File(dir + File.separator + ERR_DIR + File.separator + metaspace);
        setupDir(err_dir.getAbsolutePath());

        logParser = new TxnLogReader(hot_dir, cold_dir, err_dir, this);
    }

	/**
	 * An existing path that is not a directory is an error; a missing one is created together with
	 * any missing parents.
	 */
	void setupDir(String dir) throws IOException  {
        log_dir = new File(dir);
        if (log_dir.exists()) {
            if (!log_dir.isDirectory()) {
                String msg = "Cannot create home directory for transaction log files. Cannot create directory: [" + dir + "]";
                log.error(msg);
                throw new IOException(msg);
            }
        } else {
            if (!log_dir.mkdirs()) {
                String msg = "Cannot create directory: [" + dir + "]";
                log.error(msg);
                throw new IOException(msg);
            }
            log.info("Created directory: [" + dir + "].");
        }
    }

	/**
	 * Rolls over only when the given marker is the current one; any other marker is simply deleted
	 * as stale, and null is ignored.
	 */
	public void rollover(File lockFile) throws IOException {
        if (lockFile == null ) {
            return;
        }
        lock.lock();
        try {
			if(txLock != null && lockFile.equals(txLock)) {
				rollover();
			} else {
				lockFile.delete();
			}
		} finally {
			lock.unlock();
		}
    }

	/**
	 * Closes the current channel without forcing and deletes its marker, then opens a file again.
	 * If the directory holds no queueName_*.txl, a new name is built, e.g. queue "q1" at 12345 ms
	 * gives "q1_12345.txl". A single existing file is reused, so a new name appears only after the
	 * old file has left the directory, for example through replay to cold. More than one match
	 * raises an IOException.
	 */
	public void rollover() throws IOException {
		lock.lock();
		try {
			if (txLock != null) {
				if (txOut != null && txOut.isOpen()) {
					try {
						txOut.close();
					} catch (IOException e) {
						log.warn("Problem closing channel to file: " + txLog.getName() + " due to: " + e.getMessage(), e);
					}
				}
				txLock.delete();
				txLock = null;
				txOut = null;
				txLog = null;
			}
			String logFileName = null;

			long now = System.currentTimeMillis();
			int attempts = 3;
			if (attempts-- > 0) {
				logFileName = queueName + "_" + now + FILE_EXT;
				File directory = errorMode.get() ? err_dir : hot_dir;
				File[] currentFiles = directory.listFiles(new TxLogFileFilter(queueName, true));
				if (currentFiles != null && currentFiles.length < 1) {
					txLog = new File(directory + File.separator + logFileName);
					txLock = new File(directory + File.separator + logFileName + ".lock");
				} else if (currentFiles.length > 1) {
					throw new IOException("Too many files found for prefix: " + queueName);
				} else {
					txLog = currentFiles[0];
					txLock = new File(currentFiles[0].getAbsolutePath() + ".lock");
				}

				if (!txLog.exists() && txLog.createNewFile()) {
					log.error("Created new file for errorMode: " + errorMode.get() + " with name: " + txLog.getName());
				}
				if (!txLock.exists()) {
					txLock.createNewFile();
				}
				try {
					// Append mode, so a reused file keeps its earlier records.
					txOut = new FileOutputStream(txLog, true).getChannel();
				} catch (FileNotFoundException fnfe) {
					txLock = null;
					txLog = null;
					txOut = null;
					log.error("Could not find a file that was just created - this is serious: " + logFileName + " due to: " + fnfe.getMessage());
					throw fnfe;
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Each record is a 4-byte big-endian length followed by the body, e.g. a 300-byte body is
	 * written as 00 00 01 2C and then 300 bytes, 304 in all. This is the layout
	 * TxnLogReader.nextTxn reads back.
	 */
	public void writeTransaction(SerializationResult result) throws  IOException {
		lock.lock();
		if (log.isDebugEnabled()) {
			log.debug("Writing to TransactionLog");
		}

		try {
			// True after init found no file, and after switchToErrorMode or stop, so the next
			// write opens a file in the directory errorMode now selects.
			if (txOut == null) {
				rollover();
			}
			// A BufferOverflowException doubles the body buffer and retries until the record fits,
			// so 4096 grows to 8192, then 16384 and so on.
			while(true) {
				try {
					//Clean up state from previous execution
					txBodyBuffer.clear();
					headerBuffer.clear();
					txnSupport.serializeToTransaction(null, result, txBodyBuffer);
					txBodyBuffer.flip();
					headerBuffer.putInt(txBodyBuffer.remaining());
					headerBuffer.flip();
					// A channel write can take only part of the buffer, so both loops repeat until
					// the header and the body are fully written.
					while (headerBuffer.hasRemaining()) {
						txOut.write(headerBuffer);
					}

					while (txBodyBuffer.hasRemaining()) {
						txOut.write(txBodyBuffer);
					}
					if (log.isDebugEnabled()) {
						log.debug("Force Syncing the contents to file: " + ((txLog != null) ? txLog.getName() : ""));
					}
					// Forcing before returning means a record and the file metadata are on disk
					// once the call ends.
					txOut.force(true);
					return;
				} catch (BufferOverflowException tooSmall) {
					// The larger buffer replaces the field, so later records start at that size.
					txBodyBuffer = ByteBuffer.allocateDirect(txBodyBuffer.capacity()*2);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Matches the exact file name in the hot directory and hands the file to TxnLogReader, which
	 * replays it and moves it to cold. The not-found exception thrown inside the try is caught
	 * below and wrapped again, like any other failure.
	 */
	public void replayHotFile(String fileName) throws TxnLogReplayException {
		log.info("Replaying file for: " + metaspace + " queueIndex: " + queueName + " for fileName: " + fileName);
		try {
			File[] files = hot_dir.listFiles(new TxLogFileFilter(fileName, false));
			if (files.length == 1) {
				fileName = files[0].getName();
				logParser.replayFile(files[0]);
			} else {
				throw new TxnLogReplayException("No Active file with prefix: " + fileName + " found for replay");
			}
		} catch (Exception ex) {
			log.error("Error while trying to replay hot file:" + fileName, ex);
			throw new TxnLogReplayException("Error while trying to replay hot file:" + fileName, ex);
		}
	}

	/**
	 * An AtomicBoolean, so isInErrorMode can read it without taking the lock.
	 */
	private AtomicBoolean errorMode = new AtomicBoolean(false);
	/**
	 * Drops the current file so the next rollover opens one in the newly chosen directory; the old
	 * file stays where it is.
	 */
	public void switchToErrorMode(boolean error) {
		lock.lock();
		try {
			log.info("Setting txLog for: "+metaspace+ " queueIndex: " + queueName + " to error mode " + error);
			errorMode.set(error);
			clearUpCurrentFile();
		} finally {
			lock.unlock();
		}
	}

	public boolean isInErrorMode() {
		return errorMode.get();
	}

	/**
	 * Unlike stop, the channel is closed without forcing; the data file itself is kept and only
	 * its marker is deleted.
	 */
	private void clearUpCurrentFile() {
		lock.lock();
		try{
			if (txLock != null) {
                if (txOut != null && txOut.isOpen()) {
                    try {
                        txOut.close();
                    } catch (IOException e) {
                        log.warn("Problem closing channel to file: "+txLog.getName() + " due to: " + e.getMessage(), e);
                    }
                }
				txLock.delete();
                txLock = null;
                txOut = null;
                txLog = null;
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * An empty prefix makes the filter accept every .txl name, including the active file. Listing
	 * errors are logged and leave the list empty.
	 */
	public List<String> getHotFileList() {
		List<String> hotFileList = new ArrayList<>();
		try {
			File[] hotFileArray = hot_dir.listFiles(new TxLogFileFilter("", true));
			if (hotFileArray != null && hotFileArray.length > 0) {
				for (File file : hotFileArray) {
					hotFileList.add(file.getName());
				}
			}
		} catch (Exception ex) {
			log.error("Error occured while trying to get List of hot Files", ex);
		}
		return hotFileList;
	}

	public List<String> getErrorFileList() {
		List<String> hotFileList = new ArrayList<>();
		try {
			File[] hotFileArray = err_dir.listFiles(new TxLogFileFilter("", true));
			if (hotFileArray != null && hotFileArray.length > 0) {
				for (File file : hotFileArray) {
					hotFileList.add(file.getName());
				}
			}
		} catch (Exception ex) {
			log.error("Error occured while trying to get List of Error Files", ex);
		}
		return hotFileList;
	}

	/**
	 * The only close path that forces the channel before closing it; any failure is logged instead
	 * of thrown.
	 */
	public void stop() {
		log.info("Stop called for txLog for metaspace:"+metaspace);
		lock.lock();
		try {
            if (txLock != null) {
                if (txOut != null && txOut.isOpen()) {
                    try {
						txOut.force(true);
                        txOut.close();
                    } catch (IOException e) {
                        log.warn("Problem closing channel to file: "+txLog.getName() + " due to: " + e.getMessage(), e);
                    }
                }
				txLock.delete();
                txLock = null;
                txOut = null;
                txLog = null;
            }
		} catch (Exception ex) {
            log.error("TransactionLog:" + queueName + " errorred at shutdown");
        } finally {
			lock.unlock();
		}
	}

	/**
	 * In prefix mode, "q1" accepts "q1_12345.txl" but not "q10_12345.txl", since the match needs
	 * "q1_". An empty prefix accepts any .txl name, and exact mode needs the whole name to be
	 * equal.
	 */
	private static class TxLogFileFilter implements FilenameFilter {
		String fileName;
		boolean prefixMatching;

		private TxLogFileFilter(String fileName, boolean usePrefixMatching) {
			this.fileName = fileName;
			this.prefixMatching = usePrefixMatching;
		}

		@Override
		public boolean accept(File dir, String name) {
			if(prefixMatching) {
				if ((fileName.isEmpty() || name.startsWith(fileName + "_")) && name.endsWith(FILE_EXT)) {
					return true;
				}
			} else if (name.equals(fileName)){
				return true;
			}
			return false;
		}
	}

    /**
     * Returns the name only while the file exists on disk; it reads the field without taking the
     * lock.
     */
    public String getHotFileLocation() {
        return ( (txLog != null && txLog.exists()) ? txLog.getName() : null);
    }

    String getAbsoluteFilePath(){
        return ( (txLog != null && txLog.exists()) ? txLog.getAbsolutePath() : null);
    }

}
