// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.cleanup.content.search;

import java.util.stream.Stream;

import org.sonatype.nexus.cleanup.storage.CleanupPolicy;
import org.sonatype.nexus.extdirect.model.PagedResponse;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.query.QueryOptions;

/**
 * Finds the components of a repository that a cleanup policy selects.
 */
public interface CleanupComponentBrowse
{
  Stream<FluentComponent> browse(CleanupPolicy policy, Repository repository);

  Stream<FluentComponent> browseIncludingAssets(CleanupPolicy policy, Repository repository);

  PagedResponse<Component> browseByPage(CleanupPolicy policy, Repository repository, QueryOptions options);
}
