package nl.cyrofen.iseries.collect;

/**
 * Thrown when a command on the iSeries failed and the collect cannot go on.
 */
public class CommandException extends RuntimeException {

    public CommandException(String message) {
        super(message);
    }
}
