// Stands in for Nexus Repository, the host that loads the plug-in: only the members that the plug-in calls.
package org.sonatype.nexus.repository.content.fluent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.scripting.xmltags.XMLLanguageDriver;
import org.apache.ibatis.session.Configuration;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.datastore.mybatis.ContinuationArrayList;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.ComponentSet;
import org.sonatype.nexus.repository.content.SqlGenerator;
import org.sonatype.nexus.repository.content.SqlQueryParameters;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The components of one repository in the content store, read over JDBC. A generator's select runs through MyBatis
 * with its parameters bound as {@code params}.
 */
public class FluentComponents
{
  private final String format;

  private final int repositoryId;

  private final DataSource contentStore;

  public FluentComponents(final String format, final int repositoryId, final DataSource contentStore) {
    this.format = checkNotNull(format);
    this.repositoryId = repositoryId;
    this.contentStore = checkNotNull(contentStore);
  }

  /**
   * Every component that this stand-in reads is already fluent.
   */
  public FluentComponent with(final Component component) {
    // Only casts: any component that is not already a FluentComponent throws ClassCastException in
    // this stub, unlike Nexus Repository, whose with wraps the given component in a fluent one.
    return (FluentComponent) component;
  }

  public <P extends SqlQueryParameters> Continuation<FluentComponent> selectComponents(
      final SqlGenerator<P> generator,
      final P params)
  {
    return select(generator, params, false);
  }

  /**
   * The selected components, each holding the assets of its rows.
   */
  public <P extends SqlQueryParameters> Continuation<FluentComponent> selectComponentsWithAssets(
      final SqlGenerator<P> generator,
      final P params)
  {
    return select(generator, params, true);
  }

  /**
   * The repository's component sets in order; the token counts the sets before the next page.
   */
  public Continuation<ComponentSet> sets(final int limit, @Nullable final String continuationToken) {
    int offset = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
    List<ComponentSet> sets = new ArrayList<>();
    query("SELECT DISTINCT namespace, name FROM " + format + "_component WHERE repository_id = #{repositoryId}"
            + " ORDER BY namespace, name LIMIT #{limit} OFFSET #{offset}",
        Map.of("repositoryId", repositoryId, "limit", limit, "offset", offset),
        row -> sets.add(new ComponentSet(row.getString("namespace"), row.getString("name"))));
    return new ContinuationArrayList<>(sets, String.valueOf(offset + sets.size()));
  }

  /**
   * Reads the rows of one component into one component; the page's token is the last row's {@code orderedToken}
   * where the select has one, else its {@code component_id}.
   */
  private <P extends SqlQueryParameters> Continuation<FluentComponent> select(
      final SqlGenerator<P> generator,
      final P params,
      final boolean includeAssets)
  {
    Map<Integer, FluentComponent> components = new LinkedHashMap<>();
    String[] token = new String[1];
    query(generator.generateSelectStatement(params), Map.of("params", params), row -> {
      int componentId = row.getInt("component_id");
      FluentComponent component = components.get(componentId);
      if (component == null) {
        component = new FluentComponent(componentId, row.getString("namespace"), row.getString("name"),
            row.getString("version"), new LinkedHashMap<>());
        components.put(componentId, component);
      }
      if (includeAssets && row.getString("path") != null) {
        component.assets().put(row.getString("path"), row.getString("blob_store_name"));
      }
      token[0] = row.getString(hasColumn(row, "orderedToken") ? "orderedToken" : "component_id");
    });
    return new ContinuationArrayList<>(components.values(), token[0]);
  }

  private void query(final String statement, final Object parameter, final RowReader reader) {
    Configuration configuration = new Configuration();
    BoundSql sql = new XMLLanguageDriver().createSqlSource(configuration, statement, parameter.getClass())
        .getBoundSql(parameter);
    MetaObject values = configuration.newMetaObject(parameter);
    try (Connection connection = contentStore.getConnection();
         PreparedStatement prepared = connection.prepareStatement(sql.getSql())) {
      List<ParameterMapping> mappings = sql.getParameterMappings();
      for (int i = 0; i < mappings.size(); i++) {
        prepared.setObject(i + 1, values.getValue(mappings.get(i).getProperty()));
      }
      try (ResultSet rows = prepared.executeQuery()) {
        while (rows.next()) {
          reader.read(rows);
        }
      }
    }
    catch (SQLException e) {
      throw new IllegalStateException("content store query failed: " + sql.getSql(), e);
    }
  }

  private static boolean hasColumn(final ResultSet row, final String label) throws SQLException {
    ResultSetMetaData columns = row.getMetaData();
    for (int i = 1; i <= columns.getColumnCount(); i++) {
      if (columns.getColumnLabel(i).equalsIgnoreCase(label)) {
        return true;
      }
    }
    return false;
  }

  private interface RowReader
  {
    void read(ResultSet row) throws SQLException;
  }
}
