package nl.cyrofen.iseries.validator;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.IFSJavaFile;
import com.ibm.as400.access.User;

import nl.cyrofen.iseries.collect.CommandCaller;

/**
 *  Handles the creation and deletion of the USERNAME used for collecting the
 *  audit journal.
 */
public class ManageCollectUser
{
  //The ui to propagate messages to
  private ISeriesValidatorUI ui;

  //The credentials to use (i.e. the users to create)
  private Credentials creds;

  /**
   * Indicates that no quota is given.
   */
  public static final int NOQUOTA = -2;

  /**
   * Indicates that the quota setting could not be parsed.
   * It must be specified in GB.
   */
  public static final int INVALIDQUOTA = -1;

  /**
   * Createa a new instance of this class, to be used
   * for (de)provisioning the USERID on the iSeries.
   *
   * @param creds the credentials to use
   * @param ui the ui to propagate messages to
   */
  ManageCollectUser(Credentials creds, ISeriesValidatorUI ui)
  {
    this.creds = creds;
    this.ui = ui;
  }

  /**
   * Creates the USERNAME profile on the iSeries machine. It does
   * not matter if the profile already exist, and it is assumed then
   * the password is OK.
   *
   * When quotaGb is between 1 and 2047 the limit is set to that value,
   * otherwise it is set to the maximum. For an existing profile the quota
   * is updated, unless it may be a system user.
   *
   * The USERNAME library is also created, if it does not exist.
   *
   * @param quotaGb the maximum amount of harddisk space to allocate
   *      to this user
   * @return true if the setup was successful
   */
  boolean createCollectUser(int quotaGb)
  {
    AS400 as400 =
	    new AS400(creds.getHostName(), creds.getAdminUserName(),new String(creds.getAdminPassword()));
    CommandCaller caller = new CommandCaller(as400);
    String collectUserName = creds.getCollectUserName();

    // Each later step runs only when all earlier ones succeeded, because && short-circuits; the
    // first failure skips the rest and the error message below is logged.
    boolean done = createProfile(caller, collectUserName, new String(creds.getCollectPassword()), quotaGb);

    // The library has the same name as the profile, and it is created after the profile because
    // CHGOWN below makes that profile its owner, so the profile must already exist.
    done = done && createUserLib(caller, collectUserName);

    done = done && giveAccessAuditJournal(caller, collectUserName, creds.getAuditLib());

    // The connection is closed on both the success and the failure path. An exception thrown by a
    // step would skip the disconnect.
    done = done && allowJournalRotate(caller, collectUserName);

    if (done)
    {
      ui.logMessage("The user " + collectUserName +
                      " is available to be used for collecting.");
    }
    else
    {
      ui.logError("The user " + collectUserName +
                 " is not available for collecting.");
      done = false;
    }
    as400.disconnectAllServices();
    return done;
  }

  /**
   * Creates the USERNAME library, if needed.
   *
   * @param caller who to command to use for asking the iSeries machine
   * @param libName the name of library to create
   * @return true if the library was created successfully. Errors are
   *      handled (displayed).
   */
  private boolean createUserLib(CommandCaller caller, String libName)
  {
    IFSJavaFile collectUserLib =
	    new IFSJavaFile(caller.getJob().getSystem(), "/QSYS.LIB/" + libName + ".LIB");

    if (collectUserLib.exists())
    {
      ui.logMessage("Library " + libName + " already exists.");
    }
    else
    {
      boolean done = caller.execute("crtlib " + libName);
      if (!done)
      {
        ui.logMessage("Unable to create library " + libName +
                           " for user " + libName + ".");
        printError(caller);
        return false;
      }
      else
      {
        ui.logMessage("Created library " + libName + " for user " +
                           libName + ".");
      }
    }

    // Ownership and *PUBLIC exclusion are applied even when the library already existed, so an
    // existing library is brought to the same state as a new one.
    boolean done = caller.execute("CHGOWN OBJ('/QSYS.LIB/" + libName + ".LIB') NEWOWN(" + libName + ")");

    if (!done)
    {
      ui.logMessage("Unable to make " + libName + " owner of library " +
                         libName + ".");
      printError(caller);
      return false;
    }
    else
    {
      ui.logMessage("Changed owner of library " + libName + " to " + libName + ".");
    }

    // Runs only after the owner change, so the owner keeps access while everyone else is shut out.
    done = caller.execute("CHGAUT OBJ('/QSYS.LIB/" + libName + ".LIB') USER(*PUBLIC) DTAAUT(*EXCLUDE) OBJAUT(*NONE)");

    if (!done)
    {
      ui.logMessage("Unable exclude *PUBLIC for library " + libName + ".");
      printError(caller);
      return false;
    }
    else
    {
      ui.logMessage("Exclude *PUBLIC for library " + libName + ".");
    }
    return true;
  }

  /**
   * Creates the 'collect user' profile, if needed.
   * If it already exist, the quota is updated (unless the name may be a
   * system user), otherwise a new profile is created.
   * When an error occurs it is handled (displayed).
   *
   * @param caller who to command to use for asking the iSeries machine
   * @param userName the name of the profile to create
   * @param password the password to assign to the USERNAME
   * @param quotaGb the maximum amount of harddisk space to allocate
   *      to this user; values outside 1..2047 mean no limit,
   *      a warning is shown unless it is NOQUOTA.
   * @return true if the profile exists and was created successfully
   */
  private boolean createProfile(CommandCaller caller, String userName,
                                  String password, int quotaGb)
  {
    IFSJavaFile collectUserProfile =
	    new IFSJavaFile(caller.getJob().getSystem(), "/QSYS.LIB/" + userName + ".USRPRF");

    String maxStg;

    //determine the maximum amount of space
    if (quotaGb > 0 && quotaGb < 2048)
    {
      // Converts GB to KB in long arithmetic, for example 5 GB gives MAXSTG(5242880).
      maxStg = "MAXSTG(" + (quotaGb * 1024L * 1024L) + ") ";
    }
    else
    {
      // NOQUOTA means the caller gave no quota, so it falls back to *NOMAX without a warning. Any
      // other value outside 1..2047 is reported first.
      if(quotaGb != ManageCollectUser.NOQUOTA){
       if (quotaGb <= 0){
         ui.logWarning( "Set quota to *NOMAX because " + quotaGb + " GB is an incorrect value for the user quota.");
       }else{
         ui.logWarning( "Set quota to *NOMAX because " + quotaGb + " GB is more than the iSeries maximum.");
       }
      }

      maxStg = "MAXSTG(*NOMAX) ";
    }

    if (collectUserProfile.exists())
    {
      ui.logWarning("Userprofile " + userName + " already exist. " +
                    "Make sure the password will never expire.");
      if (!maxStg.equals(""))
      {
        boolean done;
        // Names starting with Q (in any case) are treated as possible system profiles. They are
        // left untouched, and this still counts as success.
        if(userName.toUpperCase().startsWith("Q")){
          ui.logWarning("Did not update the quota for system user "+userName );
          done = true;
        }else{
          done = caller.execute("CHGUSRPRF  USRPRF(" + userName + ") " + maxStg);
          if (done)
          {
            ui.logMessage("Successfully updated the quota for user " +
                               userName + " to " + quotaGb + " GB.");
          }
          else
          {
            ui.logWarning("Unable to update the quota for user " +
                               userName + " to " + quotaGb + " GB.");
            printError(caller);
          }
        }
        return done;
      }
      return true;
    }
    else
    {
      // The profile name is upper-cased here and is also used as the current library, matching the
      // library that createUserLib creates afterwards.
      boolean done = caller.execute(
	      "CRTUSRPRF USRPRF(" + userName.toUpperCase() + ") " +      //name
	      "PASSWORD(" + password + ") " +              //password
        "PWDEXP(*NO) " +                               //no expiry date
	      "STATUS(*ENABLED) " +                          //make user enabled
	      "CURLIB(" + userName.toUpperCase() + ") " +                //current lib
        "INLPGM(*NONE) " +                             //initial program
        "PWDEXPITV(*NOMAX) " +                         //no expiry intervals
	      maxStg +
	      "TEXT('Created by Insight iSeries Validator tool')"
	      );                                                         //text

      if (!done)
      {
        ui.logWarning("Unable to create a userprofile for " + userName + ".");
        printError(caller);
        return false;
      }

      ui.logMessage("Created a userprofile for " + userName + ".");
      return true;
    }
  }

  /**
   * Gives the USERNAME access to the audit journal and the audit library.
   *
   * @param caller who to command to use for asking the iSeries machine
   * @param userName the name of the profile to give access to (if any)
   * @param auditLib the audit library to give access to
   * @return true if access was given successfully
   */
  private boolean giveAccessAuditJournal(CommandCaller caller, String userName, String auditLib)
  {
    // false as soon as one of the commands fails
    boolean done = true;

    if (!caller.execute("CHGAUT OBJ('/QSYS.LIB/QAUDJRN.JRN') " +
                          "USER(" + userName + ") " +
                          "DTAAUT(*RWX) OBJAUT(*OBJEXIST *OBJMGT *OBJALTER)"))
    {
      ui.logMessage("Unable to give authority on QAUDJRN to " +
                         userName + ".");
      printError(caller);
      done = false;
    }
    else
    {
      ui.logMessage("Give authority on QAUDJRN to " + userName + ".");
    }

    // Grants rights on the library object itself. The next command uses '*' to cover the objects
    // inside it.
    if (!caller.execute("CHGAUT OBJ('/QSYS.LIB/" + auditLib + ".LIB/') USER(" + userName + ") DTAAUT(*RWX) OBJAUT(*OBJMGT *OBJEXIST)"))
    {
      ui.logMessage("CHGAUT OBJ('/QSYS.LIB/" + auditLib + ".LIB/') USER(" + userName + ") DTAAUT(*RWX) OBJAUT(*OBJMGT *OBJEXIST)");
      ui.logMessage("Unable to give authority on " + auditLib + " to " + userName + ".");
      printError(caller);
      done = false;
    }
    else
    {
      ui.logMessage("Give authority on library " + auditLib + " to " + userName + ".");
    }

    if (!caller.execute("CHGAUT OBJ('/QSYS.LIB/" + auditLib + ".LIB/*') USER(" + userName + ") DTAAUT(*RWX) OBJAUT(*OBJMGT *OBJEXIST)"))
    {
      ui.logMessage("Unable to give authority on objects in " + auditLib + " to " + userName + ".");
      printError(caller);
      done = false;
    }
    else
    {
      ui.logMessage("Give authority on objects in library " + auditLib + " to " + userName + ".");
    }

    return done;
  }

  /**
   *  gives the USERNAME access to execute the chgjrn command.
   */
  private boolean allowJournalRotate(CommandCaller caller, String userName)
  {
	  // *RX lets the user run CHGJRN. OBJAUT(*NONE) gives no rights to manage the command object.
	  boolean done = caller.execute("CHGAUT OBJ('/QSYS.LIB/CHGJRN.CMD') USER(" + userName + ") DTAAUT(*RX) OBJAUT(*NONE)");

	  if (!done)
	  {
		  ui.logMessage("Unable to give authority on CHGJRN to " + userName + ".");
		  printError(caller);
	  }
	  else
	  {
		  ui.logMessage("Give authority to execute CHGJRN to " + userName + ".");
	  }

	  return done;
  }

  /**
   * Removes the user USERNAME from the iSeries machine . The user is not
   * deleted is delete is false.
   *
   * @param delete if true delete the user, if false do nothing
   *      and always return a positive result
   * @return true if the the USERNAME does not exist, or was deleted
   */
  boolean deleteCollectUser(boolean delete)
  {
    // Stays false when the user exists but delete is false, so the manual command below is still
    // shown.
    boolean done = false;
    String collectUserName = creds.getCollectUserName();

	  // Profiles starting with Q are never deleted. This is a failure only when deletion was
	  // actually requested.
	  if (collectUserName.toUpperCase().startsWith("Q"))
	  {
		  if (delete)
		  {
			  ui.logError("The user name " + collectUserName + " may be a system user, " +
					  "the user will not be deleted.");
			  return false;
		  }

		  return true;
	  }

    AS400 as400 =
	    new AS400(creds.getHostName(), creds.getAdminUserName(),
		      new String(creds.getAdminPassword()));
    CommandCaller caller = new CommandCaller(as400);

    //check if the user exists
    boolean exists;
    try
    {
      exists = new User(as400, collectUserName).exists();

      //its already done!
      if(!exists){
        ui.logWarning("Warning: could not delete the collect user " +
                            collectUserName + ", it does not exist.");
        done = true;
      }

    }
    catch (Exception e)
    {
		  //something went wrong, assume existance so the user is deleted if needed
		  exists = true;
		  ui.logWarning(
			  "Unable to determine whether the user exists (" + e.getMessage() + ")," +
				  " assuming that is exists.");
    }

    if (exists && delete)
    {
      // OWNOBJOPT(*DLT) also deletes the objects this profile owns, including the library that
      // createUserLib made it owner of.
      done = caller.execute("DLTUSRPRF USRPRF(" + collectUserName +
                                ") OWNOBJOPT(*DLT)");
      if (!done)
      {
        ui.logError("Unable to delete the user " + collectUserName + ".", caller.getMessageList());
        printError(caller);
      }
      else
      {
        ui.logMessage("The user " + collectUserName + " is succesfully deleted.");
      }
    }else if(!delete){
      ui.logMessage("The user " + collectUserName + " is not deleted.");
    }

    if(!done){
      ui.logMessage("The following command may be used on the iSeries machine to do it manually:");
      ui.logMessage("  DLTUSRPRF USRPRF(" + collectUserName + ") OWNOBJOPT(*DLT)");
    }

    as400.disconnectAllServices();

	  // With delete false the result is always true, even if the user still exists.
	  if (delete && !done)
	  {
		  return false;
	  }

    return true;
  }

  /**
   * Prints the message list of the caller, if any.
   */
  private void printError(CommandCaller caller)
  {
    // A null message list logs nothing, not even the "Reason:" header.
    String [] messages = caller.getMessageList();
    if (messages != null)
    {
      ui.logWarning("Reason:");
      for (int i = 0; i < messages.length; i++)
      {
        ui.logWarning("  " + messages[i]);
      }
    }
  }
}
