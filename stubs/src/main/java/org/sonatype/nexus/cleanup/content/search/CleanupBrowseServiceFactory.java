// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.cleanup.content.search;

import org.sonatype.nexus.repository.Format;

/**
 * Chooses the {@link CleanupComponentBrowse} for a format and for the cleanup preview.
 */
public interface CleanupBrowseServiceFactory
{
  CleanupComponentBrowse get(Format format);

  CleanupComponentBrowse getPreviewService();
}
