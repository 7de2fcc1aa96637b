// Stand-in for the upgrade framework's plan step, which no registry serves.
package oracle.ias.update.plan;

import java.util.HashMap;
import java.util.Map;

/** The step of an upgrade plan that is handed to a plug-in. */
public class PlanStep {
  private final Map<String, PlanSchema> m_schemas = new HashMap<>();
  private final String m_oracleCommon;

  public PlanStep(String oracleCommon, PlanSchema... schemas) {
    m_oracleCommon = oracleCommon;
    for (PlanSchema schema : schemas) {
      m_schemas.put(schema.getCompID(), schema);
    }
  }

  public PlanSchema getPlanSchema(String compID) { return m_schemas.get(compID); }
  public String getOracleCommon() { return m_oracleCommon; }
}
