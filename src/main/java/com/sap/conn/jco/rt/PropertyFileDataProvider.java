/*
 * Reads Properties from files named by a data name plus a fixed suffix inside one directory
 * checked at construction; getPropertiesFile maps a name to a readable file or null, and
 * getProperties loads it.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.DataProviderException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

class PropertyFileDataProvider
{
	final File storageDirectory;
	private final String fileSuffix;

	/**
	 * Throws FileNotFoundException when the directory is missing or unreadable; it is not checked
	 * to be a directory.
	 */
	PropertyFileDataProvider(final String directory, final String fileSuffix) throws FileNotFoundException
	{
		File dir = new File(directory);
		if(!dir.exists())
		{
			String path = dir.getAbsolutePath();
			throw new FileNotFoundException(new StringBuilder(path.length()+27).append("Directory \"").append(path).append("\" does not exist").toString());
		}
		if(!dir.canRead())
		{
			String path = dir.getAbsolutePath();
			throw new FileNotFoundException(new StringBuilder(path.length()+34).append("Read access to directory \"").append(path).append("\" denied").toString());
		}
		storageDirectory = dir;
		this.fileSuffix = fileSuffix;
	}

	public boolean supportsEvents()
	{
		return false;
	}

	Properties getProperties(final String dataName)
	{
		File propertiesFile = getPropertiesFile(dataName);
		// A missing file gives null rather than an exception.
		if(propertiesFile == null) return null;
		Properties properties = new Properties();
		BufferedInputStream in = null;
		try
		{
			in = new BufferedInputStream(new FileInputStream(propertiesFile));
			// Properties.load on a stream reads the key=value format as ISO 8859-1.
			properties.load(in);
			return properties;
		}
		catch(IOException exc)
		{
			String path = propertiesFile.getAbsolutePath();
			// Read errors are wrapped in a DataProviderException with reason IO_ERROR.
			throw new DataProviderException(DataProviderException.Reason.IO_ERROR, new StringBuilder(path.length()+22).append("Failed to read file \"").append(path).append('"').toString(), exc);
		}
		finally
		{
			if( in != null )
			{
				// Close errors are ignored so they cannot replace the result or the read error.
				try {in.close();} catch (Exception e) {}
			}
		}
	}

	File getPropertiesFile(final String dataName)
	{
		// A null name is treated as empty, so the file name is just the suffix; name "ABC" with
		// suffix ".props" gives ABC.props.
		String name = dataName == null ? "" : dataName;
		File propertiesFile = new File(storageDirectory, new StringBuilder(name.length()+fileSuffix.length()).append(name).append(fileSuffix).toString());
		// A missing file returns null, while an existing but unreadable one throws.
		if(!propertiesFile.exists()) return null;
		if(!propertiesFile.canRead())
		{
			String path = propertiesFile.getAbsolutePath();
			throw new DataProviderException(DataProviderException.Reason.IO_ERROR, new StringBuilder(path.length()+29).append("Read access to file \"").append(path).append("\" denied").toString(), null);
		}
		return propertiesFile;
	}

}
