package io.confluent.rbacdb.kafka;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.orm.RbacOrmService;
import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.auth.utils.AuthWriterUtils;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.utils.ThreadUtils;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.store.kafka.clients.Writer;

import java.io.Closeable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.AclCreateResult;
import org.apache.kafka.server.authorizer.AclDeleteResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Role-binding writer that stores changes through RbacOrmService instead of a Kafka topic. Each
 * write is validated on the caller's thread and then run on this class's own thread pool. ACL
 * writes are not supported.
 */
public class DbAuthWriter implements AuthWriter, Writer, Closeable {

    private static final Logger log = LoggerFactory.getLogger(DbAuthWriter.class);

    private final RbacOrmService rbacDBService;
    private final DbRequestMetrics metrics;
    private final RbacRoles rbacRoles;
    private final Scope rootScope;
    private final ThreadPoolExecutor executor;

    public DbAuthWriter(
            Scope rootScope,
            DbAuthStoreConfig dbAuthStoreConfig,
            RbacOrmService rbacOrmService,
            Metrics metrics) {
        // Uses the default role policy. Callers that need another role set use the second
        // constructor.
        this(RbacRoles.loadDefaultPolicy(true),
                rootScope,
                dbAuthStoreConfig,
                rbacOrmService,
                metrics);

    }

    public DbAuthWriter(
            RbacRoles rbacRoles,
            Scope rootScope,
            DbAuthStoreConfig dbAuthStoreConfig,
            RbacOrmService rbacOrmService,
            Metrics metrics) {

        this.rbacRoles = rbacRoles;
        this.rootScope = rootScope;

        this.rbacDBService = rbacOrmService;

        // Core and maximum sizes are the same configured value. Since core threads are not allowed
        // to time out, the 30-second keep-alive has no effect. The queue is unbounded, so the pool
        // never grows past that size, and submissions are not rejected while the pool is open. A
        // slow database shows up as growth in request-queue-size rather than as failed calls. The
        // configured size must be at least 1, or this constructor throws.
        this.executor = new ThreadPoolExecutor(
                dbAuthStoreConfig.getInt("confluent.metadata.server.db.writer.num.thread.pool.threads"),
                dbAuthStoreConfig.getInt("confluent.metadata.server.db.writer.num.thread.pool.threads"),
                30,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                ThreadUtils.createThreadFactory("mds-db-writer-%d", true));

        // Built after the executor because the pool gauges read it on every metrics poll.
        this.metrics = new DbRequestMetrics(metrics, "mds-db-writer", executor, this.rbacDBService);
    }

//  RoleBinding methods
    /**
     * Adds a role binding.
     * We don't check authorization.
     *
     * @param callingPrincipal  the principal of the user initiating the operation.
     * @param targetPrincipal   the principal that is being bound to the role.
     * @param role              the role for the DN
     * @param scope             the scope that the role binding applies to.
     * @return Future that will complete successfully if the rolebinding was added
     */
    @Override
    public CompletionStage<Void> addClusterRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
            KafkaPrincipal targetPrincipal,
            String role,
            Scope scope,
            String reason) {
        log.debug("addClusterRoleBinding callingPrincipal={} principal={} role={} scope={} reason={}",
                callingPrincipal,
                targetPrincipal,
                role,
                scope,
                reason);
        // The request is counted before validation. If validation throws, it throws on the
        // caller's thread before any task is queued. Such a request raises request-rate but never
        // request-error-rate, and the caller gets an exception rather than a failed stage.
        metrics.request().record();
        AuthWriterUtils.validateRoleBindingUpdate(role,
                scope,
                Collections.emptyList(),
                true,
                rootScope,
                rbacRoles);

        // The stage completes only after the database call returns. A failure there is counted in
        // request-error-rate and completes the stage exceptionally. An absent calling principal is
        // recorded as ANONYMOUS.
        return CompletableFuture.runAsync(
                metrics.callRecordingError(
                    () -> rbacDBService.addRoleBinding(
                            callingPrincipal.orElse(KafkaPrincipal.ANONYMOUS),
                            targetPrincipal,
                            role,
                            scope,
                            reason)),
                executor);
    }

    /**
     * Removes a role binding.
     *
     * @param callingPrincipal   the principal of the user initiating the operation.
     * @param targetPrincipal    the principal that is being unbound to the role.
     * @param role               the role for the DN
     * @param scope              the role binding scope
     * @return Future that will complete successfully if the rolebinding was removed
     */
    @Override
    public CompletionStage<Void> removeRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
            KafkaPrincipal targetPrincipal,
            String role,
            Scope scope,
            String reason) {
        log.debug("removeRoleBinding callingPrincipal={} principal={} role={} scope={} reason={}",
                callingPrincipal,
                targetPrincipal,
                role,
                scope,
                reason);
        metrics.request().record();
        // A cluster-level binding carries no resources, so an empty collection is validated. This
        // call passes false for the flag where every other binding method passes true.
        AuthWriterUtils.validateRoleBindingUpdate(role,
                scope,
                Collections.emptySet(),
                false,
                rootScope,
                rbacRoles);
        // Same ANONYMOUS substitution and error counting as the add path. Removal runs
        // asynchronously, so the stage is the only signal that the row was removed.
        return CompletableFuture.runAsync(
                metrics.callRecordingError(
                    () -> rbacDBService.removeRoleBinding(
                            callingPrincipal.orElse(KafkaPrincipal.ANONYMOUS),
                            targetPrincipal,
                            role,
                            scope,
                            reason)),
                executor);
    }

    /**
     * Add resource role bindings.
     *
     * @param callingPrincipal The principal that is updating this resource
     * @param targetPrincipal the principal whose attribute is updated.
     * @param role             the role that we are resource-binding
     * @param scope            the scope of the role that we are binding
     * @param resources        list of resources the principal is being bound to
     * @return completionage completes with success on successful completion of the request or exception explaining the failure
     */
    @Override
    public CompletionStage<Void> addResourceRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
            KafkaPrincipal targetPrincipal,
            String role,
            Scope scope,
            Collection<ResourcePattern> resources,
            String reason) {
        log.debug("addResourceRoleBinding callingPrincipal={} principal={} role={} scope={} resources={} reason={}",
                callingPrincipal,
                targetPrincipal,
                role,
                scope,
                resources,
                reason);
        metrics.request().record();
        AuthWriterUtils.validateRoleBindingUpdate(role,
                scope,
                resources,
                true,
                rootScope,
                rbacRoles);
        // Only the add and replace paths carry concrete ResourcePatterns, so only they go through
        // validateRoleResources.
        AuthWriterUtils.validateRoleResources(resources);
        return CompletableFuture.runAsync(metrics.callRecordingError(
                () -> rbacDBService.addResourceRoleBindings(
                        callingPrincipal.orElse(KafkaPrincipal.ANONYMOUS),
                        targetPrincipal,
                        role,
                        scope,
                        resources,
                        reason)),
                executor);
    }

    /**
     * Remove resource role bindings.
     *
     * @param callingPrincipal the principal that is updating this resource
     * @param targetPrincipal  the principal whose attribute is updated.
     * @param role             the role that we are un resource-binding
     * @param scope            the scope of the role that we are unbinding
     * @param patternFilters   ResourcePattern filters that select which ResourcePatterns pass
     *                         the filter will be removed
     * @return completionage completes with success on successful completion of the request or exception explaining the failure
     */
    @Override
    public CompletionStage<Void> removeResourceRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
            KafkaPrincipal targetPrincipal,
            String role,
            Scope scope,
            Collection<ResourcePatternFilter> patternFilters,
            String reason) {
        log.debug("removeResourceRoleBinding callingPrincipal={} principal={} role={}  scope={} resources={} reason={}",
                callingPrincipal,
                targetPrincipal,
                role,
                scope,
                patternFilters,
                reason);
        metrics.request().record();
        // Filters are validated only as part of the role-binding update. They are handed to the
        // database as given, and each one selects which stored patterns are removed.
        AuthWriterUtils.validateRoleBindingUpdate(role,
                scope,
                patternFilters,
                true,
                rootScope,
                rbacRoles);

        return CompletableFuture.runAsync(
                metrics.callRecordingError(
                    () -> rbacDBService.removeResourceRoleBindings(
                            callingPrincipal.orElse(KafkaPrincipal.ANONYMOUS),
                            targetPrincipal,
                            role,
                            scope,
                            patternFilters,
                            reason)),
                executor);
    }

    /**
     * Replace resource role bindings.
     *
     * @param callingPrincipal The principal that is updating this resource
     * @param targetPrincipal  the principal whose attribute is updated.
     * @param role             the role whose resource bindings are replaced
     * @param scope            the scope of the role binding
     * @param resources        list of resources the principal is being bound to
     * @return completionage completes with success on successful completion of the request or exception explaining the failure
     */
    @Override
    public CompletionStage<Void> replaceResourceRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
            KafkaPrincipal targetPrincipal,
            String role,
            Scope scope,
            Collection<ResourcePattern> resources,
            String reason) {
        log.debug("replaceResourceRoleBinding callingPrincipal={} principal={} role={} scope={} resources={} reason={}",
                callingPrincipal,
                targetPrincipal,
                role,
                scope,
                resources,
                reason);
        metrics.request().record();
        AuthWriterUtils.validateRoleBindingUpdate(role,
                scope,
                resources,
                true,
                rootScope,
                rbacRoles);
        // The full replacement set is checked before anything is queued. An invalid set therefore
        // leaves the stored bindings untouched.
        AuthWriterUtils.validateRoleResources(resources);

        return CompletableFuture.runAsync(metrics.callRecordingError(
                () -> rbacDBService.replaceResourceRoleBindings(
                        callingPrincipal.orElse(KafkaPrincipal.ANONYMOUS),
                        targetPrincipal,
                        role,
                        scope,
                        resources,
                        reason)),
                executor);
    }

    /**
     * Shuts down the writer executor and removes the registered metrics.
     */
    @Override
    public void close() {
        // shutdown() does not wait. Writes already queued still run after close returns. A later
        // call makes runAsync throw RejectedExecutionException on the caller's thread. The metrics
        // are removed while queued writes may still be running.
        executor.shutdown();
        metrics.close();
    }

    // ACL operations are not supported by this writer
    @Override
    public CompletionStage<Void> createAcls(Optional<KafkaPrincipal> callingPrincipal,
            Scope scope,
            AclBinding aclBinding) {
        // Fails synchronously instead of returning a failed stage, so callers must not rely on the
        // returned stage to surface this.
        throw new UnsupportedOperationException();
    }

    /**
     * Unsupported for batches as well. No per-binding results are produced.
     */
    @Override
    public Map<AclBinding, CompletionStage<AclCreateResult>> createAcls(Optional<KafkaPrincipal> callingPrincipal,
            Scope scope,
            List<AclBinding> aclBindings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletionStage<Collection<AclBinding>> deleteAcls(Optional<KafkaPrincipal> callingPrincipal,
            Scope scope,
            AclBindingFilter filter,
            Predicate<ResourcePattern> resourceAccess) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<AclBindingFilter, CompletionStage<AclDeleteResult>> deleteAcls(Optional<KafkaPrincipal> callingPrincipal,
            Scope scope,
            List<AclBindingFilter> aclBindingFilters,
            Predicate<ResourcePattern> predicate) {
        throw new UnsupportedOperationException();
    }

    // writer interface methods that aren't needed here
    @Override
    public void startWriter(int generationId) {

    }

    /**
     * Start and stop are no-ops because there is no partition ownership or generation to track.
     */
    @Override
    public void stopWriter(Integer partition) {

    }

    /**
     * Always ready, so nothing waits on this writer before sending writes.
     */
    @Override
    public boolean ready() {
        return true;
    }
}
