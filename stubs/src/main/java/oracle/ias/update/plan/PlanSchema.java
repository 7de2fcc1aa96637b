// Stand-in for the upgrade framework's plan schema, which no registry serves.
package oracle.ias.update.plan;

/** One schema of an upgrade plan. */
public class PlanSchema {
  public enum DbType { ORACLE }

  private final String m_compID;
  private final String m_schemaName;
  private final String m_schemaPassword;
  private final String m_dbaName;
  private final String m_dbaPassword;
  private final String m_connectString;
  private final DbType m_dbType;

  public PlanSchema(String compID, String schemaName, String schemaPassword, String dbaName,
      String dbaPassword, String connectString, DbType dbType) {
    m_compID = compID;
    m_schemaName = schemaName;
    m_schemaPassword = schemaPassword;
    m_dbaName = dbaName;
    m_dbaPassword = dbaPassword;
    m_connectString = connectString;
    m_dbType = dbType;
  }

  public String getCompID() { return m_compID; }
  public String getSchemaName() { return m_schemaName; }
  public String getSchemaPassword() { return m_schemaPassword; }
  public String getDBAName() { return m_dbaName; }
  public String getDBAPassword() { return m_dbaPassword; }
  public String getConnectString() { return m_connectString; }
  public DbType getDbType() { return m_dbType; }
}
