package nl.cyrofen.cea.logging;

/**
 * A LogSink which does not log. All methods return immediately.
 */
public class NullLogger implements LogSink {
	/**
	 * Returns itself.
	 */
	public LogSink getLocalLogSink(Object locappl) {
		// Local sinks are this same object, so they discard output too.
		return this;
	}
	
	/**
	 * Does nothing.
	 */
	public void message(String info) {
		// do nothing
	}

	/**
	 * Does nothing.
	 */
	public void warning(String warn) {
		// do nothing
	}

	/**
	 * Does nothing.
	 */
	public void error(String error) {
		// do nothing
	}

	/**
	 * Does nothing.
	 */
	public void severe(String s) {
		// do nothing
	}

	/**
	 * Does nothing.
	 */
	public void fatal(String s) {
		// do nothing
	}

	/**
	 * Does nothing.
	 */
	public void writeFragment(String message) {
		// do nothing
	}

	/**
	 * Does nothing.
	 */
	public void printStackTrace(Throwable t) {
		// do nothing
	}
}
