// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.repository.content.fluent;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.function.Function;

import org.sonatype.nexus.common.entity.Continuation;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A page whose items are wrapped as they are read.
 */
public class FluentContinuation<F, T>
    extends AbstractCollection<F>
    implements Continuation<F>
{
  private final Continuation<T> delegate;

  private final Function<T, F> wrap;

  public FluentContinuation(final Continuation<T> delegate, final Function<T, F> wrap) {
    this.delegate = checkNotNull(delegate);
    this.wrap = checkNotNull(wrap);
  }

  @Override
  public Iterator<F> iterator() {
    return delegate.stream().map(wrap).iterator();
  }

  @Override
  public int size() {
    return delegate.size();
  }

  @Override
  public String nextContinuationToken() {
    return delegate.nextContinuationToken();
  }
}
