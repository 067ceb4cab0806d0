package obvatia.bl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The version rules by which Main decides whether the server starts.
 */
class VersionTest {

  private static final VersionDto BASE = new VersionDto("1.0.0", "abc");

  @Test
  void aPatchMustBelongToItsBase() {
    assertTrue(Version.compareBaseAndPatchVersions(List.of(BASE)));
    assertTrue(Version.compareBaseAndPatchVersions(List.of(BASE, new VersionDto("1.0.0.3", "p"))));
    assertFalse(Version.compareBaseAndPatchVersions(List.of(BASE, new VersionDto("1.1.0", "p"))));
  }

  @Test
  void librariesMustHaveTheServersVersionAndRevision() {
    assertTrue(Version.compareVersions(List.of(BASE), List.of(new VersionDto("1.0", null)), false));
    assertFalse(Version.compareVersions(List.of(BASE), List.of(new VersionDto("1.0.0", "def")), false));
    assertTrue(Version.compareVersions(List.of(BASE), List.of(new VersionDto("1.0.0", "def")), true));
    assertFalse(Version.compareVersions(List.of(BASE), List.of(new VersionDto("1.0.1", null)), true));
    assertFalse(Version.compareVersions(List.of(BASE, new VersionDto("1.0.0", "p1")),
        List.of(BASE, new VersionDto("1.0.0", "p2")), false));
  }
}
