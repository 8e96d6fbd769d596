package com.telralix.nexus.cleanup.internal;

import org.apache.ibatis.jdbc.SQL;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.fluent.FluentComponents;

/**
 * A docker specific CleanupBrowseQuery. When retain criteria sorted by date is selected, components are ordered and
 * paged by their blob creation date, otherwise by component id. <br/>
 * <br/>
 * (see {@link CleanupBrowseQuery})
 */
public class DockerCleanupBrowseQuery
    extends CleanupBrowseQuery
{
  /**
   * Static, so it is already set when the base class builds idAttribute during construction.
   */
  public static final String FORMAT = "docker";

  @Override
  protected String getFormat() {
    return FORMAT;
  }

  /**
   * Retrieves a query for this implementation, selecting either components with assets or components only depending
   * on the includeAssets parameter.
   */
  @Override
  protected Continuation<FluentComponent> doBrowse(
      final FluentComponents components,
      final CleanupBrowseQueryParams queryParams)
  {
    return queryParams.includeAssets() ? components.selectComponentsWithAssets(this, queryParams)
        : components.selectComponents(this, queryParams);
  }

  @Override
  protected void select(SQL sql, CleanupBrowseQueryParams queryParams) {
    // A prerelease criteria or the absence of any filter criteria yields an empty result
    if ((queryParams.getCleanupCriteria().isPrerelease() != null
        && queryParams.getCleanupCriteria().isPrerelease())
        || !queryParams.getCleanupCriteria().hasFilterCriteriaSelected())
    {
      // LIMIT 0 keeps the statement valid while returning no rows. This covers isPrerelease=true
      // or no filter criteria.
      sql.SELECT("*").FROM("docker_component").LIMIT(0);
    }
    else if (queryParams.includeAssets()) {
      buildPreviewQuery(sql, queryParams);
    }
    else {
      buildCleanupQuery(sql, queryParams);
    }

  }

  /**
   * Build a query similar to cleanupQuery that dynamically sets sql with relevant components table info
   */
  private void buildPreviewQuery(SQL sql, CleanupBrowseQueryParams queryParams) {
    sql
        .SELECT("cleanup_components.orderedToken, component.*, asset.*, split_part(asset_blob.blob_ref, '@', 1) "
            + "AS blob_store_name")
        .FROM(String.format("(%s) AS cleanup_components", buildCleanupQuery(queryParams)))
        .LEFT_OUTER_JOIN(
            "docker_component AS component ON component.component_id = cleanup_components.component_id")
        .LEFT_OUTER_JOIN("docker_asset AS asset ON component.component_id = asset.component_id")
        .LEFT_OUTER_JOIN(
            "docker_asset_blob AS asset_blob ON asset.asset_blob_id = asset_blob.asset_blob_id");

    // getSortBy() is non-null here because hasRetainCriteriaSelected() is checked first. The match
    // against "date" is case-sensitive.
    boolean isRetainByDate = queryParams.getRetainCriteria().hasRetainCriteriaSelected()
        && queryParams.getRetainCriteria().getSortBy().equals("date");

    if (isRetainByDate) {
      // Must match the subquery's order, newest first, so retained rows and paging line up.
      sql.ORDER_BY("asset_blob.blob_created DESC");
    }
    else {
      sql.ORDER_BY("component.component_id");
    }
  }

  /**
   * Builds the cleanup query as a standalone sql string, used as the sub select of the preview query.
   */
  private String buildCleanupQuery(CleanupBrowseQueryParams queryParams) {
    SQL sql = new SQL();
    buildCleanupQuery(sql, queryParams);
    return sql.toString();
  }

  /**
   * Builds cleanup query based on the following criteria:
   * <br/>
   * - If name and/or namespace exists in param, limit those assets to that name/namespace <br/>
   * - If there are additive filters such as cleanup criteria (lastDownloaded, lastBlobUpdated, regex),
   * filter this selection against those <br/>
   */
  private void buildCleanupQuery(SQL sql, CleanupBrowseQueryParams queryParams) {
    boolean isRetainByDate = queryParams.getRetainCriteria().hasRetainCriteriaSelected()
        && queryParams.getRetainCriteria().getSortBy().equals("date");

    sql.SELECT("docker_component.*");
    if (isRetainByDate) {
      // Needs the asset_blob join. Because blob_created is also grouped, a component whose blobs
      // differ in creation time yields one row per distinct value.
      sql.SELECT("docker_asset_blob.blob_created AS orderedToken");
    }
    else {
      sql.SELECT("docker_component.component_id AS orderedToken");
    }
    sql.FROM("docker_component");

    joinTables(sql, queryParams, isRetainByDate);
    setWhereClauses(sql, queryParams, isRetainByDate);

    sql.GROUP_BY("docker_component.component_id");

    if (isRetainByDate) {
      sql.GROUP_BY("docker_asset_blob.blob_created");
    }

    setHavingClauses(sql, queryParams);

    if (isRetainByDate) {
      sql.ORDER_BY("docker_asset_blob.blob_created DESC");
    }
    else {
      sql.ORDER_BY("docker_component.component_id");
    }

    // Only the first page skips retained rows. Later pages start past the token, which already
    // lies beyond them. For example, retain=3 sorted by date drops the three newest rows from the
    // result.
    if (queryParams.getRetainCriteria().hasRetainCriteriaSelected()
        && queryParams.getRetainCriteria().getRetain() > 0
        && queryParams.getContinuationToken() == null)
    {
      // skip the retained components on the first page
      sql.OFFSET(queryParams.getRetainCriteria().getRetain());
    }

    // A limit of zero or less means no LIMIT clause.
    if (queryParams.getLimit() > 0) {
      sql.LIMIT(queryParams.getLimit());
    }
  }

  private void joinTables(SQL sql, CleanupBrowseQueryParams queryParams, boolean isRetainByDate) {
    // Date retention needs blob_created even without filter criteria, so both joins are added in
    // that case too.
    if (queryParams.getCleanupCriteria().hasFilterCriteriaSelected()
        || isRetainByDate)
    {
      sql.LEFT_OUTER_JOIN(
          "docker_asset on docker_component.component_id = docker_asset.component_id");
    }

    if (queryParams.getCleanupCriteria().getLastDownloaded() != null
        || queryParams.getCleanupCriteria().getLastBlobUpdated() != null
        || isRetainByDate)
    {
      sql.LEFT_OUTER_JOIN(
          "docker_asset_blob ON docker_asset.asset_blob_id = docker_asset_blob.asset_blob_id");
    }
  }

  private void setWhereClauses(SQL sql, CleanupBrowseQueryParams queryParams, boolean isRetainByDate) {
    // Retain criteria forces name and namespace equality, so retention is counted within a single
    // name and namespace.
    if (queryParams.getName() == null
        && queryParams.getNamespace() == null
        && !queryParams.getRetainCriteria().hasRetainCriteriaSelected())
    {
      sql.WHERE("docker_component.repository_id = #{params.repositoryId}");
    }
    else {
      sql
          .WHERE("docker_component.repository_id = #{params.repositoryId}")
          .AND()
          .WHERE("docker_component.namespace = #{params.namespace}")
          .AND()
          .WHERE("docker_component.name = #{params.name}");
    }

    // Date mode pages in descending order, hence <. Id mode pages in ascending order, hence >.
    if (queryParams.getContinuationToken() != null) {
      if (isRetainByDate) {
        sql.AND().WHERE("docker_asset_blob.blob_created < #{params.continuationToken}");
      }
      else {
        sql.AND().WHERE("docker_component.component_id > #{params.continuationToken}");
      }

    }
  }

  /**
   * Adds the having clauses for the lastDownloaded, lastBlobUpdated and regex cleanup criteria.
   */
  private void setHavingClauses(SQL sql, CleanupBrowseQueryParams queryParams) {
    boolean havingAdded = false;

    // has lastDownloaded field set; aka # seconds since download
    if (queryParams.getCleanupCriteria().getLastDownloaded() != null) {
      // If asset's last downloaded is older than the given seconds. Otherwise use blob_created.
      if (queryParams.isPostgresql()) {
        // PostgreSQL form, with DATEADD as the other branch. The seconds are inlined because they
        // sit inside the interval literal. A component matches only if its latest download, or
        // blob creation when never downloaded, is older than the cutoff.
        sql.HAVING(
            "(max(coalesce(docker_asset.last_downloaded, docker_asset_blob.blob_created)) <= "
                + "(now() - interval '${params.cleanupCriteria.lastDownloaded} seconds'))");
      }
      else {
        sql.HAVING(
            "(max(coalesce(docker_asset.last_downloaded, docker_asset_blob.blob_created)) <= "
                + "DATEADD('SECOND', -${params.cleanupCriteria.lastDownloaded}, NOW()))");

      }
      havingAdded = true;
    }

    // has lastBlobUpdated field set; aka # seconds since last updated (last asset blob created)
    if (queryParams.getCleanupCriteria().getLastBlobUpdated() != null) {
      if (havingAdded) {
        sql.AND();
      }

      if (queryParams.isPostgresql()) {
        // Matches only when the newest blob of the component was created before the cutoff.
        sql.HAVING(
            "(max(docker_asset_blob.blob_created) <= "
                + "(now() - interval '${params.cleanupCriteria.lastBlobUpdated} seconds'))");
      }
      else {
        sql.HAVING(
            "(max(docker_asset_blob.blob_created) <= "
                + "DATEADD('SECOND', -${params.cleanupCriteria.lastBlobUpdated}, NOW()))");
      }
      havingAdded = true;
    }

    // has regex field set; keep components with any asset path matching the regex
    if (queryParams.getCleanupCriteria().getRegex() != null) {
      if (havingAdded) {
        sql.AND();
      }
      // True when at least one asset path matches the PostgreSQL regex.
      sql.HAVING("bool_or(docker_asset.path ~ #{params.cleanupCriteria.regex})");
    }
  }
}
