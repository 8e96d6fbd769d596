/*
 * Defines a licensed feature with the fixed ID "proCleanup" whose display texts come from a
 * message bundle. When the injector constructs it, it attaches itself to the professional feature
 * as a sub-feature. The getters return constants that are resolved once, when the class loads.
 */
package com.telralix.nexus.cleanup;

import com.telralix.nexus.licensing.ext.AbstractNexusFeature;
import com.telralix.nexus.licensing.ext.NexusProfessionalFeature;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;

/**
 * The bean name is the same ID that getId() returns.
 */
@Named(ProCleanupFeature.ID)
public class ProCleanupFeature
    extends AbstractNexusFeature
{
  public static final String ID = "proCleanup";

  // Registers this feature as a sub-feature of the professional feature
  @Inject
  public ProCleanupFeature(final NexusProfessionalFeature nexusProfessionalFeature) {
    nexusProfessionalFeature.registerSubFeature(this);
  }

  private interface Messages extends MessageBundle
  {
    @DefaultMessage("Pro Cleanup")
    String shortName();

    @DefaultMessage("Pro Cleanup")
    String name();

    @DefaultMessage("Pro Cleanup Feature")
    String description();
  }

  /**
   * This field is declared above the constants because static fields initialize in textual order
   * and the constants read it.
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
}
