/*
 * Decodes one 240-byte time zone record, starting at a caller-given offset, into trimmed text and
 * integer fields, and turns those fields into a java.util.TimeZone. getTimeZone maps the daylight
 * saving rule (month, weekday, relative week and HHMMSS time) onto the rule encoding of
 * SimpleTimeZone. getProperties uses that zone to report the daylight saving state at the end of a
 * date window and, through the bisection in findDstSwitch, the second at which the state flips
 * inside it. Only the parsing constructor fills the fields; the no-argument constructor leaves
 * every field at its default, so the conversions give meaningful results only after parsing.
 */
package nl.cyrofen.iseries.collect;

import com.ibm.as400.access.BinaryConverter;
import com.ibm.as400.access.CharConverter;

import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class ISeriesTimezone
{

	// Internal representation
	private String name;

	private int localTimeZoneIndicator;
	private int dstIndicator;
	/**
	 * Offset from UTC in minutes, read as a 4-byte binary integer; getRawOffSetInMilli and
	 * getProperties scale it.
	 */
	private int utcOffset;
	private String shortName;
	private String fullName;
	private String dstShortName;
	private String dstFullName;
	private String timeMessage;
	private String dstTimeMessage;
	private String messageFileName;
	private String messageFileNameLib;
	
	/**
	 * Month as 1 to 12; getTimeZone subtracts 1 to get the Calendar month constant.
	 */
	private int dstStartMonth;
	/**
	 * Weekday index that convertWeekDay looks up in WEEKDAYS, so it must lie in 0 to 7.
	 */
	private int dstStartDay;
	/**
	 * One character: "L" selects the last matching weekday of the month, and a digit n selects the
	 * n-th one (see convertDayOfMonth).
	 */
	private String dstStartRelDayOfMonth;
	private String dstStartTime; // HHMMSS
	
	private int dstEndMonth;
	private int dstEndDay;
	private String dstEndRelDayOfMonth;
	private String dstEndTime; // HHMMSS
	
	
	private String description;

	public ISeriesTimezone()
	{
	}

	/**
	 * Parses at once, so the instance is fully populated when the constructor returns.
	 */
	public ISeriesTimezone(byte[] bytes, CharConverter converter, int startOffset)
	{
		this();
		parseTimezone(bytes,converter, startOffset);
	}


	/**
	 * Parses an integer, returning 0 when the text is not a number.
	 * @param str
	 * @return int
	 */
	private static int safeParseInt(String str)
	{
		try
		{
			return Integer.parseInt(str);
		}
		catch (NumberFormatException nfe)
		{
			// Blank one-character fields such as " " end up here, because the indicators are not
			// trimmed before parsing, so they read as 0 instead of failing.
			return 0;
		}
	}


	private void parseTimezone(byte[] bytes, CharConverter converter, int startOffset)
	{
		// Offsets are relative to startOffset. The fields lie back to back with fixed widths that
		// total 240 bytes, so the array needs at least startOffset + 240 bytes.
		int offset = 0;
		
		name = converter.byteArrayToString(bytes, startOffset + offset, 10).trim();
		offset += 10;
		localTimeZoneIndicator = safeParseInt(converter.byteArrayToString(bytes, startOffset + offset, 1));
		offset += 1;
		dstIndicator = safeParseInt(converter.byteArrayToString(bytes, startOffset + offset, 1));
		offset += 1;
		// Big-endian 4-byte integer rather than text; it is the only binary field in the record.
		utcOffset = BinaryConverter.byteArrayToInt(bytes, startOffset + offset);
		offset += 4;
		shortName = converter.byteArrayToString(bytes, startOffset + offset, 10).trim();
		offset += 10;
		fullName = converter.byteArrayToString(bytes, startOffset + offset, 50).trim();
		offset += 50;
		dstShortName = converter.byteArrayToString(bytes, startOffset + offset, 10).trim();
		offset += 10;
		dstFullName = converter.byteArrayToString(bytes, startOffset + offset, 50).trim();
		offset += 50;
		timeMessage = converter.byteArrayToString(bytes, startOffset + offset, 7).trim();
		offset += 7;
		dstTimeMessage = converter.byteArrayToString(bytes, startOffset + offset, 7).trim();
		offset += 7;
		messageFileName = converter.byteArrayToString(bytes, startOffset + offset, 10).trim();
		offset += 10;
		messageFileNameLib = converter.byteArrayToString(bytes, startOffset +  offset, 10).trim();
		offset += 10;
		
		// Month, weekday and relative-week fields are numeric text; blanks trim to "" and become
		// 0.
		dstStartMonth = safeParseInt(converter.byteArrayToString(bytes, startOffset +  offset, 2).trim());
		offset += 2;
		dstStartDay = safeParseInt(converter.byteArrayToString(bytes, startOffset +  offset, 1).trim());
		offset += 1;
		dstStartRelDayOfMonth = converter.byteArrayToString(bytes, startOffset +  offset, 1).trim();
		offset += 1;
		dstStartTime = converter.byteArrayToString(bytes, startOffset +  offset, 6).trim();
		offset += 6;
		
		dstEndMonth = safeParseInt(converter.byteArrayToString(bytes, startOffset +  offset, 2).trim());
		offset += 2;
		dstEndDay = safeParseInt(converter.byteArrayToString(bytes, startOffset +  offset, 1).trim());
		offset += 1;
		dstEndRelDayOfMonth = converter.byteArrayToString(bytes, startOffset +  offset, 1).trim();
		offset += 1;
		dstEndTime = converter.byteArrayToString(bytes, startOffset +  offset, 6).trim();
		offset += 6;
		
		
		// Trailing description; with this last advance the offsets add up to 240.
		description = converter.byteArrayToString(bytes, startOffset + offset, 50).trim();
		offset += 50;
	}


	/**
	 * Returns the description.
	 * @return String
	 */
	public String getDescription()
	{
		return description;
	}


	public int getDstIndicator()
	{
		return dstIndicator;
	}


	/**
	 * Returns the fullName.
	 * @return String
	 */
	public String getFullName()
	{
		return fullName;
	}


	/**
	 * Returns the shortName.
	 * @return String
	 */
	public String getShortName()
	{
		return shortName;
	}


	/**
	 * Returns the dstTimeMessage.
	 * @return String
	 */
	public String getDstTimeMessage()
	{
		return dstTimeMessage;
	}


	/**
	 * Returns the messageFileName.
	 * @return String
	 */
	public String getMessageFileName()
	{
		return messageFileName;
	}


	/**
	 * Returns the messageFileNameLib.
	 * @return String
	 */
	public String getMessageFileNameLib()
	{
		return messageFileNameLib;
	}


	/**
	 * Returns the name.
	 * @return String
	 */
	public String getName()
	{
		return name;
	}


	/**
	 * Returns the dstEndDay.
	 * @return int
	 */
	public int getDstEndDay()
	{
		return dstEndDay;
	}


	/**
	 * Returns the dstEndMonth.
	 * @return int
	 */
	public int getDstEndMonth()
	{
		return dstEndMonth;
	}


	/**
	 * Returns the dstEndRelDayOfMonth.
	 * @return String
	 */
	public String getDstEndRelDayOfMonth()
	{
		return dstEndRelDayOfMonth;
	}


	/**
	 * Returns the dstEndTime.
	 * @return String
	 */
	public String getDstEndTime()
	{
		return dstEndTime;
	}


	/**
	 * Returns the dstFullName.
	 * @return String
	 */
	public String getDstFullName()
	{
		return dstFullName;
	}


	/**
	 * Returns the dstShortName.
	 * @return String
	 */
	public String getDstShortName()
	{
		return dstShortName;
	}


	/**
	 * Returns the dstStartDay.
	 * @return int
	 */
	public int getDstStartDay()
	{
		return dstStartDay;
	}


	/**
	 * Returns the dstStartMonth.
	 * @return int
	 */
	public int getDstStartMonth()
	{
		return dstStartMonth;
	}


	/**
	 * Returns the dstStartRelDayOfMonth.
	 * @return String
	 */
	public String getDstStartRelDayOfMonth()
	{
		return dstStartRelDayOfMonth;
	}


	/**
	 * Returns the dstStartTime.
	 * @return String
	 */
	public String getDstStartTime()
	{
		return dstStartTime;
	}


	/**
	 * Returns the timeMessage.
	 * @return String
	 */
	public String getTimeMessage()
	{
		return timeMessage;
	}


	/**
	 * Returns the localTimeZoneIndicator.
	 * @return int
	 */
	public int getTimeZoneIndicator()
	{
		return localTimeZoneIndicator;
	}


	/**
	 * Returns the utcOffset in minutes.
	 * @return int
	 */
	public int getUtcOffset()
	{
		return utcOffset;
	}

	
	/**
	 * Maps a weekday index to a Calendar day constant: 0 and 7 both give Calendar.SUNDAY (1), 1
	 * gives MONDAY (2), and so on up to 6, which gives SATURDAY (7).
	 */
	static final int [] WEEKDAYS = new int[] {1,2,3,4,5,6,7,1};
	/**
	 * Produces the day-of-month argument for SimpleTimeZone. "L" gives -1, meaning the last week
	 * of the month. A digit n gives the first day of the n-th week: "2" gives 1+7*1 = 8, which
	 * with a negative weekday means the first such weekday on or after the 8th, so the second one
	 * of the month. Any other text parses to 0 and yields -6.
	 */
	int convertDayOfMonth(String sFormula)
	{
		if (sFormula.equals("L"))
		{
			return -1;
		}
		int iNumber = safeParseInt(sFormula);
		return 1+7*(iNumber-1);
		
	}
	
	/**
	 * The sign selects the SimpleTimeZone mode. A positive weekday with day -1 means the last such
	 * weekday in the month; a negative weekday with a positive day means the first such weekday on
	 * or after that day. Example: index 1 with "2" gives -2, which together with day 8 means the
	 * second Monday.
	 */
	static int convertWeekDay(int iDay, String sFormula)
	{
		return WEEKDAYS[iDay] * (sFormula.equals("L") ? 1 : -1);
		
	}
	
	/**
	 * Converts HHMMSS to milliseconds after midnight: "020000" gives (60*(60*2+0)+0)*1000 =
	 * 7,200,000. The string needs at least six characters or substring throws.
	 */
	static int convertTime(String sTime)
	{
	   return 	
		   	(60*(60*safeParseInt(sTime.substring(0,2)) +
		   		 safeParseInt(sTime.substring(2,4))) +
		   			safeParseInt(sTime.substring(4,6)))*1000;				
		 
	}
	
	/**
	 * With dstIndicator 1, both transitions are read in standard local time and the saving is
	 * fixed at one hour. Any other indicator value gives a zone with no daylight saving at all.
	 * The month argument is the 1-based month minus 1, so month 3 becomes Calendar.MARCH.
	 */
	TimeZone getTimeZone()
	{
		if (dstIndicator==1)
		{
			return new SimpleTimeZone(getRawOffSetInMilli(),
					shortName,
					Calendar.JANUARY + (dstStartMonth-1),
					convertDayOfMonth(dstStartRelDayOfMonth),
					convertWeekDay(dstStartDay,dstStartRelDayOfMonth),
					convertTime(dstStartTime),
					SimpleTimeZone.STANDARD_TIME,
					Calendar.JANUARY + (dstEndMonth-1),
					convertDayOfMonth(dstEndRelDayOfMonth),
					convertWeekDay(dstEndDay, dstEndRelDayOfMonth),
					convertTime(dstEndTime),
					SimpleTimeZone.STANDARD_TIME,
					60*60*1000);
		}
		else
		{
			return new SimpleTimeZone(	getRawOffSetInMilli(),shortName);
		}
	}

	/**
	 * 60 minutes gives 60*60*1000 = 3,600,000 ms.
	 */
	int getRawOffSetInMilli()
	{
		//getUtcOffset() in minutes 
		return getUtcOffset()*60*1000;
	}

	public String toString()
	{
		// The two Properties dumps cover the 180 days before now and the 180 days after.
		// 180*24*60*60*1000L is 15,552,000,000 ms, and the long literal keeps that last product
		// from overflowing int.
		return 	"ISeriesTimezone:\n"
				+ "Time zone description name:                         " + name + "\n"
				+ "Local system time indicator:                        " + localTimeZoneIndicator + "\n"
				+ "Daylight Saving Time indicator:                     " + dstIndicator + "\n"
				+ "Offset from UTC:                                    " + utcOffset + "\n"
				+ "Standard Time abbreviated name:                     " + shortName + "\n"
				+ "Standard Time full name:                            " + fullName + "\n"
				+ "Daylight Saving Time abbreviated name:              " + dstShortName + "\n"
				+ "Daylight Saving Time full name:                     " + dstFullName + "\n"
				+ "Standard Time message:                              " + timeMessage + "\n"
				+ "Daylight Saving Time message:                       " + dstTimeMessage + "\n"
				+ "Message file name:                                  " + messageFileName + "\n"
				+ "Message file library name:                          " + messageFileNameLib + "\n"
				+ "Daylight Saving Time start - month:                 " + dstStartMonth + "\n"
				+ "Daylight Saving Time start - day:                   " + dstStartDay + "\n"
				+ "Daylight Saving Time start - relative day of month: " + dstStartRelDayOfMonth + "\n"
				+ "Daylight Saving Time start - time:                  " + dstStartTime + "\n"
				+ "Daylight Saving Time end - month:                   " + dstEndMonth + "\n"
				+ "Daylight Saving Time end - day:                     " + dstEndDay + "\n"
				+ "Daylight Saving Time end - relative day of month:   " + dstEndRelDayOfMonth + "\n"
				+ "Daylight Saving Time end - time:                    " + dstEndTime + "\n"
				+ "Text description:                                   " + description + "\n"
				+ "Properties" + getProperties(new Date(new Date().getTime() - 180*24*60*60*1000L) ,  new Date())+ "\n"
				+ "Properties" + getProperties(new Date(), new Date(new Date().getTime() + 180*24*60*60*1000L))+ "\n"
				;
				
	}
	
	public Properties getProperties(Date start, Date end)
	{
		Properties res = new Properties();
		res.setProperty("timezone", shortName);
		// Sign flipped and scaled to seconds: a utcOffset of 60 minutes gives "-3600".
		res.setProperty("timezone_offset", ""+(getUtcOffset()*-60)); // offset in seconds and a  different sign
		if (getDstIndicator()==1)
		{
			res.setProperty("timezone_dst", dstShortName); 
			TimeZone tz = getTimeZone();
			// Reports the state at the end of the window, not at its start.
			res.setProperty("daylight_saving", tz.inDaylightTime(end) ? "1" : "0");
			res.setProperty("dst_switch", ""+findDstSwitch(tz, start, end));
		
		}
		else
		{
			// Without daylight saving both names are the standard one, and dst_switch is -1.
			res.setProperty("timezone_dst", shortName); 
			res.setProperty("daylight_saving", "0");
			res.setProperty("dst_switch", "-1");
		}
		return res;
		
	}
	
	/**
	 * Finds the moment the daylight saving state changes between two times given in milliseconds.
	 * @return seconds and - 1 of not found
	 */
	static long findDstSwitch(TimeZone tz, long start, long finish) 
	{
		return findDstSwitch(tz, new Date(start), new Date(finish));
	}
	
	/**
	 * Finds the moment the daylight saving state changes between two dates by bisection.
	 * @return seconds and - 1 of not found
	 */
	static long findDstSwitch(TimeZone tz, Date d1, Date d2) 
	{
		// Equal states at both ends return -1, so a window that holds two transitions also reports
		// none.
		boolean inDaylight = tz.inDaylightTime(d1);
		if (inDaylight == tz.inDaylightTime(d2))
		{
			return -1;
		}
		long start = d1.getTime();
		long finish = d2.getTime();
		long dstSwitchTime = -1;
		if (start >= finish)
		{
			return -1;
		}
		// Invariant: start always has the state of d1 and finish the opposite state, so the loop
		// narrows down to two adjacent milliseconds with the transition between them.
		while (start+1 != finish)
		{
			dstSwitchTime = start + (finish - start) / 2;
			if (inDaylight != tz.inDaylightTime(new Date(dstSwitchTime)))
			{
				finish = dstSwitchTime;
			}
			else
			{
				start = dstSwitchTime;
			}
		}
		// The last midpoint is cut to whole seconds by truncation; after that an odd second such
		// as 1,000,001 becomes 1,000,002.
		dstSwitchTime = dstSwitchTime/1000L; //s
		if (dstSwitchTime != -1 && dstSwitchTime % 2 != 0) // round an odd second up to an even one
		{
			dstSwitchTime+=1; //s
		}
		return dstSwitchTime;
	}
	

}
