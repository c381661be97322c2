/*
 * Holds one simulation problem: its severity level, text for the cause and the suggested remedy,
 * and the objects involved.
 */
package merlin.data.egress;

import java.util.Arrays;
import java.util.Collection;

import merlin.data.IMerlinObj;

public class SimError {
  public final Level level;
  public final String cause, fix;
  public final Collection<? extends IMerlinObj> causeObjs;
  
  public SimError(Level level, String cause, String fix, IMerlinObj... causeObjs){
    // Arrays.asList wraps the varargs array as a fixed-size list backed by that array.
    this(level, cause, fix, Arrays.asList(causeObjs));
  }
  public SimError(Level level, String cause, String fix, Collection<? extends IMerlinObj> causeObjs){
    this.level = level;
    this.cause = cause;
    this.fix = fix;
    this.causeObjs = causeObjs;
  }
  
  public enum Level implements Comparable<Level>{
    MODERATE(5),
    CRITICAL(10);
    /**
     * Larger numbers are more severe, so CRITICAL (10) ranks above MODERATE (5).
     */
    public final int severity;
    Level(int severity){
      this.severity = severity;
    }
  }
}
