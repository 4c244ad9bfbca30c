/*
 * Turns a string into a self-describing, reversible printable byte sequence and back, and only
 * does so for callers whose class names are held in a table. encode writes a header byte, a key
 * character, 4-character groups and two trailing key characters. The three key characters select a
 * 64-character alphabet built by init; each 3-byte group is XORed with a running sum before
 * mapping. decode rebuilds the alphabet from the same characters, reusing per-key decoder tables
 * kept in a shared LRU cache. When the caller check fails or the input is malformed, generate and
 * transform return random-looking output of similar size instead.
 */
package com.sap.conn.jco.rt;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

final public class Obfuscator
{
    /**
     * The six masks below split three bytes into four 6-bit alphabet indices in encode, packing
     * the top 6, then 2+4, then 4+2, then the low 6 bits.
     */
    private final static int MASK_FC = 0xfc;
    private final static int MASK_03 = 0x03;
    private final static int MASK_F0 = 0xf0;
    private final static int MASK_0F = 0x0f;
    private final static int MASK_C0 = 0xc0;
    private final static int MASK_3F = 0x3f;
    private final static int MASK_1F = 0x1f;
    private final static int MASK_0C = 0x0c;

    /**
     * Fixed overhead added to the text length before sizing the output, so that even an empty or
     * null text gets a full 48-byte result.
     */
    private final static int LENGTH_PAD = 19;
    /**
     * Header byte value: encoder ORs in random bits under 0x13, and valid masks with MASK_EC,
     * which clears exactly those bits, so any generated header still compares equal to 100.
     */
    private final static int MARKER_VALUE = 100;
    private final static int MASK_EC = 0xec;

    /**
     * Size of the printable table in chars; key characters are random indices below this count.
     */
    private final static int CHAR_COUNT = 88;
    private final static int MAX_CHAR_INDEX = CHAR_COUNT - 1;

    /**
     * LinkedHashMap in access order whose removeEldestEntry drops the least recently used decoder
     * table once more than maxSize keys are held.
     */
    private static final class DecoderCache extends LinkedHashMap<Integer,byte[]>
    {
        private final static long serialVersionUID = 1L;
        private int maxSize;

        private DecoderCache(int initialCapacity, int maximumSize)
        {
            // The third argument true makes get() move an entry to the end, so eviction targets
            // the entry unused for longest.
            super(initialCapacity, 0.75f, true);
            this.maxSize = maximumSize;
        }

        protected final boolean removeEldestEntry(
            Map.Entry<Integer,byte[]> eldest)
        {
            return size() > maxSize;
        }
    }

    private final static SecureRandom random = new SecureRandom();

    /**
     * Shared by all threads; every read and write goes through synchronized(decoders).
     */
    private final static DecoderCache decoders
        = new DecoderCache(64, 5000);

    private final static String ownClassName =
        Obfuscator.class.getName();
    private final static String methodClassName =
        Method.class.getName();

    // bit-inverted class names of the permitted callers, per check id
    private final static byte[][][] checkArray = {
        {
            {
                (byte)0x9c, (byte)0x90, (byte)0x92,
                (byte)0xd1, (byte)0x8c, (byte)0x9e,
                (byte)0x8f, (byte)0xd1, (byte)0x9c,
                (byte)0x90, (byte)0x91, (byte)0x91,
                (byte)0xd1, (byte)0x95, (byte)0x9c,
                (byte)0x90, (byte)0xd1, (byte)0x8d,
                (byte)0x8b, (byte)0xd1, (byte)0xaf,
                (byte)0x8d, (byte)0x90, (byte)0x8f,
                (byte)0x9a, (byte)0x8d, (byte)0x8b,
                (byte)0x86, (byte)0xb9, (byte)0x96,
                (byte)0x93, (byte)0x9a, (byte)0xbb,
                (byte)0x9e, (byte)0x8b, (byte)0x9e,
                (byte)0xaf, (byte)0x8d, (byte)0x90,
                (byte)0x89, (byte)0x96, (byte)0x9b,
                (byte)0x9a, (byte)0x8d, (byte)0xab,
                (byte)0xb3, (byte)0xac
            },
            {
                (byte)0x9c, (byte)0x90, (byte)0x92,
                (byte)0xd1, (byte)0x88, (byte)0x92,
                (byte)0xd1, (byte)0x8f, (byte)0x94,
                (byte)0x98, (byte)0xd1, (byte)0x8c,
                (byte)0x9e, (byte)0x8f, (byte)0xd1,
                (byte)0xac, (byte)0x9a, (byte)0x8d,
                (byte)0x89, (byte)0x9a, (byte)0x8d,
                (byte)0xb6, (byte)0x91, (byte)0x99,
                (byte)0x90
            },
            {
                (byte)0x9c, (byte)0x90, (byte)0x92,
                (byte)0xd1, (byte)0x88, (byte)0x92,
                (byte)0xd1, (byte)0x8a, (byte)0x8b,
                (byte)0x96, (byte)0x93, (byte)0xd1,
                (byte)0xbc, (byte)0x90, (byte)0x91,
                (byte)0x99, (byte)0x96, (byte)0x98
            }
        },
        {
            {
                (byte)0x9c, (byte)0x90, (byte)0x92,
                (byte)0xd1, (byte)0x8c, (byte)0x9e,
                (byte)0x8f, (byte)0xd1, (byte)0x9c,
                (byte)0x90, (byte)0x91, (byte)0x91,
                (byte)0xd1, (byte)0x95, (byte)0x9c,
                (byte)0x90, (byte)0xd1, (byte)0x8d,
                (byte)0x8b, (byte)0xd1, (byte)0xbb,
                (byte)0x9a, (byte)0x99, (byte)0x9e,
                (byte)0x8a, (byte)0x93, (byte)0x8b,
                (byte)0xbb, (byte)0x9a, (byte)0x8c,
                (byte)0x8b, (byte)0x96, (byte)0x91,
                (byte)0x9e, (byte)0x8b, (byte)0x96,
                (byte)0x90, (byte)0x91, (byte)0xb2,
                (byte)0x9e, (byte)0x91, (byte)0x9e,
                (byte)0x98, (byte)0x9a, (byte)0x8d
            },
            {
                (byte)0x9c, (byte)0x90, (byte)0x92,
                (byte)0xd1, (byte)0x8c, (byte)0x9e,
                (byte)0x8f, (byte)0xd1, (byte)0x9c,
                (byte)0x90, (byte)0x91, (byte)0x91,
                (byte)0xd1, (byte)0x8d, (byte)0x99,
                (byte)0x9c, (byte)0xd1, (byte)0x9b,
                (byte)0x8d, (byte)0x96, (byte)0x89,
                (byte)0x9a, (byte)0x8d, (byte)0xd1,
                (byte)0x8c, (byte)0x9a, (byte)0x9c,
                (byte)0x8a, (byte)0x8d, (byte)0x96,
                (byte)0x8b, (byte)0x86, (byte)0xd1,
                (byte)0xaf, (byte)0xce, (byte)0xcd,
                (byte)0xb9, (byte)0x96, (byte)0x93,
                (byte)0x9a, (byte)0xac, (byte)0xac,
                (byte)0xb3, (byte)0xbc, (byte)0x90,
                (byte)0x91, (byte)0x8b, (byte)0x9a,
                (byte)0x87, (byte)0x8b, (byte)0xaf,
                (byte)0x8d, (byte)0x90, (byte)0x89,
                (byte)0x96, (byte)0x9b, (byte)0x9a,
                (byte)0x8d
            },
            {
                (byte)0x9c, (byte)0x90, (byte)0x92,
                (byte)0xd1, (byte)0x88, (byte)0x92,
                (byte)0xd1, (byte)0x8a, (byte)0x8b,
                (byte)0x96, (byte)0x93, (byte)0xd1,
                (byte)0xbc, (byte)0x90, (byte)0x91,
                (byte)0x99, (byte)0x96, (byte)0x98
            },
            {
                (byte)0x9c, (byte)0x90, (byte)0x92,
                (byte)0xd1, (byte)0x8c, (byte)0x9e,
                (byte)0x8f, (byte)0xd1, (byte)0x9c,
                (byte)0x90, (byte)0x91, (byte)0x91,
                (byte)0xd1, (byte)0x95, (byte)0x9c,
                (byte)0x90, (byte)0xd1, (byte)0x8d,
                (byte)0x8b, (byte)0xd1, (byte)0xac,
                (byte)0x8b, (byte)0x9e, (byte)0x91,
                (byte)0x9b, (byte)0x9e, (byte)0x93,
                (byte)0x90, (byte)0x91, (byte)0x9a,
                (byte)0xac, (byte)0x9a, (byte)0x8d,
                (byte)0x89, (byte)0x9a, (byte)0x8d,
                (byte)0xb9, (byte)0x9e, (byte)0x9c,
                (byte)0x8b, (byte)0x90, (byte)0x8d,
                (byte)0x86
            }
        }
    };

    /**
     * The 88 printable ASCII characters from which key characters and every generated alphabet are
     * drawn.
     */
    private final static byte [] chars = {
        '!', '#', '$', '%', '(', ')', '*', '+', ',', '-', '.', '/', '0',
        '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', ';', '=', '?',
        '@', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L',
        'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y',
        'Z', '[', ']', '^', '_', '`', 'a', 'b', 'c', 'd', 'e', 'f', 'g',
        'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
        'u', 'v', 'w', 'x', 'y', 'z', '{', '|', '}', '~'
    };

    /**
     * Reverse lookup from an ASCII code to its position in chars, with -1 for codes not in the
     * table.
     */
    private final static byte [] values = new byte[128];
    static {
        for (int i = values.length - 1; i >= 0; i--) values[i] = -1;
        for (int i = MAX_CHAR_INDEX; i >= 0; i--) values[chars[i]] = (byte)i;
    }

    /**
     * Package-level constructor that only preloads the shared cache with ready decoder tables; no
     * instance state exists.
     */
    Obfuscator(Map<Integer,byte[]> decoders)
    {
        synchronized (Obfuscator.decoders) {
            Obfuscator.decoders.putAll(decoders);
        }
    }

    // Returns false only if the relevant caller is one of the permitted classes.
    private final static boolean check(int id)
    {
        // Frame 0 is check itself, so the scan starts at 1 and skips every frame of this class to
        // reach the outside caller.
        StackTraceElement [] stack = new Throwable().getStackTrace();
        if (stack == null || stack.length < 2) return true;

        int i = 1;
        String name;
        do {
            name = stack[i++].getClassName();
        } while (name.equals(ownClassName) && i < stack.length);

        // The charAt test is a cheap pre-filter for the sun.ref and java prefixes; for such
        // reflective frames the scan moves on past the Method frames so that the class calling
        // Method.invoke is checked instead.
        if (name.length() > 5 &&
            (name.charAt(2) == 'n' || name.charAt(2) == 'v') &&
            (name.startsWith("sun.ref") || name.startsWith("java")))
        {
            while (!name.equals(methodClassName) && i < stack.length)
                name = stack[i++].getClassName();
            if (i < stack.length) {
                do {
                    name = stack[i++].getClassName();
                } while (name.equals(methodClassName) && i < stack.length);
            }
        }

        // A table with an unexpected number of entries, or an unknown id, counts as a failed
        // check.
        byte [][] ca;
        switch (id)
        {
            case 0: {
                ca = checkArray[0];
                if (ca.length != 3) return true;
                break;
            }

            case 1: {
                ca = checkArray[1];
                if (ca.length != 4) return true;
                break;
            }

            default: return true;
        }

        // Names are compared by length first, then from the end backwards; a match means every
        // character equals the bitwise complement of the table byte at the same position.
        for (int j = 0; j < ca.length; j++) {
            byte [] pa = ca[j];
            if (name.length() != pa.length) continue;
            for (i = pa.length - 1; i >= 0; i--)
                if (name.charAt(i) != ~pa[i]) break;
            if (i < 0) return false;
        }

        return true;
    }

    // Builds the 64-character alphabet selected by the key.
    private final static byte [] init(int keyBytes)
    {
        byte [] encoder = new byte[64];
        int incr = 1;
        boolean first = true;

        // Bits 16..23 hold the first key value (0..87): it chooses the step 5, 7 or 11 and the
        // first slot, an even number from 2 to 60. Bit 24, present only in keys built by decoder,
        // is masked out here.
        int index = keyBytes >>> 16 & 0xff;
        switch (index / 30)
        {
            case 0: { incr = 5; break; }
            case 1: { incr = 7; break; }
            case 2: { incr = 11; break; }
        }
        // For a first key of 0: incr is 5 and the first slot is ((0 % 30) + 1) << 1 = 2.
        index = ((index % 30) + 1) << 1;

        int start;
        // The third key value picks the direction: below 44 it walks chars forwards with a stride
        // of subst + 2, otherwise backwards with a stride of subst - 42; either way the stride
        // lies between 2 and 45.
        int subst = keyBytes & 0xff;
        if (subst < 44)
        {
            subst += 2;
            start = (keyBytes >>> 8 & 0xff) + subst;
            if (start > MAX_CHAR_INDEX) start -= CHAR_COUNT;
            int offset = 1;
            int mark = start;
            // Key 0,0,0 gives stride 2 and start 2, so encoder[2] = chars[2] '$', then slot 7 gets
            // chars[4] '('. When the walk wraps past the end, landing on or after start restarts
            // it at start + offset, the next unused position.
            for (int i = encoder.length; i > 0; i--)
            {
                encoder[index] = chars[mark];
                index += incr;
                // index never exceeds 63 + 11, so the modulo reduces it to (index + incr) mod 64;
                // the odd step is coprime with 64, so the 64 iterations fill each slot exactly
                // once.
                if (index > MAX_CHAR_INDEX - 24) index %= encoder.length;
                mark += subst;
                if (first)
                {
                    if (mark > MAX_CHAR_INDEX) {
                        mark -= CHAR_COUNT;
                        if (mark >= start) mark = start + offset++;
                        else first = false;
                    }
                } else {
                    if (mark >= start) {
                        mark = start + offset++;
                        if (mark > MAX_CHAR_INDEX) mark -= CHAR_COUNT;
                        else first = true;
                    }
                }
            }
        } else {
            // Mirror of the forward walk: start is the second key value minus the stride, wrapped
            // by adding CHAR_COUNT, and restarts land on mark - offset.
            subst -= 42;
            start = (keyBytes >>> 8 & 0xff) - subst;
            if (start < 0) start += CHAR_COUNT;
            int offset = 1;
            final int mark = start;
            for (int i = encoder.length; i > 0; i--)
            {
                encoder[index] = chars[start];
                index += incr;
                if (index > MAX_CHAR_INDEX - 24) index %= encoder.length;
                start -= subst;
                if (first)
                {
                    if (start < 0) {
                        start += CHAR_COUNT;
                        if (start <= mark) start = mark - offset++;
                        else first = false;
                    }
                } else {
                    if (start <= mark) {
                        start = mark - offset++;
                        if (start < 0) start += CHAR_COUNT;
                        else first = true;
                    }
                }
            }
        }
        return encoder;
    }

    private final static byte [] encoder(byte [] buffer)
    {
        // Three independent key values below 88 select the alphabet, and are stored as characters
        // so decoder can recover them through values.
        int keyBytes1 = random.nextInt(CHAR_COUNT);
        int keyBytes2 = random.nextInt(CHAR_COUNT);
        int keyBytes3 = random.nextInt(CHAR_COUNT);

        if (buffer != null && buffer.length > 3) {
            // Only buffers longer than 3 bytes get the header and trailer written; the key
            // characters sit at positions 1, length-2 and length-1, outside the encoded groups.
            buffer[0] = (byte)(MARKER_VALUE
                               | random.nextInt(256) & 0x13);
            buffer[1] = chars[keyBytes1];
            buffer[buffer.length - 2] = chars[keyBytes2];
            buffer[buffer.length - 1] = chars[keyBytes3];
        }

        // The values are packed as first << 16 | second << 8 | third, the layout init reads.
        return init(keyBytes1 << 16 | keyBytes2 << 8 | keyBytes3);
    }

    final public static byte [] encode(String text)
    {
        byte pad = 0;
        byte [] textBytes;
        if (text != null) {
            // UTF-8 is kept when it is shorter than two bytes per char; otherwise UTF-16BE is
            // used. pad records the choice (1 for UTF-8) so decode can pick the charset. Null is
            // encoded as an empty text with pad 1.
            textBytes = text.getBytes(StandardCharsets.UTF_8);
            if (textBytes.length < text.length() << 1) pad = 1;
            else textBytes = text.getBytes(StandardCharsets.UTF_16BE);
        } else {
            pad = 1;
            textBytes = JCoRuntime.EMPTY_BYTE_ARRAY;
        }
        // Texts over 254 bytes cannot be stored because the single length byte reserves 0xff for
        // null.
        if (check(0) || textBytes.length > 254)
            return generate(textBytes);

        // For 8 text bytes: byteBlocks 27/3 = 9, encMaxBytes (36+3)/24 = 1, output 48 bytes, so
        // rawBytes holds 44/4*3 = 33 bytes, forming 11 groups of 4 characters between the 2 header
        // and 2 trailer bytes.
        final int byteBlocks = (LENGTH_PAD + textBytes.length) / 3;
        final int encMaxBytes = (byteBlocks * 4 + 3) / 24;
        final int encMinBytes = (encMaxBytes + 1) * 24;
        final byte [] rawBytes =
            new byte[(encMinBytes - 4) / 4 * 3];

        random.nextBytes(rawBytes);
        // A random start below 32 that leaves room for the length byte and text before the last
        // byte; with 33 raw and 8 text bytes it is drawn below 24.
        int index = random.nextInt(Math.min(rawBytes.length
                                            - textBytes.length - 1, 32));
        // Last raw byte: bit 6 carries pad and the low five bits the position of the length byte,
        // which decode reads back with MASK_1F.
        rawBytes[rawBytes.length - 1] = (byte)(pad << 6 | index);
        // The length byte stores -1 (0xff) for null, which decode returns as null.
        rawBytes[index++] = (byte)(text != null ? textBytes.length : -1);
        System.arraycopy(textBytes, 0, rawBytes, index, textBytes.length);

        byte [] rawText = new byte[encMinBytes];
        byte [] encoder = encoder(rawText);
        // The two header bytes seed the running sum, so decode must start from the same buffer[0]
        // and buffer[1].
        int s10 = rawText[0];
        int s11 = rawText[1];
        int adder = 0;

        // each byte is XORed with a running sum of the two preceding plain bytes
        for (int rb = 0, xb = 2; rb < rawBytes.length;)
        {
            int s20 = s10;
            int s21 = s11;
            int byte0 = rawBytes[rb++];
            int byte1 = rawBytes[rb++];
            int byte2 = rawBytes[rb++];
            adder = adder + s20 + s21;
            int enc0 = byte0 ^ adder;
            adder = adder + s21 + byte0;
            int enc1 = byte1 ^ adder;
            adder = adder + byte0 + byte1;
            int enc2 = byte2 ^ adder;
            // After XOR, each group of three bytes becomes four alphabet characters placed from
            // offset 2 on; the sum carries over via s10 and s11 as the last two plain bytes.
            rawText[xb++] = encoder[(enc0 & MASK_FC) >> 2];
            rawText[xb++] = encoder[(enc0 & MASK_03) << 4
                                     | (enc1 & MASK_F0) >> 4];
            rawText[xb++] = encoder[(enc1 & MASK_0F) << 2
                                     | (enc2 & MASK_C0) >> 6];
            rawText[xb++] = encoder[enc2 & MASK_3F];
            s10 = byte1;
            s11 = byte2;
        }

        return rawText;
    }

    final public static String encodeAsString(String text)
    {
        return new String(encode(text), StandardCharsets.UTF_8);
    }

    private final static byte [] decoder(byte [] buffer)
    {
        // Rebuilds the key from the header's 0x04 bit and the three key characters; that extra bit
        // changes only the cache key, since init masks it away.
        int keyBytes = (buffer[0] & MASK_0C) << 22
            | values[buffer[1]] << 16
            | values[buffer[buffer.length - 2]] << 8
            | values[buffer[buffer.length - 1]];
        Integer kobj = keyBytes;
        byte [] decoder;
        // Fast path: a cached table for this key skips rebuilding the 64-character alphabet.
        synchronized(decoders) { decoder = decoders.get(kobj); }
        if (decoder != null) return decoder;

        // Inverts the alphabet so each character maps back to its 6-bit index, with -1 for
        // characters it does not contain.
        byte [] encoder = init(keyBytes);
        decoder = new byte[128];
        int i;
        for (i = decoder.length - 1; i >= 0; i--) decoder[i] = -1;
        for (i = encoder.length - 1; i >= 0; i--)
            decoder[encoder[i]] = (byte)i;
        synchronized(decoders) { decoders.put(kobj, decoder); }
        return decoder;
    }

    final public static String decode(byte [] buffer)
    {
        if (buffer == null) return null;
        // The caller check runs before valid, and a failure of either yields transform output
        // rather than an exception.
        if (!check(1) && valid(buffer))
        {
            byte [] decoder = decoder(buffer);
            final byte [] rawBytes =
                new byte[(buffer.length - 4) / 4 * 3];
            byte s11 = buffer[0];
            byte s12 = buffer[1];
            int offset = 0;
            int sixBits = 0;
            int adder = 0;

            // Accumulates 6 bits per character and emits a byte whenever 8 are available; offset
            // cycles through 4, 2, 0, and each byte is XORed with a sum built the same way as in
            // encode.
            for (int rb = 0, xb = 2; rb < rawBytes.length;)
            {
                byte encoded = buffer[xb++];
                // A negative byte is non-ASCII and would index decoder with a negative value, so
                // it is rejected before the lookup.
                if (encoded < 0) return transform(buffer);
                byte decoded = decoder[encoded];
                if (decoded < 0) return transform(buffer);

                sixBits = sixBits << 6 | decoded;
                offset += 6;
                if (offset >= 8)
                {
                    offset -= 8;
                    int s21 = s11;
                    int s22 = s12;
                    adder = adder + s21 + s22;
                    byte target = (byte)((sixBits >>> offset & 0xff) ^ adder);
                    s11 = s12;
                    s12 = target;
                    rawBytes[rb++] = target;
                }
            }

            // Reads back the length position and pad bit written by encode, and rejects positions
            // or lengths that run past the decoded bytes.
            int index = rawBytes[rawBytes.length - 1] & MASK_1F;
            if (index >= rawBytes.length) return transform(buffer);
            int len = rawBytes[index] & 0xff;
            // 0xff marks a null text.
            if (len == 0xff) return null;
            if (++index + len > rawBytes.length) return transform(buffer);
            // The signed last byte is shifted down: with the pad bit set the result is 1 and UTF-8
            // is used, otherwise UTF-16BE.
            return new String(rawBytes, index, len, rawBytes[rawBytes.length - 1] >>> 6 == 1 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16BE);
        }
        return transform(buffer);
    }

    final public static String decode(String buffer)
    {
        if (buffer == null) return null;
        byte [] bytes = buffer.getBytes(StandardCharsets.UTF_8);
        // More UTF-8 bytes than chars means non-ASCII input, which cannot be an encoded value, so
        // it goes straight to transform.
        if (bytes.length > buffer.length()) return transform(bytes);
        return decode(bytes);
    }

    // Produces random output shaped like an encoded value.
    private final static byte[] generate(byte[] textBytes)
    {
        // Draws 64 distinct characters from a copy of chars, closing the gap after each pick so
        // later draws cannot repeat it.
        byte[] temp = chars.clone();
        byte[] encoder = new byte[64];

        for (int i = 63, j = CHAR_COUNT; i >= 0; i--) {
            int pos = random.nextInt(j--);
            encoder[i] = temp[pos];
            System.arraycopy(temp, pos + 1, temp, pos, j - pos);
        }

        int index;
        // Same sizing as encode, so the result has the length encode would give for this text.
        final int byteBlocks = (LENGTH_PAD + textBytes.length) / 3;
        final int encMaxBytes = (byteBlocks * 4 + 3) / 24;
        final int encMinBytes = 24 * (encMaxBytes + 1);
        temp = new byte[encMinBytes];

        // Header and trailer bytes follow the encode layout, so the result passes valid; the body
        // is random characters from the drawn alphabet.
        temp[index = 0] = (byte)(MARKER_VALUE
                                 | random.nextInt(256) & 0x13);
        temp[++index] = chars[random.nextInt(CHAR_COUNT)];

        for (int limit = encMinBytes - 3; index < limit;)
            temp[++index] = encoder[random.nextInt(64)];

        temp[++index] = chars[random.nextInt(CHAR_COUNT)];
        temp[++index] = chars[random.nextInt(CHAR_COUNT)];

        return temp;
    }

    // Derives a deterministic printable string from input that cannot be decoded.
    private final static String transform(byte[] buffer)
    {
        if (buffer == null) return null;
        // Inputs shorter than 3 bytes give an empty string.
        if (buffer.length < 3) return "";

        // The SecureRandom is seeded from the input, and both the length and the character mixing
        // come from it.
        SecureRandom rand = new SecureRandom(buffer);
        int length;

        // The length roughly follows the text size an encoded buffer of that length could carry;
        // for a 48-byte input it is (48+2)/3 = 16 minus a random value below 12.
        if (buffer.length > 384) { length = 254; }
        else if (buffer.length > 364) { length = 254 - rand.nextInt(4); }
        else if (buffer.length > 52) {
            length = (buffer.length - 1) / 4 * 3 - 17 - rand.nextInt(18);
        } else if (buffer.length > 8) {
            length = (buffer.length + 2) / 3 - rand.nextInt(buffer.length / 4);
        } else {
            length = buffer.length / 3;
        }

        char[] temp = new char[length];

        for (int i = 0; i < length; i++)
        {
            // Each input byte is XORed with a random value. Results from 0 to 31 are shifted up by
            // 32; results from 127 to 255 are halved and reduced by their low bit (200 gives 100,
            // 201 gives 99), with 254 mapped to '?'.
            int tchar = buffer[i] ^ rand.nextInt(256);
            if (tchar > 126) {
                temp[i] = (char)(tchar == 254 ? '?' : (tchar >>> 1) - (tchar & 1));
            } else if (tchar < 32) {
                temp[i] = (char)(tchar + 32);
            } else {
                temp[i] = (char)tchar;
            }
        }

        return new String(temp);
    }

    private final static boolean valid(byte[] buffer)
    {
        // Requires at least 48 bytes in whole 24-byte blocks and a header byte that equals 100
        // once the random bits are masked off.
        if (buffer == null || buffer.length < 48
            || buffer.length % 24 != 0
            || (buffer[0] & MASK_EC) != MARKER_VALUE) return false;

        byte value = buffer[1];
        // Negative bytes are rejected before they are used as an index into values.
        if (value < 0 || values[value] < 0) return false;
        value = buffer[buffer.length - 2];
        if (value < 0 || values[value] < 0) return false;
        value = buffer[buffer.length - 1];
        if (value < 0 || values[value] < 0) return false;

        return true;
    }
}
