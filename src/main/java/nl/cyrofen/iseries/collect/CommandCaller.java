package nl.cyrofen.iseries.collect;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.Job;

/**
 *  Calls an arbitrary I series command.
 * 
 */
public class CommandCaller extends nl.cyrofen.iseries.collect.Caller 
{
	private CommandCall d_commandcall;

	public CommandCaller(AS400 as400system)
	{
		d_commandcall = new CommandCall(as400system);
	} // CommandCaller(AS400 as400system)

	/**
	 * Execute a command on the iSeries 
	 *
	 * @param command
	 * @return boolean
	 */
	public boolean execute(String command)
	{
		d_errormessage = null;
		d_messages = null;

		try 
		{
			boolean result = d_commandcall.run(command);
			d_messages = d_commandcall.getMessageList();
			return result;
		} catch (Exception ex) {
			d_errormessage = "CommandCaller failed to run the command " + command + " due to " + ex.getMessage();
			return false;
		}

	} // execute(String command)

	/**
	 * @return the server job in which the commands run
	 */
	public Job getJob()
	{
		return d_commandcall.getServerJob();
	} // getJob()

} // class CommandCaller
