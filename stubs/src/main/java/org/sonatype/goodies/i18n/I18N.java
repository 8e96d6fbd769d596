// Stands in for Sonatype goodies, part of Nexus Repository, the host: only what the plug-in calls.
package org.sonatype.goodies.i18n;

import java.lang.reflect.Proxy;

import org.sonatype.goodies.i18n.MessageBundle.DefaultMessage;

/**
 * Creates message bundles.
 */
public final class I18N
{
  private I18N() {
  }

  /**
   * A proxy of the bundle answering each method with its {@link DefaultMessage}.
   */
  public static <T extends MessageBundle> T create(final Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
        (proxy, method, args) -> method.getAnnotation(DefaultMessage.class).value()));
  }
}
