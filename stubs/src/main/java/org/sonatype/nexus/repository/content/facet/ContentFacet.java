// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.repository.content.facet;

import javax.sql.DataSource;

import org.sonatype.nexus.repository.content.fluent.FluentComponents;

/**
 * The content of one repository in the content store.
 */
public class ContentFacet
{
  private final int contentRepositoryId;

  private final FluentComponents components;

  public ContentFacet(final String format, final int contentRepositoryId, final DataSource contentStore) {
    this.contentRepositoryId = contentRepositoryId;
    this.components = new FluentComponents(format, contentRepositoryId, contentStore);
  }

  public int contentRepositoryId() {
    return contentRepositoryId;
  }

  public FluentComponents components() {
    return components;
  }
}
