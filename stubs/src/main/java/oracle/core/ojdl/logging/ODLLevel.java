// Stand-in for the upgrade framework's logging levels, which no registry serves.
package oracle.core.ojdl.logging;

import java.util.logging.Level;

public class ODLLevel extends Level {
  public static final ODLLevel NOTIFICATION = new ODLLevel("NOTIFICATION", Level.INFO.intValue());
  public static final ODLLevel ERROR = new ODLLevel("ERROR", Level.SEVERE.intValue());
  public static final ODLLevel INCIDENT_ERROR = new ODLLevel("INCIDENT_ERROR", Level.SEVERE.intValue() + 100);

  private ODLLevel(String name, int value) {
    super(name, value);
  }
}
