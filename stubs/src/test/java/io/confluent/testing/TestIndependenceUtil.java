package io.confluent.testing;

import java.util.UUID;

/**
 * Stand-in for the host's test utility that keeps tests sharing a database apart.
 */
public class TestIndependenceUtil {

  /**
   * The name with a suffix unique to this run.
   */
  public static String uniquify(String name) {
    return name + "-" + UUID.randomUUID();
  }
}
