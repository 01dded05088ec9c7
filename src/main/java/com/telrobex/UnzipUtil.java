package com.telrobex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipUtil {

  /**
   * Writes one entry of a zip file (such as the APK) into destDir under the entry's own file
   * name; a missing entry is an IOException.
   */
  public static void extractFile(String zipPath, String entryName, String destDir) throws IOException {
    ZipFile zip = new ZipFile(zipPath);
    try {
      ZipEntry entry = zip.getEntry(entryName);
      if (entry == null) {
        throw new IOException(entryName + " not found in " + zipPath);
      }
      InputStream in = zip.getInputStream(entry);
      OutputStream out = new FileOutputStream(new File(destDir, new File(entryName).getName()));
      try {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
          out.write(buffer, 0, n);
        }
      } finally {
        out.close();
        in.close();
      }
    } finally {
      zip.close();
    }
  }
}
