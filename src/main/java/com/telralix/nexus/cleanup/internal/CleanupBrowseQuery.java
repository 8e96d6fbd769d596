package com.telralix.nexus.cleanup.internal;

import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import org.apache.ibatis.jdbc.SQL;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.datastore.mybatis.ContinuationArrayList;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.ComponentSet;
import org.sonatype.nexus.repository.content.SqlGenerator;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.fluent.FluentComponents;
import org.sonatype.nexus.repository.content.fluent.FluentContinuation;

/**
 * This class contains the base declaration for a Cleanup Browse Query. Formats can implement this base class to assist
 * with the cleanup policy.
 * <p>
 * This abstract class handles any common attributes that need to be implemented across all these queries.
 */
public abstract class CleanupBrowseQuery
    extends ComponentSupport
    implements SqlGenerator<CleanupBrowseQueryParams>
{
  /**
   * Built while the base class is being constructed, so getFormat() must not read subclass
   * instance fields. Both formats here return a constant.
   */
  protected String idAttribute = getFormat() + "_component.component_id";

  /**
   * Only these keys make browse() run a query. A map holding just isPrerelease, retain or sortBy
   * returns an empty continuation.
   */
  protected final Set<String> validCriteria = ImmutableSet.of(
      "lastDownloaded",
      "lastBlobUpdated",
      "regex");

  /**
   * Browses for components with respect to the required parameters provided by CleanupBrowseQueryParams. Returns an
   * empty continuation when no supported cleanup criteria is given, otherwise delegates to doBrowse().
   */
  protected Continuation<FluentComponent> browse(
      final Repository repository,
      final FluentComponents components,
      final ComponentSet componentSet,
      Map<String, String> cleanupCriteria,
      final boolean includeAssets,
      final int limit,
      final String continuationToken,
      final boolean isPostgresql)
  {
    // Checked here because CleanupBrowseQueryParams reads the repository's ContentFacet and
    // format.
    if (repository == null) {
      throw new IllegalArgumentException("Repository must not be null");
    }

    // The query runs only when at least one key is in validCriteria. Unknown keys are ignored
    // rather than rejected.
    if (cleanupCriteria == null
        || cleanupCriteria != null && cleanupCriteria.keySet().stream().noneMatch(validCriteria::contains))
    {
      // Returns no components and runs no query.
      return new FluentContinuation<>(new ContinuationArrayList<>(), components::with);
    }

    CleanupBrowseQueryParams queryParams = new CleanupBrowseQueryParams(
        repository,
        componentSet,
        cleanupCriteria,
        includeAssets,
        limit,
        continuationToken,
        isPostgresql);

    return doBrowse(components, queryParams);
  }

  /**
   * Called only with a non-null criteria map that holds at least one of the keys in validCriteria.
   */
  protected abstract Continuation<FluentComponent> doBrowse(
      FluentComponents components,
      CleanupBrowseQueryParams queryParams);

  /**
   * Builds the select statement for the given parameters using {@link SQL} and the format specific select().
   */
  @Override
  public String generateSelectStatement(final CleanupBrowseQueryParams params) {
    if (log.isDebugEnabled()) {
      log.debug("generating sql using params: {}", params);
    }
    SQL sql = new SQL();
    // The subclass fills the builder. The placeholders it leaves (${...}, #{...}) are resolved
    // when the statement runs.
    select(sql, params);
    if (log.isDebugEnabled()) {
      log.debug("generated sql: {}", sql);
    }
    return sql.toString();
  }

  /**
   * implementation override on select statement generation to build the sql for  a query.
   * <p>
   * fluentComponents.selectComponentsWithAssets(CleanupBrowseQuery, CleanupBrowseQueryParams) and
   * fluentComponents.selectComponents(CleanupBrowseQuery, CleanupBrowseQueryParams) will call this method to retrieve
   * the sql query
   */
  protected abstract void select(SQL sql, CleanupBrowseQueryParams params);

  /**
   * Base format, override for formats that do not match the format of their content repository table
   *
   * @return format used to lookup the content repo table
   */
  protected abstract String getFormat();
}
