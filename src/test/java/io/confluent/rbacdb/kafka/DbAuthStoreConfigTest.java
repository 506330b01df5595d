/*
 * Checks how DbAuthStoreConfig is parsed: an empty map must fail, and the writer thread-pool
 * setting reads as 10 when unset and as the supplied value once it is put into the map.
 */
package io.confluent.rbacdb.kafka;

import io.confluent.rbacdb.config.DbAuthStoreConfig;

import java.util.Collections;
import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.testng.AssertJUnit;
import org.testng.annotations.Test;

public class DbAuthStoreConfigTest {

  @Test(expectedExceptions = ConfigException.class)
  public void testDBConfig() {
    // Without the database URL, username and password that the dummy config supplies, construction
    // throws ConfigException.
    new DbAuthStoreConfig(Collections.emptyMap());
  }

  @Test
  public void testNumWriterPoolThreadsConfig() {
    Map<String, String> configMap = DbAuthStoreDummyConfig.getConfig();
    DbAuthStoreConfig dbAuthStoreConfig = new DbAuthStoreConfig(configMap);
    
    int numThreads = dbAuthStoreConfig.getInt("confluent.metadata.server.db.writer.num.thread.pool.threads");
    // default value is 10
    AssertJUnit.assertEquals(10, numThreads);
    
    // Now set some custom value.
    configMap.put("confluent.metadata.server.db.writer.num.thread.pool.threads", "25");
    // A new config is built because the earlier one was made from the map before the change.
    dbAuthStoreConfig = new DbAuthStoreConfig(configMap);
    numThreads = dbAuthStoreConfig.getInt("confluent.metadata.server.db.writer.num.thread.pool.threads");
    AssertJUnit.assertEquals(25, numThreads);
  }
}
