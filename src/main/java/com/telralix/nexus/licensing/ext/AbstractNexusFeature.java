package com.telralix.nexus.licensing.ext;

/**
 * Base of the features that a Nexus Repository licence covers.
 */
public abstract class AbstractNexusFeature
{
  public abstract String getId();

  public abstract String getName();

  public abstract String getDescription();

  public abstract String getShortName();
}
