// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.cleanup.rest;

/**
 * A cleanup policy request: the format and the retain criteria.
 */
public class CleanupPolicyXO
{
  private final String format;

  private final Integer retain;

  private final String sortBy;

  public CleanupPolicyXO(final String format, final Integer retain, final String sortBy) {
    this.format = format;
    this.retain = retain;
    this.sortBy = sortBy;
  }

  public String getFormat() {
    return format;
  }

  public Integer getRetain() {
    return retain;
  }

  public String getSortBy() {
    return sortBy;
  }
}
