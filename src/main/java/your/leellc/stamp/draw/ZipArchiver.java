/*
 * Streams each listed file into a new zip entry named by its last path component, using
 * FingerDrawActivity.copyStream for the bytes.
 */
package your.leellc.stamp.draw;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the given files into one zip, each under its own file name.
 */
public class ZipArchiver {

	private String[] files;
	private String zipFile;

	public ZipArchiver(String[] files, String zipFile) {
		this.files = files;
		this.zipFile = zipFile;
	}

	public void zip() throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			for (String path : files) {
				// Only the file name is kept, so two paths ending in the same name give two
				// entries with one name.
				out.putNextEntry(new ZipEntry(new File(path).getName()));
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(path));
				try {
					FingerDrawActivity.copyStream(in, out);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		} finally {
			// Closing in finally runs even when a copy throws, and the IOException still reaches
			// the caller.
			out.close();
		}
	}
}
