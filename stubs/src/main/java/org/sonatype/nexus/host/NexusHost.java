// Stands in for Nexus Repository, the host that loads the plug-in: the start. It registers the host's beans, scans
// the plug-in as the host does, and prints what registered.
package org.sonatype.nexus.host;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.bootstrap.entrypoint.licensing.NexusProfessionalFeature;
import com.telralix.nexus.cleanup.ProCleanupFeatureCheck;
import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.db.DatabaseCheck;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the plug-in in a Spring context, as Nexus Repository does.
 */
public final class NexusHost
{
  /**
   * The setting that names the content store's JDBC URL.
   */
  public static final String CONTENT_STORE_URL = "nexus.contentStore.url";

  private NexusHost() {
  }

  /**
   * A refreshed context holding the host's beans and the plug-in's components.
   */
  public static AnnotationConfigApplicationContext start() {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.registerBean(ApplicationVersion.class);
    context.registerBean(DatabaseCheck.class, () -> new DatabaseCheck(contentStoreUrl()));
    context.scan("com.telralix.nexus");
    context.refresh();
    return context;
  }

  public static String contentStoreUrl() {
    return System.getProperty(CONTENT_STORE_URL,
        "jdbc:postgresql://localhost:5432/nexus?user=postgres&stringtype=unspecified");
  }

  public static void main(final String[] args) {
    try (AnnotationConfigApplicationContext context = start()) {
      System.out.println("Edition: " + context.getBean(ApplicationVersion.class).getEdition());
      for (AbstractNexusFeature feature : context.getBean(NexusProfessionalFeature.class).getSubFeatures()) {
        System.out.printf("Nexus Professional sub-feature: id=%s, name=%s, short name=%s, description=%s%n",
            feature.getId(), feature.getName(), feature.getShortName(), feature.getDescription());
      }
      ProCleanupFeatureCheck featureCheck = context.getBean(ProCleanupFeatureCheck.class);
      System.out.printf("ProCleanupFeatureCheck: Pro version=%s, PostgreSQL=%s, retain supported for maven2=%s,"
              + " SQL cleanup supported=%s%n", featureCheck.isProVersion(), featureCheck.isPostgres(),
          featureCheck.isRetainSupported("maven2"), featureCheck.isSQLCleanupSupported());
      String[] proComponents = context.getBeanNamesForAnnotation(ConditionalOnEdition.class);
      System.out.println("Pro cleanup components registered: "
          + (proComponents.length == 0 ? "none" : String.join(", ", proComponents)));
    }
  }
}
