// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.scheduling;

import java.util.concurrent.CancellationException;

/**
 * Lets long work stop once its task is cancelled.
 */
public final class CancelableHelper
{
  private CancelableHelper() {
  }

  /**
   * Throws once the current thread is interrupted.
   */
  public static void checkCancellation() {
    if (Thread.currentThread().isInterrupted()) {
      throw new CancellationException("the task was cancelled");
    }
  }
}
