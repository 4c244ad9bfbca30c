/*
 * Translates between one-character SAP language keys and two-letter ISO codes. A static table
 * built from a fixed list of pairs maps each SAP key, and each ISO code in several letter cases,
 * to one shared entry. Codes not in the list are packed into a single character starting at 0xAC00
 * and unpacked again. getSAPLanguage(Locale) passes the locale through getISOLanguage and then
 * getSAPLanguage(String).
 */
package com.sap.conn.jco.util;

import java.util.HashMap;
import java.util.Locale;

public final class Language
{
	private static class MapEntry
	{
		private String sapLanguage;
		private String isoLanguage;
		private MapEntry( String sapLanguage, String isoLanguage )
		{
			this.sapLanguage = sapLanguage;
			this.isoLanguage = isoLanguage;
			// Each entry registers itself under its SAP key and four spellings of its ISO code;
			// for example "DE", "de", "De" and "dE" all reach the entry for "D".
			t002.put( sapLanguage, this );
			t002.put( isoLanguage, this );
			char u0 = isoLanguage.charAt(0);
			char u1= isoLanguage.charAt(1);
			char l0 = Character.toLowerCase(u0);
			char l1 = Character.toLowerCase(u1);
			t002.put( new StringBuilder(2).append(l0).append(l1).toString(), this );
			t002.put( new StringBuilder(2).append(u0).append(l1).toString(), this );
			t002.put( new StringBuilder(2).append(l0).append(u1).toString(), this );
		}
	}

	private Language()
	{
	}

	/**
	 * A single table serves both directions; SAP keys are one character long and ISO keys two, so
	 * they cannot collide.
	 */
	private static HashMap<String, MapEntry> t002 = new HashMap<String, MapEntry>(101);

	static
	{
		new MapEntry ("0",  "SR");
		new MapEntry ("1",  "ZH");
		new MapEntry ("2",  "TH");
		new MapEntry ("3",  "KO");
		new MapEntry ("4",  "RO");
		new MapEntry ("5",  "SL");
		new MapEntry ("6",  "HR");
		new MapEntry ("7",  "MS");
		new MapEntry ("8",  "UK");
		new MapEntry ("9",  "ET");
		new MapEntry ("A",  "AR");
		new MapEntry ("B",  "HE");
		new MapEntry ("C",  "CS");
		new MapEntry ("D",  "DE");
		new MapEntry ("E",  "EN");
		new MapEntry ("F",  "FR");
		new MapEntry ("G",  "EL");
		new MapEntry ("H",  "HU");
		new MapEntry ("I",  "IT");
		new MapEntry ("J",  "JA");
		new MapEntry ("K",  "DA");
		new MapEntry ("L",  "PL");
		new MapEntry ("M",  "ZF");
		new MapEntry ("N",  "NL");
		new MapEntry ("O",  "NO");
		new MapEntry ("P",  "PT");
		new MapEntry ("Q",  "SK");
		new MapEntry ("R",  "RU");
		new MapEntry ("S",  "ES");
		new MapEntry ("T",  "TR");
		new MapEntry ("U",  "FI");
		new MapEntry ("V",  "SV");
		new MapEntry ("W",  "BG");
		new MapEntry ("X",  "LT");
		new MapEntry ("Y",  "LV");
		new MapEntry ("Z",  "Z1");
		new MapEntry ("a",  "AF");
		new MapEntry ("b",  "IS");
		new MapEntry ("c",  "CA");
		new MapEntry ("d",  "SH");
		new MapEntry ("i",  "ID");
	}

	public static String getISOLanguage(Locale locale)
	{
		if(locale == null)
			return null;

		String lang = locale.getLanguage();
		if(lang == null)
			return null;
        // Upper-casing with the English locale keeps the result independent of the default locale.
        String l = lang.toUpperCase(Locale.ENGLISH);
        if(l.length() != 2)
        	return null;
		// Chinese is split by country: TW or HK yields ZF, any other country yields ZH.
		if(l.equals("ZH"))
		{
			//handle zh_TW and zh_HK
			String country = locale.getCountry();
			if(country == null)
				return "ZH"; //simple zh language
				l = country.toUpperCase(Locale.ENGLISH);
			if(l.equals("TW") || l.equals("HK"))
				return "ZF"; //zh language in Taiwan or Hong Kong
			else
				return "ZH"; //simple zh language
		}
        // Java's older language codes iw and in are translated to HE and ID.
        if(l.equals("IW")) // special handling for deprecated Java ISO code
        	return "HE";
        if(l.equals("IN")) // special handling for deprecated Java ISO code
        	return "ID";
        
        char c0 = l.charAt(0);
		char c1 = l.charAt(1);
		// Both characters must be printable ASCII above the space, so codes such as non-Latin
		// letters give null.
		if( 0x20 < c0 && c0 < 0x80 && 0x20 < c1 && c1 < 0x80 ) {
			return l;
		}
		return null;
	}

	public static String getISOLanguage(String hex_key)
	{
		if( hex_key == null || hex_key.length() == 0 || hex_key.length() > 2 )
			return null;

		//first simple lookup
		MapEntry mapEntry = (MapEntry)t002.get(hex_key);
		if( mapEntry != null )
			return mapEntry.isoLanguage;

		if( hex_key.length() == 1 )
		{
			char c = hex_key.charAt(0);
			// The range holds packed pairs: offset = (k0-0x20)*96 + (k1-0x20). For example, "QU"
			// gives 49*96 + 53 = 4757, stored as char 0xBE95; dividing by 96 and taking the
			// remainder recovers 0x51 'Q' and 0x55 'U'.
			if( 0xac60 < c && c < 0xd000 )
			{
				c -= 0xac00;
				//calculate values of characters
				char k0 = (char)(c/96 + 0x20);
				char k1 = (char)(c%96 + 0x20);
				k0 = Character.toUpperCase(k0);
				k1 = Character.toUpperCase(k1);
				// A remainder of zero means the packed second character was a space, which is not
				// a valid code.
				if( k1 == 0x20 ) //no second character
					return null;
				return new String(new char[] {k0,k1});
			}
		}
		else
		{
			char k0 = Character.toUpperCase(hex_key.charAt(0));
			char k1 = Character.toUpperCase(hex_key.charAt(1));
			// A two-character key missing from the table is returned upper-cased if both
			// characters are printable ASCII.
			if( 0x20 < k0 && k0 < 0x80 && 0x20 < k1 && k1 < 0x80 ) {
				return new String(new char[] {k0,k1});
			}
		}
		return null;
	}


	public static String getSAPLanguage(Locale locale)
	{
		return getSAPLanguage(getISOLanguage(locale));
	}

	public static String getSAPLanguage(String iso_language)
	{
		if( iso_language == null || iso_language.length() == 0 || iso_language.length() > 2 )
			return null;

		//first simple lookup
		MapEntry mapEntry = (MapEntry)t002.get(iso_language);
		if( mapEntry != null )
			return mapEntry.sapLanguage;

		// A packed key is unpacked and upper-cased, then looked up; if it is unknown, it is
		// repacked, so a packed lowercase code comes back in its upper-case form.
		if( iso_language.length() == 1 )
		{
			char c = iso_language.charAt(0);
			if( 0xac60 < c && c < 0xd000 )
			{
				c -= 0xac00;
				//calculate values of characters
				char k0 = (char)(c/96 + 0x20);
				char k1 = (char)(c%96 + 0x20);
				k0 = Character.toUpperCase(k0);
				k1 = Character.toUpperCase(k1);
				if( k1 == 0x20 ) //no second character
					return null;
				mapEntry = (MapEntry)t002.get(new String(new char[] {k0,k1}));
				if( mapEntry != null )
					return mapEntry.sapLanguage;
				return String.valueOf((char)((k0 - 0x20)*96 + (k1 - 0x20) + 0xac00));
			}
		}
		else
		{
			char k0 = Character.toUpperCase(iso_language.charAt(0));
			char k1 = Character.toUpperCase(iso_language.charAt(1));
			if( 0x20 < k0 && k0 < 0x80 && 0x20 < k1 && k1 < 0x80 ) {
				// Unknown two-letter codes are packed the same way; "QU", for instance, becomes
				// char 0xBE95.
				return String.valueOf((char)((k0 - 0x20)*96 + (k1 - 0x20) + 0xac00));
			}
		}
		return null;
	}
}
