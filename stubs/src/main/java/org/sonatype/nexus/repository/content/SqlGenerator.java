// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.repository.content;

/**
 * Generates a select statement, with MyBatis {@code ${params.…}} and {@code #{params.…}} references, for its
 * parameters.
 */
public interface SqlGenerator<P extends SqlQueryParameters>
{
  String generateSelectStatement(P params);
}
