// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.common.entity;

import java.util.Collection;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Streams the pages of a browse function.
 */
public final class Continuations
{
  public static final int BROWSE_LIMIT = 100;

  private Continuations() {
  }

  public static <T> Stream<T> streamOf(final BiFunction<Integer, String, Continuation<T>> browse) {
    return streamOf(browse, BROWSE_LIMIT, null);
  }

  /**
   * Lazily browses pages of {@code limit} items from the token on, feeding each page's token to the next call until
   * a page comes back empty.
   */
  public static <T> Stream<T> streamOf(
      final BiFunction<Integer, String, Continuation<T>> browse,
      final int limit,
      @Nullable final String continuationToken)
  {
    return Stream.of(continuationToken)
        .flatMap(token -> Stream.iterate(browse.apply(limit, token), page -> !page.isEmpty(),
            page -> browse.apply(limit, page.nextContinuationToken())))
        .flatMap(Collection::stream);
  }
}
