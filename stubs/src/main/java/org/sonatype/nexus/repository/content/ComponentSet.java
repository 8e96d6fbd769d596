// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.repository.content;

/**
 * The components that share a namespace and a name.
 */
public record ComponentSet(String namespace, String name)
{
}
