/*
 * Declares the typed settings of the database-backed auth store and parses a raw map against them.
 * One ConfigDef is built when the class loads and is shared by every instance. The constructor
 * hands it, with the map, to AbstractConfig, which checks each value against its declared type and
 * fills in defaults for keys left out.
 */
package io.confluent.rbacdb.config;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

/**
 * Settings of the database auth store. The URL, username and password have no default, so a
 * config without them fails with a ConfigException.
 */
public class DbAuthStoreConfig extends AbstractConfig {

  /**
   * Every key is this prefix plus a suffix, so the pool size is read from
   * confluent.metadata.server.db.connection.pool.size.
   */
  private static final String PREFIX = "confluent.metadata.server.db.";

  /**
   * The password has type PASSWORD, so Kafka masks it when the config is printed; the cache TTL is
   * an INT of milliseconds, 60000 being one minute.
   */
  private static final ConfigDef CONFIG = new ConfigDef()
      .define(PREFIX + "url", Type.STRING, Importance.HIGH,
          "JDBC URL of the role-binding database.")
      .define(PREFIX + "username", Type.STRING, Importance.HIGH,
          "User name for the role-binding database.")
      .define(PREFIX + "password", Type.PASSWORD, Importance.HIGH,
          "Password for the role-binding database.")
      .define(PREFIX + "connection.pool.size", Type.INT, 10, Importance.MEDIUM,
          "Maximum number of pooled database connections.")
      .define(PREFIX + "skip.healthcheck", Type.BOOLEAN, false, Importance.LOW,
          "Whether to skip the database health check at start.")
      .define(PREFIX + "writer.num.thread.pool.threads", Type.INT, 10, Importance.MEDIUM,
          "Number of threads that run role-binding writes.")
      .define(PREFIX + "reader.num.thread.pool.threads", Type.INT, 10, Importance.MEDIUM,
          "Number of threads that run role-binding reads.")
      .define(PREFIX + "read.timeout.sec", Type.INT, 30, Importance.MEDIUM,
          "Seconds a role-binding read may take.")
      .define(PREFIX + "auth.cache.max.size", Type.INT, 10000, Importance.MEDIUM,
          "Maximum number of users whose role bindings are cached for authorization.")
      .define(PREFIX + "auth.cache.ttl.ms", Type.INT, 60000, Importance.MEDIUM,
          "Milliseconds a user's cached role bindings are kept.");

  public DbAuthStoreConfig(Map<String, ?> configs) {
    super(CONFIG, configs);
  }
}
