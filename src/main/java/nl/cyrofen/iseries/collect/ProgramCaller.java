package nl.cyrofen.iseries.collect;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;

import java.beans.PropertyVetoException;

/**
 *  Calls an arbitrary I series program.
 * 
 */
public class ProgramCaller extends nl.cyrofen.iseries.collect.Caller 
{
	private ProgramCall d_programcall;

	public ProgramCaller(AS400 as400system)
	{
		d_programcall = new ProgramCall(as400system);
	} // ProgramCaller(AS400 as400system)

	/**
	 * Execute a program on the iSeries 
  	*
	 * @param programname
	 * @param programparameters
	 * @return boolean
	 */
	public boolean execute(String programname, ProgramParameter[] programparameters)
	{
		d_errormessage = null;
		d_messages = null;

		try
		{
			d_programcall.setProgram(programname);
			d_programcall.setParameterList(programparameters);
		}
		catch (PropertyVetoException propertyvetoexception)
		{
			d_errormessage =
				"ProgramCaller failed to create the program " + programname + " due to " + propertyvetoexception.getMessage();
			return false;
		} // catch
		
		try 
		{
			boolean ran = d_programcall.run();
			d_messages = d_programcall.getMessageList();
			return ran;
		} catch (Exception ex) {
			d_errormessage = "ProgramCaller failed to run the program " + programname + " due to " + ex.getMessage();
			return false;
		}

	} // execute(String programname, ProgramParameter[] programparameters)
   	

} // class ProgramCaller
