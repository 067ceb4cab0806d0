package obvatia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers.
 */
public class ABSFileUtils {

  /**
   * @throws FileNotFoundException when the folder does not exist
   */
  public static void checkFolderExists(String folder) throws FileNotFoundException {
    if (folder == null || !new File(folder).isDirectory()) {
      throw new FileNotFoundException("Folder not found: " + folder);
    }
  }

  /**
   * Zips the files (by their file names) into zipName; files that do not exist, and a second file of the same
   * name, are left out.
   */
  public static void zipFiles(List<String> files, String zipName) throws IOException {
    Set<String> names = new HashSet<>();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipName))) {
      for (String fileName : files) {
        File file = new File(fileName);
        if (!file.isFile() || !names.add(file.getName())) {
          continue;
        }
        zip.putNextEntry(new ZipEntry(file.getName()));
        Files.copy(file.toPath(), zip);
        zip.closeEntry();
      }
    }
  }
}
