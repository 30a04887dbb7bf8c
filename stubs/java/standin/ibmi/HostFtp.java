/*
 * Starts an Apache FtpServer with one listener on port 21, using explicit TLS from a PKCS12
 * keystore, and a case-insensitive native file system. Its users come from the shared HostState
 * profile map, which is read under a lock on the HostState object. A sign-on upper-cases the name
 * and checks the password against the profile. getUserByName then builds a new user with write
 * permission and home at the root folder. Profiles cannot be created or deleted through FTP.
 */
package standin.ibmi;

import java.io.File;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Part of the IBM i stand-in host (not IBM code): its FTP server on port 21,
 * Apache FtpServer with AUTH TLS, passive and active, signing on with the
 * host's profiles. Home is "/", a case-insensitive view of the root folder,
 * so FTP serves the same bytes as the object tree. SITE (IBM i's TRIMSPACES
 * and the like) is answered 200.
 */
class HostFtp {

    static FtpServer start(HostState state, File keyStore, String password) throws FtpException {
        FtpServerFactory server = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(21);
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keyStore);
        ssl.setKeystorePassword(password);
        ssl.setKeystoreType("PKCS12");
        listener.setSslConfiguration(ssl.createSslConfiguration());
        listener.setImplicitSsl(false);
        server.addListener("default", listener.createListener());
        server.setUserManager(new Profiles(state));
        NativeFileSystemFactory files = new NativeFileSystemFactory();
        files.setCaseInsensitive(true);
        server.setFileSystem(files);
        CommandFactoryFactory commands = new CommandFactoryFactory();
        commands.addCommand("SITE", (session, context, request) -> {
            session.resetState();
            session.write(new DefaultFtpReply(200, "SITE " + request.getArgument() + " accepted."));
        });
        server.setCommandFactory(commands.createCommandFactory());
        FtpServer ftp = server.createServer();
        ftp.start();
        return ftp;
    }

    /** The host's user profiles as FTP users; passwords are not case sensitive. */
    private static class Profiles implements UserManager {
        private final HostState state;

        Profiles(HostState state) {
            this.state = state;
        }

        public User getUserByName(String name) {
            synchronized (state) {
                if (!state.profiles.containsKey(name.toUpperCase())) {
                    return null;
                }
            }
            BaseUser user = new BaseUser();
            user.setName(name.toUpperCase());
            user.setHomeDirectory(state.root.getPath());
            user.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(0, 0),
                    new TransferRatePermission(0, 0)));
            return user;
        }

        public User authenticate(Authentication authentication) throws AuthenticationFailedException {
            if (authentication instanceof UsernamePasswordAuthentication) {
                UsernamePasswordAuthentication login = (UsernamePasswordAuthentication) authentication;
                synchronized (state) {
                    HostState.Profile profile = state.profiles.get(login.getUsername().toUpperCase());
                    if (profile != null && profile.password != null && profile.password.equalsIgnoreCase(login.getPassword())) {
                        return getUserByName(login.getUsername());
                    }
                }
            }
            throw new AuthenticationFailedException("Sign-on refused");
        }

        public String[] getAllUserNames() {
            synchronized (state) {
                return state.profiles.keySet().toArray(new String[0]);
            }
        }

        public void delete(String name) {
            throw new UnsupportedOperationException("profiles are deleted with DLTUSRPRF");
        }

        public void save(User user) {
            throw new UnsupportedOperationException("profiles are created with CRTUSRPRF");
        }

        public boolean doesExist(String name) {
            return getUserByName(name) != null;
        }

        public String getAdminName() {
            return "QSECOFR";
        }

        public boolean isAdmin(String name) {
            return "QSECOFR".equalsIgnoreCase(name);
        }
    }
}
