/*
 * Builds ProCleanupFeatureCheck with a mocked edition and a DatabaseCheck made from a JDBC url. It
 * then removes the conditions for retain and for SQL cleanup one at a time.
 */
package com.telralix.nexus.cleanup;

import org.junit.jupiter.api.Test;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.db.DatabaseCheck;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The rules of {@link ProCleanupFeatureCheck}, behind the licence check: the edition is mocked.
 */
class ProCleanupFeatureCheckTest
{
  /**
   * With this url, isPostgres answers true, as the assertions on it expect.
   */
  private static final String POSTGRESQL = "jdbc:postgresql://localhost/nexus";

  private static final String H2 = "jdbc:h2:mem:nexus";

  @Test
  void retainNeedsTheProVersionPostgresqlAndARetainFormat() {
    assertTrue(featureCheck("PRO", POSTGRESQL).isRetainSupported("maven2"));
    assertTrue(featureCheck("PRO", POSTGRESQL).isRetainSupported("npm"));
    assertTrue(featureCheck("PRO", POSTGRESQL).isRetainSupported("docker"));
    // Each false case drops one condition: a format without retain logic, an H2 store, or a
    // non-Pro edition.
    assertFalse(featureCheck("PRO", POSTGRESQL).isRetainSupported("raw"));
    assertFalse(featureCheck("PRO", H2).isRetainSupported("maven2"));
    assertFalse(featureCheck("COMMUNITY", POSTGRESQL).isRetainSupported("maven2"));
  }

  @Test
  void sqlCleanupNeedsTheProVersionOnly() {
    // SQL cleanup passes on H2 and fails for COMMUNITY even on PostgreSQL, so only the edition is
    // consulted.
    assertTrue(featureCheck("PRO", H2).isSQLCleanupSupported());
    assertFalse(featureCheck("COMMUNITY", POSTGRESQL).isSQLCleanupSupported());
  }

  private static ProCleanupFeatureCheck featureCheck(final String edition, final String contentStoreUrl) {
    ApplicationVersion applicationVersion = mock(ApplicationVersion.class);
    when(applicationVersion.getEdition()).thenReturn(edition);
    return new ProCleanupFeatureCheck(applicationVersion, new DatabaseCheck(contentStoreUrl));
  }
}
