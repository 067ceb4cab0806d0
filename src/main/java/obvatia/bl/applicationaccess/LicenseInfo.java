package obvatia.bl.applicationaccess;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A licence: its id and the modules it grants.
 */
public class LicenseInfo {

  /** The SNMP agent module. */
  public static final String MODULE_SNMP = "SNMP";

  private final long id;
  private final Set<String> modules;

  public LicenseInfo(long id, Collection<String> modules) {
    this.id = id;
    this.modules = modules == null ? new HashSet<>() : new HashSet<>(modules);
  }

  public long getID() {
    return id;
  }

  public boolean hasModule(String module) {
    return modules.contains(module);
  }
}
