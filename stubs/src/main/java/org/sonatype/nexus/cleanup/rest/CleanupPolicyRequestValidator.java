// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.cleanup.rest;

/**
 * Validates a cleanup policy request before it is stored.
 */
public interface CleanupPolicyRequestValidator
{
  void validate(CleanupPolicyXO cleanupPolicyXO);
}
