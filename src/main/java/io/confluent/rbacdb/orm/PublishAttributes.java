package io.confluent.rbacdb.orm;

/**
 * How a publish of role bindings was started, kept as the publish type of its
 * extractor_publisher_state row: by the periodic publisher or by a manual republish.
 */
public final class PublishAttributes {

  public static final PublishAttributes PERIODIC = new PublishAttributes("PERIODIC");
  public static final PublishAttributes MANUAL = new PublishAttributes("MANUAL");

  private final String publishType;

  private PublishAttributes(String publishType) {
    this.publishType = publishType;
  }

  public String getPublishType() {
    return publishType;
  }
}
