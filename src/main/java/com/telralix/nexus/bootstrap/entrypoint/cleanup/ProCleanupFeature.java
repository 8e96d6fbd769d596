/*
 * Declares the professional cleanup feature as a singleton Spring bean and attaches it as a
 * sub-feature of the professional feature when it is constructed. Its id, name, description and
 * short name come from static fields resolved once through an I18N message bundle, with the
 * bundle's default texts applied where no translation is found.
 */
package com.telralix.nexus.bootstrap.entrypoint.cleanup;

import com.telralix.nexus.bootstrap.entrypoint.licensing.NexusProfessionalFeature;
import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@Component
@Qualifier(ProCleanupFeature.ID)
@Scope(SCOPE_SINGLETON)
public class ProCleanupFeature
    extends AbstractNexusFeature
{
  public static final String ID = "proCleanup";

  @Autowired
  public ProCleanupFeature(final NexusProfessionalFeature nexusProfessionalFeature) {
    // Registration happens in the constructor, so the sub-feature is attached as soon as Spring
    // builds this bean, with no further call needed.
    nexusProfessionalFeature.registerSubFeature(this);
  }

  /**
   * Declared before the three derived constants so it is already set when their static
   * initializers run.
   */
  private static final Messages messages = I18N.create(Messages.class);

  public static final String DESCRIPTION = messages.description();

  public static final String NAME = messages.name();

  public static final String SHORT_NAME = messages.shortName();

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  public String getShortName() {
    return SHORT_NAME;
  }

  /**
   * I18N messages used for feature metadata.
   */
  private static interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Pro Cleanup Feature")
    String description();

    @DefaultMessage("Pro Cleanup")
    String name();

    @DefaultMessage("Pro Cleanup")
    String shortName();
  }
}
