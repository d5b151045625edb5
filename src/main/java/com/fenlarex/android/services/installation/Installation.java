/*
 * Gives the app a per-installation id. On the first call a random UUID is written to a file in the
 * app's files directory, and later calls, in this or any later process, read that file back. The
 * result is cached in a static field, and the method is synchronized so that concurrent first
 * calls do not both create the file.
 */
package com.fenlarex.android.services.installation;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation
{
	public synchronized static String getInstallationId(Context context)
	{
		if (s_ID == null)
		{
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try
			{
				if (installation.exists() == false)
				{
					writeInstallationFile(installation);
				}
				s_ID = readInstallationFile(installation);
			}
			catch (Exception e)
			{
				// Any read or write failure reaches the caller as an unchecked RuntimeException,
				// and s_ID stays null, so the next call tries again.
				throw new RuntimeException(e);
			}
		}
		return s_ID;
	}

	private static final String INSTALLATION = "INSTALLATION";
	private static String s_ID = null;

	private static String readInstallationFile(File installation) throws IOException
	{
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation) throws IOException
	{
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		try
		{
			out.write(id.getBytes());
		}
		catch (IOException e)
		{
			// a partial id would be read as the installation id from then on
			installation.delete();
			throw e;
		}
		finally
		{
			out.close();
		}
	}
}
