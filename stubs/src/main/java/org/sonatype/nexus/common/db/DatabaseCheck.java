// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.common.db;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Tells which database the content store runs on, from its JDBC URL.
 */
public class DatabaseCheck
{
  private final String jdbcUrl;

  public DatabaseCheck(final String jdbcUrl) {
    this.jdbcUrl = checkNotNull(jdbcUrl);
  }

  public boolean isPostgresql() {
    return jdbcUrl.startsWith("jdbc:postgresql:");
  }
}
