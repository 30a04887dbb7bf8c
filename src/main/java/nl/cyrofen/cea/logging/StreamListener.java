package nl.cyrofen.cea.logging;

/**
 * Listener interface which can be added on an AudibleStream. It receives the
 * text written to the stream on every flush, and a notification when the
 * stream is closed.
 */
public interface StreamListener {

	/**
	 * A single instance for use by callers.
	 */
	StreamListener NULL = new StreamListener.Null();
	
	
	/**
	 * Append contents of AudibleStream
	 * @param stream the stream with the text data to be appended elsewhere.
	 * @param text a text representation of the stream
	 */
    void append(AudibleStream stream, String text);

    /**
     * Close the container of the character data.
     * @param stream the stream object that triggered this event.
     */
    void close(AudibleStream stream);

    /**
     * A StreamListener which does nothing. 
     */
    static class Null implements StreamListener {
        /**
         * Null does nothing, so subclasses such as AudibleStream's listeners override only the
         * events they need. NULL is one shared instance.
         */
        public void append(AudibleStream stream, String text) {
            // Do nothing
        }

        public void close(AudibleStream stream) {
            // Do nothing
        }
    }
}
