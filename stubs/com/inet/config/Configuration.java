// Stand-in for i-net Clear Reports (com.inet.config.Configuration): a named set of properties.
package com.inet.config;

import java.util.Properties;

/** A configuration: its properties (the live object given to {@link ConfigurationManager#put}). */
public class Configuration {
  private final Properties properties;

  Configuration(Properties properties) { this.properties = properties != null ? properties : new Properties(); }
  public Properties getProperties() { return properties; }
}
