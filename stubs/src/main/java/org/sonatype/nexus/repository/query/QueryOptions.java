// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.repository.query;

/**
 * Paging options of a query: the start, the number of items and the id of the last item already seen.
 */
public class QueryOptions
{
  private final Integer start;

  private final Integer limit;

  private final String lastId;

  public QueryOptions(final Integer start, final Integer limit, final String lastId) {
    this.start = start;
    this.limit = limit;
    this.lastId = lastId;
  }

  public Integer getStart() {
    return start;
  }

  public Integer getLimit() {
    return limit;
  }

  public String getLastId() {
    return lastId;
  }
}
