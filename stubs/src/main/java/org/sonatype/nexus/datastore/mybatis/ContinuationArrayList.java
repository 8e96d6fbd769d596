// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.datastore.mybatis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.Continuation;

/**
 * A page held in a list.
 */
public class ContinuationArrayList<E>
    extends ArrayList<E>
    implements Continuation<E>
{
  private final String nextContinuationToken;

  public ContinuationArrayList() {
    this(List.of(), null);
  }

  public ContinuationArrayList(final Collection<E> items, @Nullable final String nextContinuationToken) {
    super(items);
    this.nextContinuationToken = nextContinuationToken;
  }

  @Override
  public String nextContinuationToken() {
    return nextContinuationToken;
  }
}
