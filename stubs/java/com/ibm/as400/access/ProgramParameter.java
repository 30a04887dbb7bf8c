package com.ibm.as400.access;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): one
 * parameter of a program call, its input data and the output the host returns.
 */
public class ProgramParameter {

    public static final int PASS_BY_REFERENCE = 2;

    final byte[] inputData;
    final int outputDataLength;
    private byte[] outputData;

    public ProgramParameter(int type, int outputDataLength) {
        this(type, null, outputDataLength);
    }

    public ProgramParameter(int type, byte[] inputData) {
        this(type, inputData, 0);
    }

    public ProgramParameter(int type, byte[] inputData, int outputDataLength) {
        this.inputData = inputData;
        this.outputDataLength = outputDataLength;
    }

    void setOutputData(byte[] outputData) {
        this.outputData = outputData;
    }

    public byte[] getOutputData() {
        return outputData;
    }
}
