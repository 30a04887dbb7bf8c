package com.ibm.as400.access;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): a
 * record with one character field, cut to the record length.
 */
public class Record {

    private final int length;
    private String field = "";

    Record(int length) {
        this.length = length;
    }

    public void setField(int index, Object value) {
        field = String.valueOf(value);
    }

    public String toString() {
        return field.length() > length ? field.substring(0, length) : field;
    }
}
