/*
 * Drives ProCleanupPolicyRequestValidator with a mocked feature check and a real key-value store.
 * A request carries a format, a retain count and a sortBy, and one with neither retain nor sortBy
 * passes. Failures caused by the edition or the database come back as BadRequestException with
 * status 400 and a ValidationErrorXO entity. Failures in the request's own fields come back as
 * ValidationErrorsException, with the field named in the message.
 */
package com.telralix.nexus.cleanup.internal;

import com.telralix.nexus.cleanup.ProCleanupFeatureCheck;

import javax.ws.rs.BadRequestException;

import org.junit.jupiter.api.Test;
import org.sonatype.nexus.cleanup.rest.CleanupPolicyXO;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.sonatype.nexus.kv.NexusKeyValue;
import org.sonatype.nexus.rest.ValidationErrorXO;
import org.sonatype.nexus.rest.ValidationErrorsException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The retain criteria of a cleanup policy request, behind the licence check: the feature check is mocked.
 */
class ProCleanupPolicyRequestValidatorTest
{
  private final ProCleanupFeatureCheck featureCheck = mock(ProCleanupFeatureCheck.class);

  /**
   * The store is real, so a test can set the normalized-version key and the validator reads it
   * back.
   */
  private final GlobalKeyValueStore globalKeyValueStore = new GlobalKeyValueStore();

  private final ProCleanupPolicyRequestValidator validator =
      new ProCleanupPolicyRequestValidator(featureCheck, globalKeyValueStore);

  @Test
  void passesARequestWithoutRetainAndAValidRetainRequest() {
    validator.validate(new CleanupPolicyXO("raw", null, null));

    retainReadyForMaven();
    validator.validate(new CleanupPolicyXO("maven2", 3, "version"));
  }

  @Test
  void retainNeedsTheProVersionPostgresqlAndARetainFormat() {
    CleanupPolicyXO request = new CleanupPolicyXO("raw", 3, "version");
    // Each stub moves the same request one check further: edition first, then database, then
    // format. raw stays unsupported because isRetainSupported is never stubbed for it.
    assertBadRequest("Exclusion criteria is not supported.", request);

    when(featureCheck.isProVersion()).thenReturn(true);
    assertBadRequest("The current data source is not supported by the exclusion criteria.", request);

    when(featureCheck.isPostgres()).thenReturn(true);
    assertInvalid("format: The specified format is not supported by the exclusion criteria.", request);
  }

  @Test
  void retainNeedsTheFormatsVersionsNormalized() {
    when(featureCheck.isRetainSupported("maven2")).thenReturn(true);
    // Retain is supported for maven2 but no normalized key is set, so readiness fails. This
    // message is expected even though retain is missing and sortBy is set.
    assertInvalid("format: the specified format is not ready for the exclusion criteria.",
        new CleanupPolicyXO("maven2", null, "version"));
  }

  @Test
  void retainAndSortByComeTogether() {
    retainReadyForMaven();
    // Either field without the other fails, and the message names the missing field.
    assertInvalid("sortBy: sortBy should be defined if retain is set", new CleanupPolicyXO("maven2", 3, null));
    assertInvalid("retain: retain should be defined if sortBy is set", new CleanupPolicyXO("maven2", null, "version"));
  }

  private void retainReadyForMaven() {
    when(featureCheck.isRetainSupported("maven2")).thenReturn(true);
    // Setting maven2.normalized.version.available to true marks maven2's versions as ready for
    // retain.
    globalKeyValueStore.setKey(new NexusKeyValue("maven2.normalized.version.available", true));
  }

  private void assertBadRequest(final String message, final CleanupPolicyXO request) {
    BadRequestException e = assertThrows(BadRequestException.class, () -> validator.validate(request));
    assertEquals(400, e.getResponse().getStatus());
    // The message is read from the response entity, so the entity must be a ValidationErrorXO.
    assertEquals(message, ((ValidationErrorXO) e.getResponse().getEntity()).getMessage());
  }

  private void assertInvalid(final String message, final CleanupPolicyXO request) {
    assertEquals(message, assertThrows(ValidationErrorsException.class, () -> validator.validate(request)).getMessage());
  }
}
