/*
 * Declares an Infinispan module named certificates that requires core and acts as its own
 * lifecycle, so when a cache manager starts it places a new CertificateReloadManager in the global
 * component registry.
 */
package org.keycloak.infinispan.module.certificates;

import java.util.Collection;
import java.util.List;

import org.infinispan.configuration.global.GlobalConfiguration;
import org.infinispan.factories.GlobalComponentRegistry;
import org.infinispan.factories.impl.ModuleMetadataBuilder;
import org.infinispan.lifecycle.ModuleLifecycle;

public class CertificatesModule implements ModuleMetadataBuilder, ModuleLifecycle {

    @Override
    public String getModuleName() {
        return "certificates";
    }

    @Override
    public Collection<String> getRequiredDependencies() {
        return List.of("core");
    }

    @Override
    public Collection<String> getOptionalDependencies() {
        return List.of();
    }

    @Override
    public ModuleLifecycle newModuleLifecycle() {
        return this;
    }

    @Override
    public void registerMetadata(ModuleBuilder builder) {
        KeycloakPackageImpl.registerMetadata(builder);
    }

    @Override
    public void cacheManagerStarting(GlobalComponentRegistry gcr, GlobalConfiguration globalConfiguration) {
        // Each cache manager gets its own instance; this method only registers it and calls
        // neither start() nor stop().
        gcr.registerComponent(new CertificateReloadManager(), CertificateReloadManager.class);
    }
}
