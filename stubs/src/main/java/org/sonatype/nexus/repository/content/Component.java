// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.repository.content;

/**
 * A component of the content store.
 */
public interface Component
{
  int componentId();

  String namespace();

  String name();

  String version();
}
