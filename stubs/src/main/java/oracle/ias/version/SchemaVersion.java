// Stand-in for the framework's schema version registry access, which no registry serves.
package oracle.ias.version;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Reads and writes SCHEMA_VERSION_REGISTRY over the DBA's connection. */
public class SchemaVersion {
  private final Connection m_conn;
  private String m_mrcNamespace;

  public SchemaVersion(Connection conn) {
    m_conn = conn;
  }

  public String getMRCNamespaceForSchema(String schema) throws SQLException {
    return query("SELECT MRC_NAME FROM SCHEMA_VERSION_REGISTRY WHERE OWNER = ?", schema);
  }

  public void setMRCNamespace(String mrcNamespace) {
    m_mrcNamespace = mrcNamespace;
  }

  public String getVersionFromRegistry(String compID) throws SQLException {
    return query("SELECT VERSION FROM SCHEMA_VERSION_REGISTRY WHERE MRC_NAME = ? AND COMP_ID = ?", m_mrcNamespace, compID);
  }

  public String getStatusFromRegistry(String compID) throws SQLException {
    return query("SELECT STATUS FROM SCHEMA_VERSION_REGISTRY WHERE MRC_NAME = ? AND COMP_ID = ?", m_mrcNamespace, compID);
  }

  public void setComponentUpgrading(String compID, String schema) throws SQLException {
    update("UPDATE SCHEMA_VERSION_REGISTRY SET STATUS = ? WHERE MRC_NAME = ? AND COMP_ID = ? AND OWNER = ?",
        "UPGRADING", m_mrcNamespace, compID, schema);
  }

  public void setComponentUpgraded(String compID, String version) throws SQLException {
    update("UPDATE SCHEMA_VERSION_REGISTRY SET VERSION = ? WHERE MRC_NAME = ? AND COMP_ID = ?", version, m_mrcNamespace, compID);
  }

  public void setComponentValid(String compID) throws SQLException {
    setStatus(compID, "VALID");
  }

  public void setComponentInvalid(String compID) throws SQLException {
    setStatus(compID, "INVALID");
  }

  private void setStatus(String compID, String status) throws SQLException {
    update("UPDATE SCHEMA_VERSION_REGISTRY SET STATUS = ? WHERE MRC_NAME = ? AND COMP_ID = ?", status, m_mrcNamespace, compID);
  }

  private String query(String sql, String... values) throws SQLException {
    try (PreparedStatement stmt = prepare(sql, values); ResultSet rs = stmt.executeQuery()) {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  private void update(String sql, String... values) throws SQLException {
    try (PreparedStatement stmt = prepare(sql, values)) {
      stmt.executeUpdate();
    }
  }

  private PreparedStatement prepare(String sql, String... values) throws SQLException {
    PreparedStatement stmt = m_conn.prepareStatement(sql);
    for (int i = 0; i < values.length; i++) {
      stmt.setString(i + 1, values[i]);
    }
    return stmt;
  }
}
