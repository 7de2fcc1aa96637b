// Stand-in for the upgrade framework's launcher: loads a plug-in from a plan file and runs it.
package oracle.ias.update;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import oracle.ias.update.plan.PlanSchema;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.UpgradePlugin;
import oracle.ias.update.plugin.UpgradePlugin.PluginStatus;

public class UpgradeRunner {
  public static void main(String[] args) throws Exception {
    Properties plan = new Properties();
    try (Reader in = new FileReader(args[0])) {
      plan.load(in);
    }
    PlanSchema schema = new PlanSchema("IAU", plan.getProperty("IAU.schema"), plan.getProperty("IAU.schemaPassword"),
        plan.getProperty("IAU.dba"), plan.getProperty("IAU.dbaPassword"), plan.getProperty("IAU.connectString"),
        PlanSchema.DbType.valueOf(plan.getProperty("IAU.dbType")));
    PlanStep step = new PlanStep(plan.getProperty("oracleCommon"), schema);
    UpgradePlugin plugin = (UpgradePlugin) Class.forName(plan.getProperty("plugin"))
        .getConstructor(PlanStep.class).newInstance(step);
    PluginStatus status = plugin.examine();
    System.out.println("examine " + status);
    if (status == PluginStatus.SUCCESS) {
      System.out.println("upgrade " + plugin.upgrade());
    }
  }
}
