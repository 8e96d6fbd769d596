// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.kv;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A key and its value in the key-value store.
 */
public class NexusKeyValue
{
  private final String key;

  private final Object value;

  public NexusKeyValue(final String key, final Object value) {
    this.key = checkNotNull(key);
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public Boolean getAsBoolean() {
    return Boolean.valueOf(String.valueOf(value));
  }
}
