package com.ibm.as400.access;

import java.beans.PropertyVetoException;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): calls
 * a procedure of a service program on the stand-in host.
 */
public class ServiceProgramCall extends ProgramCall {

    public static final int NO_RETURN_VALUE = 0;

    private String procedureName;

    public ServiceProgramCall(AS400 system) {
        super(system);
    }

    public void setProcedureName(String procedureName) throws PropertyVetoException {
        this.procedureName = procedureName;
    }

    /**
     * Ignores the format, which the Toolbox class keeps.
     */
    public void setReturnValueFormat(int format) throws PropertyVetoException {
        // the procedures called return nothing
    }

    String getProcedureName() {
        return procedureName;
    }
}
