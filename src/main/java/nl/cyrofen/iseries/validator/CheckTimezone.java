package nl.cyrofen.iseries.validator;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.SystemValue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import nl.cyrofen.iseries.collect.ISeriesTimezone;
import nl.cyrofen.iseries.collect.TimezoneInfo;

public class CheckTimezone extends CheckISeries {

	public CheckTimezone() {
		super("Check Timezone", "Checks timezone is defined or the pop offset is the same as the offset on the pop.", true, CheckISeries.SECURESHOULDBEUSED);
	}

	/**
	 * @see nl.cyrofen.iseries.validator.CheckISeries#doCheck(String, String, char[], ConnectionProperties)
	 */
	public void doCheck(String hostname, String userId, char[] password, ConnectionProperties conProp) {
		boolean connected = false;
		AS400 connection = conProp.connection(hostname, userId, password, getSslLevel() == CheckISeries.SECURESHOULDBEUSED);

		connected = (connection != null);

		if (connected) {
			// Passed is set up front; only checkUtcOffset can turn it into a failure.
			setCheckPassed(true);
			TimezoneInfo ti = new TimezoneInfo(log, connection);

			ISeriesTimezone tz = ti.getISeriesTimezone();

			if (tz == null) {
				// No timezone defined, check the offset with that of the local offset (usually the pop)
				checkUtcOffset(hostname, connection);
			} else {
				// timezone defined
				setResultMessage("The timezone is defined as " + tz.getShortName() + " (" + tz.getDstShortName() + ").");
			}
		} else {
			setCheckPassed(false);
			setResultMessage("Unable to determine the Timezone/UTC Offset due to " + conProp.getErrorMsg() + ".");
		}
		setDidRun(true);
	}

	/**
	 * Retrieve the UTC offset and test it with that of the local system
	 *
	 * @param hostname the hostname for displaying in messages
	 * @param connection the connection to retrieve the UTC offset from
	 */
	private void checkUtcOffset(String hostname, AS400 connection) {
		SystemValue sysvalOffset = new SystemValue(connection, "QUTCOFFSET");
		String utcOffsetIS = null;

		try {
			// If this throws, utcOffsetIS stays null, the comparison below is skipped and the
			// failure message stands.
			utcOffsetIS = sysvalOffset.getValue().toString();
		} catch (Exception e) {
			debug("Unable to get the system value: QUTCOFFSET");
			debug(e.getStackTrace());
			setCheckPassed(false);
			setResultMessage("No TZ support and unable to determine the UTC Offset due " + e.getMessage() + ".");
		}
		if (utcOffsetIS != null) {
			// Retrieve the values of the local system (usually the pop)
			String utcOffsetLocal = getLocalOffsetString();

			// Compared as strings, so the system value must have the same sign plus HHMM form that
			// getLocalOffsetString builds.
			if (utcOffsetLocal.equals(utcOffsetIS)) {
				setCheckPassed(true);
				setResultMessage("No timezone support, but the UTC Offset is " + utcOffsetIS + " on this machine and on " + hostname + ".");
			} else {
				setCheckPassed(false);
				setResultMessage("No timezone support and the UTC Offset is " + utcOffsetIS + " on " + hostname + " and " + utcOffsetLocal + " on this machine.");
			}
		}
	}

	/**
	 * @return the current local UTC offset formatted as a sign followed by hours and minutes (HHMM)
	 */
	private String getLocalOffsetString() {
		Calendar currentTime = new GregorianCalendar();

		// Zone plus daylight offset in minutes: +5:30 gives 330 and -3:30 gives -210.
		int lz = (currentTime.get(Calendar.ZONE_OFFSET) + currentTime.get(Calendar.DST_OFFSET)) / (60 * 1000);

		// The remainder keeps the sign of the dividend, so -210 gives m = -30 and lz = -3,
		// producing "-0330"; 330 produces "+0530".
		int m = lz % 60;

		lz = lz / 60;
		StringBuffer utcOffsetBuf = new StringBuffer();

		// Testing m as well catches offsets under an hour west of UTC: -30 gives lz 0, m -30 and
		// "-0030".
		if (lz >= 0 && m >= 0) {
			utcOffsetBuf.append("+");
		} else {
			utcOffsetBuf.append("-");
		}
		if (Math.abs(lz) < 10) {
			utcOffsetBuf.append("0");
		}
		utcOffsetBuf.append(Math.abs(lz));
		if (Math.abs(m) < 10) {
			utcOffsetBuf.append("0");
		}
		utcOffsetBuf.append(Math.abs(m));

		return utcOffsetBuf.toString();
	}
}
