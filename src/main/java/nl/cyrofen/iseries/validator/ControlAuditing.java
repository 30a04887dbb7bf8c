package nl.cyrofen.iseries.validator;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.IFSJavaFile;

import java.io.IOException;

import nl.cyrofen.cea.logging.SimpleLogger;
import nl.cyrofen.iseries.collect.CommandCaller;

/**
 * Control the i5 auditing for given iSeries system.
 */
public final class ControlAuditing
{

    /** Default private constructor to prevent instantiation. */
    private ControlAuditing()
    {}

    /**
     * Check the existence of the object/path corresponding with the checkPath. If it does not exist it
     * is created by executing the given command. The task is performed on the given commandcaller.
     *
     * @param caller The caller instance to execute the command on.
     * @param ui     The main UI instance.
     * @param path   The path to check and create if needed.
     * @param cmd    The command to create the path.
     * @param msg    Description of the object, used in the log messages.
     * @return true is the path exists after executing the command, otherwise false if not created.
     */
    private static boolean createObject(final CommandCaller caller, final ISeriesValidatorUI ui, final String path, final String cmd,
            final String msg)
    {
        // Existence or successful creation both yield true; the caller cannot tell which happened.
        boolean result;
        IFSJavaFile check;

        check = new IFSJavaFile(caller.getJob().getSystem(),  path);
        result = check.exists();
        if (result)
        {
            // An object that already exists counts as success, so a rerun continues with the next
            // object instead of stopping.
            ui.logWarning("Unable to create " + msg + " because it already exists");
        }
        else
        {
            if (!caller.execute(cmd))
            {
                ui.logError("Unable to create " + msg + " for auditing.");
            }
            else
            {
                ui.logMessage("Created " + msg);
                result = true;
            }
        }
        return result;
    }

    /**
     * Enable auditing on the system.
     *
     * @param credentials Credentials to use on the system.
     * @param ui          The source of the events.
     * @param collectUser Configure auditing with a collect user?
     * @param enableUis   Add the UIS exit program?
     * @param quotaGb     The quota in GB of the collect user, only used when collectUser is true.
     */
    public static void enableAuditing(final Credentials credentials, final ISeriesValidatorUI ui, final boolean collectUser, final boolean enableUis, final int quotaGb)
    {
        AS400 system;
        ConnectionProperties properties;
        CommandCaller caller;

        ui.setBusy(true);
        ui.clearLog();
        ui.logMessage("Enabling auditing on " + credentials.getHostName() + ".");
        properties = new ConnectionProperties(ui, new SimpleLogger(System.out));
        properties.setAvailable(true, CheckISeries.TYPEREMOTECOMMAND, false);
        properties.setAvailable(true, CheckISeries.TYPEREMOTECOMMAND, true);
        system = properties.connection(credentials.getHostName(), credentials.getAdminUserName(), credentials.getAdminPassword());
        if (system == null)
        {
            ui.logError("Unable to logon to " + credentials.getHostName() + " as " + credentials.getAdminUserName() + ", auditing not enabled (" + properties.getErrorMsg() + ").");
            ui.setBusy(false);
            return;
        }
        caller = new CommandCaller(system);
        boolean ok;
        String libName = credentials.getAuditLib();

        // A successful CHGJRN is taken as proof that QAUDJRN already exists; any failure of it,
        // for whatever reason, leads to creating the library, receiver and journal below.
        if (!caller.execute("CHGJRN QSYS/QAUDJRN"))
        {
            // Order matters: the journal refers to receiver AUDAAA, which lives in the audit
            // library, so each step runs only if the one before it exists or was created. For
            // libName AUDLIB the checked path is "/QSYS.LIB/AUDLIB.LIB".
            ok = createObject(caller, ui, "/QSYS.LIB/" + libName + ".LIB", "crtlib " + libName + " aut(*EXCLUDE)", "library " + libName);
            if (ok)
            {
                ok = createObject(caller, ui, "/QSYS.LIB/" + libName + ".LIB/AUDAAA.JRNRCV", "CRTJRNRCV JRNRCV(" + libName + "/AUDAAA) AUT(*EXCLUDE) TEXT('Auditing Journal Receiver')",
                        "journal receiver " + libName + "/AUDAAA");
            }
            if (ok)
            {
                ok = createObject(caller, ui, "/QSYS.LIB/QAUDJRN.JRN", "CRTJRN JRN(QSYS/QAUDJRN) JRNRCV(" + libName + "/AUDAAA) AUT(*EXCLUDE) TEXT('Auditing Journal')", "journal QSYS/QAUDJRN");
            }
        }
        else
        {
            ui.logWarning("The journal QAUDJRN already exists, did not change it. Assuming the journal receivers are stored in library AUDITLIB.");
            ok = true;
        }
        // A failed journal setup stops here, so the system values, collect user and UIS exit
        // program are left unchanged; the connection is still released before returning.
        if (!ok)
        {
            properties.disableConnection(credentials.getHostName(), credentials.getAdminUserName());
            ui.setBusy(false);
            return;
        }
        // A failed system value is recorded in ok but does not stop the next one, so both QAUDLVL
        // and QAUDCTL are always attempted.
        if (!caller.execute("CHGSYSVAL SYSVAL(QAUDLVL) VALUE('*AUTFAIL *DELETE *SECURITY *JOBDTA *PGMADP')"))
        {
            ui.logError("Unable to set QAUDLVL to the Consul recommended values.");
            ok = false;
        }
        else
        {
            ui.logMessage("Set QAUDLVL to the Consul recommended values.");
        }
        if (!caller.execute("CHGSYSVAL SYSVAL(QAUDCTL) VALUE('*AUDLVL *OBJAUD')"))
        {
            ui.logError("Unable to set QAUDCTL to *AUDLVL *OBJAUD.");
            ok = false;
        }
        else
        {
            ui.logMessage("Set QAUDCTL to the Consul recommended values.");
        }
        if (collectUser)
        {
            ManageCollectUser collectUserManager = new ManageCollectUser(credentials, ui);

            // Short-circuit: the collect user is only created when every earlier step succeeded.
            ok = ok && collectUserManager.createCollectUser(quotaGb);
        }
        if (enableUis)
        {
            ControlUis control = new ControlUis(credentials, ui);

            // Skipped, like the collect user, once ok is false, so no exit program is added to a
            // partly configured system.
            ok = ok && control.addUisExitProgram(properties, caller);
        }
        properties.disableConnection(credentials.getHostName(), credentials.getAdminUserName());
        if (ok)
        {
            ui.logSuccess("The machine " + credentials.getHostName() + " is configured for" + " collecting");
        }
        else
        {
            ui.logError("Problems occurred while configuring auditing on the machine " + credentials.getHostName() + ".");
        }
        ui.setBusy(false);
    }

    /**
     * Remove the previously configured auditing stuff from the iSeries system.
     *
     * @param credentials Credentials to use on the system.
     * @param ui          Event source.
     * @param deleteLib   Remove audit library too?
     * @param deleteUser  Remove the collect user?
     */
    public static void disableAuditing(final Credentials credentials, final ISeriesValidatorUI ui, final boolean deleteLib, final boolean deleteUser)
    {
        boolean ok, allOk;
        AS400 system;
        ConnectionProperties properties;
        CommandCaller caller;

        ui.clearLog();
        ui.logMessage("Disabling auditing on " + credentials.getHostName() + ".");
        ui.setBusy(true);
        properties = new ConnectionProperties(ui, new SimpleLogger(System.out));
        properties.setAvailable(true, CheckISeries.TYPEREMOTECOMMAND, false);
        properties.setAvailable(true, CheckISeries.TYPEREMOTECOMMAND, true);
        system = properties.connection(credentials.getHostName(), credentials.getAdminUserName(), credentials.getAdminPassword());
        if (system == null)
        {
            ui.logError("Unable to logon to " + credentials.getHostName() + " as " + credentials.getAdminUserName() + ", auditing not disabled.");
            ui.setBusy(false);
            return;
        }
        allOk = true;
        caller = new CommandCaller(system);
        // QAUDCTL must be *NONE before QAUDJRN can be deleted, so the journal is only touched when
        // this succeeds.
        if (!caller.execute("CHGSYSVAL SYSVAL(QAUDCTL) VALUE('*NONE')"))
        {
            ui.logError("Unable to set QAUDCTL to *NONE.");
            allOk = false;
        }
        else
        {
            ui.logMessage("Set QAUDCTL to *NONE to be able to delete QAUDJRN.");
        }
        if (allOk)
        {
            IFSJavaFile check;

            check = new IFSJavaFile(caller.getJob().getSystem(), "/QSYS.LIB/QAUDJRN.JRN");
            ok = check.exists();
            if (!ok)
            {
                // A journal that is already gone is only a warning and leaves allOk unchanged.
                ui.logWarning("Warning: could not delete journal QSYS/QAUDJRN, it does not exist.");
            }
            else
            {
                if (!caller.execute("DLTJRN JRN(QSYS/QAUDJRN)"))
                {
                    ui.logError("Unable to delete journal QSYS/QAUDJRN.");
                    allOk = false;
                }
                else
                {
                    ui.logMessage("Deleted journal QSYS/QAUDJRN.");
                }
            }
        }
        // Unlike enableAuditing, the library, UIS and user steps each run even after an earlier
        // failure; their results are only combined afterwards, so cleanup goes as far as it can.
        ok = deleteAuditLib(credentials, ui, deleteLib, caller);
        allOk = allOk && ok;
        ControlUis control = new ControlUis(credentials, ui);

        ok = control.removeUisExitProgram(properties, caller);
        allOk = allOk && ok;
        ManageCollectUser collectMgr = new ManageCollectUser(credentials, ui);

        ok = collectMgr.deleteCollectUser(deleteUser);
        allOk = allOk && ok;
        if (allOk)
        {
            ui.logSuccess("Auditing is disabled on the machine " + credentials.getHostName() + ".");
        }
        else
        {
            ui.logError("Problems occurred while disabling auditing on the machine " + credentials.getHostName() + ".");
        }
        ui.setBusy(false);
        // The connection is released on every path that got past the logon.
        properties.disableConnection(credentials.getHostName(), credentials.getAdminUserName());
    }

    /**
     * Delete the auditing library, or log messages as advise.
     *
     * @param credentials Credentials and audit lib name.
     * @param ui          Event source.
     * @param deleteLib   If true, try to delete.
     * @param caller      The command caller on the system.
     * @return True if ok.
     */
    private static boolean deleteAuditLib(final Credentials credentials, final ISeriesValidatorUI ui, final boolean deleteLib, final CommandCaller caller)
    {
        boolean result;
        String libName;

        // Starts false so that, when deleteLib is false, the manual-cleanup hints below are
        // logged.
        result = false;
        libName = credentials.getAuditLib();
        if (deleteLib)
        {
            boolean ok;
            ok = true;
            try
            {
                IFSFile libFile = new IFSFile(caller.getJob().getSystem(), "/QSYS.LIB/" + libName + ".LIB");

                if (libFile.exists())
                {
                    if (libFile.enumerateFiles().hasMoreElements()) // empty lib can be deleted without receivers
                    {
                        // AUD* matches receiver AUDAAA created by enableAuditing; *IGNINQMSG keeps
                        // the deletion from stopping on an inquiry message.
                        if (!caller.execute("DLTJRNRCV JRNRCV(" + libName + "/AUD*) DLTOPT(*IGNINQMSG)"))
                        {
                            ui.logError("Unable to delete journal receivers from " + libName + ".", caller.getMessageList());
                            ok = false;
                        }
                    }
                    if (ok)
                    {
                        if (!caller.execute("DLTLIB LIB(" + libName + ")"))
                        {
                            ui.logError("Unable to delete library " + libName + ".", caller.getMessageList());
                            ok = false;
                        }
                    }
                }
                else
                {
                    ui.logWarning("Warning: could not delete the library " + libName + ", it does not exist.");
                    // A library that is already gone is treated as deleted.
                    ok = true;
                }
            }
            catch (IOException e)
            {
                ui.logError("Unexpected error while deleting the library " + libName + " (" + e.getMessage() + ").");
                ok = false;
            }
            result = ok;
        }
        // The hints are logged both when deletion was declined and when it failed; only a failure
        // is logged as an error.
        if (!result)
        {
            if (deleteLib)
            {
                ui.logError("Library " + libName + " is not deleted.");
            }
            else
            {
                ui.logMessage("Library " + libName + " is not deleted.");
            }
            ui.logMessage("The following commands may be used to empty the library and delete the library manually:");
            ui.logMessage("  DLTJRNRCV JRNRCV(" + libName + "/AUD*) " + "DLTOPT(*IGNINQMSG)");
            ui.logMessage("  DLTLIB LIB(" + libName + ")");
        }
        else
        {
            ui.logMessage("Library " + libName + " is deleted.");
        }
        // Declining deletion is not a failure: deleteLib false gives true, deleteLib true gives
        // the outcome of the attempt.
        return (!deleteLib) || result;
    }

}
