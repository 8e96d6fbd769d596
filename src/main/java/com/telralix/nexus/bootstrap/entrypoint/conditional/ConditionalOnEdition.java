package com.telralix.nexus.bootstrap.entrypoint.conditional;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

import org.sonatype.nexus.common.app.ApplicationVersion;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Registers a component only in the editions it names.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Conditional(ConditionalOnEdition.EditionCondition.class)
public @interface ConditionalOnEdition
{
  boolean pro() default false;

  boolean cloud() default false;

  /**
   * Matches when the running edition is {@code PRO} and {@code pro} is set, or {@code CLOUD} and {@code cloud} is.
   */
  class EditionCondition
      implements Condition
  {
    @Override
    public boolean matches(final ConditionContext context, final AnnotatedTypeMetadata metadata) {
      Map<String, Object> editions = metadata.getAnnotationAttributes(ConditionalOnEdition.class.getName());
      String edition = context.getBeanFactory().getBean(ApplicationVersion.class).getEdition();
      return ("PRO".equals(edition) && (boolean) editions.get("pro"))
          || ("CLOUD".equals(edition) && (boolean) editions.get("cloud"));
    }
  }
}
