package nl.cyrofen.iseries.collect;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

/**
 * Interface for a classes that can build Unix Identity Service
 * accounts and groups. UIS is a single sign on for unix and windows
 * platforms.
 */
public interface UISBuilder {
    /**
     * Adds a new UIS user and group from the given users. Both the
     * group as the user will have the same name.
     *
     * @param user the user to add a UIS group and account for
     * @param password the password of the user, which may be empty or
     * <tt>null</tt>.
     */
    void addUser(String user, String password);

    /**
     * Adds a new group to every user in the list of given users.
     *
     * @param label the label of the group, which will be the same on
     * every account.
     * @param users a list containing the usernames of all the users
     * the group needs to be added to.
     */
    void makeMemberOf(String label, Collection users);

    /**
     * Writes the UIS (Unix Identity Service) information to the given
     * <tt>Writer</tt>.
     *
     * @param result the <tt>Writer</tt> to write the UIS information
     * to.
     *
     * @throws IOException if an error occurs
     */
    void write(Writer result) throws IOException;
}
