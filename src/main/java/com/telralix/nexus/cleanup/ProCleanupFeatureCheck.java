package com.telralix.nexus.cleanup;

import com.google.common.collect.ImmutableSet;
import com.telralix.nexus.cleanup.internal.DockerCleanupBrowseQuery;
import com.telralix.nexus.cleanup.internal.MavenCleanupBrowseQuery;
import com.telralix.nexus.cleanup.internal.NpmCleanupBrowseQuery;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Set;

import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.db.DatabaseCheck;
import org.sonatype.nexus.repository.cleanup.CleanupFeatureCheck;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Tells which Pro cleanup features the running edition and the content store's database support.
 */
@Component
@Singleton
public class ProCleanupFeatureCheck
    implements CleanupFeatureCheck
{
  private static final Set<String> RETAIN_FORMATS = ImmutableSet.of(
      MavenCleanupBrowseQuery.FORMAT,
      NpmCleanupBrowseQuery.FORMAT,
      DockerCleanupBrowseQuery.FORMAT);

  private final ApplicationVersion applicationVersion;

  private final DatabaseCheck databaseCheck;

  @Inject
  public ProCleanupFeatureCheck(final ApplicationVersion applicationVersion, final DatabaseCheck databaseCheck) {
    this.applicationVersion = checkNotNull(applicationVersion);
    this.databaseCheck = checkNotNull(databaseCheck);
  }

  public boolean isProVersion() {
    return "PRO".equals(applicationVersion.getEdition());
  }

  public boolean isPostgres() {
    return databaseCheck.isPostgresql();
  }

  /**
   * Retain (keep the newest N of each component set) needs the Pro version, PostgreSQL and a format with retain logic.
   */
  @Override
  public boolean isRetainSupported(final String format) {
    return isProVersion() && isPostgres() && RETAIN_FORMATS.contains(format);
  }

  /**
   * The cleanup queries hold both a PostgreSQL and an H2 branch, so SQL cleanup only needs the Pro version.
   */
  @Override
  public boolean isSQLCleanupSupported() {
    return isProVersion();
  }
}
