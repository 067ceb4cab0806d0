package obvatia.bl;

import obvatia.util.MessageQueueThread;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Versions of the jars, read from their manifests (Implementation-Version; Implementation-Revision is the hash).
 * A jar not found gives an Exception whose message is that jar's file name.
 */
public class Version {

  private static final Logger logger = LogManager.getLogger();
  private static final Version instance = new Version();

  /** Report server product code. */
  public static final int PRODUCT_REPORT_SERVER = 6;
  /** SNMP agent product code. */
  public static final int PRODUCT_SNMP_AGENT = 13;
  private static final String REVISION = "Implementation-Revision";

  private volatile String versionManualArgument;

  private Version() {
  }

  public static Version getInstance() {
    return instance;
  }

  /**
   * @return the -version argument (the jar checks are skipped when set), or null
   */
  public String getVersionManualArgument() {
    return versionManualArgument;
  }

  public void setVersionManualArgument(String versionManualArgument) {
    this.versionManualArgument = versionManualArgument;
  }

  /**
   * 6: the jar holding obvatia.reportserver.Main; 13: ABSSnmpAgent.jar on java.class.path, else null.
   * @return base version, then the patch version when a patch jar is on java.class.path
   */
  public List<VersionDto> fillVersion(MessageQueueThread log, int product) throws Exception {
    File jar;
    if (product == PRODUCT_REPORT_SERVER) {
      jar = findJarHolding("obvatia/reportserver/Main.class", "reportserver.jar");
    } else if (product == PRODUCT_SNMP_AGENT) {
      jar = findOnClassPath("ABSSnmpAgent.jar");
      if (jar == null) {
        return null;
      }
    } else {
      throw new IllegalArgumentException("Unknown product " + product);
    }
    return withPatch(log, jar);
  }

  /**
   * @return the version of the jar holding FrameReportServer_Res.properties
   */
  public VersionDto fillResourcesVersion(MessageQueueThread log) throws Exception {
    File jar = findJarHolding("FrameReportServer_Res.properties", "resources.jar");
    VersionDto dto = read(jar);
    note(log, jar, dto);
    return dto;
  }

  /**
   * @return the version of the jar holding e.getClassToInstantiate(), then its patch version if any
   */
  public List<VersionDto> fillServerVersion(MessageQueueThread log, VersionEnum e) throws Exception {
    String resource = e.getClassToInstantiate().replace('.', '/') + ".class";
    return withPatch(log, findJarHolding(resource, e.getLibraryName()));
  }

  /**
   * @return true for a list of 1, else whether the patch is compatible to the base
   */
  public static boolean compareBaseAndPatchVersions(List<VersionDto> versions) {
    if (versions.size() < 2) {
      return true;
    }
    return versions.get(1).isVersionCompatibleTo(versions.get(0));
  }

  /**
   * Base versions compatible and, unless noRevision, equal hashes where both have one; the same for the
   * patches when both lists have one.
   */
  public static boolean compareVersions(List<VersionDto> a, List<VersionDto> b, boolean noRevision) {
    if (!matches(a.get(0), b.get(0), noRevision)) {
      return false;
    }
    return a.size() < 2 || b.size() < 2 || matches(a.get(1), b.get(1), noRevision);
  }

  private static boolean matches(VersionDto a, VersionDto b, boolean noRevision) {
    if (!a.isVersionCompatibleTo(b)) {
      return false;
    }
    return noRevision || a.getHash() == null || b.getHash() == null || a.getHash().equals(b.getHash());
  }

  private List<VersionDto> withPatch(MessageQueueThread log, File jar) throws IOException {
    List<VersionDto> result = new ArrayList<>();
    VersionDto base = read(jar);
    note(log, jar, base);
    result.add(base);
    File patch = findOnClassPath("patch" + jar.getName());
    if (patch != null) {
      VersionDto patchVersion = read(patch);
      note(log, patch, patchVersion);
      base.setHashOfPatch(patchVersion.getHash());
      result.add(patchVersion);
    }
    return result;
  }

  private static File findJarHolding(String resource, String jarName) throws Exception {
    ClassLoader loader = Version.class.getClassLoader();
    URL url = loader != null ? loader.getResource(resource) : ClassLoader.getSystemResource(resource);
    if (url == null || !"jar".equals(url.getProtocol())) {
      throw new Exception(jarName);
    }
    String path = url.getPath();
    int separator = path.indexOf("!/");
    try {
      return new File(new URL(separator < 0 ? path : path.substring(0, separator)).toURI());
    } catch (URISyntaxException | IllegalArgumentException ex) {
      throw new Exception(jarName, ex);
    }
  }

  private static File findOnClassPath(String jarName) {
    for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
      File file = new File(entry);
      if (file.getName().equalsIgnoreCase(jarName) && file.isFile()) {
        return file;
      }
    }
    return null;
  }

  private static VersionDto read(File jar) throws IOException {
    try (JarFile jarFile = new JarFile(jar)) {
      Manifest manifest = jarFile.getManifest();
      if (manifest == null) {
        return new VersionDto(null, null);
      }
      Attributes attributes = manifest.getMainAttributes();
      return new VersionDto(attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION), attributes.getValue(REVISION));
    }
  }

  private static void note(MessageQueueThread log, File jar, VersionDto dto) {
    String message = "Version of " + jar.getName() + ": " + dto;
    logger.info(message);
    if (log != null) {
      log.add("", message, "", null);
    }
  }
}
