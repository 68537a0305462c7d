/*
 * Extracts each zip entry under the target folder and hands every written chunk to an optional
 * listener, together with a total size measured first in a separate pass. Any IOException is
 * logged, and unzip returns normally.
 */
package com.zenlelor.nusdk.livetuning;

import com.zenlelor.util.log.UtilLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Extracts a zip file into a folder. */
public class Decompress
{
	private static final String TAG = "Decompress";

	private final String zipFile;
	private final String location;
	private DecompressListener listener;

	public Decompress(String zipFile, String location)
	{
		this.zipFile = zipFile;
		this.location = location;
	}

	public void setListener(DecompressListener listener)
	{
		this.listener = listener;
	}

	/** The sum of the entries' uncompressed sizes; 0 when the zip cannot be read. */
	public long getUncompressedTotalSize()
	{
		long total = 0;
		try (ZipFile zip = new ZipFile(zipFile))
		{
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
			{
				long size = e.nextElement().getSize();
				// Entries of unknown size report -1 and are left out, so the total can be lower
				// than the bytes actually written.
				if (size > 0)
					total += size;
			}
		}
		catch (IOException e)
		{
			UtilLog.e(TAG, "Cannot read " + zipFile + ": " + e.getMessage());
		}
		return total;
	}

	public void unzip()
	{
		long total = getUncompressedTotalSize();
		File dest = new File(location);
		try (ZipFile zip = new ZipFile(zipFile))
		{
			// The trailing separator stops a sibling folder such as dest2 from passing a prefix
			// check against dest.
			String root = dest.getCanonicalPath() + File.separator;
			byte[] buf = new byte[8192];
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
			{
				ZipEntry entry = e.nextElement();
				File out = new File(dest, entry.getName());
				// An entry whose name resolves outside the folder, such as ../x, is skipped.
				if (!out.getCanonicalPath().startsWith(root))
				{
					UtilLog.e(TAG, "Entry outside the folder skipped: " + entry.getName());
					continue;
				}
				if (entry.isDirectory())
				{
					out.mkdirs();
					continue;
				}
				// Parents are created here because a zip may hold files without entries for their
				// folders.
				out.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out))
				{
					for (int n; (n = in.read(buf)) != -1;)
					{
						os.write(buf, 0, n);
						if (listener != null)
							listener.onProgressChanged(buf, n, total);
					}
				}
			}
		}
		catch (IOException e)
		{
			UtilLog.e(TAG, "Unzip of " + zipFile + " failed: " + e.getMessage());
		}
	}
}
