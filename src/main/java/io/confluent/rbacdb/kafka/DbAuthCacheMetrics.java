/*
 * Registers gauges over DbAuthCache's per-user LoadingCache, plus a findRule call-rate sensor, in
 * the metric group that DbRequestMetrics sets up from the given prefix. The gauges read the
 * cache's size and statistics each time a metric is read, so they never go stale. The hit, miss,
 * load and exception counts stay zero unless the cache was built with recordStats, as DbAuthCache
 * does. Each gauge's name is added to the inherited metricNames set next to the base class's own
 * metrics.
 */
package io.confluent.rbacdb.kafka;

import com.google.common.cache.LoadingCache;

import io.confluent.rbacdb.orm.RbacOrmService;

import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.Rate;

class DbAuthCacheMetrics extends DbRequestMetrics {
  private final Sensor findRuleInvocation;

  DbAuthCacheMetrics(
      Metrics metrics,
      String metricGrpPrefix,
      ThreadPoolExecutor executor,
      LoadingCache<?, ?> cache,
      RbacOrmService rbacOrmService) {

    super(metrics, metricGrpPrefix, executor, rbacOrmService);

    String cacheSizeName = "cache-size";
    MetricName cacheSizeMetricName = metrics.metricName(
        cacheSizeName,
        metricGroupName,
        "The number of entries in the cache.",
        Collections.emptyMap());
    // Guava's size() is approximate: it can include entries that have expired but not yet been
    // cleaned up.
    metrics.addMetric(cacheSizeMetricName, (config, now) -> cache.size());
    metricNames.add(cacheSizeMetricName);

    String hitCountName = "hit-count";
    MetricName hitCountMetricName = metrics.metricName(
        hitCountName,
        metricGroupName,
        "the number of times Cache lookup methods have returned a cached value.",
        Collections.emptyMap());
    metrics.addMetric(hitCountMetricName, (config, now) -> cache.stats().hitCount());
    metricNames.add(hitCountMetricName);

    String hitRateName = "hit-rate";
    MetricName hitRateMetricName = metrics.metricName(
        hitRateName,
        metricGroupName,
        "the ratio of cache requests which were hits.",
        Collections.emptyMap());
    // Hits divided by all lookups since the cache was created; 3 hits and 1 miss read as 0.75, and
    // Guava reports 1.0 before any lookup.
    metrics.addMetric(hitRateMetricName, (config, now) -> cache.stats().hitRate());
    metricNames.add(hitRateMetricName);

    String missCountName = "miss-count";
    MetricName missCountMetricName = metrics.metricName(
        missCountName,
        metricGroupName,
        " number of times Cache lookup methods have returned an uncached (newly loaded) value, or null",
        Collections.emptyMap());
    // Like the other counts, this is cumulative from cache creation and never reset.
    metrics.addMetric(missCountMetricName, (config, now) -> cache.stats().missCount());
    metricNames.add(missCountMetricName);

    String loadCountName = "load-count";
    MetricName loadCountMetricName = metrics.metricName(
        loadCountName,
        metricGroupName,
        "total number of times that Cache lookup methods attempted to load new values.",
        Collections.emptyMap());
    metrics.addMetric(loadCountMetricName, (config, now) -> cache.stats().loadCount());
    metricNames.add(loadCountMetricName);

    String loadExceptionName = "load-exception-count";
    MetricName loadExceptionMetricName = metrics.metricName(
        loadExceptionName,
        metricGroupName,
        "the number of times Cache lookup methods threw an exception while loading a new value.",
        Collections.emptyMap());
    metrics.addMetric(
        loadExceptionMetricName, (config, now) -> cache.stats().loadExceptionCount());
    metricNames.add(loadExceptionMetricName);

    String findRuleSensor = "findrule-sensor";
    String findRuleRate = "findrule-rate";
    // DbAuthCache records on this sensor once per findRule call; the Rate stat turns those records
    // into calls per second over the metrics sample window.
    this.findRuleInvocation = sensor(findRuleSensor);
    MetricName findRuleRateMetricName = metrics.metricName(
        findRuleRate,
        metricGroupName,
        "The number of DBAuthCache.findrule() calls per second."
    );
    findRuleInvocation.add(findRuleRateMetricName, new Rate());
  }


  public Sensor findRuleInvocation() {
    return this.findRuleInvocation;
  }
}
