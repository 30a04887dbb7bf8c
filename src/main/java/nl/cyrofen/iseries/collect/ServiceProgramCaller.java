/*
 * Runs one procedure of a service program through ServiceProgramCall and reports the outcome in
 * the d_errormessage and d_messages fields it shares with Caller. Each execute clears both fields
 * first, so they only ever describe the latest call. It then sets the program with its parameters,
 * the procedure name, no return value and non-thread-safe mode, and runs.
 */
package nl.cyrofen.iseries.collect;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.ServiceProgramCall;

import java.beans.PropertyVetoException;

/**
 *  Calls an arbitrary I series service program.
 * 
 */
public class ServiceProgramCaller extends nl.cyrofen.iseries.collect.Caller 
{
	private ServiceProgramCall d_serviceprogramcall;

	public ServiceProgramCaller(AS400 as400system)
	{
		d_serviceprogramcall = new ServiceProgramCall(as400system);
	} // ServiceProgramCaller(AS400 as400system)

	/**
	 * Execute a program on the iSeries 
     *
	 * @param programname
	 * @param procdurename
	 * @param programparameters
	 * @return boolean
	 */
	public boolean execute(String programname, String procdurename, ProgramParameter[] programparameters)
	{
		d_errormessage = null;
		d_messages = null;

		try
		{
			// A veto during setup or an exception during the run is turned into d_errormessage
			// with a false result. Otherwise the run result is returned and the host message list
			// is kept.
			d_serviceprogramcall.setProgram(programname, programparameters);
			d_serviceprogramcall.setProcedureName(procdurename);
			d_serviceprogramcall.setReturnValueFormat(ServiceProgramCall.NO_RETURN_VALUE);
			d_serviceprogramcall.setThreadSafe(false);
		}
		catch (PropertyVetoException propertyvetoexception)
		{
			d_errormessage =
				"ServiceProgramCaller failed to create the program " + programname + " with procedure " +procdurename + " due " + propertyvetoexception.getMessage();
			return false;
		} // catch
		
		try {
			boolean ran = d_serviceprogramcall.run();
			d_messages = d_serviceprogramcall.getMessageList();
			return ran;
		} catch (Exception ex) {
			d_errormessage = "ServiceProgramCaller failed to run the program " + programname + " with procedure " +procdurename + " due " + ex.getMessage();
			return false;
		}

	} // execute(String programname, String procedurename, ProgramParameter[] programparameters)
   	

} // class ServiceProgramCaller
