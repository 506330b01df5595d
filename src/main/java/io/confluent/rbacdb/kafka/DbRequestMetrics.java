/*
 * Registers Kafka metrics for a database-backed writer: gauges that read the thread pool executor
 * and the database service live each time metrics are sampled, plus two rate sensors counting
 * requests and request errors. Every sensor and gauge name is kept in a list so close can
 * unregister all of them. Callers record on request() once per incoming request and wrap the
 * database work in callRecordingError so failures feed the error rate.
 */
package io.confluent.rbacdb.kafka;

import io.confluent.rbacdb.orm.RbacOrmService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Gauge;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.Rate;

class DbRequestMetrics {
    final Metrics metrics;
    final String metricGroupName;
    private final Sensor requests;
    private final Sensor requestErrors;
    /**
     * Sensors and gauge names are tracked here only so close can remove them; anything registered
     * without going through these lists would outlive close.
     */
    final List<Sensor> sensors = new ArrayList<>();
    final List<MetricName> metricNames = new ArrayList<>();

    DbRequestMetrics(Metrics metrics, String metricGrpPrefix, ThreadPoolExecutor executor, RbacOrmService dbService) {
        this.metrics = metrics;
        // With the prefix "mds-db-writer", all metrics land in the group "mds-db-writer-metrics".
        this.metricGroupName = metricGrpPrefix + "-metrics";

        // queue size metric
        String requestQueueSizeName = "request-queue-size";
        MetricName requestQueueSizeMetricName = metrics.metricName(
                requestQueueSizeName, metricGroupName,
                "The number of requests in the "+metricGrpPrefix+" thread pool executor queue.",
                Collections.<String, String>emptyMap());
        // The lambda is a Measurable, so the queue length is reported as a double.
        metrics.addMetric(requestQueueSizeMetricName, (config, now) -> executor.getQueue().size());
        metricNames.add(requestQueueSizeMetricName);

        // active count metric
        String activeTaskCountName = "active-task-count";
        MetricName activeTaskCountMetricName = metrics.metricName(
                activeTaskCountName, metricGroupName,
                metricGrpPrefix+" thread pool active task count.",
                Collections.<String, String>emptyMap());
        // Evaluated on each sample, so it reflects the executor at read time rather than at
        // construction.
        Gauge<Integer> activeTaskCount = (config, now) -> executor.getActiveCount();
        metrics.addMetric(activeTaskCountMetricName, activeTaskCount);
        metricNames.add(activeTaskCountMetricName);

        // thread pool usage metric
        String threadPoolUsageName = "thread-pool-usage";
        MetricName threadPoolUsageMetricName = metrics.metricName(
                threadPoolUsageName, metricGroupName,
                metricGrpPrefix+" thread pool usage.",
                Collections.<String, String>emptyMap());
        // The cast happens before dividing so integer division does not truncate: 3 active of 4
        // maximum threads gives 0.75, not 0.
        Gauge<Double> threadPoolUsage = (config, now) ->
                (double) executor.getActiveCount() / executor.getMaximumPoolSize();
        metrics.addMetric(threadPoolUsageMetricName, threadPoolUsage);
        metricNames.add(threadPoolUsageMetricName);

        // Requests: Sensor
        String requestsSensor = metricGrpPrefix + "-requests-sensor";
        String requestRate = "request-rate";
        // Created through sensor() so the sensor is tracked for removal; the Rate stat reports
        // events per second over the sampling window.
        requests = sensor(requestsSensor);
        MetricName requestRateMetricName = metrics.metricName(requestRate, metricGroupName,
                "The number of DB requests per second.");
        requests.add(requestRateMetricName, new Rate());

        // Request errors: Sensor
        String errorSensor = metricGrpPrefix + "-request-errors-sensor";
        String errorRate = "request-error-rate";
        requestErrors = sensor(errorSensor);
        MetricName errorRateMetricName = metrics.metricName(errorRate, metricGroupName,
                "The number of request errors per second.");
        requestErrors.add(errorRateMetricName, new Rate());

        // db connection queue size metric
        String connectionQueueSizeName = "db-connection-queue-size";
        MetricName connectionQueueSizeMetricName = metrics.metricName(
                connectionQueueSizeName, metricGroupName,
                "The number of threads waiting in the " + metricGrpPrefix + " db connection pool queue.",
                Collections.<String, String>emptyMap());
        // Reads how many threads are blocked waiting for a connection from the database service's
        // pool.
        metrics.addMetric(connectionQueueSizeMetricName, (config, now) -> dbService.getThreadsAwaitingConnection());
        metricNames.add(connectionQueueSizeMetricName);

        // active db connection count metric
        String activeConnectionCountName = "active-db-connection-count";
        MetricName activeConnectionCountMetricName = metrics.metricName(
                activeConnectionCountName, metricGroupName,
                metricGrpPrefix + " db connection pool active connection count.",
                Collections.<String, String>emptyMap());
        Gauge<Integer> activeConnectionCount = (config, now) -> dbService.getActiveConnections();
        metrics.addMetric(activeConnectionCountMetricName, activeConnectionCount);
        metricNames.add(activeConnectionCountMetricName);

        // db connection pool usage metric
        String connectionPoolUsageName = "db-connection-pool-usage";
        MetricName connectionPoolUsageMetricName = metrics.metricName(
                connectionPoolUsageName, metricGroupName,
                metricGrpPrefix + " db connection pool usage.",
                Collections.<String, String>emptyMap());
        // Double division, so 5 active of 20 total connections gives 0.25, and a total of zero
        // yields NaN or Infinity instead of throwing.
        Gauge<Double> connectionPoolUsage = (config, now) ->
                (double) dbService.getActiveConnections() / dbService.getTotalConnections();
        metrics.addMetric(connectionPoolUsageMetricName, connectionPoolUsage);
        metricNames.add(connectionPoolUsageMetricName);
    }

    public Sensor request() {
        return requests;
    }

    public Sensor requestError() {
        return requestErrors;
    }

    /**
     * Kafka's Metrics.sensor returns the existing sensor if the name is already registered; either
     * way it is added to the tracked list.
     */
    Sensor sensor(String name) {
        Sensor sensor = metrics.sensor(name);
        this.sensors.add(sensor);
        return sensor;
    }

    /**
     * Removing a sensor also removes the rate metrics attached to it, so only the gauges need
     * removal by name afterwards.
     */
    public void close() {
        for (Sensor sensor : this.sensors)
            metrics.removeSensor(sensor.name());
        for (MetricName metricName : this.metricNames)
            metrics.removeMetric(metricName);
    }

    /**
     * Returns a wrapper rather than running immediately, so the work runs on whatever thread
     * executes the wrapper, such as the writer's pool.
     */
    public Runnable callRecordingError(Runnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (Exception e) {
                this.requestError().record();
                // Rethrown after recording so the surrounding future still completes exceptionally
                // and the caller sees the original failure.
                throw e;
            }
        };
    }
}
