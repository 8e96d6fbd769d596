// Stands in for Sonatype goodies, part of Nexus Repository, the host: only what the plug-in calls.
package org.sonatype.goodies.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of components, giving each its logger.
 */
public abstract class ComponentSupport
{
  protected final Logger log = LoggerFactory.getLogger(getClass());
}
