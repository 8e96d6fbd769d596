// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.repository.content.tasks.normalize;

import java.util.Map;

import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;

/**
 * Orders the formats whose versions get normalized.
 */
public interface NormalizationPriorityService
{
  Map<Format, FormatStoreManager> getPrioritizedFormats();
}
