package nl.cyrofen.iseries.validator;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A <code>Document</code> class that limits the amount of characters it
 * can store.
 *
 */
public class LimitedSizeDocument extends PlainDocument {
	/** The amount of characters for a username */
	public static final int USERNAME_SIZE = 10;
	/** The amount of characters for a password */
	public static final int PASSWORD_SIZE = 10;
	
	/**
	 * The maximum amount of characters this document can contain.
	 */
	private int size;

	/**
	 * Create a new Document with the given amount of characters.
	 * 
	 * @param amountOfCharacters
	 *                The amount of characters to use.
	 */
	public LimitedSizeDocument(int amountOfCharacters) {
		super();
		
		size = amountOfCharacters;
	}

	/**
	 * Insert the Characters in <code>result</code> into the Document.
	 * 
	 * Only the part of the string that fits into the document is
	 * inserted.
	 * 
	 * If <code>result</code> is null, nothing will be done.
	 * 
	 * @see javax.swing.text.Document#insertString(int, java.lang.String,
	 *      javax.swing.text.AttributeSet)
	 */
	public void insertString(int offset, String result, AttributeSet attributes)
		throws BadLocationException {
	    // Nothing is inserted when the document is already full or the text is null.
	    if (result != null && getLength() < size) {
	    	int amount = size - getLength();
	        // Only the part that fits is kept. Example: size 10 and 8 characters stored, so
	        // inserting "abcde" adds "ab".
	        if (amount > result.length()) {
	        	amount = result.length();
	        }
	        super.insertString(offset, result.substring(0, amount), attributes);
	    }
	}
	
	/**
	 * @return the maximum amount of characters this document can hold.
	 */
	public int getMaxSize() {
		return size;
	}
}
