package oracle.ias.update.plugin.audit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.update.exception.UpgradeException;
import oracle.ias.update.plan.PlanSchema;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.UpgradePlugin;
import oracle.ias.version.SchemaVersion;

/**
 * Upgrade plugin for the audit (IAU) schema.
 * It checks the version and status recorded in the registry and runs the
 * matching SQL upgrade script for the component.
 */
public class AuditPlugin extends UpgradePlugin { 
	
	static String SCHEMA_NAME_TAG = "IAU"; 
  private static final String VALID_STATUS= "VALID";
  private static final String UPGRADE_TO_VERSION = "11.1.1.7.0";
  
  public AuditPlugin(PlanStep pstep) {
	 super(pstep);
	 
	}
   
  /**
    * Verify that it makes sense to upgrade the schema.
    * This involves checking the version in the registry for the compID,
    * as well as checking the status.
    */
  @Override
  public PluginStatus examine() {
    String compID= SCHEMA_NAME_TAG;  
    
  
    try {
      SchemaVersion sver = new SchemaVersion(getDBAConnection(compID));
      return checkStatus(compID, sver);
    } catch (Exception e) {
      // Any failure, including failure to get the DBA connection, becomes FAILURE here and is not
      // logged.
      return PluginStatus.FAILURE;
     }

    
  }
   

  /**
   * Reads the version and status of the component from the registry and
   * determines whether it is already upgraded or can be upgraded.
	 * A status other than VALID is only logged.
	 * 
	 * @param compID component identifier
	 * @param sver schema version accessor for the component
	 * @return SUCCESS if the upgrade can proceed, ALREADY_UPGRADED or FAILURE otherwise
	 */
  private PluginStatus checkStatus(String compID, SchemaVersion sver)
  {
    try {
      // Read the namespace from the DOMAIN_REGISTRY
      sver.setMRCNamespace(sver.getMRCNamespaceForSchema(getSchemaName(compID)));
          // Get the version along with the STATUS
      String versionString= sver.getVersionFromRegistry(compID);
      String statusString= sver.getStatusFromRegistry(compID);
      
      // A null status throws here, and the catch below turns that into FAILURE. A non-VALID status
      // is only logged and does not stop the checks.
      if(!statusString.equals(VALID_STATUS))
        m_logger.log(ODLLevel.NOTIFICATION,"AUDIT_INVALID_STATUS");
      // Check if it has already been upgraded
      if(checkIfAlreadyUpgraded(versionString, statusString)) {
        return PluginStatus.ALREADY_UPGRADED;
      }
      // Check repository
      if(! checkRepositoryCompatability(versionString)) {
        return PluginStatus.FAILURE;
      }
    } catch (Exception e) {
       m_logger.log(ODLLevel.INCIDENT_ERROR, "AUDIT_UPGRADE_ERROR", e);
       return PluginStatus.FAILURE;
    }
    return PluginStatus.SUCCESS;
  }
  
  /**
   * Check if the version number and status indicate that the schema
   * is fully upgraded already, and log a message if so.
   * @param currentVersion current version of the component
   * @param currentStatus current status of the component
   * @return boolean
   */
  private boolean checkIfAlreadyUpgraded(String currentVersion, String currentStatus) {
    boolean alreadyUpgraded = false;
    if(currentVersion.equals(UPGRADE_TO_VERSION) && currentStatus.equals(VALID_STATUS)) {
      m_logger.log(ODLLevel.NOTIFICATION,"AUDIT_ALREADY_UPGRADED", UPGRADE_TO_VERSION);
      alreadyUpgraded = true;
    }
    return alreadyUpgraded;
  }
  
  /**
   * Checks whether the current version is one that can be upgraded
   * from, and logs an error if it is not.
   * @param currentVersion String for the current repository version
   * @return boolean 
   */
  
  private boolean checkRepositoryCompatability(String currentVersion) {
    boolean isCompatable= false;
    // if null then incompatible
    if("11.1.1.2.0".equals(currentVersion)|| "11.1.1.3.0".equals(currentVersion)|| "11.1.1.4.0".equals(currentVersion)|| "11.1.1.5.0".equals(currentVersion)|| "11.1.1.6.0".equals(currentVersion)) {
      isCompatable= true;
    }      
    if(!isCompatable) {
      m_logger.log(ODLLevel.ERROR, "AUDIT_INCOMPATABLE_REPOSITORY", new Object[] {currentVersion});
    }
    return isCompatable;
  }
  
  /**
   * Perform the upgrade of the audit schema and update its version and
   * status in the registry.
   */
  @Override
  public PluginStatus upgrade() {
    
    
    String compID= SCHEMA_NAME_TAG;  
    SchemaVersion upgradingVersion = null;
    try {
      String auditSchema = getSchemaName(SCHEMA_NAME_TAG);
      SchemaVersion sver = new SchemaVersion(getDBAConnection(SCHEMA_NAME_TAG));
      // Read the namespace from the DOMAIN_REGISTRY
      sver.setMRCNamespace(sver.getMRCNamespaceForSchema(auditSchema));

      // Progress goes 10, 25, 75, then 100 on both the success and the failure path.
      setProgressPercent(10);

      // Get the version along with the STATUS
      String versionString= sver.getVersionFromRegistry(compID);
      // Do some validation specific for this plugin 
      PluginStatus status = checkStatus(compID,sver);
      if(status != PluginStatus.SUCCESS)
        return status;
        
      // Set status in the domain managed_component to SCHEMA_UPGRADING 
      sver.setComponentUpgrading(compID, auditSchema);
      upgradingVersion = sver;
    
      setProgressPercent(25);
    
      boolean isUpgradeSuccessful = upgradeAudit(getDBAName(SCHEMA_NAME_TAG), getDBAPassword(SCHEMA_NAME_TAG), getConnectionString(SCHEMA_NAME_TAG),auditSchema, versionString );
      setProgressPercent(75);
      
      if (isUpgradeSuccessful) {
        // Record the new version
        sver.setComponentUpgraded(compID, UPGRADE_TO_VERSION);
        m_logger.log(ODLLevel.NOTIFICATION,"AUDIT_UPGRADED");
        // Mark the component valid
        sver.setComponentValid(compID);
        m_logger.log(ODLLevel.NOTIFICATION,"AUDIT_UPGRADE_VALID");
        
        setProgressPercent(100);
        
        return PluginStatus.SUCCESS;
      } else {
        // Mark the component invalid
        m_logger.log(ODLLevel.ERROR, "AUDIT_NOT_VALID");
        
        sver.setComponentInvalid(compID);
        
        setProgressPercent(100);
        
        return PluginStatus.FAILURE;
      }     
      
    } catch (Exception e) {
       // The first entry logs only the exception text; the second logs the exception itself.
       m_logger.log(ODLLevel.INCIDENT_ERROR, "AUDIT_UPGRADE_ERROR", new Object[] {e.toString()});
       m_logger.log(ODLLevel.INCIDENT_ERROR, "AUDIT_UPGRADE_ERROR", e);
       // A component marked as upgrading is marked invalid
       if (upgradingVersion != null) {
         try {
           upgradingVersion.setComponentInvalid(compID);
         } catch (SQLException invalidError) {
           m_logger.log(ODLLevel.INCIDENT_ERROR, "AUDIT_UPGRADE_ERROR", invalidError);
         }
       }
       return PluginStatus.FAILURE;
     }

  }
  
  
  /**
   * Selects the upgrade script for the current version and runs it
   * against the database.
   * 
   * @param versionString current version of the audit schema
   * @return true if the script succeeded or the schema is already upgraded
   */
  private boolean upgradeAudit(String sysUser, String sysPassword, String connectString, String schemaUser, String versionString) throws SQLException, UpgradeException {

    
    boolean upgradeSuccessful= false;

    // Scripts are taken from <oracle_common>/common/sql/iau/upgrade, where <oracle_common> is the
    // value returned by getOracleCommon().
    String upgradeScriptDir = getOracleCommon()+File.separator+"common"+File.separator+"sql"+File.separator+"iau"+File.separator+"upgrade";
    String upgradeScript = null;
    
    if(versionString.equals("11.1.1.2.0")) {
        upgradeScript = upgradeScriptDir+File.separator+"iau111134.sql";
      }

    else if(versionString.equals("11.1.1.3.0")) {
      // The script depends on whether IAU_BASE already has the IAU_COMPONENTDATA column
      Connection auditSchemaConn = getSchemaConnection(SCHEMA_NAME_TAG);
      // Closing the statement closes its result set too
      try (Statement stmt = auditSchemaConn.createStatement()) {
        // Only the column metadata is used. From 11.1.1.3.0 the script is iau11114.sql, or
        // iau11115.sql when IAU_BASE already has a column named exactly IAU_COMPONENTDATA
        // (case-sensitive match).
        ResultSet rs = stmt.executeQuery("SELECT * FROM IAU_BASE");
        ResultSetMetaData rsmd = rs.getMetaData();
        int colCount= rsmd.getColumnCount();
      
        upgradeScript = upgradeScriptDir+File.separator+"iau11114.sql";
        for(int i = 1; i <= colCount; i++){
          if(rsmd.getColumnName(i).equals("IAU_COMPONENTDATA")){
            upgradeScript = upgradeScriptDir+File.separator+"iau11115.sql";
            break;
          }
        }
      }
    }
    
    else if(versionString.equals("11.1.1.4.0") || versionString.equals("11.1.1.5.0")) {
      upgradeScript = upgradeScriptDir+File.separator+"iau11116.sql";
    }
    
    else if (versionString.equals("11.1.1.6.0")) {
      upgradeScript = upgradeScriptDir+File.separator+"iau11117.sql";
    }
  
      
    else if(versionString.equals(UPGRADE_TO_VERSION)) {
  //already upgraded
      m_logger.log(ODLLevel.NOTIFICATION,"AUDIT_ALREADY_UPGRADED");
      return true;
    }
    
    else {
      // Unknown versions log an error and return false without running any script.
      m_logger.log(ODLLevel.ERROR, "AUDIT_INCOMPATABLE_REPOSITORY", new Object[] {versionString});
      return upgradeSuccessful;
    }
  

    // The script path is followed by three space-separated arguments: the schema name, then the
    // same name with "_Append" and "_Viewer" suffixes. For schema A this gives "<dir>/iau11117.sql
    // A A_Append A_Viewer".
    upgradeScript = upgradeScript+" "+schemaUser+" "+schemaUser+"_Append"+" "+schemaUser+"_Viewer";

    PlanSchema.DbType  oracleType = getDatabaseTypeEnum(SCHEMA_NAME_TAG);
    upgradeSuccessful= executeJDBCEngineScript(oracleType, connectString, sysUser, sysPassword, upgradeScript);

    
    return upgradeSuccessful;
  }
  


  /**
   * Each line read gets the platform line separator appended, including the last one. A missing or
   * unreadable file is printed to stderr, and whatever was read so far is returned, possibly an
   * empty buffer.
   */
  public StringBuffer readFileIntoStringBuffer( String pathname ) 

    {
    File file = new File(pathname);
    StringBuffer contents = new StringBuffer();
    BufferedReader reader = null;

    try {
      reader = new BufferedReader(new FileReader(file));
      String text = null;

      // repeat until all lines are read
      while ((text = reader.readLine()) != null) {
        contents.append(text).append(System.getProperty("line.separator"));
      }
    } catch (FileNotFoundException e) {
        e.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
        } catch (IOException e) {
        e.printStackTrace();
      }
    }
     return contents;
    }

}
