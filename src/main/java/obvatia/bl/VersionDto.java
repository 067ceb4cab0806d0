package obvatia.bl;

/**
 * A jar's version (manifest Implementation-Version), hash (Implementation-Revision, may be null)
 * and the hash of its patch jar (null without patch).
 */
public class VersionDto {

  private final String version;
  private final String hash;
  private String hashOfPatch;

  public VersionDto(String version, String hash) {
    this.version = version;
    this.hash = hash;
  }

  public String getVersion() {
    return version;
  }

  public String getHash() {
    return hash;
  }

  public String getHashOfPatch() {
    return hashOfPatch;
  }

  void setHashOfPatch(String hashOfPatch) {
    this.hashOfPatch = hashOfPatch;
  }

  /**
   * @return true when both versions have the same first three numeric components (major.minor.build)
   */
  public boolean isVersionCompatibleTo(VersionDto other) {
    if (other == null || version == null || other.version == null) {
      return false;
    }
    int[] mine = components(version);
    int[] theirs = components(other.version);
    return mine[0] == theirs[0] && mine[1] == theirs[1] && mine[2] == theirs[2];
  }

  // leading digits of the first three dot-separated parts; a missing part counts as 0, a non-numeric one as -1
  private static int[] components(String v) {
    int[] result = {0, 0, 0};
    String[] parts = v.trim().split("\\.");
    for (int i = 0; i < 3 && i < parts.length; i++) {
      int end = 0;
      while (end < parts[i].length() && end < 9 && Character.isDigit(parts[i].charAt(end))) {
        end++;
      }
      result[i] = end > 0 ? Integer.parseInt(parts[i].substring(0, end)) : -1;
    }
    return result;
  }

  @Override
  public String toString() {
    return version + (hash != null ? " (" + hash + ")" : "");
  }
}
