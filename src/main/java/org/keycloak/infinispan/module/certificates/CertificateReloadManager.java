/*
 * Keeps the cluster transport's TLS socket factory current: start() subscribes this object to
 * cluster view events and schedules a repeating reload, stop() undoes both, and every trigger ends
 * in reload(), which swaps in a newly built factory.
 */
package org.keycloak.infinispan.module.certificates;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.infinispan.factories.GlobalComponentRegistry;
import org.infinispan.manager.EmbeddedCacheManager;
import org.infinispan.notifications.Listener;
import org.infinispan.notifications.cachemanagerlistener.CacheManagerNotifier;
import org.infinispan.notifications.cachemanagerlistener.annotation.ViewChanged;
import org.infinispan.notifications.cachemanagerlistener.event.ViewChangedEvent;
import org.infinispan.remoting.transport.Transport;
import org.infinispan.remoting.transport.jgroups.JGroupsTransport;
import org.infinispan.util.concurrent.BlockingManager;
import org.jgroups.protocols.TCP;

// Reloads the TLS socket factory of the JGroups TCP transport hourly and on each view change.
@Listener
public class CertificateReloadManager {

    EmbeddedCacheManager cacheManager;
    CacheManagerNotifier notifier;
    ScheduledExecutorService scheduledExecutorService;
    BlockingManager blockingManager;
    private ScheduledFuture<?> scheduledReload;

    /**
     * Needs notifier and scheduledExecutorService set beforehand; the first scheduled reload runs
     * an hour after start, not immediately.
     */
    public void start() {
        notifier.addListener(this);
        scheduledReload = scheduledExecutorService.scheduleWithFixedDelay(this::reload, 1, 1, TimeUnit.HOURS);
    }

    public void stop() {
        // Needs start() to have run first; false lets a reload already in progress finish rather
        // than interrupting it.
        scheduledReload.cancel(false);
        notifier.removeListener(this);
    }

    @ViewChanged
    public void onViewChanged(ViewChangedEvent event) {
        reload();
    }

    private void reload() {
        // Does nothing unless the transport is JGroups, its bottom protocol is TCP and TLS is on;
        // building the factory is then handed to the blocking manager, so the calling thread is
        // not held.
        if (GlobalComponentRegistry.componentOf(cacheManager, Transport.class) instanceof JGroupsTransport transport
                && transport.getChannel().getProtocolStack().getTransport() instanceof TCP tcp && tcp.tls().enabled()) {
            blockingManager.runBlocking(() -> tcp.setSocketFactory(tcp.tls().createSocketFactory()), "certificate-reload");
        }
    }
}
