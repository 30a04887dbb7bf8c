package com.ibm.as400.access;

/**
 * Stand-in for the Toolbox for Java class of this name (not IBM code): a
 * message of the stand-in host, its text and its help.
 */
public class AS400Message {

    private final String text;
    private final String help;

    AS400Message(String text, String help) {
        this.text = text;
        this.help = help;
    }

    /** Turns the host's {text, help} pairs into messages. */
    static AS400Message[] of(String[][] messages) {
        AS400Message[] result = new AS400Message[messages.length];
        for (int i = 0; i < messages.length; i++) {
            result[i] = new AS400Message(messages[i][0], messages[i][1]);
        }
        return result;
    }

    public String getText() {
        return text;
    }

    /** The help comes with the message from the host. */
    public void load() {
    }

    public String getHelp() {
        return help;
    }
}
