package com.ibm.as400.access;

import java.io.IOException;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): runs a
 * CL command on the stand-in host and keeps its messages.
 */
public class CommandCall {

    private final AS400 system;
    private AS400Message[] messages = new AS400Message[0];

    public CommandCall(AS400 system) {
        this.system = system;
    }

    public boolean run(String command) throws AS400SecurityException, IOException {
        Object[] reply = (Object[]) system.send("command", command);
        messages = AS400Message.of((String[][]) reply[1]);
        return ((Boolean) reply[0]).booleanValue();
    }

    public AS400Message[] getMessageList() {
        return messages;
    }

    public Job getServerJob() {
        return new Job(system);
    }
}
