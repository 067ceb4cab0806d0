package obvatia.util;

import java.io.File;

/**
 * Miscellaneous helpers.
 */
public class HelperTools {

  /**
   * Creates the folder and its missing parents.
   * @return true when the folder was created, false when it existed or could not be made
   */
  public static boolean makeFolder(String folder) {
    return new File(folder).mkdirs();
  }
}
