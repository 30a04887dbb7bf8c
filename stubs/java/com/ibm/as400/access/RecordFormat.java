package com.ibm.as400.access;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): the
 * format of a file with one character field of the record length.
 */
public class RecordFormat {

    private final int recordLength;

    RecordFormat(int recordLength) {
        this.recordLength = recordLength;
    }

    public Record getNewRecord() {
        return new Record(recordLength);
    }
}
