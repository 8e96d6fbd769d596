// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.common.app;

/**
 * The running version of Nexus Repository. No licence is installed in this stand-in, and none can be: the edition
 * is always the community edition.
 */
public class ApplicationVersion
{
  public String getEdition() {
    return "COMMUNITY";
  }
}
