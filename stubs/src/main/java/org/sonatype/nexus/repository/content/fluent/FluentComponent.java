// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.repository.content.fluent;

import java.util.Map;

import org.sonatype.nexus.repository.content.Component;

/**
 * A component read from the content store, with its assets when they were asked for: each asset's path and the
 * name of the blob store that holds its blob.
 */
public record FluentComponent(int componentId, String namespace, String name, String version,
                              Map<String, String> assets)
    implements Component
{
}
