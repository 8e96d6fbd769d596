/*
 * Turns a string-keyed cleanup criteria map, plus repository and paging values, into typed values
 * that the cleanup SQL builders read through getters and through MyBatis placeholders such as
 * #{params.repositoryId} and ${params.cleanupCriteria.lastDownloaded}. The constructor takes the
 * content repository id and format from the repository, then parses the same map twice: once into
 * CleanupCriteria for filtering and once into RetainCriteria for retention. Missing keys become
 * null, and the has...Selected checks use that to decide which joins and clauses get built.
 */
package com.telralix.nexus.cleanup.internal;

import java.util.Map;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.ComponentSet;
import org.sonatype.nexus.repository.content.SqlQueryParameters;
import org.sonatype.nexus.repository.content.facet.ContentFacet;

/**
 * Used to hold component parameters and in turn holds the required query variables required by various pieces of
 * cleanup.
 */
public class CleanupBrowseQueryParams
    implements SqlQueryParameters
{
  /**
   * These are the map keys the nested criteria classes read. CleanupBrowseQuery.browse only
   * accepts lastDownloaded, lastBlobUpdated and regex as valid, so a map holding only
   * isPrerelease, retain or sortBy never reaches this class.
   */
  private static final String PRERELEASE_CRITERIA = "isPrerelease";

  private static final String LAST_DOWNLODADED_CRITERIA = "lastDownloaded";

  private static final String LAST_BLOB_UPDATED_CRITERIA = "lastBlobUpdated";

  private static final String REGEX_CRITERIA = "regex";

  private static final String RETAIN_CRITERIA = "retain";

  private static final String SORT_BY_CRITERIA = "sortBy";

  private final int repositoryId;

  private final String format;

  private final String name;

  private final String namespace;

  private final boolean includeAssets;

  /**
   * The limit becomes a SQL LIMIT only when it is greater than zero, so zero or a negative value
   * means no limit.
   */
  private final int limit;

  /**
   * This is the paging cursor. The queries compare it against component_id, or against
   * blob_created when the Docker query retains by date; null means the first page.
   */
  private final String continuationToken;

  // Each browse query may use a cleanup criteria to filter against.
  private CleanupCriteria cleanupCriteria;

  private RetainCriteria retainCriteria;

  private final boolean isPostgresql;

  /**
   * This class shares properties that are common across most/all repository formats and properties that are specific
   * for particular formats.
   */
  public CleanupBrowseQueryParams(
      final Repository repository,
      final ComponentSet componentSet,
      final Map<String, String> cleanupCriteria,
      final boolean includeAssets,
      final int limit,
      final String continuationToken,
      final boolean isPostgresql)
  {
    // The repository must be non-null and have a ContentFacet; browse rejects a null repository
    // before building this object.
    this.repositoryId = repository.facet(ContentFacet.class).contentRepositoryId();
    this.format = repository.getFormat().getValue();
    // Without a component set, name and namespace both stay null, which lets the default query
    // skip the name and namespace filter.
    this.name = componentSet != null ? componentSet.name() : null;
    this.namespace = componentSet != null ? componentSet.namespace() : null;
    this.includeAssets = includeAssets;
    this.limit = limit;
    this.continuationToken = continuationToken;
    this.isPostgresql = isPostgresql;

    // Both criteria objects parse the same map, so it must be non-null. A non-numeric
    // lastDownloaded, lastBlobUpdated or retain value throws NumberFormatException here.
    setCleanupCriteria(cleanupCriteria);
    setRetainCriteria(cleanupCriteria);
  }

  public int getRepositoryId() {
    return repositoryId;
  }

  public String getFormat() {
    return format;
  }

  public String getName() {
    return name;
  }

  public String getNamespace() {
    return namespace;
  }

  public boolean includeAssets() {
    return includeAssets;
  }

  public int getLimit() {
    return limit;
  }

  public String getContinuationToken() {
    return continuationToken;
  }

  public CleanupCriteria getCleanupCriteria() {
    return cleanupCriteria;
  }

  public boolean isPostgresql() {
    return isPostgresql;
  }

  private void setCleanupCriteria(Map<String, String> cleanupCriteria) {
    this.cleanupCriteria = new CleanupCriteria(cleanupCriteria);
  }

  public RetainCriteria getRetainCriteria() {
    return retainCriteria;
  }

  private void setRetainCriteria(Map<String, String> cleanupCriteria) {
    this.retainCriteria = new RetainCriteria(cleanupCriteria);
  }

  @Override
  public String toString() {
    return "CleanupBrowseQueryParams{" +
        "repositoryId=" + repositoryId +
        ", format='" + format + '\'' +
        ", name='" + name + '\'' +
        ", namespace='" + namespace + '\'' +
        ", includeAssets=" + includeAssets +
        ", limit=" + limit +
        ", continuationToken='" + continuationToken + '\'' +
        ", cleanupCriteria=" + cleanupCriteria +
        ", retainCriteria=" + retainCriteria +
        '}';
  }

  /**
   * The params for the cleanup criteria's data
   */
  public static class CleanupCriteria
  {
    private final Boolean isPrerelease;

    private final Long lastDownloaded;

    private final Long lastBlobUpdated;

    private final String regex;

    public CleanupCriteria(final Map<String, String> cleanupCriteria) {
      // Absent keys stay null instead of getting a default, so the query builders can tell an
      // unset value from false or zero. parseBoolean turns any text other than true, in any case,
      // into false.
      this.isPrerelease = cleanupCriteria.get(PRERELEASE_CRITERIA) != null ?
          Boolean.parseBoolean(cleanupCriteria.get(PRERELEASE_CRITERIA)) : null;
      // The value is in seconds. For example, 86400 keeps components whose newest download is at
      // least one day old, falling back to blob creation for assets that were never downloaded.
      this.lastDownloaded = cleanupCriteria.get(LAST_DOWNLODADED_CRITERIA) != null ?
          Long.parseLong(cleanupCriteria.get(LAST_DOWNLODADED_CRITERIA)) : null;
      this.lastBlobUpdated = cleanupCriteria.get(LAST_BLOB_UPDATED_CRITERIA) != null ?
          Long.parseLong(cleanupCriteria.get(LAST_BLOB_UPDATED_CRITERIA)) : null;
      this.regex = cleanupCriteria.get(REGEX_CRITERIA) != null ?
          cleanupCriteria.get(REGEX_CRITERIA) : null;
    }

    public Boolean isPrerelease() {
      return isPrerelease;
    }

    public Long getLastDownloaded() {
      return lastDownloaded;
    }

    public Long getLastBlobUpdated() {
      return lastBlobUpdated;
    }

    public String getRegex() {
      return regex;
    }

    /**
     * Checks whether any of the filter criteria lastDownloaded, lastBlobUpdated or regex has been set.
     */
    public boolean hasFilterCriteriaSelected() {
      // isPrerelease does not count here, so the select methods return an empty result when no
      // filter key is set, even if isPrerelease is false.
      if (lastDownloaded == null && lastBlobUpdated == null && regex == null) {
        return false;
      }
      return true;
    }

    @Override
    public String toString() {
      return "CleanupCriteria{" +
          "isPrerelease=" + isPrerelease +
          ", lastDownloaded=" + lastDownloaded +
          ", lastBlobUpdated=" + lastBlobUpdated +
          ", regex='" + regex + '\'' +
          '}';
    }
  }

  /**
   * Basic retain criteria
   */
  public static class RetainCriteria
  {
    private final Integer retain;

    private final String sortBy;

    public RetainCriteria(final Map<String, String> cleanupCriteria) {
      this.retain =
          cleanupCriteria.get(RETAIN_CRITERIA) != null ? Integer.parseInt(cleanupCriteria.get(RETAIN_CRITERIA))
              : null;
      this.sortBy = cleanupCriteria.get(SORT_BY_CRITERIA) != null ? cleanupCriteria.get(SORT_BY_CRITERIA) : null;
    }

    /**
     * This unboxes the Integer, so call it only after hasRetainCriteriaSelected returns true; a
     * missing retain key would throw NullPointerException.
     */
    public int getRetain() {
      return retain;
    }

    public String getSortBy() {
      return sortBy;
    }

    public boolean hasRetainCriteriaSelected() {
      // Retention needs both keys. For example, retain=5 without sortBy reports false, and the
      // Docker query then applies no OFFSET and no date ordering.
      if (retain == null || sortBy == null) {
        return false;
      }
      return true;
    }

    @Override
    public String toString() {
      return "RetainCriteria{" +
          "retain=" + retain +
          ", sortBy='" + sortBy + '\'' +
          '}';
    }
  }
}
