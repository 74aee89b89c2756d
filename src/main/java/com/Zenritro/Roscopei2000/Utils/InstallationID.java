/*
 * Gives each installation a random UUID string. It is stored in a file named INSTALLATION in the
 * app's files directory and cached in a static field after the first read. The first call creates
 * the file, and later calls and later runs read the same value. shortId returns a prefix of it.
 */
package com.Zenritro.Roscopei2000.Utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationID
{
	/**
	 * Null until the first successful id call. The synchronized methods keep two threads from both
	 * creating the file.
	 */
	private static String sID = null;
	private static final String INSTALLATION = "INSTALLATION";

	public synchronized static String id(Context context)
	{
		if (sID == null)
		{
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try
			{
				if (!installation.exists())
					writeInstallationFile(installation);
				sID = readInstallationFile(installation);
			}
			catch (Exception e)
			{
				// File errors are rethrown unchecked, so callers get a RuntimeException instead of
				// a null id.
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	public synchronized static String shortId(Context context)
	{
		String id = id(context);
		// Longer ids keep 4 characters, so a 36-character UUID gives its first 4. An id of 5
		// characters or fewer is returned whole.
		if(id.length()>5)
			return id.substring(0, 4);
		else
			return id;
	}
	
	private static String readInstallationFile(File installation)
			throws IOException
			{
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		// Decoded with the platform default charset, matching getBytes in writeInstallationFile.
		return new String(bytes);
			}

	private static void writeInstallationFile(File installation)
			throws IOException
			{
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
			}
}
