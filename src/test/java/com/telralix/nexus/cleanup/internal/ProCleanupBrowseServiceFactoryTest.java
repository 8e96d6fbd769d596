/*
 * Wires the factory with a real default browse and a mocked Pro browse and feature check. It then
 * stubs one rule at a time to show which browse each call returns.
 */
package com.telralix.nexus.cleanup.internal;

import com.telralix.nexus.cleanup.ProCleanupComponentBrowse;
import com.telralix.nexus.cleanup.ProCleanupFeatureCheck;

import org.junit.jupiter.api.Test;
import org.sonatype.nexus.cleanup.content.search.DefaultCleanupComponentBrowse;
import org.sonatype.nexus.repository.Format;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The Pro browse where the feature check allows it, else the host's default browse.
 */
class ProCleanupBrowseServiceFactoryTest
{
  private final DefaultCleanupComponentBrowse defaultBrowse = new DefaultCleanupComponentBrowse();

  private final ProCleanupComponentBrowse proBrowse = mock(ProCleanupComponentBrowse.class);

  private final ProCleanupFeatureCheck featureCheck = mock(ProCleanupFeatureCheck.class);

  private final ProCleanupBrowseServiceFactory factory =
      new ProCleanupBrowseServiceFactory(defaultBrowse, proBrowse, featureCheck);

  @Test
  void browseIsProWhereRetainOrSqlCleanupIsSupported() {
    when(featureCheck.isRetainSupported("maven2")).thenReturn(true);
    assertSame(proBrowse, factory.get(new Format("maven2")));
    // raw is not stubbed, so retain is unsupported for it. Until SQL cleanup is stubbed, the
    // factory returns the default browse.
    assertSame(defaultBrowse, factory.get(new Format("raw")));

    when(featureCheck.isSQLCleanupSupported()).thenReturn(true);
    // With SQL cleanup supported, even a format without retain support gets the Pro browse.
    assertSame(proBrowse, factory.get(new Format("raw")));
  }

  @Test
  void previewIsProWhereSqlCleanupIsSupported() {
    when(featureCheck.isRetainSupported("maven2")).thenReturn(true);
    // Retain support alone does not pick the Pro preview; the assertions show the preview
    // following isSQLCleanupSupported.
    assertSame(defaultBrowse, factory.getPreviewService());

    when(featureCheck.isSQLCleanupSupported()).thenReturn(true);
    assertSame(proBrowse, factory.getPreviewService());
  }
}
