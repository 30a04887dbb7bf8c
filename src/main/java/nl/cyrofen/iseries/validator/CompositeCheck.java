package nl.cyrofen.iseries.validator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs its children in insertion order; subclasses decide through isCheckPassed how the child
 * results combine.
 */
public abstract class CompositeCheck extends CheckISeries {
	protected List children = new ArrayList();

	/**
	 * Create an uninitialized check
	 *
	 */
	protected CompositeCheck(String name, String description) {
		super(name, description);
	}

	/**
	 * This method initiates the validation of all the child checks.
	 *
	 * @param hostname the hostname to check
	 * @param userId the userid for logging on to the hostname
	 * @param password the password for logging on to the hostname
	 * @param conProp properties to retrieve and check connection
	 */
	public void doCheck(String hostname, String userId, char[] password, ConnectionProperties conProp) {
		Iterator it = children.iterator();
		CheckISeries check = null;

		// Every child runs regardless of its enable flag or earlier failures; didRun and
		// checkPassed of the composite itself are not set here.
		while (it.hasNext()) {
			check = (CheckISeries) it.next();
			check.doCheck(hostname, userId, password, conProp);
		}
	}

	/**
	 * Test whether all the checks were executed and were passed successfull
	 *
	 * @return true if all the checks passed else false
	 */
	public abstract boolean isCheckPassed();

	public List getLeafs() {
		List ret = new ArrayList();
		Iterator it = children.iterator();
		CheckISeries check = null;

		while (it.hasNext()) {
			check = (CheckISeries) it.next();
			ret.addAll(check.getLeafs());
		}
		return ret;
	}

	/**
	 * Returns this so that additions can be chained.
	 */
	public CompositeCheck add(CheckISeries check) {
		children.add(check);
		return this;
	}
}
