// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.repository.content;

/**
 * Marks the parameters of a generated SQL query.
 */
public interface SqlQueryParameters
{
}
