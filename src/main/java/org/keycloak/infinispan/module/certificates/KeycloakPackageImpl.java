/*
 * Registers Infinispan module metadata for CertificateReloadManager so the component registry can
 * build it, inject four dependencies into its fields by component name, and run its lifecycle
 * hooks. The names in the dependency list match the names looked up in wire, so the two must
 * change together.
 */
package org.keycloak.infinispan.module.certificates;

import java.util.Arrays;
import java.util.Collections;

import org.infinispan.factories.impl.ComponentAccessor;
import org.infinispan.factories.impl.ModuleMetadataBuilder;
import org.infinispan.factories.impl.WireContext;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class KeycloakPackageImpl {

    // Adds one accessor to the given module builder, keyed by the manager's class name.
    public static void registerMetadata(ModuleMetadataBuilder.ModuleBuilder mbb) {
        // Register CertificateReloadManager and its injected dependencies
        mbb
           .registerComponentAccessor("org.keycloak.infinispan.module.certificates.CertificateReloadManager", Collections.emptyList(), new ComponentAccessor<CertificateReloadManager>("org.keycloak.infinispan.module.certificates.CertificateReloadManager", 0, false, null, Arrays.asList("org.infinispan.manager.EmbeddedCacheManager", "org.infinispan.notifications.cachemanagerlistener.CacheManagerNotifier", "org.infinispan.executors.expiration", "org.infinispan.util.concurrent.BlockingManager")) {
                @Override
                protected void wire(org.keycloak.infinispan.module.certificates.CertificateReloadManager instance, WireContext context, boolean real) {
                    // Each lookup passes the real flag through unchanged and assigns straight into
                    // the instance field.
                    instance.cacheManager = context.get("org.infinispan.manager.EmbeddedCacheManager", org.infinispan.manager.EmbeddedCacheManager.class, real);
                    instance.notifier = context.get("org.infinispan.notifications.cachemanagerlistener.CacheManagerNotifier", org.infinispan.notifications.cachemanagerlistener.CacheManagerNotifier.class, real);
                    // The component name, not the requested type, picks this executor, so the
                    // expiration executor is what the manager receives.
                    instance.scheduledExecutorService = context.get("org.infinispan.executors.expiration", java.util.concurrent.ScheduledExecutorService.class, real);
                    instance.blockingManager = context.get("org.infinispan.util.concurrent.BlockingManager", org.infinispan.util.concurrent.BlockingManager.class, real);
                }
                @Override
                protected void start(org.keycloak.infinispan.module.certificates.CertificateReloadManager instance) throws Exception {
                    // Delegates to the manager's own start once wiring is done.
                    instance.start();
                }
                @Override
                protected void stop(org.keycloak.infinispan.module.certificates.CertificateReloadManager instance) throws Exception {
                    // Delegates shutdown to the manager's own stop.
                    instance.stop();
                }
            });
    }
}
