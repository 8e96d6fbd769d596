// Stands in for Nexus Repository's own search-based cleanup browse. The host's search engine is not rebuilt
// here: this plain stand-in only lets the plug-in's code run, and refuses to browse.
package org.sonatype.nexus.cleanup.content.search;

import java.util.stream.Stream;

import org.sonatype.nexus.cleanup.storage.CleanupPolicy;
import org.sonatype.nexus.extdirect.model.PagedResponse;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.query.QueryOptions;

/**
 * The host's default cleanup browse, which runs on its search engine.
 */
public class DefaultCleanupComponentBrowse
    implements CleanupComponentBrowse
{
  @Override
  public Stream<FluentComponent> browse(final CleanupPolicy policy, final Repository repository) {
    throw new UnsupportedOperationException("the host's search is not part of this stand-in");
  }

  @Override
  public Stream<FluentComponent> browseIncludingAssets(final CleanupPolicy policy, final Repository repository) {
    throw new UnsupportedOperationException("the host's search is not part of this stand-in");
  }

  @Override
  public PagedResponse<Component> browseByPage(
      final CleanupPolicy policy,
      final Repository repository,
      final QueryOptions options)
  {
    throw new UnsupportedOperationException("the host's search is not part of this stand-in");
  }
}
