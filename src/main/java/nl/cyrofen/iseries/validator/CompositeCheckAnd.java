/*
 * Passes only when every child check passes, with a name joining both child names, for example
 * (A&B).
 */
package nl.cyrofen.iseries.validator;

import java.util.Iterator;

public class CompositeCheckAnd extends CompositeCheck {

	public CompositeCheckAnd(CheckISeries check1, CheckISeries check2) {
		super("AndCheck", "(" + check1.getName() + "&" + check2.getName() + ")");
		add(check1);
		add(check2);
	}

	public boolean isCheckPassed() {
		boolean result = true;
		// The loop stops at the first failing child, so later checks are not run.
		for (Iterator iter = this.children.iterator(); iter.hasNext()
				&& result;) {
			CheckISeries check = (CheckISeries) iter.next();
			result = result && check.isCheckPassed();
		}
		return result;
	}

}
