package io.confluent.cloud.rbac;

/**
 * Stand-in for the host's provider of a role-binding storage service.
 */
public interface V2CloudRbacApiStorageServiceProvider {

  V2CloudRbacStorageService getCloudRbacStorageService();
}
