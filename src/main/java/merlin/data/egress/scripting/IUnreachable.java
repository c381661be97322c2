/*
 * Builds the simulation error for an object that cannot reach a destination.
 */
package merlin.data.egress.scripting;

import merlin.data.IMerlinObj;
import merlin.data.egress.SimError;

public interface IUnreachable {
	public SimError getError(IMerlinObj restricted);
}
