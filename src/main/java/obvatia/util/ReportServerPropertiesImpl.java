package obvatia.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * ReportServer.properties from the config folder of ABSFolders.
 */
public class ReportServerPropertiesImpl {

  private static final String FILE_NAME = "ReportServer.properties";
  private static ReportServerPropertiesImpl instance;

  private final String fileName;
  private volatile Properties properties = new Properties();

  private ReportServerPropertiesImpl(String fileName) {
    this.fileName = fileName;
  }

  /**
   * Loaded when first asked or when the config folder changed. A missing file throws a RuntimeException naming
   * it, but only once ABSFolders is initialized; before that an empty, uncached instance is answered.
   */
  public static synchronized ReportServerPropertiesImpl getInstance() {
    if (!ABSFolders.isInitialized()) {
      return new ReportServerPropertiesImpl(null);
    }
    String fileName = ABSFolders.getInstance().getConfigFolder() + FILE_NAME;
    if (instance == null || !instance.fileName.equals(fileName)) {
      ReportServerPropertiesImpl loaded = new ReportServerPropertiesImpl(fileName);
      loaded.reload();
      instance = loaded;
    }
    return instance;
  }

  /**
   * @return the trimmed value, null when unset
   */
  public String getProperty(String key) {
    String value = properties.getProperty(key);
    return value == null ? null : value.trim();
  }

  /**
   * Re-reads the file.
   */
  public void reload() {
    if (fileName == null) {
      return;
    }
    Properties loaded = new Properties();
    try (InputStream in = new FileInputStream(fileName)) {
      loaded.load(in);
    } catch (FileNotFoundException e) {
      throw new RuntimeException("Properties file not found: " + fileName, e);
    } catch (IOException e) {
      throw new RuntimeException("Cannot read properties file " + fileName + ": " + e.getMessage(), e);
    }
    properties = loaded;
  }
}
