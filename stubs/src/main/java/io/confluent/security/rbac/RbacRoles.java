package io.confluent.security.rbac;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host security library's role policy, read from JSON role files of the form
 * {"RoleName": {"bindingScope": "cluster", "bindWithResource": true,
 * "operations": {"Topic": ["Read", "Describe"]}}}.
 */
public class RbacRoles {

  static final String DEFAULT_POLICY = "default_rbac_roles.json";

  private final Map<String, Role> roles = new LinkedHashMap<>();

  private RbacRoles() {
  }

  public static RbacRoles load(ClassLoader classLoader, String resourceName) {
    RbacRoles rbacRoles = new RbacRoles();
    try (InputStream in = classLoader.getResourceAsStream(resourceName)) {
      if (in == null) {
        throw new IllegalArgumentException("Role file not found: " + resourceName);
      }
      rbacRoles.addRoles(new ObjectMapper().readTree(in));
    } catch (IOException e) {
      throw new IllegalArgumentException("Role file could not be read: " + resourceName, e);
    }
    return rbacRoles;
  }

  /**
   * The default policy shipped with the stand-in. It holds both the cluster roles and the cloud
   * roles, so the flag that chooses between them elsewhere changes nothing here.
   */
  public static RbacRoles loadDefaultPolicy(boolean isCloud) {
    return load(RbacRoles.class.getClassLoader(), DEFAULT_POLICY);
  }

  /**
   * The default policy plus the roles in the given role files, read from the file system.
   */
  public static RbacRoles loadCloudPolicyWith(List<String> roleFiles) {
    RbacRoles rbacRoles = loadDefaultPolicy(true);
    for (String roleFile : roleFiles) {
      try {
        rbacRoles.addRoles(new ObjectMapper().readTree(new File(roleFile)));
      } catch (IOException e) {
        throw new IllegalArgumentException("Role file could not be read: " + roleFile, e);
      }
    }
    return rbacRoles;
  }

  private void addRoles(JsonNode policy) {
    Iterator<Map.Entry<String, JsonNode>> entries = policy.fields();
    while (entries.hasNext()) {
      Map.Entry<String, JsonNode> entry = entries.next();
      JsonNode role = entry.getValue();
      Map<String, Set<String>> operations = new HashMap<>();
      role.path("operations").fields().forEachRemaining(ops -> {
        Set<String> names = new HashSet<>();
        ops.getValue().forEach(op -> names.add(op.asText()));
        operations.put(ops.getKey(), names);
      });
      roles.put(entry.getKey(), new Role(role.path("bindingScope").asText(),
          role.path("bindWithResource").asBoolean(), operations));
    }
  }

  /**
   * The named role, or null where the policy has none.
   */
  public Role role(String name) {
    return roles.get(name);
  }

  public Collection<Role> roles() {
    return roles.values();
  }
}
