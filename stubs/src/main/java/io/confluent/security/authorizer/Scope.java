package io.confluent.security.authorizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the host security library's Scope, written for this project's build: a path of
 * "type=name" elements from the outermost level down, and a map of cluster type to cluster id.
 */
public class Scope {

  public static final String KAFKA_CLUSTER_TYPE = "kafka-cluster";
  public static final String CLUSTER_BINDING_SCOPE = "cluster";
  public static final Scope ROOT_SCOPE = new Scope(Collections.emptyList(), Collections.emptyMap());

  private final List<String> path;
  private final Map<String, String> clusters;

  public Scope(List<String> path, Map<String, String> clusters) {
    this.path = Collections.unmodifiableList(new ArrayList<>(path));
    this.clusters = Collections.unmodifiableMap(new LinkedHashMap<>(clusters));
  }

  public static Scope kafkaClusterScope(String clusterId) {
    return new Builder().withKafkaCluster(clusterId).build();
  }

  public static Scope intermediateScope(String pathElement) {
    return new Builder(pathElement).build();
  }

  public List<String> path() {
    return path;
  }

  public Map<String, String> clusters() {
    return clusters;
  }

  /**
   * True where the other scope is this scope or lies below it: its path starts with this path
   * and it holds every cluster of this scope.
   */
  public boolean containsScope(Scope other) {
    return other.path.size() >= path.size()
        && other.path.subList(0, path.size()).equals(path)
        && other.clusters.entrySet().containsAll(clusters.entrySet());
  }

  /**
   * This scope cut at the given level: a path type such as "organization", or "cluster" for the
   * scope with its clusters. Null where this scope has no such level.
   */
  public Scope ancestorWithBindingScope(String level) {
    if (CLUSTER_BINDING_SCOPE.equals(level)) {
      return clusters.isEmpty() ? null : this;
    }
    for (int i = 0; i < path.size(); i++) {
      if (path.get(i).startsWith(level + "=")) {
        return new Scope(path.subList(0, i + 1), Collections.emptyMap());
      }
    }
    return null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Scope)) {
      return false;
    }
    Scope that = (Scope) o;
    return path.equals(that.path) && clusters.equals(that.clusters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(path, clusters);
  }

  @Override
  public String toString() {
    return "Scope(path=" + path + ", clusters=" + clusters + ")";
  }

  public static class Builder {
    private final List<String> path = new ArrayList<>();
    private final Map<String, String> clusters = new LinkedHashMap<>();

    public Builder(String... path) {
      this(Arrays.asList(path));
    }

    public Builder(List<String> path) {
      this.path.addAll(path);
    }

    public Builder addPath(String pathElement) {
      path.add(pathElement);
      return this;
    }

    public Builder withKafkaCluster(String clusterId) {
      return withCluster(KAFKA_CLUSTER_TYPE, clusterId);
    }

    public Builder withCluster(String clusterType, String clusterId) {
      clusters.put(clusterType, clusterId);
      return this;
    }

    public Scope build() {
      return new Scope(path, clusters);
    }
  }
}
