/*
 * Event records read from a stream; EgressState turns BLOCKAGE_ACTIVATE into true and
 * BLOCKAGE_DEACTIVATE into false at the event's time.
 */
package merlin.legacy.v0029.data.egress.geom;

import java.io.Serializable;

import thunderheadeng.units.UnitDouble;

public class EgressScript {
	public static class TimeBasedEvent implements Serializable {
		private static final long serialVersionUID = 1L;

		public EventType type;
		public UnitDouble time;
	}

	public static enum EventType {
		BLOCKAGE_ACTIVATE, BLOCKAGE_DEACTIVATE
	}

}
