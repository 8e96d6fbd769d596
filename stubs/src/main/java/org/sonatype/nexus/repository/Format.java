// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.repository;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A repository format, such as {@code maven2}.
 */
public class Format
{
  private final String value;

  public Format(final String value) {
    this.value = checkNotNull(value);
  }

  public String getValue() {
    return value;
  }
}
