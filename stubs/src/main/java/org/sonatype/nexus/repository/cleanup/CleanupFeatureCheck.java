// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.repository.cleanup;

/**
 * Tells which cleanup features are available.
 */
public interface CleanupFeatureCheck
{
  boolean isRetainSupported(String format);

  boolean isSQLCleanupSupported();
}
