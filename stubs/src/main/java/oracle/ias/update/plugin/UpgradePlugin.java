// Stand-in for the upgrade framework's plug-in base class, which no registry serves.
package oracle.ias.update.plugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.update.exception.UpgradeException;
import oracle.ias.update.plan.PlanSchema;
import oracle.ias.update.plan.PlanStep;

/** Base of the plug-ins that the framework loads and runs for one plan step. */
public abstract class UpgradePlugin {
  public enum PluginStatus { SUCCESS, FAILURE, ALREADY_UPGRADED }

  protected Logger m_logger = Logger.getLogger(getClass().getName());
  private final PlanStep m_planStep;

  public UpgradePlugin(PlanStep planStep) {
    m_planStep = planStep;
  }

  public abstract PluginStatus examine();

  public abstract PluginStatus upgrade();

  private PlanSchema schema(String compID) {
    return m_planStep.getPlanSchema(compID);
  }

  protected String getSchemaName(String compID) { return schema(compID).getSchemaName(); }
  protected String getDBAName(String compID) { return schema(compID).getDBAName(); }
  protected String getDBAPassword(String compID) { return schema(compID).getDBAPassword(); }
  protected String getConnectionString(String compID) { return schema(compID).getConnectString(); }
  protected PlanSchema.DbType getDatabaseTypeEnum(String compID) { return schema(compID).getDbType(); }
  protected String getOracleCommon() { return m_planStep.getOracleCommon(); }

  protected Connection getDBAConnection(String compID) throws SQLException {
    return DriverManager.getConnection(getConnectionString(compID), getDBAName(compID), getDBAPassword(compID));
  }

  /** A connection as the schema's own user, with that schema current. */
  protected Connection getSchemaConnection(String compID) throws SQLException {
    PlanSchema s = schema(compID);
    Connection conn = DriverManager.getConnection(s.getConnectString(), s.getSchemaName(), s.getSchemaPassword());
    conn.setSchema(s.getSchemaName());
    return conn;
  }

  protected void setProgressPercent(int percent) {
    m_logger.log(ODLLevel.NOTIFICATION, "Progress {0}%", percent);
  }

  /**
   * Runs a script given as its path followed by space-separated arguments, which replace
   * &amp;1, &amp;2, ... in it. Returns true when every ;-separated statement ran.
   */
  protected boolean executeJDBCEngineScript(PlanSchema.DbType dbType, String connectString, String user,
      String password, String scriptLine) throws UpgradeException {
    String[] args = scriptLine.split(" ");
    String script;
    try {
      script = new String(Files.readAllBytes(Paths.get(args[0])));
    } catch (IOException e) {
      throw new UpgradeException("Cannot read script " + args[0], e);
    }
    for (int i = args.length - 1; i > 0; i--) {
      script = script.replace("&" + i, args[i]);
    }
    try (Connection conn = DriverManager.getConnection(connectString, user, password);
        Statement stmt = conn.createStatement()) {
      for (String sql : script.split(";")) {
        if (!sql.isBlank()) {
          stmt.execute(sql);
        }
      }
      return true;
    } catch (SQLException e) {
      m_logger.log(ODLLevel.ERROR, "Script " + args[0] + " failed", e);
      return false;
    }
  }
}
