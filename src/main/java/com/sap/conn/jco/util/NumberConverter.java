package com.sap.conn.jco.util;

/**
 * Fast and garbage collector free conversion for primitive Java types int and long
 * from string representation to primitive value.
 * 
 */
public final class NumberConverter {
    // avoid instantiation
    private NumberConverter() {
    }

    private static String createExceptionMessage(final char[] number, final int offset, final int length, final String type) {
        return new StringBuilder().append("Invalid format of '").append(number, offset, length).append("' to be interpreted as ").append(type).toString();
    }

    /**
     * Converts characters between offset and length into an <code>int</code> value. 
     * 
     * @param number the character array holding the string
     * @param offset first character of the numeric value
     * @param length number of chars for the numeric value
     * 
     * @return converted int value of string range
     * 
     * @throws NumberFormatException if the range does not hold a numeric value or if the value does not fit into an int 
     */
    public static int parseInt(final char[] number, final int offset, final int length) throws NumberFormatException {
        // An empty range is rejected before number[offset] is read, so a zero length never reaches
        // the sign check.
        if(length == 0) throw new NumberFormatException("Integer needs a length larger than 0");
        int result = 0;
        boolean negative = false;
        int i = offset;
        final int end = offset + length;
        final int limit;
        // A lone leading minus is accepted here; whether any digits follow is only checked after
        // the loop.
        if (number[offset] == '-') {
            negative = true;
            // The value is built as a negative number because the negative range is one larger;
            // the limit for "-2147483648" is Integer.MIN_VALUE itself.
            limit = Integer.MIN_VALUE;
            i++;
        } else {
            // Positive input is bounded at -2147483647 so the final negation at the end cannot
            // overflow.
            limit = -Integer.MAX_VALUE;
        }
        // Any result below multmin would pass the limit once multiplied by 10, so it is rejected
        // before the multiplication.
        final int multmin = limit / 10;
        while(i<end) {
            // This check runs before the digit check, so an over-long number with a bad character
            // still reports the same message.
            if (result < multmin) {
                // overflow, signals invalid number
                throw new NumberFormatException(createExceptionMessage(number, offset, length, "int"));
            }
            if(number[i]<'0' || number[i]>'9') {
                // not a digit, signals invalid number
                throw new NumberFormatException(createExceptionMessage(number, offset, length, "int"));
            }
            final int digit = number[i] - '0';
            i++;
            result *= 10;
            // Written as limit + digit rather than result - digit < limit so that the comparison
            // itself cannot wrap around.
            if (result < limit + digit) {
                // overflow, signals invalid number
                throw new NumberFormatException(createExceptionMessage(number, offset, length, "int"));
            }
            result -= digit;
        }
        if(negative) {
            // Only true if at least one digit followed the minus; "-" on its own fails here.
            if(i>offset+1) {
                return result;
            }
            // no digit on negative position
            throw new NumberFormatException(createExceptionMessage(number, offset, length, "int"));
        }
        return -result;
    }
    
    /**
     * Converts characters between offset and length into an <code>long</code> value. 
     * 
     * @param number the character array holding the string
     * @param offset first character of the numeric value
     * @param length number of chars for the numeric value
     * 
     * @return converted long value of string range
     * 
     * @throws NumberFormatException if the range does not hold a numeric value or if the value does not fit into an long 
     */
    public static long parseLong(final char[] number, final int offset, final int length) {
        // Same algorithm as parseInt, with long bounds; see the comments there.
        if(length == 0) throw new NumberFormatException("Long needs a length larger than 0");
        long result = 0;
        boolean negative = false;
        int i = offset;
        final int end = offset + length;
        final long limit;
        if (number[offset] == '-') {
            negative = true;
            limit = Long.MIN_VALUE;
            i++;
        } else {
            limit = -Long.MAX_VALUE;
        }
        // For a negative number multmin is Long.MIN_VALUE / 10, which truncates toward zero, so
        // the check after multiplication is still needed for the last digit.
        final long multmin = limit / 10;
        while(i<end) {
            if (result < multmin) {
                // overflow, signals invalid number
                throw new NumberFormatException(createExceptionMessage(number, offset, length, "long"));
            }
            if(number[i]<'0' || number[i]>'9') {
                // not a digit, signals invalid number
                throw new NumberFormatException(createExceptionMessage(number, offset, length, "long"));
            }
            final int digit = number[i] - '0';
            i++;
            result *= 10;
            if (result < limit + digit) {
                // overflow, signals invalid number
                throw new NumberFormatException(createExceptionMessage(number, offset, length, "long"));
            }
            result -= digit;
        }
        if(negative) {
            if(i>offset+1) {
                return result;
            }
            // no digit on negative position
            throw new NumberFormatException(createExceptionMessage(number, offset, length, "long"));
        }
        return -result;
    }
}
