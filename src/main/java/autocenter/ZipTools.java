/*
 * Packs single files into a zip stream and unpacks a zip stream into a target folder. The
 * constructor takes the stream and the folder and creates the folder. unzip then reads each entry,
 * refuses any whose resolved path leaves the folder, and writes its directories and files beneath
 * it.
 */
package autocenter;

import autocenter.base.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipTools
{
	private InputStream _zipFile;
	private File _location;
	
	/**
	 * Writes one file as a top-level entry named by its bare file name, so folder structure is not
	 * kept; zos stays open so that more entries can follow.
	 */
	public static void addToZip(ZipOutputStream zos, File f) throws Throwable
	{
		ZipEntry entry = new ZipEntry(f.getName());
		zos.putNextEntry(entry);
		FileInputStream fin = new FileInputStream(f);
		try
		{
			byte[] buf = new byte[1024];
			while (fin.available() > 0)
			{
				int br = fin.read(buf);
				zos.write(buf, 0, br);
			}
		}
		finally
		{
			fin.close();
		}
		zos.closeEntry();
	}
	
	public ZipTools(InputStream zipFile, File location)
	{
		_zipFile = zipFile;
		_location = location;

		_dirChecker("");
	}

	public void unzip() throws Throwable
	{
		ZipInputStream zin = new ZipInputStream(_zipFile);
		while (true)
		{
			ZipEntry ze = zin.getNextEntry();
			if (ze == null)
				break;
			
			Logger.Log("Unzipping " + ze.getName());
			File f = new File(_location, ze.getName());
			// Appending the separator to both canonical paths keeps a sibling such as folder-x
			// from counting as inside folder, and an entry like ../a.txt resolves above the folder
			// and is rejected.
			if (!(f.getCanonicalPath() + File.separator).startsWith(_location.getCanonicalPath() + File.separator))
				throw new IOException("Zip entry outside the folder: " + ze.getName());

			if (ze.isDirectory())
			{
				_dirChecker(ze.getName());
			}
			else
			{
				f.getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(f);
				byte[] buffer = new byte[4096];
				for (int c = zin.read(buffer); c != -1; c = zin.read(buffer))
				{
					fout.write(buffer, 0, c);
				}

				zin.closeEntry();
				fout.close();
			}

		}

		Logger.Log("Unzipping done");
		zin.close();
	}

	private void _dirChecker(String dir)
	{
		File f = new File(_location, dir);

		if (!f.isDirectory())
		{
			f.mkdirs();
		}
	}
}
