// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.repository.content.store;

/**
 * Manages the content stores of one format; each is qualified by its format.
 */
public class FormatStoreManager
{
}
