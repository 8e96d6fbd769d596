/*
 * Selects maven2 components that match a cleanup policy, either as plain component rows for
 * deletion or as a preview with one row per asset and its blob store name. doBrowse picks the
 * FluentComponents call from includeAssets, and select writes the SQL for it. With no filter
 * criteria the query returns no rows; otherwise the preview wraps the cleanup query as a subquery.
 * The cleanup query filters in WHERE, groups per component, tests time and path criteria on
 * aggregates in HAVING, then orders and pages by orderedToken. orderedToken is either the
 * normalized version (descending) or the component id, and the continuation token is compared
 * against that same column.
 */
package com.telralix.nexus.cleanup.internal;

import org.apache.ibatis.jdbc.SQL;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.fluent.FluentComponents;

import static java.lang.String.format;

public class MavenCleanupBrowseQuery
  extends CleanupBrowseQuery
{
  /**
   * Prefix of every table name used here, for example maven2_component and maven2_asset_blob.
   */
  public static final String FORMAT = "maven2";

  @Override
  protected String getFormat() {
    return FORMAT;
  }

  @Override
  protected Continuation<FluentComponent> doBrowse(final FluentComponents fluentComponents, final CleanupBrowseQueryParams params)
  {
    // includeAssets also decides, in select, whether the preview or the plain cleanup shape is
    // built, so the two choices always match.
    if (params.includeAssets()) {
      return fluentComponents.selectComponentsWithAssets(this, params);
    }
    return fluentComponents.selectComponents(this, params);
  }

  @Override
  protected void select(final SQL sql, final CleanupBrowseQueryParams params)
  {
    if (params.getCleanupCriteria().hasFilterCriteriaSelected()) {
      if (params.includeAssets()) {
        buildPreviewQuery(sql, params);
      }
      else {
        buildCleanupQuery(sql, params);
      }
    }
    else {
      // LIMIT 0 yields an empty result, so a policy with no filter criteria never selects every
      // component of the repository.
      sql.SELECT("*").FROM(FORMAT + "_component").LIMIT(0);
    }
  }

  private void buildPreviewQuery(final SQL sql, final CleanupBrowseQueryParams params) {
    // The subquery gives one row per matching component. Joining back to component, asset and
    // asset_blob turns that into one row per asset, or one row with null asset columns for a
    // component that has no assets. split_part keeps the text before the first '@', so a blob_ref
    // of "store1@xyz" gives "store1".
    sql.SELECT("cleanup_components.orderedToken, component.*, asset.*, split_part(asset_blob.blob_ref, '@', 1) AS blob_store_name")
      .FROM(String.format("(%s) AS cleanup_components", buildCleanupQuery(params)))
      .LEFT_OUTER_JOIN(FORMAT + "_component AS component ON component.component_id = cleanup_components.component_id")
      .LEFT_OUTER_JOIN(FORMAT + "_asset AS asset ON component.component_id = asset.component_id")
      .LEFT_OUTER_JOIN(FORMAT + "_asset_blob AS asset_blob ON asset.asset_blob_id = asset_blob.asset_blob_id");

    // The inner ordering is repeated here because a subquery's row order is not kept through the
    // outer joins.
    if (params.getRetainCriteria().hasRetainCriteriaSelected() && params.getRetainCriteria().getSortBy().equals("version")) {
      sql.ORDER_BY("component.normalized_version DESC");
    } else {
      sql.ORDER_BY("component.component_id");
    }
  }

  /**
   * The rendered text keeps its #{...} placeholders, so the outer statement binds them from the
   * same params.
   */
  private String buildCleanupQuery(final CleanupBrowseQueryParams params) {
    final SQL sql = new SQL();
    buildCleanupQuery(sql, params);
    return sql.toString();
  }

  private void buildCleanupQuery(final SQL sql, final CleanupBrowseQueryParams params) {
    // This is true only when retain criteria are selected and sortBy is exactly "version". Any
    // other sortBy pages by component id.
    boolean isRetainByVersion = params.getRetainCriteria().hasRetainCriteriaSelected() && params.getRetainCriteria().getSortBy().equals("version");

    // The preview's inner query only needs the grouping attribute and orderedToken, because the
    // outer query joins the full component row back in.
    if (params.includeAssets()) {
      sql.SELECT(idAttribute);
    } else {
      sql.SELECT(FORMAT + "_component.*, NULL AS asset_id");
    }
    if (isRetainByVersion) {
      sql.SELECT(format("%s_component.normalized_version AS orderedToken", FORMAT));
    } else {
      sql.SELECT(format("%s_component.component_id AS orderedToken", FORMAT));
    }
    sql.FROM(FORMAT + "_component");

    joinTables(sql, params);
    setWhereClauses(sql, params, isRetainByVersion);

    // Grouping gives one row per component, which lets HAVING aggregate over all of its assets and
    // blobs.
    sql.GROUP_BY(idAttribute);

    setHavingClauses(sql, params);

    if (isRetainByVersion) {
      sql.ORDER_BY(format("%s_component.normalized_version DESC", FORMAT));
    } else {
      sql.ORDER_BY(idAttribute);
    }

    // OFFSET skips the retained rows at the head of the order. For example, retain 3 with sortBy
    // "version" skips the three highest normalized versions and returns from the fourth. It
    // applies only to the first page; later pages start after the token, which already lies past
    // the retained rows.
    if (params.getRetainCriteria().hasRetainCriteriaSelected() && params.getRetainCriteria().getRetain() > 0 && params.getContinuationToken() == null) {
      sql.OFFSET(params.getRetainCriteria().getRetain());
    }

    // A limit of zero or less adds no LIMIT.
    if (params.getLimit() > 0) {
      sql.LIMIT(params.getLimit());
    }
  }

  private void joinTables(final SQL sql, final CleanupBrowseQueryParams params) {
    // The asset_blob join refers to maven2_asset, so it depends on this asset join being present.
    if (params.getCleanupCriteria().hasFilterCriteriaSelected()) {
      sql.LEFT_OUTER_JOIN(format("%s_asset on %s_component.component_id = %s_asset.component_id", FORMAT, FORMAT, FORMAT));
    }

    if (params.getCleanupCriteria().getLastDownloaded() != null || params.getCleanupCriteria().getLastBlobUpdated() != null) {
      sql.LEFT_OUTER_JOIN(format("%s_asset_blob ON %s_asset.asset_blob_id = %s_asset_blob.asset_blob_id", FORMAT, FORMAT, FORMAT));
    }
  }

  private void setWhereClauses(final SQL sql, final CleanupBrowseQueryParams params, final boolean isRetainByVersion) {
    // When name, namespace or retain is set, the query is narrowed to a single component name
    // within a namespace, so retain counts the versions of that one component.
    if (params.getName() != null || params.getNamespace() != null || params.getRetainCriteria().hasRetainCriteriaSelected()) {
      sql.WHERE(format("%s_component.repository_id = #{params.repositoryId}", FORMAT))
        .AND()
        .WHERE(format("%s_component.namespace = #{params.namespace}", FORMAT))
        .AND()
        .WHERE(format("%s_component.name = #{params.name}", FORMAT));

    }
    else {
      sql.WHERE(format("%s_component.repository_id = #{params.repositoryId}", FORMAT));
    }

    // A null isPrerelease means no snapshot filter. With true, a base_version of "1.2-SNAPSHOT"
    // matches and "1.2" does not. The doubled %% becomes one SQL % wildcard.
    if (params.getCleanupCriteria().isPrerelease() != null) {
      if (params.getCleanupCriteria().isPrerelease()) {
        sql.AND().WHERE(format("%s_component.base_version LIKE '%%-SNAPSHOT'", FORMAT));
      }
      else {
        sql.AND().WHERE(format("%s_component.base_version NOT LIKE '%%-SNAPSHOT'", FORMAT));
      }
    }

    if (params.getContinuationToken() != null) {
      if (isRetainByVersion) {
        // Versions are sorted in descending order, so the next page holds versions below the
        // token. Ids are sorted in ascending order, so the next page holds ids above the token.
        sql.AND().WHERE(format("%s_component.normalized_version < #{params.continuationToken}", FORMAT));
      } else {
        sql.AND().WHERE(format("%s_component.component_id > #{params.continuationToken}", FORMAT));
      }
    }
  }

  private void setHavingClauses(final SQL sql, final CleanupBrowseQueryParams params) {
    // Tracks whether an earlier HAVING condition exists, so that AND is placed only between two
    // conditions.
    boolean havingAdded = false;

    if (params.getCleanupCriteria().getLastDownloaded() != null) {
      if (params.isPostgresql()) {
        // ${...} copies the seconds value into the SQL text. For lastDownloaded = 86400, a
        // component matches when its latest asset download, or its blob creation time if the asset
        // was never downloaded, is at least a day old. The else branch writes the same test with
        // DATEADD.
        sql.HAVING(format(
          "(max(coalesce(%s_asset.last_downloaded, %s_asset_blob.blob_created)) <= (now() - interval '${params.cleanupCriteria.lastDownloaded} seconds'))",
          FORMAT, FORMAT));
      }
      else {
        sql.HAVING(format(
          "(max(coalesce(%s_asset.last_downloaded, %s_asset_blob.blob_created)) <= DATEADD('SECOND', -${params.cleanupCriteria.lastDownloaded}, NOW()))",
          FORMAT, FORMAT));
      }
      havingAdded = true;
    }

    if (params.getCleanupCriteria().getLastBlobUpdated() != null) {
      if (havingAdded) {
        sql.AND();
      }

      if (params.isPostgresql()) {
        // A component matches only when its newest blob_created across all of its assets is older
        // than the cutoff.
        sql.HAVING(format(
          "(max(%s_asset_blob.blob_created) <= (now() - interval '${params.cleanupCriteria.lastBlobUpdated} seconds'))",
          FORMAT));
      }
      else {
        sql.HAVING(format(
          "(max(%s_asset_blob.blob_created) <= DATEADD('SECOND', -${params.cleanupCriteria.lastBlobUpdated}, NOW()))",
          FORMAT));
      }
      havingAdded = true;
    }

    if (params.getCleanupCriteria().getRegex() != null) {
      if (havingAdded) {
        sql.AND();
      }
      // bool_or is true when any asset path matches the regex, so one matching asset selects the
      // whole component.
      sql.HAVING(format("bool_or(%s_asset.path ~ #{params.cleanupCriteria.regex})", FORMAT));
    }
  }
}
