/*
 * Supplies the pro and cloud editions' way of finding the components a cleanup policy selects in a
 * repository. Each call builds a fresh ComponentSetCleanupBrowser from the repository, policy, a
 * boolean flag and the shared database check. It then turns that browser's browse method into a
 * stream of continuation-based batches. The two streaming methods differ only in that flag, and
 * the paged method reads a single page after a given id.
 */
package com.telralix.nexus.cleanup;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.cleanup.internal.ComponentSetCleanupBrowser;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.sonatype.nexus.cleanup.content.search.CleanupComponentBrowse;
import org.sonatype.nexus.cleanup.storage.CleanupPolicy;
import org.sonatype.nexus.common.db.DatabaseCheck;
import org.sonatype.nexus.common.entity.Continuations;
import org.sonatype.nexus.extdirect.model.PagedResponse;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.query.QueryOptions;
import org.sonatype.nexus.scheduling.CancelableHelper;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.entity.Continuations.BROWSE_LIMIT;
import static org.sonatype.nexus.common.entity.Continuations.streamOf;

/**
 * Pro implementation of {@link CleanupComponentBrowse}
 */
@ConditionalOnEdition(pro = true, cloud = true)
@Component
@Singleton
public class ProCleanupComponentBrowse
    implements CleanupComponentBrowse
{
  /**
   * Held only so it can be handed to every ComponentSetCleanupBrowser these methods create.
   */
  private final DatabaseCheck databaseCheck;

  @Inject
  public ProCleanupComponentBrowse(final DatabaseCheck databaseCheck) {
    this.databaseCheck = checkNotNull(databaseCheck);
  }

  @Override
  public Stream<FluentComponent> browse(final CleanupPolicy cleanupPolicy, final Repository repository) {
    checkNotNull(cleanupPolicy);
    checkNotNull(repository);

    // The flag is false here, while browseIncludingAssets passes true; nothing else differs
    // between the two.
    return Continuations.streamOf(new ComponentSetCleanupBrowser(repository, cleanupPolicy, false, databaseCheck)::browse);
  }

  @Override
  public Stream<FluentComponent> browseIncludingAssets(
      final CleanupPolicy cleanupPolicy,
      final Repository repository)
  {
    checkNotNull(cleanupPolicy);
    checkNotNull(repository);

    return Continuations
        .streamOf(new ComponentSetCleanupBrowser(repository, cleanupPolicy, true, databaseCheck)::browse);
  }

  @Override
  public PagedResponse<org.sonatype.nexus.repository.content.Component> browseByPage(
      final CleanupPolicy cleanupPolicy,
      final Repository repository,
      final QueryOptions queryOptions)
  {
    checkNotNull(cleanupPolicy);
    checkNotNull(repository);
    checkNotNull(queryOptions);
    // Start must be present, although the page position is taken from getLastId rather than from
    // start.
    checkNotNull(queryOptions.getStart());
    checkNotNull(queryOptions.getLimit());

    // Batches are requested BROWSE_LIMIT at a time, resuming after getLastId, and limit caps the
    // result at getLimit entries. With a limit of 50, for example, the list holds at most 50
    // components whatever the batch size.
    final List<org.sonatype.nexus.repository.content.Component> result = streamOf(
        new ComponentSetCleanupBrowser(repository, cleanupPolicy, false, databaseCheck)::browse, BROWSE_LIMIT, queryOptions.getLastId())
        .peek(__ -> CancelableHelper.checkCancellation())
        .limit(queryOptions.getLimit())
        .map(org.sonatype.nexus.repository.content.Component.class::cast)
        .collect(Collectors.toList());

    // The total is given as -1 rather than a real count, since no count is computed here.
    return new PagedResponse<>(-1, result);
  }
}
