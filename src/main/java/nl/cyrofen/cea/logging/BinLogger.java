package nl.cyrofen.cea.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

/**
 * Saving to a set of bins. Provide a logfile name as 'base' name, like 'example.log'.
 * All messages are written to this base file.
 * 
 * The BinLogger is initialised with a message threshold and a number of bins.
 * The name of the bins will be derived from the base file (example.log),
 * like 'example.log0', 'example.log1', etc.
 * 
 * When the number of messages in the base file reaches the threshold, the base
 * file is moved to a free bin and a new base file is started. An existing base
 * file is moved to a bin in the same way when the BinLogger is created.
 * 
 * If all bins are in use, then the oldest bin will be overwritten.
 */
public class BinLogger implements LogSink {

    int d_numOfBins;
    File d_logFile;
    boolean d_binMode = false;
    /**
     * Set by renameLogFile to the first missing bin, or to d_numOfBins when every bin exists. It
     * is not the index of the oldest bin that gets overwritten.
     */
    int d_binIndex;
    /**
     * Counts lines in the current base file, including BinLogger's own warnings.
     */
    int d_messageCount;
    int d_messageThreshold;
    SimpleLogger d_log;
    /**
     * Kept so that saveBin can close the file before renaming it; renaming a file that is still
     * open can fail.
     */
    FileOutputStream d_fileOutputStream;

    protected SimpleLogger newSimpleLogger(File f) throws FileNotFoundException {
        // The file is opened in append mode, so without bin mode an existing base file is
        // extended, not truncated.
        d_fileOutputStream = new FileOutputStream(f.toString(), true);
        return new SimpleLogger(new PrintStream(d_fileOutputStream), true);
    }

    /**
     * Create a new BinLogger.
     * 
     * @param baseFile The base file that is logged to
     * @param changeFileThreshold The number of messages in a log before it is moved to a bin
     * @param numOfBins The maximum number of bins to write to
     * @param props Additional Properties (currently unused)
     */
    public BinLogger(File baseFile, int changeFileThreshold, int numOfBins,
            Properties props) throws FileNotFoundException {
        this(baseFile, changeFileThreshold, numOfBins);
    }

    /**
     * Create a new BinLogger. Bins are only used if changeFileThreshold and
     * numOfBins are both > 0; otherwise a warning is logged and all messages
     * go to the base file only.
     * 
     * A BinLogger will switch to writing into another file every time it reaches that
     * maximum. Once all files (bins) are filled, then the oldest file will be reclaimed.
     * 
     * @param baseFile The base file that is logged to
     * @param changeFileThreshold The number of messages in a log before it is moved to a bin
     * @param numOfBins The maximum number of bins to write to
     */
    public BinLogger(File baseFile, int changeFileThreshold, int numOfBins) throws FileNotFoundException {
        String renameProblem = null;
        d_logFile = baseFile;
        d_messageThreshold = changeFileThreshold;
        d_numOfBins = numOfBins;
        d_messageCount = 0;

        // Use the bins
        if ((d_numOfBins > 0) && (d_messageThreshold > 0)) {
            d_binMode = true;

            // The old logfile EXISTS !!!
            if (d_logFile.exists()) {
                // A base file left from an earlier run is moved to a bin before it is opened. A
                // rename problem can only be logged once d_log exists.
                renameProblem = renameLogFile();
            } // No old log file exists
        }

        // Normal logging
        //
        d_log = newSimpleLogger(d_logFile);

        // Add a warning about a renaming problem (if any)
        if (renameProblem != null) {
            d_log.warning(renameProblem);
            // Own warnings count toward the threshold like any other message.
            d_messageCount++;
        }
        // Notify that there are no valid bins available
        if (d_numOfBins <= 0) {
            d_log.warning("BinLogger "
                    + "not opened in bin mode, number of bins <= 0");
            d_messageCount++;
        }
        if (d_messageThreshold <= 0) {
            d_log.warning("BinLogger "
                    + "not opened in bin mode, message threshold <= 0");
            d_messageCount++;
        }
    }

    /**
     * Returns null on success, otherwise a message for the log. d_logFile must be closed when this
     * is called.
     */
    protected String renameLogFile() {
        String renameProblem = null;
        File savingBin = d_logFile;

        // Check out all bins that may be written.
        File bin;
        // MAX_VALUE makes sure the first existing bin becomes the candidate.
        long oldestTime = java.lang.Long.MAX_VALUE;
        long binTimeStamp;
        d_binIndex = 0;
        while (d_binIndex < d_numOfBins) {
            // The index is appended directly to the name: base "example.log" with 3 bins gives
            // example.log0, example.log1 and example.log2.
            bin = new File(d_logFile.toString() + d_binIndex);
            // A bin that does not exist yet is available to write
            if (!bin.exists()) {
                savingBin = bin;
                break;
            }
            // If the bin is older, then keep it as the current 'free' bin
            binTimeStamp = bin.lastModified();
            // This bin is not modified (touched) more recently
            if (binTimeStamp < oldestTime) {
                oldestTime = binTimeStamp;
                savingBin = bin;
            }
            d_binIndex++;
        }
        // An existing savingBin means all bins are full and the oldest is reused. The old bin is
        // first moved to a temp file so it can be restored if moving the log fails.
        if (savingBin.exists()) {
            // Swap the files through a temp file
            File tempBin = new File(savingBin + "_temp");
            // Removes a temp file left by an earlier failed swap, so that renameTo is not blocked.
            tempBin.delete();

            // Swap the files - Save a free bin temporarily
            if (!savingBin.renameTo(tempBin)) {
                // Could not rename, can not rename
                renameProblem = "BinLogger: "
                        + "Error renaming " + savingBin
                        + " to temporary file " + tempBin
                        + " when saving log " + d_logFile
                        + " to bin";
            } // But could rename the bin??
            // Bin is free, can be swapped with the log file
            else if (!d_logFile.renameTo(savingBin)) {
                // Could not rename, should not come here
                // since we just renamed to free the file.
                renameProblem = "BinLogger: " + "Error renaming log file "
                        + d_logFile + " to bin file "
                        + savingBin
                        + " when saving log to freed bin";
                // Restore the 'old' content of the saving 
                // bin, else the 'old' log file will be lost
                tempBin.renameTo(savingBin);
            } // But could rename to new filename??
            // Renamed the saving bin to a new temp-file,
            // and renamed the log file to that bin
            else {
                // OK, so cleanup the temp file
                tempBin.delete();
            }
        } // Free bin exists !!!!!!
        // We just need to move our log file to an
        // unused slot now...
        else if (!d_logFile.renameTo(savingBin)) {
            // Could not rename, can not rename
            // to the free bin name
            renameProblem = "BinLogger: "
                    + "Error renaming log file " + d_logFile
                    + " to bin file " + savingBin
                    + " when saving log to unused bin";
        } // But moved the file
        // Succesfully
        return renameProblem;
    }

    /**
     * Count a message. When the threshold is reached, the log file is closed,
     * moved to a bin (the oldest one if all bins are in use) and reopened.
     * 
     * @return false if moving the log file to a bin did not succeed, otherwise true.
     */
    protected boolean saveBin() {
        boolean result = true;
        String renameProblem = null;

        // Proceed if the message count is high enough
        if (d_binMode) {
            d_messageCount++;
            // Past threshold...
            if (d_messageCount >= d_messageThreshold) {

                // Log bin is exceeding the threshold,
                // end logging here.
                try {
                    // The stream is closed before the rename, and the SimpleLogger around it is
                    // replaced below.
                    d_fileOutputStream.close();
                    try {
                        // Dump the current log to a bin
                        renameProblem = renameLogFile();

                        // Reset the message counter
                        d_messageCount = 0;

                        // Reopen the Logger to write to the d_logFile again!
                        d_log = newSimpleLogger(d_logFile);

                        // Report the problem (if any)
                        if (renameProblem != null) {
                            result = false;
                            d_log.warning(renameProblem);
                            d_messageCount++;
                        }
                    } catch (FileNotFoundException e) {
                        // LogSink methods declare no checked exceptions, so a failed reopen is
                        // rethrown unchecked out of the logging call.
                        throw new RuntimeException("BinLogger: Could not reopen the log file:" + e);
                    }
                } catch (IOException e) {
                    // Nothing is renamed here and the count stays at or above the threshold, so
                    // the next message tries again.
                    System.out.println("BinLogger: Could not close the log file");
                }
            }
        }
        return result;
    }

    public LogSink getLocalLogSink(Object context) {
        // All contexts share this one file and its message count.
        return this;
    }

    /**
     * Synchronized so that writing, counting and moving the file happen as a single step.
     */
    public synchronized void message(String info) {
        d_log.message(info);
        saveBin();
    }

    public synchronized void warning(String warn) {
        d_log.warning(warn);
        saveBin();
    }

    public synchronized void error(String error) {
        d_log.error(error);
        saveBin();
    }

    public synchronized void severe(String e) {
        d_log.severe(e);
        saveBin();
    }

    public synchronized void fatal(String e) {
        d_log.fatal(e);
        saveBin();
    }

    /**
     * Fragments are not counted, so they never cause a move to a bin.
     */
    public synchronized void writeFragment(String message) {
        d_log.writeFragment(message);
    }

    public synchronized void printStackTrace(Throwable t) {
        d_log.printStackTrace(t);
        saveBin();
    }
}
