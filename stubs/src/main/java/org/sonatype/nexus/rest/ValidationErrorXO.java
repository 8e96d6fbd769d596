// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.rest;

/**
 * A validation error sent back to a REST client.
 */
public class ValidationErrorXO
{
  private final String message;

  public ValidationErrorXO(final String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
