/*
 * Installs and removes an IBM i CL exit program on the create-profile exit point
 * QIBM_QSY_CRT_PROFILE. The generated CL grants the collect user *READ on each newly created
 * profile. addUisExitProgram grants that authority on existing profiles, writes the CL source
 * locally, sends it by FTP into a source physical file, compiles it, registers it on the exit
 * point and deletes the source. removeUisExitProgram deregisters the program and then deletes it.
 * Each step returns a boolean and the chain stops at the first false, but the admin connection is
 * still disabled at the end. Attach and detach both ask queryExitPrograms, which pages through the
 * QUSRTVEI API, which program numbers are registered for the collect user's program.
 */
package nl.cyrofen.iseries.validator;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.BinaryConverter;
import com.ibm.as400.access.CharConverter;
import com.ibm.as400.access.IFSJavaFile;
import com.ibm.as400.access.ProgramParameter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import nl.cyrofen.iseries.collect.Collect;
import nl.cyrofen.iseries.collect.CommandCaller;
import nl.cyrofen.iseries.collect.ProgramCaller;

public class ControlUis
{
    /**
     * The program, its source file and its member all live in the library named after the collect
     * user. The two source constants carry the QSYS.LIB IFS suffixes, while CL commands use the
     * bare names without them.
     */
    private static final String ACCESS_PROGRAM = "CONSULREAD";
    private static final String ACCESS_SOURCE_MBR = "CONSULREAD.MBR";
    private static final String ACCESS_SOURCE_FILE = "CONSULCL.FILE";
    
    private Credentials creds;
    private ISeriesValidatorUI ui;

    public ControlUis(Credentials creds, ISeriesValidatorUI ui)
    {
	this.creds = creds;
	this.ui = ui;
    }

    /**
     * Detaching comes before deleting, and the program is kept if detaching fails. The host/admin
     * pair that opened the connection is the one disabled afterwards, whatever the outcome.
     */
    boolean removeUisExitProgram(ConnectionProperties connectionProps, CommandCaller commandCaller)
    {
	boolean ok = true;
	AS400 as400 = connectionProps.connection(creds.getHostName(), creds.getAdminUserName(), creds.getAdminPassword());

	if(ok)
	{
	    ok = detachUisAccessExitProgram(commandCaller, as400);
	}

	if(ok)
	{
	    ok = deleteUisAccessProgram(as400);
	}

	connectionProps.disableConnection(creds.getHostName(), creds.getAdminUserName());

	return ok;
    }

    /**
     * Runs each step only if every earlier one succeeded: grants on existing profiles, then the
     * source member that the compile reads, then the compile, attach and source cleanup. A failure
     * leaves earlier effects in place; for example, a failed compile leaves the uploaded source
     * file and member behind.
     */
    boolean addUisExitProgram(ConnectionProperties connectionProps, CommandCaller commandCaller)
    {
	boolean ok = true;
	AS400 as400 = connectionProps.connection(creds.getHostName(), creds.getAdminUserName(), creds.getAdminPassword());

	if(ok)
	{
	    ok = grantAccessOnExistingUsers(commandCaller);
	}

	if(ok)
	{
	    ok = createUisAccessSource(commandCaller, as400);
	}

	if(ok)
	{
	    ok = compileUisAccessProgram(commandCaller);
	}

	if(ok)
	{
	    ok = attachUisAccessExitProgram(commandCaller, as400);
	}

	if(ok)
	{
	    ok = deleteUisAccessSource(as400);
	}

	connectionProps.disableConnection(creds.getHostName(), creds.getAdminUserName());

	return ok;
    }

  
    /**
     * Removes every registration of the collect user's program, one RMVEXITPGM per program number,
     * and stops at the first failed command because the loop condition tests ok. A null set is
     * logged and treated as success; it means either the program is not registered or the query
     * failed.
     */
    private boolean detachUisAccessExitProgram(CommandCaller commandCaller, AS400 as400)
    {
	boolean ok = true;

	Set exitProgramNumbers = queryExitPrograms(as400, creds.getCollectUserName());
    
	if(exitProgramNumbers == null)
	{
	    ui.logMessage("Exit program "
			+ creds.getCollectUserName()
			+ "/"
			+ ACCESS_PROGRAM
			+ " was already detached or was never attached, "
			+ "assuming this is ok.");
    	}
	else
	{
	    for(Iterator iterator = exitProgramNumbers.iterator(); iterator.hasNext() && ok; )
	    {
		int exitProgramNumber = ((Integer)iterator.next()).intValue();

		// Each registration is addressed by exit point, format and number, so a program registered
		// under several numbers needs several commands.
		String command = "RMVEXITPGM"
		    + " EXITPNT(QIBM_QSY_CRT_PROFILE)"
		    + " FORMAT(CRTP0100)"
		    + " PGMNBR(" + exitProgramNumber + ")";

		ok = commandCaller.execute(command);
	    
		if(!ok)
		{
		    ui.logError("Detaching exit program failed: ",
			      commandCaller.getMessageList());
		}
		else
		{
		    ui.logMessage("Detached exit program "
				+ creds.getCollectUserName()
				+ "/" + ACCESS_PROGRAM 
				+ " from exit point QIBM_QSY_CRT_PROFILE"
				+ " (Program number: "  + exitProgramNumber + ").");
		}
	    }
	}
    
	return ok;
    }


    /**
     * Registers the program only when no registration for it is found, and PGMNBR(*HIGH) lets the
     * system pick the number. A failed query also returns null, so in that case ADDEXITPGM is
     * still attempted.
     */
    private boolean attachUisAccessExitProgram(CommandCaller commandCaller, AS400 as400)
    {
	boolean ok = true;

	Set exitProgramNumbers = queryExitPrograms(as400, creds.getCollectUserName());
    
	if(exitProgramNumbers != null)
	{
	    ui.logMessage("Exit program "
			+ creds.getCollectUserName()
			+ "/" + ACCESS_PROGRAM
			+ " was already attached.");
	}
	else
	{
	    String command = "ADDEXITPGM"
	    + " EXITPNT(QIBM_QSY_CRT_PROFILE)"
	    + " FORMAT(CRTP0100)"
	    + " PGMNBR(*HIGH)"
	    + " PGM("
	    + creds.getCollectUserName()
	    + "/" + ACCESS_PROGRAM
	    + ") TEXT('grant read access to "
	    + creds.getCollectUserName()
	    + " for Insight')";
	    
	    ok = commandCaller.execute(command);
	    
	    if(!ok)
	    {
		ui.logError("Attaching exit program failed: ",
			  commandCaller.getMessageList());
	    }
	    else
	    {
		ui.logMessage("Attached exit program "
			    + creds.getCollectUserName()
			    + "/" + ACCESS_PROGRAM 
			    + " to exit point QIBM_QSY_CRT_PROFILE.");
	    }
	}
    
	return ok;
    }
    

    /**
     * Creates the source physical file with CRTSRCPF only when its IFS path is missing. It then
     * writes the CL text to a local file and uploads that file by FTP into the member path. The
     * upload is tried first with passive set and, if that fails, once more with passive cleared.
     */
    private boolean createUisAccessSource(CommandCaller commandCaller, AS400 as400)
    {
	boolean ok = true;

	// IFS form of the source file; for example, collect user COLL gives /QSYS.LIB/COLL.LIB/
	// followed by ACCESS_SOURCE_FILE, and the member path appends /ACCESS_SOURCE_MBR.
	String sourceFileNameQSYS = "/QSYS.LIB/" + creds.getCollectUserName() + ".LIB/" + ACCESS_SOURCE_FILE;
    	// The local copy reuses the member name, is resolved against the working directory and
    	// overwrites any existing file of that name.
    	String sourceFileNameIfs = ACCESS_SOURCE_MBR;
    	IFSJavaFile existingSourceFile = new IFSJavaFile(as400, sourceFileNameQSYS);
    	
    	if(!existingSourceFile.exists())
    	{
    	    ui.logMessage("Create of CL source PF for " + creds.getCollectUserName() + "/" + ACCESS_PROGRAM + ".");
	
	    // CRTSRCPF also adds the member named by ACCESS_PROGRAM; when the file already exists this
	    // step is skipped and the member comes only from the upload.
	    String command = "CRTSRCPF"
		           + " FILE(" + creds.getCollectUserName() + "/CONSULCL)"
		           + " MBR(" + ACCESS_PROGRAM + ")"
		           + " TEXT('CONSUL CL PROGRAMS')";
	    
	    ok = commandCaller.execute(command);
	    
	    if(!ok)
	    {
		ui.logError("Creating file for exit program failed: ",
			  commandCaller.getMessageList());
	    }
    	}
    	
    	if(ok)
    	{
		// try-with-resources closes the writer even when write throws, and any IOException fails
		// the step.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(sourceFileNameIfs))))
		{
		    writer.write(makeClExitProgram(creds.getCollectUserName()));
		}
		catch (IOException e)
		{
		    ui.logError("Unable to create localfile " + sourceFileNameIfs + ".");
		    ok = false;
		}
    	}
    	
    	if(ok)
    	{
		// CheckFtp is used here only to send a file. Secure mode is on unless the UI allows
		// insecure connections.
		CheckFtp checkFtp = new CheckFtp(){};
		checkFtp.setName("Check Ftp (active)");
		checkFtp.setDescription("Checks whether the ftp service is running (active mode).");
		checkFtp.setSecure(!ui.allowInsecureConnection());
		checkFtp.setPassive(true);
    	    	checkFtp.setFilename(sourceFileNameIfs);
    	    	checkFtp.setConnectionType("active ftp");
	    	ok = checkFtp.sendFileByFtp(creds.getHostName(), creds.getAdminUserName(), creds.getAdminPassword(), sourceFileNameIfs, sourceFileNameQSYS + "/" + ACCESS_SOURCE_MBR, as400);
	    	
	    	if(!ok)
	    	{
		    // retry in active mode
		    checkFtp.setPassive(false);
		    ok = checkFtp.sendFileByFtp(creds.getHostName(), creds.getAdminUserName(), creds.getAdminPassword(), sourceFileNameIfs, sourceFileNameQSYS + "/" + ACCESS_SOURCE_MBR, as400);
	    	}
	    	
	    	if(!ok)
	    	{
	    	    ui.logError("Unable to ftp the source for the CL exit program to "
			      + sourceFileNameQSYS + "/" + ACCESS_SOURCE_MBR + ".");
	    	}
   	}
    
	return ok;
    }


    /**
     * Deletes the uploaded member first, then the source file that held it, and keeps the file if
     * the member delete fails. No existence check is made here, so any false from delete fails the
     * step.
     */
    private boolean deleteUisAccessSource(AS400 as400)
    {
	boolean ok = true;
	
	String sourceFileNameQSYS = "/QSYS.LIB/" + creds.getCollectUserName() + ".LIB/" + ACCESS_SOURCE_FILE;
    	IFSJavaFile sourceMbr = new IFSJavaFile(as400, sourceFileNameQSYS + "/" + ACCESS_SOURCE_MBR);
    	    	
        ok = sourceMbr.delete();
    	
    	if(!ok)
    	{
	    ui.logError("Unable to delete: "
			+ sourceMbr.getAbsolutePath() + ".");
    	}

    	if(ok)
    	{
	    IFSJavaFile sourcePf = new IFSJavaFile(as400, sourceFileNameQSYS);
    	
    	    ok = sourcePf.delete();
    	
    	    if(!ok)
    	    {
	    	ui.logError("Unable to delete: "
			    + sourcePf.getAbsolutePath() + ".");
	    }
    	}

	return ok;
   }

   
    /**
     * A missing program is logged and counted as success, so removal can run again after a partial
     * earlier run.
     */
    private boolean deleteUisAccessProgram(AS400 as400)
    {
	boolean ok = true;

	String programNameQSYS = "/QSYS.LIB/" + creds.getCollectUserName() + ".LIB/" + ACCESS_PROGRAM + ".PGM";
	IFSJavaFile accessProgram = new IFSJavaFile(as400, programNameQSYS);
    
	if(!accessProgram.exists())
	{
	    ui.logMessage("The program "
			+ accessProgram.getAbsolutePath()
			+ " does not exist, so unable to delete.");
	}
	else
	{
	    ok = accessProgram.delete();
    
	    if(!ok)
	    {
		ui.logError("Unable to delete: "
			+ accessProgram.getAbsolutePath() + ".");
	    }
	    else
	    {
		ui.logMessage("The program "
			    + accessProgram.getAbsolutePath() + " is successfully deleted.");
	    }
	}

	return ok;
    }


    /**
     * The generated CL receives the 38-byte creation exit information and takes the 10 characters
     * starting at position 29 as the new profile name. It then grants the collect user from creds
     * *READ on that QSYS *USRPRF object.
     */
    private String makeClExitProgram(String collectUserName)
    {
	String clExitProgram =
	      "/* PROGRAM NAME: CONSULREAD                                    */\n"
	    + "/* COPYRIGHT   : 2006 CONSUL RISK MANAGEMENT                    */\n"
	    + "/* PURPOSE     : ALLOW READ ACCESS TO A USER PROFILE TO THE     */\n"
	    + "/*               CONSUL INSIGHT COLLECT USER WHEN A USERPROFILE */\n"
	    + "/*               IS CREATED                                     */\n"
	    + "PGM (&CRTUSRINFO)\n"
	    + "DCL VAR(&CRTUSRINFO)  TYPE(*CHAR) LEN(38) "
	    + "/* CREATE PROFILE EXIT INFORMATION */\n"
	    + "DCL VAR(&USERNAME)    TYPE(*CHAR) LEN(10) "
	    + "/* NAME OF THE USER PROFILE        */\n"
	    + "CHGVAR VAR(&USERNAME) VALUE( %SST(&CRTUSRINFO 29 10) )\n"
	    + "GRTOBJAUT OBJ(QSYS/&USERNAME) OBJTYPE(*USRPRF) USER("
	    + creds.getCollectUserName() + ") AUT(*READ)\n"
	    + "ENDPGM\n";
    
	return clExitProgram;
    }


    private boolean grantAccessOnExistingUsers(CommandCaller commandCaller)
    {
    	ui.logMessage("Granting read access on all existing user profiles to "
		    + creds.getCollectUserName() + ".");
	String command = "GRTOBJAUT OBJ(QSYS/*ALL) OBJTYPE(*USRPRF) USER("
	               + creds.getCollectUserName() + ") AUT(*READ)";
	boolean ok = commandCaller.execute(command);
    
	if(!ok)
	{
	    ui.logError("Grant read access failed: ",
		      commandCaller.getMessageList());
	}
    	
    	if(ok)
    	{
        	ok = restoreAccess(commandCaller, creds.getCollectUserName(), "QDBSHR", "*ADD *DLT") && ok;
    	}
    	
    	if(ok)
    	{
        	ok = restoreAccess(commandCaller, creds.getCollectUserName(), "QDBSHRDO", "*ADD *DLT") && ok;
    	}

    	if(ok)
    	{
        	ok = restoreAccess(commandCaller, creds.getCollectUserName(), "QTMPLPD", "*OBJOPR") && ok;
    	}

	return ok;
    }
    
    /**
     * Grants *READ plus the given authorities with REPLACE(*YES), so the user's private authority
     * becomes exactly that list; for example, QTMPLPD ends with *READ *OBJOPR. The command names
     * the collect user from creds, and the user argument appears only in the log line.
     */
    private boolean restoreAccess(CommandCaller commandCaller, String user, String object, String authority)
    {
    	ui.logMessage("Restoring " + authority + " on " + object + " to " + user + ".");
	String command = "GRTOBJAUT OBJ(QSYS/" + object + ") OBJTYPE(*USRPRF) USER(" + creds.getCollectUserName() + ") AUT(*READ " + authority + ") REPLACE(*YES)";
	boolean ok = commandCaller.execute(command);

	if(!ok)
	{
    	    ui.logError("Restoring "
			+ authority
			+ " access failed: ",
		      	commandCaller.getMessageList());
	}
    	
    	return ok;
    }

    /**
     * Compiles the uploaded member into the collect user's library with public authority *USE. It
     * must follow createUisAccessSource, whose member it reads.
     */
    private boolean compileUisAccessProgram(CommandCaller commandCaller)
    {
    	ui.logMessage("Compiling exit program "
		    + creds.getCollectUserName()
		    + "/" + ACCESS_PROGRAM + ".");
	
	String command = "CRTCLPGM" 
			   + " PGM(" + creds.getCollectUserName() + "/" + ACCESS_PROGRAM + ")" 
			   + " SRCFILE(" + creds.getCollectUserName() + "/CONSULCL)" 
			   + " SRCMBR(" + ACCESS_PROGRAM + ")" 
		       	   + " AUT(*USE) " 
		       	   + "TEXT('Program to allow read on USRPRFs to "
		       	   + creds.getCollectUserName() + "')"; 

	boolean ok = commandCaller.execute(command);
    
	if(!ok)
	{
    	   ui.logError("Compiling exit program failed: ",
		     commandCaller.getMessageList());
	}
    
	return ok;
    }
    
    
    /**
     * Picks the entry keyed by the upper-cased user name, a slash and ACCESS_PROGRAM. It returns
     * null both when that program is not registered and when the query failed, so callers cannot
     * tell the two apart.
     */
    private Set queryExitPrograms(AS400 as400, String userName)
    {
	Map exitPrograms = queryExitPrograms(as400);
	Set exitProgramNumbers = null;

	if(exitPrograms != null)
	{
	    exitProgramNumbers = (Set)exitPrograms.get(userName.toUpperCase() + "/" + ACCESS_PROGRAM);
	}
    	else
    	{
    	    ui.logWarning("An error occured while querying the current exit programs of create user profile.");
    	}
    
	return exitProgramNumbers;
    }

    
    // Maps LIBRARY/PROGRAM of each exit program on the create profile exit point
    // to its program numbers; null when the query failed.
    private Map queryExitPrograms(AS400 as400)
    {
	// Pages through QUSRTVEI with an 8192-byte receiver until the returned continuation handle is
	// blank. Entries from all pages collect into one map, and each key holds a set because one
	// program can hold several program numbers.
	boolean ok = true;
	Map exitProgramsForUser = new HashMap();
	// A blank handle requests the first page, and each reply overwrites it with the handle for the
	// next page.
	String continueKey = "                ";
	boolean done = false;

	while(!done && ok)
	{
	    // Caller and parameters are rebuilt each pass because the current continuation handle is
	    // baked into the first parameter's input bytes.
	    ProgramCaller programCaller = new ProgramCaller(as400);
	    int ccsid = as400.getCcsid();
	    byte[] errorCode = new byte[4];
	    BinaryConverter.intToByteArray(0, errorCode, 0);

	    
	    // The order is the continuation handle, the receiver and its length, format EXTI0200, the
	    // exit point, the point format and a program-number argument. After those come the
	    // error-code parameters, and the ninth is the one parseErrorMessage reads.
	    ProgramParameter[] inputParameters =
	    {
		new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE,
				     new AS400Text(16, as400).toBytes(continueKey)),
		new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, 8192),
		new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE,
				     BinaryConverter.intToByteArray(8192)),
		new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE,
				     new AS400Text(8, as400).toBytes("EXTI0200")),
		new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE,
				     new AS400Text(20, as400).toBytes("QIBM_QSY_CRT_PROFILE")),
		new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE,
				     new AS400Text(8, as400).toBytes("CRTP0100")),
		new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE,
				    BinaryConverter.intToByteArray(-1)),
		new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, errorCode),
		new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE,
				     new AS400Text(Collect.ERRORRECEIVESIZE).toBytes(""), Collect.ERRORRECEIVESIZE)
	    };

    	        ui.logMessage("Querying the exit programs for create user profile.");
	    ok = programCaller.execute("/QSYS.LIB/QUSRTVEI.PGM", inputParameters);

	    if(ok)
	    {
		// A call can succeed at the transport level yet report an API error in the ninth
		// parameter; any parsed message ends paging and the whole map is discarded.
		String errorMessage
					= Collect.parseErrorMessage(Collect.ERRC0100,
							  inputParameters[8].getOutputData(),
							  as400.getCcsid());
		if(errorMessage != null)
    		{
	    		ui.logError("Unable to query the exit programs for create user profile due to problems with running the call "
						    + errorMessage + ".");
	    		ok = false;
		}
    		else
    		{
		    CharConverter charConverter = null;
	  
		    try
		    {
			// Uses the job CCSID read at the top of the pass; if it is unsupported, paging ends
			// with failure.
			charConverter = new CharConverter(ccsid);
		    }
		    catch (UnsupportedEncodingException uee)
		    {
			ui.logError("Unable to query the exit programs due to an unsupported CCSID "
						  + ccsid + " (" + uee.getMessage() + ").");
	    		ok = false;
	    		done = true;
	   }

		   if(charConverter != null)
	   	   {
	   		byte[] outputData = inputParameters[1].getOutputData();
			// Receiver bytes 8 to 23 hold the next continuation handle, and a blank handle marks
			// the last page.
			continueKey = charConverter.byteArrayToString(outputData, 8, 16);

			done = continueKey.trim().equals("");
	   		// Offset to the first entry and the entry count for this page. Each entry starts with
	   		// the offset of the next, so the loop follows those links rather than assuming a fixed
	   		// entry size.
	   		int dataOffset = BinaryConverter.byteArrayToInt(outputData, 24);
	   		int dataNr = BinaryConverter.byteArrayToInt(outputData, 28);
	   
		   	for(int i = 0; i < dataNr; i++)
			{
				int nextDataOffset = BinaryConverter.byteArrayToInt(outputData, dataOffset);
				// Within an entry, the program number is at +36, the 10-character name at +40 and
				// the library at +50. Trimmed and joined, library COLL and name X give the key
				// COLL/X.
				int exitProgramNumber = BinaryConverter.byteArrayToInt(outputData, dataOffset + 36);
				String exitProgramName = charConverter.byteArrayToString(outputData, dataOffset + 40, 10);
				String exitProgramLibrary = charConverter.byteArrayToString(outputData, dataOffset + 50, 10);
				String fullExitName = exitProgramLibrary.trim() + "/" + exitProgramName.trim();
				Set exitProgramNumbers = (Set)exitProgramsForUser.get(fullExitName);

				// A repeated number for the same program collapses in the HashSet.
				if(exitProgramNumbers == null)
				{
					exitProgramNumbers = new HashSet();
					exitProgramNumbers.add(new Integer(exitProgramNumber));
					exitProgramsForUser.put(fullExitName, exitProgramNumbers);
				}
				else
				{
					exitProgramNumbers.add(new Integer(exitProgramNumber));
				}
	    
				dataOffset = nextDataOffset;
			}
	   	   }
    		}
	    }
	    else
	    {
		ui.logError("Unable to query the exit programs due to: ",
				  programCaller.getMessageList());
	    }
	}

	// A failure on any page yields null, even after earlier pages were read.
	return ok ? exitProgramsForUser : null;
    }

}
