/*
 * Caches code-page converters per Java encoding name in two static tables, one for each direction.
 * Each getter first reads its table without locking. On a miss it locks the table, checks again,
 * resolves the SAP code page (first through CharacterEncoding, then through Codepage), and creates
 * and stores the converter.
 */
package com.sap.conn.jco.util;

import com.sap.i18n.cp.ConvertCToX;
import com.sap.i18n.cp.ConvertCToXFactory;
import com.sap.i18n.cp.ConvertXToC;
import com.sap.i18n.cp.ConvertXToCFactory;

import java.util.Hashtable;

public final class I18NConverters
{
	private I18NConverters()
	{
	}

	/**
	 * Keys are the Java encoding names passed in; each table holds at most one converter per name.
	 */
	private static Hashtable<String,ConvertXToC> m_ConvertersXToC = new Hashtable<String,ConvertXToC>(11);
	private static Hashtable<String,ConvertCToX> m_ConvertersCToX = new Hashtable<String,ConvertCToX>(11);

	public static ConvertXToC getConvertXToC(String charEncoding)
	{
		// Hashtable rejects null keys, so a null encoding name throws NullPointerException here.
		ConvertXToC converter = m_ConvertersXToC.get(charEncoding);
		if( converter == null )
		{
			synchronized (m_ConvertersXToC)
			{
				// Checking again under the lock keeps two threads that both missed from each
				// creating and storing a converter for the same name.
				converter = m_ConvertersXToC.get(charEncoding);
				if( converter == null )
				{
					String sapcp = CharacterEncoding.mapJavaToSAPEncoding(charEncoding);
					if( sapcp == null ) {
						sapcp = Codepage.getCodepage(charEncoding);
					}
				
					// When no code page resolves or the factory returns null, nothing is stored
					// and null is returned, so the next call tries again.
					if( sapcp != null ) 
					{
						converter = ConvertXToCFactory.createConvertXToC(sapcp.toCharArray(), true);
						if( converter != null )
							m_ConvertersXToC.put(charEncoding, converter);
					}
				}
			}
		}
		return converter;
	}


	public static ConvertCToX getConvertCToX(String charEncoding)
	{
		ConvertCToX converter = m_ConvertersCToX.get(charEncoding);
		if( converter == null )
		{
			synchronized (m_ConvertersCToX)
			{
				converter = m_ConvertersCToX.get(charEncoding);
				if( converter == null )
				{
					String sapcp = CharacterEncoding.mapJavaToSAPEncoding(charEncoding);
					if( sapcp == null ) {
						sapcp = Codepage.getCodepage(charEncoding);
					}
				
					if( sapcp != null ) 
					{
						// Same resolution and caching as the other direction, using the separate
						// table and its own lock.
						converter = ConvertCToXFactory.createConvertCToX(sapcp.toCharArray(), true);
						if( converter != null )
							m_ConvertersCToX.put(charEncoding, converter);
					}
				}
			}
		}
		return converter;
	}
}
