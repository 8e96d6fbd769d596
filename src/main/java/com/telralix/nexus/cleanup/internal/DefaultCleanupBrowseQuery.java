package com.telralix.nexus.cleanup.internal;

import org.apache.ibatis.jdbc.SQL;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.fluent.FluentComponents;

/**
 * A default CleanupBrowseQuery that handles common use cases across different repository formats.
 */
public class DefaultCleanupBrowseQuery
    extends CleanupBrowseQuery
{
  @Override
  protected String getFormat() {
    // A MyBatis text placeholder. Table names are filled in from params.format when the statement
    // runs.
    return "${params.format}";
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
    // Both selectors call back into select(). includeAssets decides whether the preview or the
    // plain cleanup query is built.
    return queryParams.includeAssets() ? components.selectComponentsWithAssets(this, queryParams)
        : components.selectComponents(this, queryParams);
  }

  @Override
  protected void select(SQL sql, CleanupBrowseQueryParams queryParams) {

    // A prerelease criteria or the absence of any filter criteria yields an empty result
    if ((queryParams.getCleanupCriteria().isPrerelease() != null && queryParams.getCleanupCriteria().isPrerelease())
        || !queryParams.getCleanupCriteria().hasFilterCriteriaSelected())
    {
      // LIMIT 0 keeps the statement valid while returning no rows. This covers isPrerelease=true
      // or no filter criteria.
      sql.SELECT("*").FROM("${params.format}_component").LIMIT(0);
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
    // The cleanup query becomes a subselect that picks component ids, with limit and paging
    // applied. The outer joins then add every asset and blob, so the limit counts components, not
    // asset rows. blob_store_name is the part of blob_ref before '@', e.g. "store@id" gives
    // "store".
    sql
        .SELECT("component.* , asset.* , split_part(asset_blob.blob_ref, '@', 1) AS blob_store_name")
        .FROM(String.format("(%s) AS cleanup_components", buildCleanupQuery(queryParams)))
        .LEFT_OUTER_JOIN("${params.format}_component AS component ON component.component_id = cleanup_components.component_id")
        .LEFT_OUTER_JOIN("${params.format}_asset AS asset ON component.component_id = asset.component_id")
        .LEFT_OUTER_JOIN(
            "${params.format}_asset_blob AS asset_blob ON asset.asset_blob_id = asset_blob.asset_blob_id")
        .ORDER_BY("component.component_id");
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
   *
   * - If name and/or namespace exists in param, limit those assets to that name/namespace <br/> - If there are additive
   * filters such as cleanup criteria (lastDownloaded, lastBlobUpdated, regex), filter this selection
   * against those <br/>
   */
  private void buildCleanupQuery(SQL sql, CleanupBrowseQueryParams queryParams) {
    if (queryParams.includeAssets()) {
      // In preview mode the outer query joins the component back in, so only the id is needed
      // here.
      sql.SELECT(idAttribute);
    }
    else {
      sql.SELECT("${params.format}_component.*");
    }
    sql.FROM("${params.format}_component");

    joinTables(sql, queryParams);
    setWhereClauses(sql, queryParams);
    // One row per component, so the HAVING aggregates cover all of its assets.
    sql.GROUP_BY(idAttribute);
    setHavingClauses(sql, queryParams);
    sql.ORDER_BY(idAttribute);

    // A limit of zero or less means no LIMIT clause.
    if (queryParams.getLimit() > 0) {
      sql.LIMIT(queryParams.getLimit());
    }
  }

  private void joinTables(SQL sql, CleanupBrowseQueryParams queryParams) {
    if (queryParams.getCleanupCriteria().hasFilterCriteriaSelected()) {
      // Always present when this builder runs, since select() requires filter criteria. The blob
      // join below refers to this table, so it must come first.
      sql.LEFT_OUTER_JOIN(
          "${params.format}_asset on ${params.format}_component.component_id = ${params.format}_asset.component_id");
    }
    if (queryParams.getCleanupCriteria().getLastDownloaded() != null
        || queryParams.getCleanupCriteria().getLastBlobUpdated() != null)
    {
      sql.LEFT_OUTER_JOIN(
          "${params.format}_asset_blob ON ${params.format}_asset.asset_blob_id = ${params.format}_asset_blob.asset_blob_id");
    }
  }

  private void setWhereClauses(SQL sql, CleanupBrowseQueryParams queryParams) {
    // When a name or namespace is given, restrict the selection to that name and namespace

    if (queryParams.getName() != null || queryParams.getNamespace() != null) {
      // When either name or namespace is set, both are compared for equality.
      sql
          .WHERE("${params.format}_component.repository_id = #{params.repositoryId}")
          .AND()
          .WHERE("${params.format}_component.namespace = #{params.namespace}")
          .AND()
          .WHERE("${params.format}_component.name = #{params.name}");
    }
    else {
      sql
          .WHERE("${params.format}_component.repository_id = #{params.repositoryId}");
    }

    // Keyset paging. This relies on the ascending component_id order, so a page starts after the
    // last id already returned.
    if (queryParams.getContinuationToken() != null) {
      sql
          .AND()
          .WHERE("${params.format}_component.component_id > #{params.continuationToken}");
    }
  }

  /**
   * Adds the having clauses for the lastDownloaded, lastBlobUpdated and regex cleanup criteria.
   */
  private void setHavingClauses(SQL sql, CleanupBrowseQueryParams queryParams) {
    // Tracks whether an AND is needed before the next HAVING condition.
    boolean havingAdded = false;
    // has lastDownloaded field set; aka # seconds since download
    if (queryParams.getCleanupCriteria().getLastDownloaded() != null) {
      // If asset's last downloaded is older than the given seconds. Otherwise use blob_created.
      if (queryParams.isPostgresql()) {
        // PostgreSQL form, with DATEADD as the other branch. The seconds are inlined as text
        // because a bound parameter cannot sit inside the interval literal. For example, 86400
        // gives now() - interval '86400 seconds', one day back. Because of max(), a component
        // matches only if its most recent asset download, or blob creation for never-downloaded
        // assets, is older than the cutoff.
        sql.HAVING(
            "(max(coalesce(${params.format}_asset.last_downloaded, ${params.format}_asset_blob.blob_created)) <= "
                + "(now() - interval '${params.cleanupCriteria.lastDownloaded} seconds'))");
      }
      else {
        sql.HAVING(
            "(max(coalesce(${params.format}_asset.last_downloaded, ${params.format}_asset_blob.blob_created)) <= "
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
            "(max(${params.format}_asset_blob.blob_created) <= "
                + "(now() - interval '${params.cleanupCriteria.lastBlobUpdated} seconds'))");
      }
      else {
        sql.HAVING(
            "(max(${params.format}_asset_blob.blob_created) <= "
                + "DATEADD('SECOND', -${params.cleanupCriteria.lastBlobUpdated}, NOW()))");
      }
      havingAdded = true;
    }
    // has regex field set; keep components with any asset path matching the regex
    if (queryParams.getCleanupCriteria().getRegex() != null) {
      if (havingAdded) {
        sql.AND();
      }
      // bool_or is true when at least one asset path matches.
      sql.HAVING("bool_or(${params.format}_asset.path ~ #{params.cleanupCriteria.regex})");
    }
  }
}
