// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.repository;

import javax.sql.DataSource;

import org.sonatype.nexus.repository.content.facet.ContentFacet;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A repository: its format and its content facet, which holds its content in the content store.
 */
public class Repository
{
  private final Format format;

  private final ContentFacet contentFacet;

  public Repository(final Format format, final int contentRepositoryId, final DataSource contentStore) {
    this.format = checkNotNull(format);
    this.contentFacet = new ContentFacet(format.getValue(), contentRepositoryId, contentStore);
  }

  public Format getFormat() {
    return format;
  }

  /**
   * The facet of the given type; the content facet is the only one in this stand-in.
   */
  public <T> T facet(final Class<T> type) {
    // Asking for any type but ContentFacet throws ClassCastException in this stub, unlike Nexus
    // Repository, which throws MissingFacetException for a facet the repository lacks.
    return type.cast(contentFacet);
  }
}
