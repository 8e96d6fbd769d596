// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.common.entity;

import java.util.Collection;

/**
 * One page of a browse, with the token that continues it.
 */
public interface Continuation<E>
    extends Collection<E>
{
  String nextContinuationToken();
}
