/*
 * Returns a new mutable map on each call, holding the database URL, username and password
 * settings, so tests can add keys without affecting other callers.
 */
package io.confluent.rbacdb.kafka;

import java.util.HashMap;
import java.util.Map;

public class DbAuthStoreDummyConfig {
  
  public static Map<String, String> getConfig() {
    Map<String,String> configMap = new HashMap<String,String>();
    configMap.put("confluent.metadata.server.db.url", "testurl");
    configMap.put("confluent.metadata.server.db.username", "testuser");
    configMap.put("confluent.metadata.server.db.password", "testpass");
    
    return configMap;
  }
}
