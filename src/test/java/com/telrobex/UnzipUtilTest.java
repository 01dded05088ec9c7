/*
 * Builds a small APK-shaped zip in a temporary folder, holding a dex entry and a library entry for
 * the current ABI. It extracts that entry with UnzipUtil.extractFile and checks the file is
 * written under its base name with the same bytes. It also checks that asking for an entry the zip
 * lacks throws an IOException whose message names the entry.
 */
package com.telrobex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnzipUtilTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void extractsTheEngineLibraryForThisAbiFromTheApk() throws IOException {
    // The entry JniApp asks for when System.loadLibrary fails.
    String entry = "lib/" + Build.CPU_ABI + "/libTacoGameApp.so";
    byte[] library = "\177ELF engine".getBytes("UTF-8");
    File apk = folder.newFile("app.apk");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      // An entry comes before the library, so extraction has to find the entry by name.
      zip.putNextEntry(new ZipEntry("classes.dex"));
      zip.write(new byte[] {1, 2, 3});
      zip.putNextEntry(new ZipEntry(entry));
      zip.write(library);
    }
    File files = folder.newFolder("files");

    // The file lands at the entry's last path segment, libTacoGameApp.so, without the lib/ABI
    // directories.
    UnzipUtil.extractFile(apk.getPath(), entry, files.getPath());
    assertArrayEquals(library, Files.readAllBytes(new File(files, "libTacoGameApp.so").toPath()));

    try {
      UnzipUtil.extractFile(apk.getPath(), "lib/mips/libTacoGameApp.so", files.getPath());
      fail("a missing entry must fail");
    } catch (IOException expected) {
      // The message must contain the requested entry name.
      assertTrue(expected.getMessage().contains("lib/mips/libTacoGameApp.so"));
    }
  }
}
