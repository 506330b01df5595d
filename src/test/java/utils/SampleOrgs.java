package utils;

import io.confluent.cloud.rbac.CloudScope;
import io.confluent.rbacdb.orm.RbacOrmService;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Organizations of a fixed shape with fresh ids: nOrgs organizations, each with nEnvs
 * environments of nLkcs Kafka clusters holding nTopics topics.
 */
public class SampleOrgs {

  private final Map<String, Map<String, Map<String, Set<String>>>> orgEnvLkcTopic = new HashMap<>();

  public SampleOrgs(int nOrgs, int nEnvs, int nLkcs, int nTopics) {
    for (int o = 0; o < nOrgs; o++) {
      Map<String, Map<String, Set<String>>> envs = new HashMap<>();
      for (int e = 0; e < nEnvs; e++) {
        Map<String, Set<String>> lkcs = new HashMap<>();
        for (int l = 0; l < nLkcs; l++) {
          Set<String> topics = new HashSet<>();
          for (int t = 0; t < nTopics; t++) {
            topics.add(freshId("topic"));
          }
          lkcs.put(freshId("lkc"), topics);
        }
        envs.put(freshId("env"), lkcs);
      }
      orgEnvLkcTopic.put(freshId("org"), envs);
    }
  }

  private static String freshId(String prefix) {
    return prefix + "-" + UUID.randomUUID();
  }

  public Map<String, Map<String, Map<String, Set<String>>>> getOrgEnvLkcTopic() {
    return orgEnvLkcTopic;
  }

  /**
   * Binds the subject as OrganizationAdmin of each organization, EnvironmentAdmin of each
   * environment, CloudClusterAdmin of each cloud cluster and ResourceOwner of the topics of its
   * Kafka cluster. Each topic gets a DeveloperManage binding of its own, for the subject's
   * principal of that topic.
   */
  public void createRoleBindings(RbacOrmService service, String subject) {
    KafkaPrincipal caller = new KafkaPrincipal("User", "sample-orgs");
    KafkaPrincipal principal = new KafkaPrincipal("User", subject);
    ResourceType topicType = new ResourceType("Topic");
    orgEnvLkcTopic.forEach((org, envs) -> {
      service.addRoleBinding(caller, principal, "OrganizationAdmin", CloudScope.organizationScope(org));
      envs.forEach((env, lkcs) -> {
        service.addRoleBinding(caller, principal, "EnvironmentAdmin", CloudScope.envScope(org, env));
        lkcs.forEach((lkc, topics) -> {
          service.addRoleBinding(caller, principal, "CloudClusterAdmin", CloudScope.cloudClusterScope(org, env, lkc));
          service.addResourceRoleBindings(caller, principal, "ResourceOwner", CloudScope.kafkaScope(org, env, lkc),
              Collections.singleton(ResourcePattern.all(topicType)));
          for (String topic : topics) {
            service.addResourceRoleBindings(caller, new KafkaPrincipal("User", subject + "/" + topic),
                "DeveloperManage", CloudScope.kafkaScope(org, env, lkc),
                Collections.singleton(new ResourcePattern(topicType, topic, PatternType.LITERAL)));
          }
        });
      });
    });
  }
}
