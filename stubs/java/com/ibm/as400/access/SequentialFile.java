package com.ibm.as400.access;

import java.io.IOException;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): writes
 * records, one text line each, into a member of the stand-in host.
 */
public class SequentialFile extends AS400File {

    private int recordLength;

    public SequentialFile(AS400 system, String path) {
        super(system, path);
    }

    /** Creates the physical file and its member. */
    public void create(int recordLength, String fileType, String text)
            throws AS400Exception, AS400SecurityException, InterruptedException, IOException {
        send("createfile", text);
        this.recordLength = recordLength;
    }

    public void open(int openType, int blockingFactor, int commitLockLevel)
            throws AS400Exception, AS400SecurityException, InterruptedException, IOException {
        send("openfile");
    }

    public RecordFormat getRecordFormat() {
        return new RecordFormat(recordLength);
    }

    public void write(Record record)
            throws AS400Exception, AS400SecurityException, InterruptedException, IOException {
        send("writefile", record.toString());
    }

    public void close() throws AS400Exception, AS400SecurityException, InterruptedException, IOException {
        // every write is stored at once
    }
}
