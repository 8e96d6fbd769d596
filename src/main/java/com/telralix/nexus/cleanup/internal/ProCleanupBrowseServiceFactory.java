/*
 * Chooses which cleanup component browse service Nexus uses, and is registered as the primary
 * factory in the pro and cloud editions. get picks the pro browse when the format supports retain
 * criteria or SQL cleanup is supported, and the default browse otherwise. getPreviewService
 * depends only on SQL cleanup support.
 */
package com.telralix.nexus.cleanup.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.cleanup.ProCleanupComponentBrowse;
import com.telralix.nexus.cleanup.ProCleanupFeatureCheck;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Objects;

import org.sonatype.nexus.cleanup.content.search.CleanupBrowseServiceFactory;
import org.sonatype.nexus.cleanup.content.search.CleanupComponentBrowse;
import org.sonatype.nexus.cleanup.content.search.DefaultCleanupComponentBrowse;
import org.sonatype.nexus.repository.Format;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@ConditionalOnEdition(
    pro = true,
    cloud = true
)
@Component
@Singleton
public class ProCleanupBrowseServiceFactory implements CleanupBrowseServiceFactory {
    private final DefaultCleanupComponentBrowse defaultCleanupComponentBrowse;
    private final ProCleanupComponentBrowse proCleanupComponentBrowse;
    private final ProCleanupFeatureCheck proCleanupFeatureCheck;

    @Inject
    public ProCleanupBrowseServiceFactory(DefaultCleanupComponentBrowse defaultCleanupComponentBrowse, ProCleanupComponentBrowse proCleanupComponentBrowse, ProCleanupFeatureCheck proCleanupFeatureCheck) {
        this.defaultCleanupComponentBrowse = Objects.requireNonNull(defaultCleanupComponentBrowse);
        this.proCleanupComponentBrowse = Objects.requireNonNull(proCleanupComponentBrowse);
        this.proCleanupFeatureCheck = Objects.requireNonNull(proCleanupFeatureCheck);
    }

    @Override
    public CleanupComponentBrowse get(final Format format) {
        // For example, a format without retain support still gets the pro browse when SQL cleanup
        // is supported, and falls back to the default only when both checks fail.
        return this.proCleanupFeatureCheck.isRetainSupported(format.getValue()) || this.proCleanupFeatureCheck.isSQLCleanupSupported() ? this.proCleanupComponentBrowse : this.defaultCleanupComponentBrowse;
    }

    @Override
    public CleanupComponentBrowse getPreviewService() {
        // The format plays no part in this choice, so preview is either always pro or always
        // default.
        return this.proCleanupFeatureCheck.isSQLCleanupSupported() ? this.proCleanupComponentBrowse : this.defaultCleanupComponentBrowse;
    }
}
