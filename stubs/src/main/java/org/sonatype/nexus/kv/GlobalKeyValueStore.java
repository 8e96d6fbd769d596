// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.kv;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The global key-value store, held in memory.
 */
public class GlobalKeyValueStore
{
  private final Map<String, NexusKeyValue> values = new ConcurrentHashMap<>();

  public Optional<NexusKeyValue> getKey(final String key) {
    return Optional.ofNullable(values.get(key));
  }

  public void setKey(final NexusKeyValue keyValue) {
    values.put(keyValue.getKey(), keyValue);
  }
}
