/*
 * Each test starts from emptied per-format tables, inserts components and assets over JDBC with
 * their ages in days, and asks ProCleanupComponentBrowse which ones a policy selects. The answer
 * is compared as sorted name:version strings. open builds the connection, the data source that
 * Repository reads through and the browse object together, so all three point at the same store.
 * The nested classes group the cases by format, and lastBlobUpdatedRunsOnH2 reopens everything on
 * H2 to exercise the other SQL branch.
 */
package com.telralix.nexus.cleanup;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.cleanup.storage.CleanupPolicy;
import org.sonatype.nexus.common.db.DatabaseCheck;
import org.sonatype.nexus.extdirect.model.PagedResponse;
import org.sonatype.nexus.host.NexusHost;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.query.QueryOptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.sonatype.nexus.common.entity.Continuations.BROWSE_LIMIT;

/**
 * Cleanup browse on a real content store (PostgreSQL, and H2 for the other branch): {@link ProCleanupComponentBrowse},
 * created directly behind the licence check, runs each format's query on the rows that the tests insert.
 */
class ProCleanupComponentBrowseTest
{
  /**
   * Every inserted row and every Repository built here carry this id, so the browsed repository
   * and the rows agree.
   */
  private static final int REPOSITORY_ID = 1;

  private Connection connection;

  private DataSource contentStore;

  private ProCleanupComponentBrowse componentBrowse;

  /**
   * A single counter serves components and assets, so every insert gets a fresh id. Each asset's
   * blob row reuses the asset's id.
   */
  private int lastId;

  @BeforeEach
  void openPostgresql() throws Exception {
    // Tests run on PostgreSQL by default. open may be called again, as the H2 test does.
    open(NexusHost.contentStoreUrl());
  }

  @AfterEach
  void close() throws SQLException {
    connection.close();
  }

  @Nested
  class Maven
  {
    @Test
    void ageAndRegexCriteriaEachSelectTheirComponents() throws SQLException {
      component("maven2", "alpha", "1.0", 10, 1);
      component("maven2", "beta", "1.0", 10, 8);
      component("maven2", "gamma", "1.0", 1, null);

      // Blob ages are 10, 10 and 1 days, and downloads were 1 day ago, 8 days ago and never. A
      // lastDownloaded of five days picks only beta: alpha was downloaded too recently and gamma
      // never was. A lastBlobUpdated of five days picks the two ten-day blobs. The regex matches
      // the asset path alpha/1.0/alpha-1.0.jar that component builds.
      assertEquals(List.of("beta:1.0"), browse("maven2", Map.of("lastDownloaded", days(5))));
      assertEquals(List.of("alpha:1.0", "beta:1.0"), browse("maven2", Map.of("lastBlobUpdated", days(5))));
      assertEquals(List.of("alpha:1.0"), browse("maven2", Map.of("regex", "^alpha/")));
    }

    @Test
    void prereleaseSplitsOnSnapshot() throws SQLException {
      component("maven2", "alpha", "1.0", 10, null);
      component("maven2", "alpha", "2.0-SNAPSHOT", 10, null);

      // Only the version ending in SNAPSHOT counts as a prerelease here, and isPrerelease false
      // returns the release instead. Both blobs are older than the one-day age.
      assertEquals(List.of("alpha:2.0-SNAPSHOT"),
          browse("maven2", Map.of("lastBlobUpdated", days(1), "isPrerelease", "true")));
      assertEquals(List.of("alpha:1.0"), browse("maven2", Map.of("lastBlobUpdated", days(1), "isPrerelease", "false")));
    }

    @Test
    void retainKeepsTheNewestVersionOfEachComponentSet() throws SQLException {
      // The versions are inserted out of order, so retain has to sort by version rather than by
      // insertion. With retain 1, alpha keeps 3.0 and beta keeps 2.0, and the rest are selected
      // for cleanup.
      for (String version : List.of("1.0", "3.0", "2.0")) {
        component("maven2", "alpha", version, 10, null);
      }
      component("maven2", "beta", "2.0", 10, null);
      component("maven2", "beta", "1.0", 10, null);

      assertEquals(List.of("alpha:1.0", "alpha:2.0", "beta:1.0"), browse("maven2", retain("version")));
    }

    @Test
    void followsTheContinuationTokenPastOnePage() throws SQLException {
      // i runs from 0 to BROWSE_LIMIT inclusive, giving BROWSE_LIMIT + 1 versions. The count
      // reaches that number only if the stream follows the continuation token beyond the first
      // page. The outer limit of BROWSE_LIMIT + 2 stops a token that never ends.
      for (int i = 0; i <= BROWSE_LIMIT; i++) {
        component("maven2", "alpha", "1." + i, 10, null);
      }

      assertEquals(BROWSE_LIMIT + 1, componentBrowse
          .browse(new CleanupPolicy(Map.of("lastBlobUpdated", days(1))), repository("maven2"))
          .limit(BROWSE_LIMIT + 2)
          .count());
    }
  }

  @Nested
  class Npm
  {
    @Test
    void prereleaseHasADashAndRetainKeepsTheNewestVersion() throws SQLException {
      component("npm", "alpha", "1.0.0", 10, null);
      component("npm", "alpha", "2.0.0-beta.1", 10, null);
      component("npm", "beta", "1.0.0", 10, null);

      // A dash marks an npm prerelease. Under retain by version, alpha keeps 2.0.0-beta.1 as its
      // newest version, so only alpha:1.0.0 is selected. beta is alone in its set, so its only
      // version is kept.
      assertEquals(List.of("alpha:2.0.0-beta.1"),
          browse("npm", Map.of("lastBlobUpdated", days(1), "isPrerelease", "true")));
      assertEquals(List.of("alpha:1.0.0", "beta:1.0.0"),
          browse("npm", Map.of("lastBlobUpdated", days(1), "isPrerelease", "false")));
      assertEquals(List.of("alpha:1.0.0"), browse("npm", retain("version")));
    }
  }

  @Nested
  class Docker
  {
    @Test
    void retainByDateKeepsTheNewestBlobAndNoTagIsAPrerelease() throws SQLException {
      component("docker", "app", "a", 30, null);
      component("docker", "app", "b", 10, null);
      component("docker", "app", "c", 20, null);

      // The blobs are 30, 10 and 20 days old. Retain by date keeps b, the newest, and selects a
      // and c. No Docker tag counts as a prerelease, so the isPrerelease query selects nothing.
      assertEquals(List.of("app:a", "app:c"), browse("docker", retain("date")));
      assertEquals(List.of(), browse("docker", Map.of("lastBlobUpdated", days(1), "isPrerelease", "true")));
    }
  }

  @Nested
  class OtherFormats
  {
    @Test
    void useTheDefaultQuery() throws SQLException {
      component("raw", "alpha", "1", 10, null);
      component("raw", "beta", "1", 1, null);

      // raw has no query of its own. With a five-day age, alpha's ten-day blob is selected and
      // beta's one-day blob is not.
      assertEquals(List.of("alpha:1"), browse("raw", Map.of("lastBlobUpdated", days(5))));
    }
  }

  @Nested
  class Preview
  {
    @Test
    void browseIncludingAssetsHoldsEachComponentsAssets() throws SQLException {
      int alpha = component("maven2", "alpha", "1.0", 10, null);
      // alpha now has two assets: the jar that component added and this pom. Each asset's blob ref
      // starts with default@, and the expected map values are that prefix.
      asset("maven2", alpha, "alpha/1.0/alpha-1.0.pom", 10, null);
      component("maven2", "beta", "1.0", 1, null);

      List<FluentComponent> components = componentBrowse
          .browseIncludingAssets(new CleanupPolicy(Map.of("lastBlobUpdated", days(5))), repository("maven2"))
          .limit(BROWSE_LIMIT)
          .toList();

      assertEquals(1, components.size());
      assertEquals(Map.of("alpha/1.0/alpha-1.0.jar", "default", "alpha/1.0/alpha-1.0.pom", "default"),
          components.get(0).assets());
    }

    @Test
    void browseByPageReturnsAtMostLimitComponentsAfterLastId() throws SQLException {
      int first = component("maven2", "a", "1.0", 10, null);
      for (String name : List.of("b", "c", "d")) {
        component("maven2", name, "1.0", 10, null);
      }

      // The ids interleave with asset ids: a=1, b=3, c=5, d=7. Asking for at most 2 components
      // after a's id yields b and c.
      PagedResponse<Component> page = componentBrowse.browseByPage(
          new CleanupPolicy(Map.of("lastBlobUpdated", days(1))), repository("maven2"),
          new QueryOptions(0, 2, String.valueOf(first)));

      // The page is expected to report -1 as its total rather than a count of rows.
      assertEquals(-1, page.getTotal());
      assertEquals(List.of("b", "c"), page.getData().stream().map(Component::name).toList());
    }

    @Test
    void criteriaWithoutAgeOrRegexSelectNothing() throws SQLException {
      component("maven2", "alpha", "1.0-SNAPSHOT", 10, null);

      // isPrerelease alone, with no age and no regex, selects nothing, even for a SNAPSHOT that it
      // would otherwise match.
      assertEquals(List.of(), browse("maven2", Map.of("isPrerelease", "true")));
    }
  }

  @Test
  void lastBlobUpdatedRunsOnH2() throws Exception {
    // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections. Without it, the
    // data source's own connections would not see the rows inserted through this connection.
    open("jdbc:h2:mem:content-store;DB_CLOSE_DELAY=-1");
    component("maven2", "alpha", "1.0", 10, null);
    component("maven2", "beta", "1.0", 1, null);

    assertEquals(List.of("alpha:1.0"), browse("maven2", Map.of("lastBlobUpdated", days(5))));
  }

  /**
   * Connects to an empty content store, creating its tables from the stand-in's schema where they are missing.
   */
  private void open(final String url) throws SQLException, IOException {
    // Closing first lets the H2 test replace the PostgreSQL connection that the @BeforeEach
    // opened.
    if (connection != null) {
      connection.close();
    }
    connection = DriverManager.getConnection(url);
    // The browse reads through this data source, not through connection. It is built from the
    // driver class that DriverManager resolves for the url.
    contentStore = new UnpooledDataSource(DriverManager.getDriver(url).getClass().getName(), url, null);
    // The browse is rebuilt with each store, so its DatabaseCheck reflects the url just opened.
    componentBrowse = new ProCleanupComponentBrowse(new DatabaseCheck(url));
    String schema;
    try (InputStream in = getClass().getResourceAsStream("/content-store.sql")) {
      schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    for (String format : List.of("maven2", "npm", "docker", "raw")) {
      // The script is cut at each semicolon and run once per format with {format} replaced, which
      // gives tables such as maven2_component.
      for (String statement : schema.replace("{format}", format).split(";")) {
        execute(statement);
      }
      // Assets are deleted before the blobs and components they point to.
      for (String table : List.of("asset", "asset_blob", "component")) {
        execute("DELETE FROM " + format + "_" + table);
      }
    }
  }

  /**
   * Adds a component with one asset, its blob created {@code blobAge} days ago and downloaded {@code downloadAge} days
   * ago (never when null).
   */
  private int component(
      final String format,
      final String name,
      final String version,
      final int blobAge,
      final Integer downloadAge) throws SQLException
  {
    int componentId = ++lastId;
    // The last three columns all receive the version string.
    execute("INSERT INTO " + format + "_component VALUES (?, ?, 'org.example', ?, ?, ?, ?)", componentId,
        REPOSITORY_ID, name, version, version, version);
    // The jar path name/version/name-version.jar is what the regex test and the preview map
    // expect.
    asset(format, componentId, name + "/" + version + "/" + name + "-" + version + ".jar", blobAge, downloadAge);
    return componentId;
  }

  private void asset(
      final String format,
      final int componentId,
      final String path,
      final int blobAge,
      final Integer downloadAge) throws SQLException
  {
    int assetId = ++lastId;
    // The blob row shares the asset's id, so its ref default@<id> is distinct for each asset.
    execute("INSERT INTO " + format + "_asset_blob VALUES (?, ?, ?)", assetId, "default@" + assetId,
        OffsetDateTime.now().minusDays(blobAge));
    // The fifth value points to the blob row with the same id. The last value is the download
    // time, left null when the asset was never downloaded.
    execute("INSERT INTO " + format + "_asset VALUES (?, ?, ?, ?, ?, ?)", assetId, REPOSITORY_ID, path, componentId,
        assetId, downloadAge == null ? null : OffsetDateTime.now().minusDays(downloadAge));
  }

  private void execute(final String sql, final Object... values) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        // JDBC parameters are numbered from 1.
        statement.setObject(i + 1, values[i]);
      }
      statement.execute();
    }
  }

  /**
   * The selected components as {@code name:version}, sorted; bounded, so that a token that never ends fails.
   */
  private List<String> browse(final String format, final Map<String, String> criteria) {
    // Sorting removes any dependence on the order in which the queries return rows, for example
    // across component sets.
    return componentBrowse.browse(new CleanupPolicy(criteria), repository(format))
        .limit(BROWSE_LIMIT)
        .map(component -> component.name() + ":" + component.version())
        .sorted()
        .toList();
  }

  private Repository repository(final String format) {
    return new Repository(new Format(format), REPOSITORY_ID, contentStore);
  }

  private static Map<String, String> retain(final String sortBy) {
    // retain 1 keeps the single newest component per set, ordered by sortBy. The one-day
    // lastBlobUpdated lets every component in these tests pass the age criterion, since all are at
    // least ten days old.
    return Map.of("lastBlobUpdated", days(1), "retain", "1", "sortBy", sortBy);
  }

  private static String days(final int days) {
    // Criteria ages are in seconds, so days(5) is 5 × 86400 = 432000. The long multiplier keeps
    // large day counts from overflowing int.
    return String.valueOf(days * 86400L);
  }
}
