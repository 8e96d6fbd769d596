package com.telralix.nexus.cleanup.internal;

import com.telralix.nexus.cleanup.internal.CleanupBrowseQueryParams.RetainCriteria;

import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.cleanup.storage.CleanupPolicy;
import org.sonatype.nexus.common.db.DatabaseCheck;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.datastore.mybatis.ContinuationArrayList;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.ComponentSet;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.fluent.FluentComponents;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Strings.emptyToNull;
import static com.google.common.base.Strings.nullToEmpty;

/**
 * Browses the components of a repository that a cleanup policy selects, with the {@link CleanupBrowseQuery} of the
 * repository's format. Retain keeps the newest N of each component set, so with retain criteria the component sets
 * are browsed one at a time, and the continuation token names the set as well as the token inside it
 * ({@code <set token>:<token>}), so that a page resumes where the last one ended.
 */
public class ComponentSetCleanupBrowser
{
  private static final String SEPARATOR = ":";

  private final Repository repository;

  private final Map<String, String> cleanupCriteria;

  private final boolean includeAssets;

  private final boolean isPostgresql;

  private final CleanupBrowseQuery query;

  public ComponentSetCleanupBrowser(
      final Repository repository,
      final CleanupPolicy cleanupPolicy,
      final boolean includeAssets,
      final DatabaseCheck databaseCheck)
  {
    this.repository = checkNotNull(repository);
    this.cleanupCriteria = cleanupPolicy.getCriteria();
    this.includeAssets = includeAssets;
    this.isPostgresql = databaseCheck.isPostgresql();
    this.query = queryFor(repository.getFormat().getValue());
  }

  public Continuation<FluentComponent> browse(final int limit, @Nullable final String continuationToken) {
    FluentComponents components = repository.facet(ContentFacet.class).components();
    if (!new RetainCriteria(cleanupCriteria).hasRetainCriteriaSelected()) {
      return query.browse(repository, components, null, cleanupCriteria, includeAssets, limit, continuationToken,
          isPostgresql);
    }

    String setToken = null;
    String token = null;
    if (continuationToken != null) {
      int separator = continuationToken.indexOf(SEPARATOR);
      setToken = emptyToNull(continuationToken.substring(0, separator));
      token = continuationToken.substring(separator + 1);
    }
    for (Continuation<ComponentSet> sets = components.sets(1, setToken); !sets.isEmpty();
         sets = components.sets(1, setToken)) {
      Continuation<FluentComponent> page = query.browse(repository, components, sets.iterator().next(),
          cleanupCriteria, includeAssets, limit, token, isPostgresql);
      if (!page.isEmpty()) {
        return new ContinuationArrayList<>(page, nullToEmpty(setToken) + SEPARATOR + page.nextContinuationToken());
      }
      // this set is done: on to the next one
      setToken = sets.nextContinuationToken();
      token = null;
    }
    return new ContinuationArrayList<>();
  }

  private static CleanupBrowseQuery queryFor(final String format) {
    return switch (format) {
      case MavenCleanupBrowseQuery.FORMAT -> new MavenCleanupBrowseQuery();
      case NpmCleanupBrowseQuery.FORMAT -> new NpmCleanupBrowseQuery();
      case DockerCleanupBrowseQuery.FORMAT -> new DockerCleanupBrowseQuery();
      default -> new DefaultCleanupBrowseQuery();
    };
  }
}
