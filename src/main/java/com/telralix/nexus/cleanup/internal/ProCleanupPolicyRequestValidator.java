/*
 * Rejects cleanup policy requests whose retain or sortBy settings cannot be applied. The checks
 * run only when at least one of the two fields is set, in this order: feature availability for the
 * format, the stored flag saying the format's versions are normalized, then that both fields
 * appear together. Because of this order, a request with retain but no sortBy on an unsupported
 * format fails with the availability error, not the pairing error.
 */
package com.telralix.nexus.cleanup.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.cleanup.ProCleanupFeatureCheck;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.Response;

import org.sonatype.nexus.cleanup.rest.CleanupPolicyRequestValidator;
import org.sonatype.nexus.cleanup.rest.CleanupPolicyXO;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.sonatype.nexus.kv.NexusKeyValue;
import org.sonatype.nexus.rest.ValidationErrorXO;
import org.sonatype.nexus.rest.ValidationErrorsException;
import org.springframework.stereotype.Component;

import static java.lang.String.format;

@ConditionalOnEdition(pro = true, cloud = true)
@Singleton
@Component
public class ProCleanupPolicyRequestValidator
  implements CleanupPolicyRequestValidator
{
  private final ProCleanupFeatureCheck featureCheck;
  private final GlobalKeyValueStore globalKeyValueStore;

  @Inject
  public ProCleanupPolicyRequestValidator(
    final ProCleanupFeatureCheck proCleanupFeatureCheck,
    final GlobalKeyValueStore globalKeyValueStore) {
    this.featureCheck = Preconditions.checkNotNull(proCleanupFeatureCheck);
    this.globalKeyValueStore = Preconditions.checkNotNull(globalKeyValueStore);
  }

  @Override
  public void validate(final CleanupPolicyXO cleanupPolicyXO) {
    validateRetainAttributes(cleanupPolicyXO);
  }

  private void validateRetainAttributes(final CleanupPolicyXO cleanupPolicyXO) {
    // A policy with neither retain nor sortBy passes without any check.
    if (cleanupPolicyXO.getRetain() != null || cleanupPolicyXO.getSortBy() != null) {
      validateFeatureAvailability(cleanupPolicyXO.getFormat());
      validateNormalizationState(cleanupPolicyXO.getFormat());

      if (cleanupPolicyXO.getRetain() != null && cleanupPolicyXO.getSortBy() == null) {
        throw new ValidationErrorsException("sortBy", "sortBy should be defined if retain is set");
      }

      if (cleanupPolicyXO.getSortBy() != null && cleanupPolicyXO.getRetain() == null) {
        throw new ValidationErrorsException("retain", "retain should be defined if sortBy is set");
      }
    }
  }

  private void validateFeatureAvailability(String format) {
    // The error names the first missing condition: not the pro edition, then not PostgreSQL, then
    // the format itself. The first two raise a BadRequestException with a ValidationErrorXO body.
    // The last raises a ValidationErrorsException tied to the "format" field.
    if (!featureCheck.isRetainSupported(format)) {
      if (!featureCheck.isProVersion()) {
        throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
          .entity(new ValidationErrorXO("Exclusion criteria is not supported."))
          .build());
      } else if (!featureCheck.isPostgres()) {
        throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
          .entity(new ValidationErrorXO("The current data source is not supported by the exclusion criteria."))
          .build());
      } else {
        throw new ValidationErrorsException("format", "The specified format is not supported by the exclusion criteria.");
      }
    }
  }

  private void validateNormalizationState(String format) {
    // The key is built from the format, for example "maven2.normalized.version.available". A
    // missing key counts as not normalized, so the request is rejected.
    boolean isFormatNormalized = globalKeyValueStore
        .getKey(format("%s.normalized.version.available", format))
        .map(NexusKeyValue::getAsBoolean)
        .orElse(false);

    if (!isFormatNormalized) {
      throw new ValidationErrorsException("format", "the specified format is not ready for the exclusion criteria.");
    }
  }
}
