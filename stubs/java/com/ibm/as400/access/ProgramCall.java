package com.ibm.as400.access;

import java.beans.PropertyVetoException;
import java.io.IOException;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): runs a
 * program (an API) on the stand-in host, which fills the output parameters.
 */
public class ProgramCall {

    private final AS400 system;
    private String program;
    private ProgramParameter[] parameters = new ProgramParameter[0];
    private AS400Message[] messages = new AS400Message[0];

    public ProgramCall(AS400 system) {
        this.system = system;
    }

    public void setProgram(String program) throws PropertyVetoException {
        this.program = program;
    }

    public void setProgram(String program, ProgramParameter[] parameters) throws PropertyVetoException {
        setProgram(program);
        setParameterList(parameters);
    }

    public void setParameterList(ProgramParameter[] parameters) throws PropertyVetoException {
        this.parameters = parameters;
    }

    /**
     * The flag is ignored here; in the Toolbox it decides whether the program may run in the Java
     * job itself on IBM i rather than in a server job.
     */
    public void setThreadSafe(boolean threadSafe) {
        // every call runs in the host's job
    }

    String getProcedureName() {
        return null;
    }

    public boolean run() throws AS400SecurityException, IOException, InterruptedException {
        byte[][] inputs = new byte[parameters.length][];
        int[] outputLengths = new int[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            inputs[i] = parameters[i].inputData;
            outputLengths[i] = parameters[i].outputDataLength;
        }
        Object[] reply = (Object[]) system.send("call", program, getProcedureName(), inputs, outputLengths);
        byte[][] outputs = (byte[][]) reply[1];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i].setOutputData(outputs[i]);
        }
        messages = AS400Message.of((String[][]) reply[2]);
        return ((Boolean) reply[0]).booleanValue();
    }

    public AS400Message[] getMessageList() {
        return messages;
    }
}
