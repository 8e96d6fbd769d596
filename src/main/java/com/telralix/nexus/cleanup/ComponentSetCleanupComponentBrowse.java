package com.telralix.nexus.cleanup;

import com.telralix.nexus.cleanup.internal.ComponentSetCleanupBrowser;

import java.util.List;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.cleanup.content.search.CleanupComponentBrowse;
import org.sonatype.nexus.cleanup.storage.CleanupPolicy;
import org.sonatype.nexus.extdirect.model.PagedResponse;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.cleanup.CleanupFeatureCheck;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.query.QueryOptions;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.stream.Collectors.toList;
import static org.sonatype.nexus.common.entity.Continuations.BROWSE_LIMIT;
import static org.sonatype.nexus.common.entity.Continuations.streamOf;
import static org.sonatype.nexus.scheduling.CancelableHelper.checkCancellation;

@Named("ComponentSetCleanupComponentBrowse")
@Singleton
public class ComponentSetCleanupComponentBrowse
    implements CleanupComponentBrowse
{
  private final CleanupFeatureCheck featureCheck;

  @Inject
  public ComponentSetCleanupComponentBrowse(final ProCleanupFeatureCheck featureCheck) {
    this.featureCheck = checkNotNull(featureCheck);
  }

  @Override
  public boolean isApplicableTo(final Format format) {
    // Applicable when either check passes: retain support for this particular format, or SQL
    // cleanup support in general.
    if (!featureCheck.isRetainSupported(format.getValue()) && !featureCheck.isSQLCleanupSupported()) {
      return false;
    }
    return true;
  }

  @Override
  public Stream<FluentComponent> browse(final CleanupPolicy policy, final Repository repository) {
    checkNotNull(policy);
    checkNotNull(repository);
    // A new browser is built on every call, and the stream is lazy, so the query runs only as the
    // stream is consumed.
    return streamOf(new ComponentSetCleanupBrowser(repository, policy, false)::browse);
  }

  @Override
  public Stream<FluentComponent> browseIncludingAssets(final CleanupPolicy policy, final Repository repository) {
    checkNotNull(policy);
    checkNotNull(repository);
    // Same as browse, except the browser is built with true.
    return streamOf(new ComponentSetCleanupBrowser(repository, policy, true)::browse);
  }

  @Override
  public PagedResponse<Component> browseByPage(final CleanupPolicy policy, final Repository repository,
                                               final QueryOptions options) {
    checkNotNull(policy);
    checkNotNull(repository);
    checkNotNull(options);
    checkNotNull(options.getStart());
    checkNotNull(options.getLimit());

    // Resumes after the last id in options, pulling BROWSE_LIMIT-sized batches lazily. The limit
    // stops further fetching once the page is full, and cancellation is checked for each component
    // pulled, so a cancelled task stops mid-page.
    List<Component> result = streamOf(new ComponentSetCleanupBrowser(repository, policy, false)::browse,
        BROWSE_LIMIT, options.getLastId())
            .peek(__ -> checkCancellation())
            .limit(options.getLimit())
            .map(Component.class::cast)
            .collect(toList());

    // the total count is not computed, so -1 is reported
    return new PagedResponse(-1L, result);
  }
}
