// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.cleanup.storage;

import java.util.Map;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A cleanup policy: its criteria by name.
 */
public class CleanupPolicy
{
  private final Map<String, String> criteria;

  public CleanupPolicy(final Map<String, String> criteria) {
    this.criteria = checkNotNull(criteria);
  }

  public Map<String, String> getCriteria() {
    return criteria;
  }
}
