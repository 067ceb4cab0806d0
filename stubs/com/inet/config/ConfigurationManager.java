// Stand-in for i-net Clear Reports (com.inet.config.ConfigurationManager): configurations by scope and name.
package com.inet.config;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/** Holds the configurations; the report server's own is (4, "ABS"). */
public class ConfigurationManager {
  private static final ConfigurationManager INSTANCE = new ConfigurationManager();
  private final Map<String, Configuration> configurations = new ConcurrentHashMap<>();

  private ConfigurationManager() {
  }

  public static ConfigurationManager getInstance() { return INSTANCE; }

  /** The configuration, null when none was put. */
  public Configuration get(int scope, String name) { return configurations.get(scope + "/" + name); }

  /** Stores (replaces) the configuration and answers it. */
  public Configuration put(int scope, String name, Properties props) {
    Configuration configuration = new Configuration(props);
    configurations.put(scope + "/" + name, configuration);
    return configuration;
  }
}
