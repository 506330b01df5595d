package io.confluent.security.authorizer;

import org.apache.kafka.common.resource.PatternType;

/**
 * Stand-in for the host security library's ResourcePatternFilter. A null type (or ALL), name or
 * pattern type matches any. LITERAL and PREFIXED match patterns of that type; ANY matches any
 * pattern type; MATCH matches the patterns that would grant access to the named resource.
 */
public class ResourcePatternFilter {

  private final ResourceType resourceType;
  private final String name;
  private final PatternType patternType;

  public ResourcePatternFilter(ResourceType resourceType, String name, PatternType patternType) {
    this.resourceType = resourceType;
    this.name = name;
    this.patternType = patternType;
  }

  public boolean matches(ResourcePattern pattern) {
    if (resourceType != null && !resourceType.equals(ResourceType.ALL)
        && !resourceType.equals(pattern.resourceType())) {
      return false;
    }
    if (patternType == PatternType.MATCH) {
      return name == null || matchesResourceName(pattern, name);
    }
    if (patternType != null && patternType != PatternType.ANY && patternType != pattern.patternType()) {
      return false;
    }
    return name == null || name.equals(pattern.name());
  }

  /**
   * True where the pattern covers the resource of the given name.
   */
  static boolean matchesResourceName(ResourcePattern pattern, String resourceName) {
    if (pattern.patternType() == PatternType.PREFIXED) {
      return resourceName.startsWith(pattern.name());
    }
    return pattern.name().equals(resourceName) || ResourcePattern.WILDCARD_RESOURCE.equals(pattern.name());
  }

  @Override
  public String toString() {
    return resourceType + ":" + patternType + ":" + name;
  }
}
