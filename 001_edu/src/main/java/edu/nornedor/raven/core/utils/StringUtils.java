package edu.nornedor.raven.core.utils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Hashtable;

import org.apache.commons.lang3.SystemUtils;

/**
 *  Provides a number of handy string functions. 
 */
public class StringUtils {
	
	//  ============================================================================================
	//
	//  Static variables and methods.
	//  
	//  ============================================================================================

	private static Hashtable<Character, String> sUrlEscapeMap = null;
	
	/** Counts the number of instances of a given character in a string.
	 *  
	 *  @param str The string to count.
	 *  @param cc The character to count.
	 *  
	 *  @return The number of characters found within the string. 
	 */
	public static long countChars(String str, Character cc) {
		// Compares UTF-16 code units, so a supplementary character never matches. A null cc throws
		// when unboxed.
		return str.chars().filter
			(ss -> ss == cc).count();
		
	}
	
	/** Converts a byte array to a hex string. 
	 *  
	 *  @param bytes The byte array to be converted.
	 *  
	 *  @return The resulting hex string.
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder        hash;
		
		hash = new StringBuilder();
	    for (byte b : bytes) {
	        // Adding 0x100 forces three hex digits so substring(1) always keeps exactly two. For
	        // example, 0x0A becomes 0x10A, "10a", then "0a". Output is lowercase, and an empty
	        // array gives "".
	        hash.append(Integer.toString( (b & 0xff) + 0x100, 16).substring(1));
	    }
		
	    return hash.toString();
	} 
	
	/** Converts a file size in bytes to a user-friendly human-readable string. 
	 *  
	 *  @param size The file size in bytes.
	 *  
	 *  @return The human readable string. 
	 */
	public static String readableFileSize(long size) {
	    // Zero and negative sizes return "0" with no unit, which also keeps log10 away from
	    // non-positive input.
	    if(size <= 0) { 
	    	return "0";
	    }
	    
	    final String[]     units = new String[] { "B", "kB", "MB", "GB", "TB" };
	    int                digitGroups;
	    
	    // The floor of log base 1024 picks the unit. For example, 1,500,000 gives about 2.06, so
	    // 2, and 1,500,000 / 1024² is about 1.43, printed as "1.4 MB".
	    digitGroups = (int) (Math.log10(size) / Math.log10(1024));
	    
	    // DecimalFormat built from a pattern uses the default locale's grouping and decimal
	    // symbols.
	    return new DecimalFormat("#,##0.#").format
	    		(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	} 
	
	/** Builds a nicely formatted version string from Runtime.Version such as "9.0.4 Build 31" 
	 * 
	 * @param vs The Runtime.Version
	 * 
	 * @return The formatted version string. 
	 */
	public static String getFormattedVersionString(Runtime.Version vs) {
		
		return vs.feature() + "." +
			   vs.interim() + "." + 
			   vs.update() + 
			   (vs.pre().isPresent() ? " " + vs.pre().get() : "") + 
			   (vs.build().isPresent() ? " Build " + vs.build().get() : "") + 
			   (vs.optional().isPresent() ? " " + vs.optional().get() : "");
	}
	
	/** Wraps a string in double quotes.
	 * 
	 * @param str The string
	 * 
	 * @return The quoted string
	 */
	public static String quote(String str) {
		// Concatenation turns null into "\"null\"".
		return "\"" + str + "\"";
	}
	
	/** Converts an array of strings into a comma-separated list.
	 * 
	 * @param  arr The array of strings to be converted.
	 * 
	 * @param  addQuotes Quote each string.
	 * 
	 * @param  lastItemConjunction The conjunction to use between the last two items.
	 * 
	 * @return A list of comma-separated strings, e.g., "item one, item two, or item three".
	 */
	public static String makeCommaSeparatedList
		(String[] arr, boolean addQuotes, String lastItemConjunction) {
		
		int       ii;
		int       last;
		
		last = arr.length;
		final StringBuilder sb = new StringBuilder();
		
		for (ii = 0; ii != last; ii++) {
			final String item = addQuotes ? quote(arr[ii]) : arr[ii];
			
			sb.append(item);
			if (ii != last-1) {
				// Two items get no comma ("a or b"). Three or more use a comma before the
				// conjunction ("a, b, or c"). One item is returned alone, and an empty array gives
				// "".
				sb.append(last >= 3 ? ", " : " ");
				
				if (ii == last-2) {
					sb.append(lastItemConjunction).append(" ");
				}
			}
		}
		
		return sb.toString();
	}
	
	/** Parses a comma-separated list of strings.
	 * 
	 * @param str The comma-separated list of strings. 
	 *  
	 * @return The array of strings. 
	 */
	public static String[] parseCommaSeparatedList(String str) {
		// Only null and "" give an empty array. "," gives two empty strings, and items are not
		// trimmed, so "a, b" yields "a" and " b".
		if (str == null || str.length() == 0) {
			return new String[0];
		}
		
		int        itemCount;
		
		// There is one more item than commas, so the array is filled exactly.
		itemCount = 1;
		for (int ii = 0; ii < str.length(); ii++) {
			if (str.charAt(ii) == ',') {
				itemCount++;
			}
		}
		
		String[]        arr;
		int             itemIndex;
		StringBuilder   sb;
		
		arr = new String[itemCount];
		itemIndex = 0;
		sb = new StringBuilder();
		for (int ii = 0; ii < str.length(); ii++) {
			if (str.charAt(ii) == ',') {
				arr[itemIndex] = sb.toString();
				itemIndex++;
				sb = new StringBuilder();
			}
			else {
				sb.append(str.charAt(ii));
			}
		}
		
		arr[itemIndex] = sb.toString();
		
		return arr;
	}
	
	/** Removes all forms of whitespace from a string.
	 * 
	 *  @param str The string to from which to remove whitespace.
	 *  
	 *  @return The string without whitespace. 
	 */
	public static String removeWhitespace(String str) {
		// \s does not match U+00A0 by default, hence the explicit entry. Inside brackets '|' is
		// literal, so pipes are removed too.
		return str.replaceAll("[\\s|\\u00A0]+", "");
	}
	
	/** Removes \n and \r from a string, replacing them with spaces.
	 * 
	 *  @param str The string to be stripped of newlines.
	 *  
	 *  @return The new string. 
	 */
	public static String removeNewlines(String str) {
		// Each of \r and \n becomes its own space, so "\r\n" becomes two spaces.
		return str.replace('\n', ' ').replace('\r', ' ');
	}
		
	/** Make a two-digit string out of the given number. Add leading zero if needed. 
	 *  
	 *  @param i The integer to convert
	 *  
	 * @return The multi-digit string.  
	 * */
	public static String makeTwoDigitString(int i) {
		String		str;
		
		str = "" + i;
		// Only one-character results are padded: 123 stays "123" and -5 stays "-5".
		if (str.length() == 1) {
		    // Add a leading '0'.
		    str = "0" + str;
		}

		return str;
	}
	
	/** Make a three-digit string out of the given number. Add leading zeros if needed. 
	 *  
	 *  @param i The integer to convert
	 *  
	 * @return The multi-digit string.  
	 * */
	public static String makeThreeDigitString(int i) {
		String		str;
		
		str = "" + i;
		if (str.length() == 1) {
		    // Add two leading '0's.
		    str = "00" + str;
		}
		else if (str.length() == 2) {
			// Add a leading '0'.
		    str = "0" + str;
		}

		return str;
	}
	
	/** Convert the given integer to a zero-padded multi-digit string, e.g., 42 to "000042" for
	 *  makeMultiDigitString(42, 6). 
	 *  
	 *  @param i The integer to convert
	 *  
	 *  @param digitCount The minimum number of digits in the result
	 *  
	 *  @return The multi-digit string
	 */
	public static String makeMultiDigitString(int i, int digitCount) {
		StringBuilder    str;
		int              max;
		
		str = new StringBuilder("" + i);
		max = str.length();
		
		if (max < digitCount) {
			// Padding counts characters of the decimal form. Values already at or above digitCount
			// characters are returned unchanged.
			for (int ii = max; ii != digitCount; ii++) {
				// Add a leading '0'.
				str.insert(0, "0");
			}
		}
		
		return str.toString();
	}

	/** Builds a string in the format HH:MM:SS.mls from the given number of milliseconds.
	 *  
	 *  @param timeInMilliseconds The time in milliseconds.
	 *  
	 *  @return A formatted time string, e.g., "05:45:33.234".
	 */
	public static String makeHHMMSSMilString(long timeInMilliseconds) {
		long		seconds;
		long		millisecondsRemainder;
		long		minutes;
		long		secondsRemainder;
		long		hours;
		String		ss;

		// Truncating division splits the value. For example, 3,723,456 ms gives 3723 s and 456 ms,
		// then 62 min and 3 s, then 1 h and 2 min, producing "01:02:03.456". Hours do not wrap at
		// 24.
		seconds = timeInMilliseconds / 1000L;
		millisecondsRemainder = timeInMilliseconds - (seconds * 1000L);

		minutes = seconds / 60L;
		secondsRemainder = seconds - (minutes * 60L);

		hours = minutes / 60L;
		minutes = minutes - (hours * 60L);

		ss = makeTwoDigitString((int) hours) + ":" + makeTwoDigitString((int) minutes) + ":"
				+ makeTwoDigitString((int) secondsRemainder) + "."
				+ makeThreeDigitString((int) millisecondsRemainder);
		return ss;
	}

	/** Builds a string in the format HH:MM:SS from the given number of milliseconds.
	 *  
	 *  @param timeInMilliseconds The time in milliseconds.
	 *  
	 *  @return A formatted time string, e.g., "07:34:10".
	 */
	public static String makeHHMMSSString(long timeInMilliseconds) {
		// The sub-second remainder is discarded, so 1999 ms gives "00:00:01".
		return makeHHMMSSStringFromSeconds(timeInMilliseconds / 1000L);
	}

	/** Builds a string in the format HH:MM:SS from the given number of seconds.
	 *  
	 *  @param timeInSeconds The number of seconds.
	 *  
	 *  @return A formatted time string, e.g., "02:45:01".
	 */
	public static String makeHHMMSSStringFromSeconds(long timeInSeconds) {
		long		seconds;
		long		minutes;
		long		hours;

		seconds = timeInSeconds;
		minutes = seconds / 60L;
		seconds = seconds - (minutes * 60L);
		hours = minutes / 60L;
		minutes = minutes - (hours * 60L);

		return makeTwoDigitString((int) hours) + ":" + makeTwoDigitString((int) minutes) + ":"
				+ makeTwoDigitString((int) seconds);
	}

	/** Builds a single string representing a date compactly in a lexicographically predictable
	 *  format.
	 *  
	 *  @param cal The calendar instance representing the time and date. 
	 *  
	 *  @return A single string representing the date in the format YYYYMMDDHHMMSS, e.g., 
	 *  		"20210824124401"
	 */
	public static String makeCompactDateString(Calendar cal) {
		// Calendar.MONTH is zero-based, hence +1. The year is unpadded, so string order matches
		// date order only for four-digit years.
		return cal.get(Calendar.YEAR) + makeTwoDigitString(cal.get(Calendar.MONTH) + 1)
				+ makeTwoDigitString(cal.get(Calendar.DAY_OF_MONTH))
				+ makeTwoDigitString(cal.get(Calendar.HOUR_OF_DAY))
				+ makeTwoDigitString(cal.get(Calendar.MINUTE))
				+ makeTwoDigitString(cal.get(Calendar.SECOND));
	}

	/** Builds a single string representing a date in a lexicographically predictable format.
	 *  
	 *  @param cal The calendar instance representing the time and date. 
	 *  
	 *  @return A single string representing the date in the format YYYY/MM/DD HH:MM:SS, e.g., 
	 *  	"2021/08/24 12:44:01"
	 */
	public static String makeFormattedDateString(Calendar cal) {
		return cal.get(Calendar.YEAR) + "/" + makeTwoDigitString(cal.get(Calendar.MONTH) + 1) + "/"
				+ makeTwoDigitString(cal.get(Calendar.DAY_OF_MONTH)) + " "
				+ makeTwoDigitString(cal.get(Calendar.HOUR_OF_DAY)) + ":"
				+ makeTwoDigitString(cal.get(Calendar.MINUTE)) + ":"
				+ makeTwoDigitString(cal.get(Calendar.SECOND));
	}

	/** Lazily creates the map of characters to URL escape sequences.
	 */
	private static synchronized void initializeEscapeMap() {
		// The null check inside the synchronized method builds the map once. Only the space
		// character is mapped, and everything else passes through unchanged.
		if (StringUtils.sUrlEscapeMap == null) {
			StringUtils.sUrlEscapeMap = new Hashtable<Character, String>();
			StringUtils.sUrlEscapeMap.put(' ', "%20");
		}
	}
	
	/** Converts characters to URL escape sequences
	 * 
	 * @param str The string to convert
	 * 
	 * @return A string possibly containing URL escape sequences.
	 */
	public static String encodeUrlEscapeChars(String str) {
		// Must run before the map is read, since the map starts as null.
		StringUtils.initializeEscapeMap();
		final StringBuilder sb = new StringBuilder();
		char ch;
		
		for (int ii = 0; ii < str.length(); ii++) {
			ch = str.charAt(ii);
			final String sequence = StringUtils.sUrlEscapeMap.get(ch);
			
			if (sequence != null) {
				sb.append(sequence);
			}
			else {
				sb.append(ch);
			}
		}
		
		return sb.toString();
	}

	/** Given a file name with a path, returns just the file name without the path. 
	 *  
	 *  @param str The full path.
	 *  
	 *  @return The file name without the path.
	 */
	public static String getFileName(String str) {
		final int slashIndex;
		String fileName;
		
		// Only the platform's own separator is recognised. A trailing separator yields "".
		slashIndex = str.lastIndexOf(File.separatorChar);
		if (slashIndex == -1) {
			fileName = str;
		}
		else {
			fileName = str.substring(slashIndex+1);
		}
		
		return fileName;
	}
	
	//------------------------- Begin removeInvalidCharacters tools -------------------------------
		
	/** Removes all the invalid characters from the filename and replaces them with 
	 *  characters from a replacement list
	 * @param str The filename to screen
	 * @return A screened filename
	 */

	public static String removeInvalidCharacters(String str) {

		// On an OS that is none of Windows, macOS or Linux, the input is returned unchanged.
		String result = str;

		String invalidCharList = "\\,/,:,*,?,\",<,>,|";
		String replacementCharList = "S,B,C,A,Q,T,O,E,L";

		String windowsInvalidChars = "<>\\:*|/\"^?"; 
		String windowsReplacementChars = "()--+--'~q"; 


		String MACInvalidChars = ":";
		String MACReplacementChars = "-";

		String LinuxInvalidChars = "/";
		String LinuxReplacementChars = "\\";


		boolean sanitizeByList = true;
		//parses the contents of the string invalidCharList into an array of strings

		String [] invalidCharRow = parseCommaSeparatedList(invalidCharList);

		//parses the contents of the string replacementCharList into an array of strings

		String [] replacementCharRow = parseCommaSeparatedList(replacementCharList);

		boolean skipNullReplacements = true;

		boolean lengthEquivalent = false;

		//if array lengths of invalidCharRow and replacementCharRow are equal

		if (invalidCharRow.length == replacementCharRow.length) {

			lengthEquivalent = true;
		}


		StringBuilder sb = new StringBuilder();

		char ch;
		if (sanitizeByList){
			if(SystemUtils.IS_OS_WINDOWS) {
				// The label lets an empty replacement drop the character by skipping straight to
				// the next input character.
				OUTER:
				for (int ii = 0; ii < str.length(); ii++) {
					ch = str.charAt(ii);
					boolean changed = false; 
					if (lengthEquivalent){
						// Every entry is tested against the current, possibly already replaced,
						// character, so the order of the two lists matters when a replacement also
						// appears as an invalid entry.
						for (int jj = 0; jj != invalidCharRow.length; jj++) {
							if (invalidCharRow[jj].length() != 0 && ch == invalidCharRow[jj].charAt(0)) {
								changed = true;
								if(skipNullReplacements && replacementCharRow[jj].length() == 0){
									// An empty replacement drops the character entirely.
									continue OUTER;
								}
								ch = replacementCharRow[jj].charAt(0);
							}
						}
					}
					// This table runs after the list pass, so of its entries only '^' can still
					// match (it becomes '~'). The two strings pair by index and must stay the same
					// length.
					for (int jj = 0; jj != windowsInvalidChars.length(); jj++) {
						if (ch == windowsInvalidChars.charAt(jj)) {
							changed = true;
							ch = windowsReplacementChars.charAt(jj);
						}
					}
					sb.append(ch);
				}
				result = sb.toString();
			} else if (SystemUtils.IS_OS_MAC) {

				//if OS is macOS

				//loop through each character in the filename

				OUTER:
				for (int ii = 0; ii < str.length(); ii++) {

					ch = str.charAt(ii);
					//boolean changed is used to determine whether the current
					//character is found in the invalid list
					boolean changed = false; 

					//filenames cannot start with period

					if (ii == 0 && ch == '.') {

						continue;

					}

					if (lengthEquivalent){
						for (int jj = 0; jj != invalidCharRow.length; jj++) {

							if (invalidCharRow[jj].length() != 0 && ch == 

									invalidCharRow[jj].charAt(0)) {

								changed = true;

								if (skipNullReplacements && 

										replacementCharRow[jj].length() == 0){

									continue OUTER;

								}

								ch = replacementCharRow[jj].charAt(0);

							}

						}
					}


					//see if current char is found in list of macOS invalid chars

					for (int jj = 0; jj != MACInvalidChars.length(); jj++) {

						if (ch == MACInvalidChars.charAt(jj)) {

							changed = true;

							ch = MACReplacementChars.charAt(jj);

						}

					}

					sb.append(ch);

				}

				result = sb.toString();

			} else if (SystemUtils.IS_OS_LINUX) {

				// if OS is Linux

				// loop through each character

				OUTER:
				for (int ii = 0; ii < str.length(); ii++) {

					ch = str.charAt(ii);

					boolean changed = false;



					if (ii == 0 && ch == '.') {

						continue;

					}



					// NUL characters are dropped rather than replaced.
					if (ch == '\0') {

						continue;

					}


					if (lengthEquivalent){
						for (int jj = 0; jj != invalidCharRow.length; jj++) {

							if (invalidCharRow[jj].length() != 0 && ch == 
									invalidCharRow[jj].charAt(0)) {

								changed = true;

								if (skipNullReplacements && 
										replacementCharRow[jj].length() == 0){
									continue OUTER;	
								}

								ch = replacementCharRow[jj].charAt(0);
							}
						}
					}

					//see if char is found in list of linux invalid chars

					for (int jj = 0; jj != LinuxInvalidChars.length(); jj++) {

						if (ch == LinuxInvalidChars.charAt(jj)) {

							changed = true;

							ch = LinuxReplacementChars.charAt(jj);

						}

					}

					sb.append(ch);
				}
				result = sb.toString();
			}
		} else {
			for (int ii = 0; ii < str.length(); ii++) {

				//retrieve each character
				ch = str.charAt(ii);
				boolean changed = false; 

				for (int jj = 0; jj < invalidCharRow.length; jj++) {
					//if character is one in the invalid char list
					if (ch == invalidCharRow[jj].charAt(0)) {
						changed = true;
						//appends a character to the filename from the replacement list
						//based on the index of the current character
						sb.append(replacementCharRow[jj]);
					}

				}
				//if character doesn't need to be replaced, add unchanged to the filename
				if (!changed) {
					sb.append(ch);
				}
			}
			result = sb.toString();
		}

		return result;

	}

	/**
	 * Always ".", independent of locale.
	 */
	public static String decimalSeparator() {
		return ".";
	}
	
	public static String ellipsize(String text, int maxCharacters) {
		
		// Below 3 the ellipsis itself would not fit. This is checked before the null test.
		if (maxCharacters < 3) {
			throw new IllegalArgumentException("maxCharacters must be at least 3.");
		}
		
		// Null, or text already within the limit, is returned as is.
		if (text == null || text.length() <= maxCharacters) {
			return text;
		}
		
		final int        front;
		final int        back;
		
		// The front is half the budget, capped so the ellipsis fits, and the back takes what is
		// left. For example, 20 characters with max 10 gives front 5 and back index 18, so 5 + 3 +
		// 2 = 10 characters.
		front = Math.min((int) Math.floor(((double) maxCharacters) / 2.0), maxCharacters - 3);
		back = text.length() - (maxCharacters - 3 - front); 
		                                                                    
		return text.substring(0, front) + "..." + text.substring(back);
	}
	
}
