/*
 * Checks that ProNormalizationPriorityService puts formats with retain support ahead of the rest.
 * It also checks that each format is paired with the store manager whose @Qualifier carries the
 * same name.
 */
package com.telralix.nexus.cleanup;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.springframework.beans.factory.annotation.Qualifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Formats with retain support come first, each with its store manager.
 */
class ProNormalizationPriorityServiceTest
{
  /**
   * The qualifier value is the format name the test expects the service to pair with this manager.
   */
  @Qualifier("raw")
  static class RawStoreManager
      extends FormatStoreManager
  {
  }

  @Qualifier("npm")
  static class NpmStoreManager
      extends FormatStoreManager
  {
  }

  @Test
  void retainFormatsComeFirstWithTheirStoreManagers() {
    ProCleanupFeatureCheck featureCheck = mock(ProCleanupFeatureCheck.class);
    // Only npm is stubbed. raw gets Mockito's default false, so it lands after npm even though it
    // is listed first.
    when(featureCheck.isRetainSupported("npm")).thenReturn(true);
    FormatStoreManager rawManager = new RawStoreManager();
    FormatStoreManager npmManager = new NpmStoreManager();

    Map<Format, FormatStoreManager> prioritized = new ProNormalizationPriorityService(featureCheck,
        List.of(rawManager, npmManager), List.of(new Format("raw"), new Format("npm"))).getPrioritizedFormats();

    // Keys and values are both compared in order, so the returned map has to keep its ordering.
    assertEquals(List.of("npm", "raw"), prioritized.keySet().stream().map(Format::getValue).toList());
    assertEquals(List.of(npmManager, rawManager), List.copyOf(prioritized.values()));
  }
}
