/*
 * Defines a cloneable scripting action that also acts as component, object and restorable.
 */
package merlin.data.egress.scripting;

import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;

public interface IBehaviorAction extends IMerlinObj, ICompElement, IRestorable, Cloneable {
	/**
	 * Makes clone public so callers can copy actions.
	 */
	Object clone();
}
