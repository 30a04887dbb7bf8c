/*
 * Checks the text SimpleUISBuilder writes: users under [SourceAspects] and groups under
 * [SourceGroup], each matched by logon name.
 */
package nl.cyrofen.iseries.collect;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Test;

public class SimpleUISBuilderTest {

    @Test
    public void writesUsersAndGroupsWithTheirLogonNames() throws Exception {
        SimpleUISBuilder builder = new SimpleUISBuilder();
        builder.addUser("Jan \"JJ\" Jansen", "JANSEN");
        builder.addUser("Jan \"JJ\" Jansen", "JJ");
        builder.makeMemberOf("AUDITORS", Arrays.asList(new String[] {"JANSEN"}));
        StringWriter out = new StringWriter();
        builder.write(out);
        // Two logon names for one full name share a single full_name line, and double quotes
        // inside the name become single quotes.
        assertEquals("[SourceAspects]\n"
                + "full_name = \"Jan 'JJ' Jansen\"\n"
                + "{\n   match logonname \"JANSEN\"\n}\n"
                + "{\n   match logonname \"JJ\"\n}\n"
                + "[SourceGroup]\n"
                + "\"AUDITORS\"\n"
                + "{\n   match logonname \"JANSEN\"\n}\n", out.toString());
    }
}
