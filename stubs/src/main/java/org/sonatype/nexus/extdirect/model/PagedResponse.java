// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.extdirect.model;

import java.util.List;

/**
 * One page of a response, with the total count (-1 when it is not computed).
 */
public class PagedResponse<T>
{
  private final long total;

  private final List<T> data;

  public PagedResponse(final long total, final List<T> data) {
    this.total = total;
    this.data = data;
  }

  public long getTotal() {
    return total;
  }

  public List<T> getData() {
    return data;
  }
}
