/*
 * Orders the available repository formats so that those the pro cleanup feature check reports as
 * supporting retain come first, each mapped to its format store manager. The ordering is built
 * once, on the first call to getPrioritizedFormats, and later calls return the same map.
 */
package com.telralix.nexus.cleanup;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.Priority;

import org.sonatype.nexus.common.QualifierUtil;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.content.tasks.normalize.NormalizationPriorityService;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.stream.Collectors.partitioningBy;

/**
 * Pro implementation of {@link NormalizationPriorityService} that returns formats with retain support first.
 */
@ConditionalOnEdition(pro = true, cloud = true)
@Component
@Singleton
@Priority(Integer.MAX_VALUE)
@Order(Ordered.HIGHEST_PRECEDENCE)
public class ProNormalizationPriorityService
    implements NormalizationPriorityService
{

  private final ProCleanupFeatureCheck featureCheck;

  private final List<Format> formats;

  private final Map<String, FormatStoreManager> managersByFormat;

  /**
   * A LinkedHashMap, so iteration follows insertion order, and that order is the priority.
   */
  private final Map<Format, FormatStoreManager> prioritizedFormats;

  /**
   * Set once the map is filled so that later calls to prioritize do nothing.
   */
  private boolean initialized = false;

  @Inject
  public ProNormalizationPriorityService(
      @Nullable final ProCleanupFeatureCheck proCleanupFeatureCheck,
      final List<FormatStoreManager> formatStoreManagersList,
      final List<Format> formats)
  {
    this.featureCheck = checkNotNull(proCleanupFeatureCheck);
    // Managers are keyed by qualifier, and prioritize looks each one up by the format's value. A
    // format with no matching manager is stored with a null value.
    this.managersByFormat = QualifierUtil.buildQualifierBeanMap(formatStoreManagersList);
    this.formats = checkNotNull(formats);
    this.prioritizedFormats = new LinkedHashMap<>();
  }

  private void prioritize() {
    if (!initialized) {
      // partitioningBy always returns both the true and the false key, so the two get calls below
      // never yield null. Within each group the formats keep the order of the injected list: for
      // formats [a, b, c] where only b supports retain, the result is b, a, c.
      Map<Boolean, List<Format>> formatByPriority = formats.stream()
          .collect(partitioningBy(format -> featureCheck != null && featureCheck.isRetainSupported(format.getValue())));

      //Load formats with retain support first
      formatByPriority.get(true)
          .forEach(format -> prioritizedFormats.put(format, managersByFormat.get(format.getValue())));

      //Then the remaining formats
      formatByPriority.get(false)
          .forEach(format -> prioritizedFormats.put(format, managersByFormat.get(format.getValue())));
      initialized = true;
    }
  }

  @Override
  public Map<Format, FormatStoreManager> getPrioritizedFormats() {
    // The map is built lazily on first use rather than in the constructor.
    prioritize();
    return prioritizedFormats;
  }
}
