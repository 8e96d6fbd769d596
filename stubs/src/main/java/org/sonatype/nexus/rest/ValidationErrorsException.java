// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.rest;

/**
 * Thrown when a request field is not valid; its message names the field.
 */
public class ValidationErrorsException
    extends RuntimeException
{
  public ValidationErrorsException(final String id, final String message) {
    super(id + ": " + message);
  }
}
