package nl.cyrofen.iseries.collect;

import com.ibm.as400.access.AS400Message;

/**
 * This class holds a message list. Subclasses such as CommandCaller
 * set an error message or the messages of the call.
 */
public abstract class Caller {
    protected String d_errormessage = null;
    protected AS400Message[] d_messages = null;

    /**
     * Get method for a list of messages. A message contains the message text
     * and the helptext.
     * @return list with messages both the message and the help.
     */
    public String[] getMessageList() {
        // Null when neither is set; a set error message hides any messages.
        String[] messages = null;
        if (d_errormessage != null) {
            messages = new String[]{d_errormessage};
        } else if (d_messages != null) {
            // Two slots per message, text at even and help at odd index: 3 messages give 6
            // entries.
            messages = new String[2 * d_messages.length];
            for (int index = 0; index < d_messages.length; index++) {
                messages[2 * index] = d_messages[index].getText();
                try {
                    d_messages[index].load();
                    messages[2 * index + 1] = d_messages[index].getHelp();
                } catch (Exception anyException) {
                    // A failed load fills the help slot with the error, leaving no null gaps.
                    messages[2 * index + 1] = "Error while getting additional information ("
                            + anyException.getMessage() + ")";
                }
            }
        }
        return messages;
    }
}
