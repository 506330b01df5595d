package io.confluent.security.authorizer;

import java.util.Objects;

import org.apache.kafka.common.resource.PatternType;

/**
 * Stand-in for the host security library's ResourcePattern: a resource type, a name and a
 * pattern type (LITERAL or PREFIXED). The literal name "*" stands for every resource of the type.
 */
public class ResourcePattern {

  public static final String WILDCARD_RESOURCE = "*";

  private final ResourceType resourceType;
  private final String name;
  private final PatternType patternType;

  public ResourcePattern(ResourceType resourceType, String name, PatternType patternType) {
    this.resourceType = resourceType;
    this.name = name;
    this.patternType = patternType;
  }

  public ResourcePattern(String resourceType, String name, PatternType patternType) {
    this(resourceType == null ? null : new ResourceType(resourceType), name, patternType);
  }

  public static ResourcePattern all(ResourceType resourceType) {
    return new ResourcePattern(resourceType, WILDCARD_RESOURCE, PatternType.LITERAL);
  }

  public ResourceType resourceType() {
    return resourceType;
  }

  public String name() {
    return name;
  }

  public PatternType patternType() {
    return patternType;
  }

  public ResourcePatternFilter toFilter() {
    return new ResourcePatternFilter(resourceType, name, patternType);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ResourcePattern)) {
      return false;
    }
    ResourcePattern that = (ResourcePattern) o;
    return Objects.equals(resourceType, that.resourceType) && Objects.equals(name, that.name)
        && patternType == that.patternType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(resourceType, name, patternType);
  }

  @Override
  public String toString() {
    return resourceType + ":" + patternType + ":" + name;
  }
}
