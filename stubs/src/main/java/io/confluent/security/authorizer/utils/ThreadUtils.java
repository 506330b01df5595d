package io.confluent.security.authorizer.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the host security library's ThreadUtils.
 */
public class ThreadUtils {

  /**
   * Threads named by nameFormat, whose %d is the thread's number from 0.
   */
  public static ThreadFactory createThreadFactory(String nameFormat, boolean daemon) {
    AtomicInteger count = new AtomicInteger();
    return runnable -> {
      Thread thread = new Thread(runnable, String.format(nameFormat, count.getAndIncrement()));
      thread.setDaemon(daemon);
      return thread;
    };
  }
}
