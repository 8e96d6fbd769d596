// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.common;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Looks beans up by their qualifier.
 */
public final class QualifierUtil
{
  private QualifierUtil() {
  }

  /**
   * The beans keyed by the {@link Qualifier} of their class; beans without one are left out.
   */
  public static <T> Map<String, T> buildQualifierBeanMap(final List<T> beans) {
    Map<String, T> beansByQualifier = new LinkedHashMap<>();
    for (T bean : beans) {
      Qualifier qualifier = AnnotationUtils.findAnnotation(bean.getClass(), Qualifier.class);
      if (qualifier != null) {
        beansByQualifier.put(qualifier.value(), bean);
      }
    }
    return beansByQualifier;
  }
}
