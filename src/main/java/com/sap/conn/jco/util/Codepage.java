/*
 * Maps SAP codepage numbers, Java encoding names, MIME charsets and two-letter language keys to
 * shared CPMap records held in one static table. The static initializer fills the table once.
 * Every public lookup goes through getCPMap, which lowercases the key with English rules, so all
 * keys in the table are stored in lower case. getEncoding, getMimeCharset, is2Byte and getCodepage
 * each read one field of the record found, and return null or false for an unknown key. Any alias
 * can therefore be translated into any other view of the same codepage.
 */
package com.sap.conn.jco.util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Helper class for Codepage handling, mapping between SAP codepage and Java encoding and
 * vice versa.
 */
public final class Codepage {

    /**
     * Class to hold information about a codepage.
     */
    public static class CPMap {
        /**
         * SAP codepage number as a four-digit string, such as "0100"; getCodepage returns this for
         * any alias of the record.
         */
        public String codepage;
        /**
         * Java encoding name, as passed to String constructors; getEncoding may return it
         * lowercased.
         */
        public String encoding;
        public String mimeCharset;
        private String desc;
        /**
         * True marks a multi-byte codepage; the table sets it for the Asian entries, six of the
         * SAP macro entries and every Unicode entry.
         */
        public boolean is2byte;

        CPMap(String codepage, String encoding, String mimeCharset, String description, boolean is2byte) {
            this.codepage = codepage;
            this.encoding = encoding;
            this.mimeCharset = mimeCharset;
            this.desc = description;
            this.is2byte = is2byte;
        }
    }

    /**
     * Keyed by lower-case alias, with many keys pointing to the same CPMap, so "0100", "cp273" and
     * "ibm273" reach one object. The initial capacity of 101 is only a sizing hint.
     */
    private static HashMap<String, CPMap> cptable = new HashMap<String, CPMap>(101);


    static {
        // Runs when the class initializes, so the table is complete before any static lookup
        // executes.
        static_init();
    }

    private Codepage() {
        //do nothing
    }


    /**
     * Returns the Java encoding for the SAP codepage (or null if not known).
     *
     * @param cp  SAP codepage.
     * @return Corresponding Java encoding.
     */
    public static String getEncoding(String cp) {
        // The lookup ignores case, so "CP273" and "cp273" both find the "0100" record.
        CPMap c = getCPMap(cp);
        if (c == null) {
            return null;
        }
        String encoding = c.encoding;
        try {
            // Decoding a one-byte array only probes whether the running JVM accepts the encoding
            // name; the decoded string is discarded.
            new String(new byte[]{0x5a}, encoding);
        } catch (UnsupportedEncodingException ex) {
            // When the name is rejected, the lowercased name is returned without a second probe,
            // e.g. "Cp273" becomes "cp273"; a known codepage still yields a non-null value.
            encoding = encoding.toLowerCase(Locale.ENGLISH);
        }
        return encoding;
    }

    /**
     * Returns the MIME charset for the SAP codepage (or null if not known).
     * 
     * @param cp  SAP codepage.
     * @return Corresponding MIME charset.
     */
    public static String getMimeCharset(String cp) {
        CPMap c = getCPMap(cp);
        if (c == null) {
            return null;
        }
        return c.mimeCharset;
    }

    /**
     * Returns if the codepage is Double Byte Character Set (or false if not known).
     *
     * @param cp  SAP codepage.
     * @return Whether the codepage is double byte character set.
     */
    public static boolean is2Byte(String cp) {
        // Unknown codepages are reported as single-byte.
        CPMap c = getCPMap(cp);
        if (c == null) {
            return false;
        }
        return c.is2byte;
    }

    /**
     * Returns the SAP codepage for a Java encoding, MIME charset or some common key (or null if not known).
     *
     * @param enc  Java encoding or MIME charset.
     * @return Corresponding SAP codepage (if any).
     */
    public static String getCodepage(String enc) {
        // The same table serves both directions, so an SAP number maps to itself:
        // getCodepage("4110") returns "4110", and getCodepage("UTF-8") also returns "4110".
        CPMap c = getCPMap(enc);
        if (c == null) {
            return null;
        }
        return c.codepage;
    }


    /**
     * Helper method to ask for the codepage details.
     *
     * @param cp  SAP codepage.
     * @return CP information map.
     */
    public static CPMap getCPMap(String cp) {
        // A null key short-circuits to null instead of failing in toLowerCase. Locale.ENGLISH
        // keeps the result independent of the default locale, so "ISO8859_9" still matches
        // "iso8859_9" under Turkish casing rules for the letter I.
        return cp == null ? null : cptable.get(cp.toLowerCase(Locale.ENGLISH));
    }


    /**
     * Fills the MAP with the codepage data.
     */
    private static void static_init() {

        // Each block creates one CPMap and registers it under its SAP number plus lower-case Java
        // and MIME aliases. Because put replaces earlier values, a key registered again points to
        // the last record stored under it.
        CPMap c;
        c = new CPMap("0100", "Cp273", "IBM273", "EBCDIC 0697/0273", false);
        cptable.put("0100", c);
        cptable.put("cp273", c);
        cptable.put("ibm273", c);
        c = new CPMap("0120", "Cp500", "IBM500", "EBCDIC 0697/0500", false);
        cptable.put("0120", c);
        cptable.put("cp500", c);
        cptable.put("ibm500", c);
        c = new CPMap("0410", "Cp1025", "IBM1025", "EBCDIC 0959/0870", false);
        cptable.put("0410", c);
        cptable.put("cp1025", c);
        cptable.put("ibm1025", c);
        c = new CPMap("0500", "Cp855", "IBM855", "EBCDIC 1150/1025", false);
        cptable.put("0500", c);
        cptable.put("cp855", c);
        cptable.put("ibm855", c);
        c = new CPMap("0610", "Cp1026", "IBM1026", "EBCDIC 1152/1026", false);
        cptable.put("0610", c);
        cptable.put("cp1026", c);
        cptable.put("ibm1026", c);
        c = new CPMap("0700", "Cp875", "IBM875", "EBCDIC 0925/0875 (Greek)", false);
        cptable.put("0700", c);
        cptable.put("cp875", c);
        cptable.put("ibm875", c);
        c = new CPMap("0800", "Cp424", "IBM424", "EBCDIC 0941/0424", false);
        cptable.put("0800", c);
        cptable.put("cp424", c);
        cptable.put("ibm424", c);
        c = new CPMap("0860", "Cp874", "IBM874", "EBCDIC Thai", false);
        cptable.put("0860", c);
        cptable.put("cp874", c);
        cptable.put("ibm874", c);

        c = new CPMap("1100", "ISO8859_1", "iso-8859-1", "Latin 1", false);
        cptable.put("1100", c);
        // "1150" has no record of its own and resolves to the "1100" record, so
        // getCodepage("1150") returns "1100".
        cptable.put("1150", c);
        cptable.put("iso8859_1", c);
        cptable.put("iso-8859-1", c);
        // Two-letter language keys resolve a language to a default codepage; every language listed
        // here maps to "1100".
        cptable.put("de", c);
        cptable.put("en", c);
        cptable.put("fr", c);
        cptable.put("es", c);
        cptable.put("pt", c);
        cptable.put("it", c);
        cptable.put("da", c);
        cptable.put("nl", c);
        cptable.put("is", c);
        // Shares its Java encoding and MIME charset with "1100" but is reached only through its
        // own number and the "tl2" aliases, so getCodepage("iso-8859-1") still yields "1100".
        c = new CPMap("1180", "ISO8859_1", "iso-8859-1", "Latin 1 mixed with Latin2", false);
        cptable.put("1180", c);
        cptable.put("iso8859_1_tl2", c);
        cptable.put("iso-8859-1-tl2", c);

        c = new CPMap("1401", "ISO8859_2", "iso-8859-2", "Latin 2", false);
        cptable.put("1401", c);
        cptable.put("iso8859_2", c);
        cptable.put("iso-8859-2", c);
        cptable.put("pl", c);
        cptable.put("cs", c);
        cptable.put("sk", c);
        cptable.put("hr", c);
        cptable.put("hu", c);
        cptable.put("ro", c);
        cptable.put("sk", c);
        cptable.put("sh", c);
        cptable.put("sl", c);
        c = new CPMap("1500", "ISO8859_5", "iso-8859-5", "Cyrillic", false);
        cptable.put("1500", c);
        cptable.put("iso8859_5", c);
        cptable.put("iso-8859-5", c);
        cptable.put("sr", c);
        cptable.put("bg", c);
        cptable.put("ru", c);

        c = new CPMap("1600", "ISO8859_3", "iso-8859-3", "Latin 3", false);
        cptable.put("1600", c);
        cptable.put("iso8859_3", c);
        cptable.put("iso-8859-3", c);
        c = new CPMap("1610", "ISO8859_9", "iso-8859-9", "Latin 5/Turkish", false);
        cptable.put("1610", c);
        cptable.put("iso8859_9", c);
        cptable.put("iso-8859-9", c);
        cptable.put("tr", c);
        c = new CPMap("1700", "ISO8859_7", "iso-8859-7", "Greek", false);
        cptable.put("1700", c);
        cptable.put("iso8859_7", c);
        cptable.put("iso-8859-7", c);
        cptable.put("el", c);
        c = new CPMap("1800", "ISO8859_8", "iso-8859-8", "Hebrew", false);
        // "1800" is registered only under its number; the ISO8859_8 aliases and "he" are attached
        // to the "1810" record below, so getCodepage("iso-8859-8") returns "1810".
        cptable.put("1800", c);
        c = new CPMap("1810", "ISO8859_8", "iso-8859-8", "Hebrew extended", false);
        cptable.put("1810", c);
        cptable.put("iso8859_8", c);
        cptable.put("iso-8859-8", c);
        cptable.put("he", c);
        c = new CPMap("1900", "ISO8859_4", "iso-8859-4", "Lithuanian/Latvian/Estonian", false);
        cptable.put("1900", c);
        cptable.put("iso8859_4", c);
        cptable.put("iso-8859-4", c);
        cptable.put("lt", c);
        cptable.put("lv", c);
        cptable.put("et", c);

        // From here most entries are flagged multi-byte; Thai "8600" and Arabic "8700" below are
        // single-byte.
        c = new CPMap("8000", "SJIS", "Shift_JIS", "Kanji, Japanese", true);
        cptable.put("8000", c);
        cptable.put("sjis", c);
        cptable.put("shift-jis", c);
        cptable.put("shift_jis", c);
        cptable.put("ja", c);
        c = new CPMap("8300", "Big5", "Big5", "Traditional Chinese", true);
        cptable.put("8300", c);
        cptable.put("big5", c);
        c = new CPMap("8340", "Big5_HKSCS", "Big5-HKSCS", "Hongkong Chinese", true);
        cptable.put("8340", c);
        cptable.put("big5_hkscs", c);
        cptable.put("big5-hkscs", c);
        cptable.put("zf", c);
        // "8341" uses the same Java encoding as "8340" but gets distinct "_v2" aliases, so
        // "big5_hkscs" still resolves to "8340".
        c = new CPMap("8341", "Big5_HKSCS", "Big5-HKSCS", "Hongkong Chinese", true);
        cptable.put("8341", c);
        cptable.put("big5_hkscs_v2", c);
        cptable.put("big5-hkscs-v2", c);
        c = new CPMap("8400", "EUC_CN", "GB2312", "English Chinese", true);
        cptable.put("8400", c);
        cptable.put("euc_cn", c);
        cptable.put("gb_2312-80", c);
        cptable.put("gb2312_80", c);
        cptable.put("gb2312-80", c);
        cptable.put("gb2312", c);
        cptable.put("zh", c);
        // Registered only under "8450"; the EUC_CN and GB2312 aliases point to "8400".
        c = new CPMap("8450", "EUC_CN", "GB2312", "Special English Chinese", true);
        cptable.put("8450", c);
        c = new CPMap("8500", "EUC_KR", "KSC_5601", "Korean", true);
        cptable.put("8500", c);
        cptable.put("euc_kr", c);
        cptable.put("ksc5601", c);
        cptable.put("ksc_5601", c);
        cptable.put("ko", c);
        c = new CPMap("8600", "TIS620", "TIS-620", "Thai", false);
        cptable.put("8600", c);
        cptable.put("tis620", c);
        cptable.put("tis-620", c);
        cptable.put("th", c);
        c = new CPMap("8700", "ISO8859_6", "iso-8859-6", "Arabic", false);
        cptable.put("8700", c);
        cptable.put("iso8859_6", c);
        cptable.put("iso-8859-6", c);
        cptable.put("ar", c);

        // SAP macro codepages
        c = new CPMap("6230", "SAP6230", "SAP-6230", "SAP Asian Unification (trad. Chinese + SJIS1)", true);
        // These macro codepages carry Java encoding names such as "SAP6230"; if the JVM rejects
        // such a name, getEncoding returns it lowercased.
        cptable.put("6230", c);
        cptable.put("sap6230", c);
        cptable.put("sap-6230", c);
        c = new CPMap("6240", "SAP6240", "SAP-6240", "SAP Asian Unification (simp. Chinese + SJIS1)", true);
        cptable.put("6240", c);
        cptable.put("sap6240", c);
        cptable.put("sap-6240", c);
        c = new CPMap("6250", "SAP6250", "SAP-6250", "SAP Asian Unification (Korean + SJIS1)", true);
        cptable.put("6250", c);
        cptable.put("sap6250", c);
        cptable.put("sap-6250", c);
        c = new CPMap("6300", "SAP6300", "SAP-6300", "SAP Euro Japan (ISO1 + SJIS1)", true);
        cptable.put("6300", c);
        cptable.put("sap6300", c);
        cptable.put("sap-6300", c);
        c = new CPMap("6400", "SAP6400", "SAP-6400", "SAP Silk Road (ISO7 + SJIS1)", true);
        cptable.put("6400", c);
        cptable.put("sap6400", c);
        cptable.put("sap-6400", c);
        c = new CPMap("6600", "SAP6600", "SAP-6600", "SAP Nagamasa (Thai + SJIS1)", true);
        cptable.put("6600", c);
        cptable.put("sap6600", c);
        cptable.put("sap-6600", c);

        // These three macro codepages are flagged single-byte, unlike the group above.
        c = new CPMap("6100", "SAP6100", "SAP-6100", "SAP Eastern and Western Europe (ISO1 + ISO2)", false);
        cptable.put("6100", c);
        cptable.put("sap6100", c);
        cptable.put("sap-6100", c);
        c = new CPMap("6200", "SAP6200", "SAP-6200", "SAP Asian Unification (ASCII + SJIS1 + Asian)", false);
        cptable.put("6200", c);
        cptable.put("sap6200", c);
        cptable.put("sap-6200", c);
        c = new CPMap("6500", "SAP6500", "SAP-6500", "SAP Diocletian (ISO1 with ISO7 D7 and F7)", false);
        cptable.put("6500", c);
        cptable.put("sap6500", c);
        cptable.put("sap-6500", c);

        // Unicode
        c = new CPMap("4110", "UTF8", "utf-8", "UTF8", true);
        // "4110" is the UTF-8 record; the "unicode" alias below resolves to the UTF-16 record
        // "4102".
        cptable.put("4110", c);
        cptable.put("utf8", c);
        cptable.put("utf-8", c);
        c = new CPMap("4102", "UTF16", "utf-16", "UTF16", true);
        cptable.put("4102", c);
        cptable.put("utf16", c);
        cptable.put("utf-16", c);
        cptable.put("unicode", c);
        // "4103" is registered only under its number. Any UTF-16 alias therefore returns "4102"
        // from getCodepage, while getEncoding("4103") still gives the UTF-16 Java encoding.
        c = new CPMap("4103", "UTF16", "utf-16", "UTF16", true);
        cptable.put("4103", c);
    }

}
