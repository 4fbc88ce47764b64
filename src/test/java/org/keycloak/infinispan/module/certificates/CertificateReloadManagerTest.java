/*
 * Checks that a running node replaces its TLS socket factory when a second node joins. It creates
 * a throwaway keystore with keytool and publishes its path in a system property. It then starts
 * two clustered cache managers from the tls-tcp.xml JGroups stack and polls the first node's
 * transport until its factory object changes.
 */
package org.keycloak.infinispan.module.certificates;

import static org.junit.Assert.assertNotSame;

import org.infinispan.configuration.global.GlobalConfigurationBuilder;
import org.infinispan.factories.GlobalComponentRegistry;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.remoting.transport.Transport;
import org.infinispan.remoting.transport.jgroups.JGroupsTransport;
import org.jgroups.protocols.TP;
import org.jgroups.util.SocketFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificateReloadManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void replacesSocketFactoryWhenMemberJoins() throws Exception {
        String keystore = folder.getRoot() + "/node.p12";
        // waitFor makes sure the keystore file exists before any cache manager starts.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore,
                "-storepass", "secret", "-alias", "node", "-keyalg", "EC", "-dname", "CN=node").start().waitFor();
        System.setProperty("certificates.keystore", keystore);
        try (DefaultCacheManager first = start()) {
            TP tcp = ((JGroupsTransport) GlobalComponentRegistry.componentOf(first, Transport.class)).getChannel().getProtocolStack().getTransport();
            // Captured before the second node starts, so the join's view change is what should
            // replace it.
            SocketFactory initial = tcp.getSocketFactory();
            try (DefaultCacheManager second = start()) {
                // Polls every 50 ms for up to 10 seconds because the reload runs on the blocking
                // manager rather than the event thread; on timeout the loop exits and
                // assertNotSame fails.
                long deadline = System.currentTimeMillis() + 10000;
                while (tcp.getSocketFactory() == initial && System.currentTimeMillis() < deadline) {
                    Thread.sleep(50);
                }
                assertNotSame(initial, tcp.getSocketFactory());
            }
        }
    }

    private static DefaultCacheManager start() {
        GlobalConfigurationBuilder builder = GlobalConfigurationBuilder.defaultClusteredBuilder();
        builder.transport().addProperty(JGroupsTransport.CONFIGURATION_FILE, "tls-tcp.xml");
        return new DefaultCacheManager(builder.build());
    }
}
