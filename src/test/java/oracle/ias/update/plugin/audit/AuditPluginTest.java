/*
 * Tests AuditPlugin's examine and upgrade against an H2 in-memory database in Oracle mode, seeded
 * from a sample SQL script before each test. Each test gets its own database name, and the plugin
 * reaches the same database through the URL in its plan schema. The tests set the registry's
 * VERSION directly to choose the starting state. They then check the returned PluginStatus, the
 * registry row, or the effects of the upgrade.
 */
package oracle.ias.update.plugin.audit;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.ias.update.plan.PlanSchema;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.UpgradePlugin.PluginStatus;
import org.h2.tools.RunScript;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AuditPluginTest {
  /**
   * Each setup increments this counter, so successive tests open iau1, iau2 and so on, and none
   * sees another's data.
   */
  private static int s_databases;
  private String m_url;
  private Connection m_dba;
  private AuditPlugin m_plugin;

  @Before
  public void createSampleDatabase() throws Exception {
    m_url = "jdbc:h2:mem:iau" + (++s_databases) + ";MODE=Oracle";
    // This DBA connection keeps the in-memory database alive, because H2 discards such a database
    // once its last connection closes.
    m_dba = DriverManager.getConnection(m_url, "SYS", "sys");
    try (FileReader script = new FileReader("stubs/sample-iau.sql")) {
      RunScript.execute(m_dba, script);
    }
    // The plan schema is component IAU, with schema user DEV_IAU/dev_iau and DBA SYS/sys, at the
    // URL just seeded.
    PlanSchema schema = new PlanSchema("IAU", "DEV_IAU", "dev_iau", "SYS", "sys", m_url, PlanSchema.DbType.ORACLE);
    m_plugin = new AuditPlugin(new PlanStep("oracle_common", schema));
  }

  @After
  public void dropDatabase() throws SQLException {
    // Closing this connection lets H2 discard the in-memory database once no other connection to
    // it is open.
    m_dba.close();
  }

  private void sql(String sql) throws SQLException {
    try (Statement stmt = m_dba.createStatement()) {
      stmt.execute(sql);
    }
  }

  private void setVersion(String version) throws SQLException {
    // With no WHERE clause, this sets VERSION on every registry row.
    try (PreparedStatement stmt = m_dba.prepareStatement("UPDATE SCHEMA_VERSION_REGISTRY SET VERSION = ?")) {
      stmt.setString(1, version);
      stmt.executeUpdate();
    }
  }

  @Test
  public void examineAcceptsAnUpgradableValidSchema() {
    assertEquals(PluginStatus.SUCCESS, m_plugin.examine());
  }

  @Test
  public void examineRejectsUpgradedUnknownAndMissingVersions() throws SQLException {
    setVersion("11.1.1.7.0");
    assertEquals(PluginStatus.ALREADY_UPGRADED, m_plugin.examine());
    setVersion("10.1.4.0");
    assertEquals(PluginStatus.FAILURE, m_plugin.examine());
    sql("DELETE FROM SCHEMA_VERSION_REGISTRY");
    assertEquals(PluginStatus.FAILURE, m_plugin.examine());
  }

  /**
   * Reads the first column of the first row; on an empty result, getString throws SQLException.
   */
  private String query(Connection conn, String sql) throws SQLException {
    try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
      rs.next();
      return rs.getString(1);
    }
  }

  private String registry() throws SQLException {
    // Yields a value such as "11.1.1.7.0 VALID", taken from the first row only.
    return query(m_dba, "SELECT VERSION || ' ' || STATUS FROM SCHEMA_VERSION_REGISTRY");
  }

  @Test
  public void upgradeRecordsTheNewVersionAndGrantsTheViewer() throws SQLException {
    assertEquals(PluginStatus.SUCCESS, m_plugin.upgrade());
    assertEquals("11.1.1.7.0 VALID", registry());
    // Logging in as the viewer and reading IAU_BASE shows that the upgrade gave that user access;
    // the seeded table holds no rows.
    try (Connection viewer = DriverManager.getConnection(m_url, "DEV_IAU_VIEWER", "dev_iau")) {
      assertEquals("0", query(viewer, "SELECT COUNT(*) FROM DEV_IAU.IAU_BASE"));
    }
  }

  @Test
  public void upgradeFrom11113AddsTheComponentDataColumnOnlyWhereItIsMissing() throws SQLException {
    setVersion("11.1.1.3.0");
    assertEquals(PluginStatus.SUCCESS, m_plugin.upgrade());
    // This throws SQLException if upgrading from 11.1.1.3.0 did not add the column.
    query(m_dba, "SELECT COUNT(IAU_COMPONENTDATA) FROM DEV_IAU.IAU_BASE");
    // A second upgrade from 11.1.1.3.0 must still succeed when the column already exists.
    setVersion("11.1.1.3.0");
    assertEquals(PluginStatus.SUCCESS, m_plugin.upgrade());
  }

  @Test
  public void upgradeMarksTheSchemaInvalidWhenTheScriptFails() throws SQLException {
    sql("DROP USER DEV_IAU_VIEWER");
    assertEquals(PluginStatus.FAILURE, m_plugin.upgrade());
    // The seeded version 11.1.1.6.0 stays, but its status becomes INVALID.
    assertEquals("11.1.1.6.0 INVALID", registry());
    setVersion("11.1.1.3.0");
    sql("DROP TABLE DEV_IAU.IAU_BASE");
    assertEquals(PluginStatus.FAILURE, m_plugin.upgrade());
    assertEquals("11.1.1.3.0 INVALID", registry());
  }

  @Test
  public void readFileIntoStringBufferEndsEachLineWithTheSeparator() throws Exception {
    File file = File.createTempFile("iau", ".txt");
    file.deleteOnExit();
    // The content has no trailing newline, yet the expected text ends each line with
    // System.lineSeparator, for example "a\r\nb\r\n" on Windows.
    Files.writeString(file.toPath(), "a\nb");
    String nl = System.lineSeparator();
    assertEquals("a" + nl + "b" + nl, m_plugin.readFileIntoStringBuffer(file.getPath()).toString());
    // A missing file gives an empty buffer, not an exception.
    assertEquals("", m_plugin.readFileIntoStringBuffer(file.getPath() + ".missing").toString());
  }
}
