/*
 * Collects sub-features in a thread-safe list and hands callers an unmodifiable snapshot, so
 * registration and reads may overlap.
 */
package com.telralix.nexus.bootstrap.entrypoint.licensing;

import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import jakarta.inject.Singleton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The Nexus Professional feature: keeps the sub-features that register as covered by it.
 */
@Component
@Singleton
public class NexusProfessionalFeature
{
  /**
   * Copy-on-write lets registration run while another thread iterates; the same feature registered
   * twice appears twice.
   */
  private final List<AbstractNexusFeature> subFeatures = new CopyOnWriteArrayList<>();

  public void registerSubFeature(final AbstractNexusFeature subFeature) {
    // A null sub-feature throws before anything is added.
    subFeatures.add(checkNotNull(subFeature));
  }

  public List<AbstractNexusFeature> getSubFeatures() {
    // The copy is fixed at call time, so later registrations never show up in it.
    return List.copyOf(subFeatures);
  }
}
