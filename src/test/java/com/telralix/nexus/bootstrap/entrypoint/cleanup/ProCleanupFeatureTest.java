/*
 * Starts the host context and checks that the Pro Cleanup feature is registered under the
 * Professional feature, and that no bean carrying ConditionalOnEdition is registered in the
 * edition this context runs in. The second test skips the context. It calls EditionCondition
 * directly, passing the annotation metadata of ProCleanupComponentBrowse and a mocked
 * ConditionContext, so each edition string can be tried in turn.
 */
package com.telralix.nexus.bootstrap.entrypoint.cleanup;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition.EditionCondition;
import com.telralix.nexus.bootstrap.entrypoint.licensing.NexusProfessionalFeature;
import com.telralix.nexus.cleanup.ProCleanupComponentBrowse;
import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.host.NexusHost;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotationMetadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The plug-in registers its feature when the host scans it, and its Pro components only in their editions.
 */
class ProCleanupFeatureTest
{
  @Test
  void registersAsSubFeatureOfNexusProfessionalWithoutProComponentsInTheCommunityEdition() {
    try (AnnotationConfigApplicationContext context = NexusHost.start()) {
      List<AbstractNexusFeature> subFeatures = context.getBean(NexusProfessionalFeature.class).getSubFeatures();

      // Exactly one sub-feature is expected, so any other feature registered under Professional
      // fails here before the fields are compared.
      assertEquals(1, subFeatures.size());
      AbstractNexusFeature feature = subFeatures.get(0);
      // Putting the four getters in one list compares them in a single assertion, so a failure
      // shows every field that differs. The name and the short name are expected to be the same
      // text.
      assertEquals(List.of("proCleanup", "Pro Cleanup", "Pro Cleanup", "Pro Cleanup Feature"),
          List.of(feature.getId(), feature.getName(), feature.getShortName(), feature.getDescription()));
      // Zero names means EditionCondition rejected every annotated class in this context's
      // edition.
      assertEquals(0, context.getBeanNamesForAnnotation(ConditionalOnEdition.class).length);
    }
  }

  @Test
  void proComponentsMatchTheProAndCloudEditionsOnly() {
    // introspect reads the annotations on the class, and matches reads its pro and cloud
    // attributes from them; the two true assertions below need both set on
    // ProCleanupComponentBrowse.
    AnnotationMetadata proComponent = AnnotationMetadata.introspect(ProCleanupComponentBrowse.class);

    assertTrue(new EditionCondition().matches(runningEdition("PRO"), proComponent));
    assertTrue(new EditionCondition().matches(runningEdition("CLOUD"), proComponent));
    // COMMUNITY equals neither PRO nor CLOUD, so matches returns false whatever the attributes
    // hold.
    assertFalse(new EditionCondition().matches(runningEdition("COMMUNITY"), proComponent));
  }

  /**
   * Builds the chain that matches walks: context, then bean factory, then ApplicationVersion. Only
   * getEdition is stubbed, since it is the one value matches reads from them.
   */
  private static ConditionContext runningEdition(final String edition) {
    ApplicationVersion applicationVersion = mock(ApplicationVersion.class);
    when(applicationVersion.getEdition()).thenReturn(edition);
    ConfigurableListableBeanFactory beanFactory = mock(ConfigurableListableBeanFactory.class);
    when(beanFactory.getBean(ApplicationVersion.class)).thenReturn(applicationVersion);
    ConditionContext context = mock(ConditionContext.class);
    when(context.getBeanFactory()).thenReturn(beanFactory);
    return context;
  }
}
