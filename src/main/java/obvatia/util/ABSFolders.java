package obvatia.util;

import java.io.File;

/**
 * The install folder and the folders under it (config/, log/, logs/). One shared setting:
 * every instance answers the same. Before any init, the getters answer for the working directory.
 */
public class ABSFolders {

  private static final ABSFolders instance = new ABSFolders();
  private static volatile String installFolder;

  public static ABSFolders getInstance() {
    return instance;
  }

  /**
   * Install folder = working directory.
   */
  public void initFolderSettings() {
    initFolderSettings(System.getProperty("user.dir"));
  }

  /**
   * Sets the install folder and creates its log/ and logs/ folders.
   */
  public void initFolderSettings(String folder) {
    String path = new File(folder).getAbsolutePath();
    installFolder = path.endsWith(File.separator) ? path : path + File.separator;
    HelperTools.makeFolder(getLogFolder());
    HelperTools.makeFolder(getLogFolderNEW());
  }

  public static boolean isInitialized() {
    return installFolder != null;
  }

  public String getInstallFolder() {
    String folder = installFolder;
    if (folder == null) {
      folder = new File(System.getProperty("user.dir")).getAbsolutePath();
      folder = folder.endsWith(File.separator) ? folder : folder + File.separator;
    }
    return folder;
  }

  public String getConfigFolder() {
    return getInstallFolder() + "config" + File.separator;
  }

  /** Error logs, cc.log, copied reports, diagnostics zips. */
  public String getLogFolder() {
    return getInstallFolder() + "log" + File.separator;
  }

  /** log4j's rolling files. */
  public String getLogFolderNEW() {
    return getInstallFolder() + "logs" + File.separator;
  }
}
