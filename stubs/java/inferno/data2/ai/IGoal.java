/* Stand-in for the vendor's inferno simulator library (not available): an occupant goal; goals have value equality so equal goals are shared. */
package inferno.data2.ai;

import java.io.Serializable;

public interface IGoal extends Serializable {
}
