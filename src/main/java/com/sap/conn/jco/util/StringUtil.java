/*
 * Static string helpers that share no state apart from the constant empty values: a character
 * search with or without case folding, a backward scan that tells whether text ends in an exponent
 * suffix such as "E+10", trailing-space trimming for a String or a StringBuilder, and the
 * character count of the decimal text of each integral primitive. Each method works alone, so they
 * can be called in any order.
 */
package com.sap.conn.jco.util;

public class StringUtil {

    /**
     * Shared empty constants; rightTrim hands out EMPTY_STRING when the input holds only spaces.
     */
    public static final String[] EMPTY_STRING_1DARRAY = new String[0];
    public static final String[][] EMPTY_STRING_2DARRAY = new String[0][0];
    public static final String EMPTY_STRING = "";

    public static boolean contains(String str, char c) {
    	return (str.indexOf(c, 0)) >= 0;
    }
    
    /**
     * Tries c as given, then its lower, upper and title case forms, each only when it differs from
     * the forms already tried, so each distinct form is scanned at most once. Example: 'a' in "xA"
     * fails as given, lower equals c and is skipped, upper 'A' is found and the result is true.
     */
    public static boolean containsIgnoreCase(String str, char c) {
    	if (str.indexOf(c, 0) >= 0)
    		return true;
    	if (Character.isLetter(c)) {
    		char lower = Character.toLowerCase(c);
	    	if (lower != c && str.indexOf(lower, 0) >= 0)
	    		return true;
	    	char upper = Character.toUpperCase(c);
	    	if (upper != c && str.indexOf(upper, 0) >= 0)
	    		return true;
	    	char title = Character.toTitleCase(c);
	    	// For most letters the title case equals the upper case, so this extra scan is
	    	// skipped.
	    	if (title != upper && title != c && str.indexOf(title, 0) >= 0)
	    		return true;
    	}
    	return false;
    }

    /**
     * Walks backward from the end: optional trailing spaces, at least one digit, an optional sign,
     * then 'E' or 'e'. Example "1.5E+10": reads '0' and '1', meets '+', then reads 'E' and returns
     * true. Text with fewer than three characters, even after trimming, returns false.
     */
    public static boolean endsWithExponent(CharSequence cseq, boolean isRightTrimRequired) {
        int pos = cseq.length();
        if (pos < 3)
            return false;
        char c = cseq.charAt(--pos);
        if (isRightTrimRequired) {
            // Each skipped space is checked against pos first, so at least two characters stay in
            // front of the digit run.
            while (c == ' ') {
                if (pos < 3)
                    return false;
                c = cseq.charAt(--pos);
            }
        }
        // The text must end in a digit, else there is no exponent value.
        if (c > '9' || c < '0')
            return false;
        // pos drops by one per pass, so the pos <= 2 branch is reached at exactly pos 2 and reads
        // at most indexes 1 and 0, never before the start.
        do {
            if (pos <= 2) {
                // room for at most one more digit, then the exponent marker must precede
                c = cseq.charAt(--pos);
                if (c >= '0' && c <= '9')
                    c = cseq.charAt(--pos);
                return c == 'E' || c == 'e';
            }
            c = cseq.charAt(--pos);
            // A character below '0' other than a sign ends the scan with false, for example the
            // '.' in "1.5".
            if (c < '0') {
                if (c == '+' || c == '-') {
                    c = cseq.charAt(--pos);
                    return c == 'E' || c == 'e';
                }
                return false;
            }
        } while (c <= '9');
        // The loop left on a character above '9', so the result depends only on whether that
        // character is the exponent marker.
        return c == 'E' || c == 'e';
    }

    /**
     * Returns the same instance when there is no trailing space and returns null for null. The
     * scan starts at len - 2 because the last character is already known to be a space. Example
     * "ab  ": the scan stops at index 1 and the result is "ab".
     */
    public static String rightTrim(String str) {
        if (str != null) {
            int len = str.length();
            if (len == 0 || str.charAt(len - 1) != ' ')
                return str;
            len = len - 2;
            while (len >= 0 && str.charAt(len) == ' ') {
                len--;
            }
            if (len >= 0)
                return str.substring(0, len + 1);
            return EMPTY_STRING;
        }
        return str;
    }

    /**
     * The builder itself is shortened via setLength, so the caller's builder is left trimmed as
     * well. A builder with no trailing space is returned as its string unchanged, and null gives
     * null.
     */
    public static String rightTrim(StringBuilder sb) {
        if (sb != null) {
            int len = sb.length();
            if (len == 0 || sb.charAt(len - 1) != ' ')
                return sb.toString();
            len = len - 2;
            while (len >= 0 && sb.charAt(len) == ' ') {
                len--;
            }
            sb.setLength(len + 1);
            // A builder that held only spaces is now empty, so the shared empty string is
            // returned.
            return sb.length() > 0 ? sb.toString() : EMPTY_STRING;
        }
        return null;
    }

    /**
     * Counts the characters of the decimal text, including '-' for negatives. Example: -128 gives
     * 4.
     */
    public static int stringLength(byte number) {
        if (number >= 0) {
            if (number < 10)
                return 1;
            if (number < 100)
                return 2;
            return 3;
        } else {
            if (number > -10)
                return 2;
            if (number > -100)
                return 3;
            return 4;
        }
    }

    /**
     * A char is unsigned, 0 to 65535, so there is no sign and at most 5 digits.
     */
    public static int stringLength(char character) {
        if (character < 10)
            return 1;
        if (character < 1000) {
            if (character < 100)
                return 2;
            return 3;
        } else {
            if (character < 10000)
                return 4;
            return 5;
        }
    }

    /**
     * The lowest value, -32768, gives 6: five digits plus the sign.
     */
    public static int stringLength(short number) {
        if (number >= 0) {
            if (number < 10)
                return 1;
            if (number < 1000) {
                if (number < 100)
                    return 2;
                return 3;
            }
            if (number < 10000)
                return 4;
            return 5;
        } else {
            if (number > -10)
                return 2;
            if (number > -1000) {
                if (number > -100)
                    return 3;
                return 4;
            }
            if (number > -10000)
                return 5;
            return 6;
        }
    }
    
    /**
     * Nested thresholds split the range roughly in half, so the branch is picked in about four
     * comparisons. Integer.MIN_VALUE, -2147483648, fails every test above it and gives 11.
     */
    public static int stringLength(int number) {
        if (number >= 0) {
            if (number < 100) {
                if (number < 10)
                    return 1;
                return 2;
            }
            if (number < 1000000) {
                if (number < 10000) {
                    if (number < 1000)
                        return 3;
                    return 4;
                }
                if (number < 100000)
                    return 5;
                return 6;
            }
            if (number < 100000000) {
                if (number < 10000000)
                    return 7;
                return 8;
            }
            if (number < 1000000000)
                return 9;
            return 10;
        } else {
            if (number > -100) {
                if (number > -10)
                    return 2;
                return 3;
            }
            if (number > -1000000) {
                if (number > -10000) {
                    if (number > -1000)
                        return 4;
                    return 5;
                }
                if (number > -100000)
                    return 6;
                return 7;
            }
            if (number > -100000000) {
                if (number > -10000000)
                    return 8;
                return 9;
            }
            if (number > -1000000000)
                return 10;
            return 11;            
        }
    }

    /**
     * The same nested thresholds over 19 digits. Long.MIN_VALUE falls through to 20, the sign plus
     * 19 digits.
     */
    public static int stringLength(long number) {
        if (number >= 0) {
            if (number < 10000) {
                if (number < 100) {
                    if (number < 10)
                        return 1;
                    return 2;
                }
                if (number < 1000)
                    return 3;
                return 4;
            }
            if (number < 1000000000000l) {
                if (number < 100000000) {
                    if (number < 1000000) {
                        if (number < 100000)
                            return 5;
                        return 6;                        
                    }
                    if (number < 10000000)
                        return 7;
                    return 8;
                }
                if (number < 10000000000l) {
                    if (number < 1000000000)
                        return 9;
                    return 10;
                }
                if (number < 100000000000l)
                    return 11;
                return 12;
            }
            if (number < 10000000000000000l) {
                if (number < 100000000000000l) {
                    if (number < 10000000000000l)
                        return 13;
                    return 14;
                }
                if (number < 1000000000000000l)
                    return 15;
                return 16;
            }
            if (number < 1000000000000000000l) {
                if (number < 100000000000000000l)
                    return 17;
                return 18;
            }
            return 19;
        } else {
            // The negative branch mirrors the positive one with every count raised by one for the
            // '-'.
            if (number > -10000) {
                if (number > -100) {
                    if (number > -10)
                        return 2;
                    return 3;
                }
                if (number > -1000)
                    return 4;
                return 5;
            }
            if (number > -1000000000000l) {
                if (number > -100000000) {
                    if (number > -1000000) {
                        if (number > -100000)
                            return 6;
                        return 7;
                    }
                    if (number > -10000000)
                        return 8;
                    return 9;
                }
                if (number > -10000000000l) {
                    if (number > -1000000000)
                        return 10;
                    return 11;
                }
                if (number > -100000000000l)
                    return 12;
                return 13;
            }
            if (number > -10000000000000000l) {
                if (number > -100000000000000l) {
                    if (number > -10000000000000l)
                        return 14;
                    return 15;
                }
                if (number > -1000000000000000l)
                    return 16;
                return 17;
            }
            if (number > -1000000000000000000l) {
                if (number > -100000000000000000l)
                    return 18;
                return 19;
            }
            return 20;            
        }
    }

}
