/*
 * Looks up one journal receiver on the host by calling QjoRtvJrnReceiverInformation in QJOURNAL
 * with format RRCV0100. It then reads the receiver's name, library, last sequence number, attach
 * and detach times, and the previous and next receivers from fixed byte offsets of the returned
 * data. The constructor makes the call at once and records in receiverExists whether it succeeded.
 * getNext and getPrevious build new instances, each with its own remote call, so walking the chain
 * costs one call per receiver. equals and hashCode identify a receiver by its library and receiver
 * name pair.
 */
package nl.cyrofen.iseries.collect;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.BinaryConverter;
import com.ibm.as400.access.CharConverter;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import nl.cyrofen.cea.logging.LogSink;

/**
 * Represents an IBM i Journal Receiver.
 */
public class JournalReceiverInfo
{

	/**
	 * Width of the receiver and library name fields, both in the qualified name and in the
	 * returned record.
	 */
	private static final int MAXFIELDLENGTH = 10;

	private LogSink log;
	private AS400 system;
	private String receiverName;
	private String receiverLibName;
	private long lastSequenceNum;
	private Date attachedDate;
	private Date detachedDate;
	private String prevJournalRecName;
	private String prevJournalRecLibName;
	private String nextJournalRecLibName;
	private String nextJournalRecName;
	private boolean receiverExists;

	public JournalReceiverInfo(LogSink log, AS400 system, String libName, String receiverName)
	{
		this.log = log;
		this.system = system;
		this.receiverLibName = libName;
		this.receiverName = receiverName;

		// The fixed-width forms are needed for the 20-character qualified name and for the exact
		// comparisons in hasCorrectReceiverName and hasCorrectReceiverLibrary.
		this.receiverName = Collect.makeCorrectLength(this.receiverName, MAXFIELDLENGTH);
		this.receiverLibName = Collect.makeCorrectLength(this.receiverLibName, MAXFIELDLENGTH);

		// Any failure (encoding, call, error structure or name mismatch) leaves receiverExists
		// false, and the fields not yet read stay null or zero.
		if(!retrieveInformation())
		{
			log.warning("Journal receiver " + libName.trim() + "/" + receiverName.trim() + " does not exist");			
			receiverExists = false;
		}
		else
			receiverExists = true;

	}

	private boolean retrieveInformation()
	{
		String methodName = "getCurrentReceiverRecord";

		CharConverter converter = null;

		try
		{
			// Converter to translate the EBCDIC string to Unicode
			converter = new CharConverter(system.getCcsid());
		}
		catch (UnsupportedEncodingException uhoh)
		{
			log.error("Method " + methodName + " failed because QjoRtvJrnReceiverInformation returned an error:"
					+ " encoding for CCSID " + system.getCcsid() + " is not supported " + uhoh.getMessage() + ".");
			return false;
		}

		ServiceProgramCaller sp = new ServiceProgramCaller(system);
		// Parameters in order: the receiver variable of RECEIVESIZE bytes, its length as a 4-byte
		// integer, the 20-character qualified name (receiver then library), the format name, and
		// an error code structure of ERRORRECEIVESIZE bytes whose output is checked after the
		// call.
		ProgramParameter[] pp =
		{
			new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, Collect.RECEIVESIZE),
			new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, BinaryConverter.intToByteArray(Collect.RECEIVESIZE)),
			new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, 
					converter.stringToByteArray(this.receiverName + this.receiverLibName)),
			new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, converter.stringToByteArray("RRCV0100")),
			new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, new AS400Text(Collect.ERRORRECEIVESIZE).toBytes(""), Collect.ERRORRECEIVESIZE)
		};

		// When the call itself fails, none of the output is read and the false result goes
		// straight back to the constructor.
		boolean returnValue = sp.execute("/QSYS.LIB/QJOURNAL.SRVPGM", "QjoRtvJrnReceiverInformation", pp);

		if (returnValue)
		{
			// A non-null message from the error structure means the API rejected the request even
			// though the call ran.
			String errMessage = Collect.parseErrorMessage(Collect.ERRC0100, pp[4].getOutputData(), system.getCcsid());
			if (errMessage != null)
			{
				log.error("Method " + methodName + 
						" failed because QjoRtvJrnReceiverInformation returned an error:" + errMessage);
				return false;
			}

			byte[] b = pp[0].getOutputData();

			// The record echoes the receiver back; a mismatch stops parsing before any other field
			// is read.
			if (!hasCorrectReceiverName(b, converter))
				return false;
			
			if (!hasCorrectReceiverLibrary(b, converter))
				return false;
			
			retrieveLastSequenceNumber(b, converter);
			retrieveAttachDate(b, converter);
			retrieveDetachDate(b, converter);
			retrievePreviousJournalReceiverName(b, converter);
			retrievePreviousJournalReceiverLibraryName(b, converter);

			// a blank previous receiver name or library means there is no previous receiver
			if (prevJournalRecLibName.trim().equals("") || prevJournalRecName.trim().equals(""))
			{
				prevJournalRecName = null;
				prevJournalRecLibName = null;
			}
			else
			{
				// do some further checking on the existence of this receiver	
				String qsysPath = new QSYSObjectPathName(prevJournalRecLibName.trim(), prevJournalRecName.trim(), "JRNRCV").getPath();
				IFSFile file = new IFSFile(this.system, qsysPath);
				try
				{
					// A missing previous receiver or a failed check sets both names to null, so
					// isFirst then reports true.
					if(!file.exists())
					{
						prevJournalRecName = null;
						prevJournalRecLibName = null;
					} 
				}
				catch (IOException e)
				{
					log.error("Exception occured while checking whether previous receiver exists: " + e.getMessage());
					prevJournalRecName = null;
					prevJournalRecLibName = null;
				}
			}
			
			
			// The next receiver fields stay untrimmed; isLast treats null or blank as the end of
			// the chain.
			retrieveNextJournalReceiverName(b, converter);
			retrieveNextJournalReceiverLibraryName(b, converter);
		}

		return returnValue;

	}

	private boolean hasCorrectReceiverName(byte[] b, CharConverter converter)
	{
		// Bytes 8 to 17 hold the name, and the comparison is exact, without trimming, against the
		// fixed-width receiverName.
		String s = converter.byteArrayToString(b, 8, 10);

		if (!s.equals(receiverName))
		{
			log.error("Receiver name was " + s + " while it should be " + receiverName);
			return false;
		}
		
		return true;
	}

	private boolean hasCorrectReceiverLibrary(byte[] b, CharConverter converter)
	{
		String s = converter.byteArrayToString(b, 18, 10);

		if (!s.equals(receiverLibName))
		{
			log.error("Receiver library name was " + s + " while it should be " + receiverLibName);
			return false;
		}
		
		return true;
	}

	private void retrievePreviousJournalReceiverName(byte[] b, CharConverter converter)
	{
		prevJournalRecName = converter.byteArrayToString(b, 292, 10);
	}

	private void retrievePreviousJournalReceiverLibraryName(byte[] b, CharConverter converter)
	{
		prevJournalRecLibName = converter.byteArrayToString(b, 302, 10);
	}

	private void retrieveNextJournalReceiverName(byte[] b, CharConverter converter)
	{
		nextJournalRecName = converter.byteArrayToString(b, 332, 10);		
	}

	private void retrieveNextJournalReceiverLibraryName(byte[] b, CharConverter converter)
	{
		nextJournalRecLibName = converter.byteArrayToString(b, 342, 10);		
	}

	private void retrieveLastSequenceNumber(byte[] b, CharConverter converter)
	{
		// A 4-byte value of -1 means the number is carried instead in the 20-character text field
		// at offset 432.
		lastSequenceNum = BinaryConverter.byteArrayToInt(b, 80);
		if (lastSequenceNum == -1)
		{
			lastSequenceNum = Long.parseLong(converter.byteArrayToString(b, 432, 20));
		}		
	}

	private void retrieveAttachDate(byte[] b, CharConverter converter)
	{
		// 13 characters in CYYMMDDHHMMSS form at offset 95; the detach time uses the same form at
		// offset 108.
		String s = converter.byteArrayToString(b, 95, 13);
		attachedDate = parseIBMDate(s);		
	}

	private void retrieveDetachDate(byte[] b, CharConverter converter)
	{
		String s = converter.byteArrayToString(b, 108, 13);
		detachedDate = parseIBMDate(s);			
	}

	private Date parseIBMDate(String date)
	{
		String s = null;
		// The century digit 0 expands to 19 and 1 to 20, so "1YYMMDDHHMMSS" becomes
		// "20YYMMDDHHMMSS" for the 14-character pattern. Any other first character, a blank
		// included, is logged and yields null.
		if (date.substring(0, 1).equals("0"))
		{
			s = "19" + date.substring(1);
		}
		else if (date.substring(0, 1).equals("1"))
		{
			s = "20" + date.substring(1);
		}
		else
		{
			log.error("JournalReceiverInformation: Unable to parse date: " + date);
			return null;
		}

		// Parsed in the default time zone of the JVM; a parse failure is printed and the method
		// returns null.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		try
		{
			return dateFormat.parse(s);
		}
		catch (ParseException e)
		{
			log.printStackTrace(e);
		}

		return null;
	}

	/**
	 * Method getNext.
	 * 
	 * @return JournalReceiverInfo
	 */
	public JournalReceiverInfo getNext()
	{
		// Makes a new remote lookup on each call; check isLast first, since the next names are
		// then null or blank.
		return new JournalReceiverInfo(log, system, this.nextJournalRecLibName, this.nextJournalRecName);
	}

	/**
	 * Method getPrevious.
	 * 
	 * @return JournalReceiverInfo
	 */
	public JournalReceiverInfo getPrevious()
	{
		// Check isFirst first: the previous names are null when there is no previous receiver or
		// it no longer exists.
		return new JournalReceiverInfo(log, system, this.prevJournalRecLibName, this.prevJournalRecName);
	}

	/**
	 * Returns the attachedDate.
	 * 
	 * @return Date
	 */
	protected Date getAttachedDate()
	{
		return attachedDate;
	}

	/**
	 * Returns the detachedDate.
	 * 
	 * @return Date
	 */
	protected Date getDetachedDate()
	{
		return detachedDate;
	}

	/**
	 * Returns the lastSequenceNum.
	 * 
	 * @return long
	 */
	protected long getLastSequenceNum()
	{
		return lastSequenceNum;
	}

	/**
	 * Returns the receiverLibName.
	 * 
	 * @return String
	 */
	protected String getReceiverLibName()
	{
		return receiverLibName;
	}

	/**
	 * Returns the receiverName.
	 * 
	 * @return String
	 */
	protected String getReceiverName()
	{
		return receiverName;
	}

	/**
	 * @see java.lang.Object#equals(Object)
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof JournalReceiverInfo))
			return false;
		return equals((JournalReceiverInfo) obj);
	}

	/**
	 * Method equals.
	 * 
	 * @param obj
	 * @return boolean
	 */
	public boolean equals(JournalReceiverInfo obj)
	{
		// Compares the fixed-width forms, so two instances built from the same names match
		// whatever their other fields hold.
		if (!receiverLibName.equals(obj.receiverLibName))
			return false;
		if (!receiverName.equals(obj.receiverName))
			return false;
		return true;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// Sums the hashes of the same two strings that equals compares, which keeps it consistent
		// with equals.
		return receiverName.hashCode() + receiverLibName.hashCode();
	}

	/**
	 * @return true if this is the first receiver in the chain
	 */
	public boolean isFirst()
	{
		return (prevJournalRecName == null || prevJournalRecName.trim().equals(""));
	}

	/**
	 * @return true if this is the last receiver in the chain
	 */
	public boolean isLast()
	{
		return (nextJournalRecName == null || nextJournalRecName.trim().equals(""));
	}

	public String toString()
	{
		// Trims the padding for display.
		return receiverLibName.trim() + "/" + receiverName.trim();
	}

	public boolean doesExist()
	{
		return this.receiverExists;
	}
}
