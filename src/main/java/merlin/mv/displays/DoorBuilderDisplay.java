/*
 * Displays the door a DoorBuilder currently resolves to, rebuilt when its depth, force-exit,
 * location or width changes.
 */
package merlin.mv.displays;

import merlin.builders.DoorBuilder;
import merlin.data.egress.geom.EgressDoor;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

public class DoorBuilderDisplay extends APropsDisplay<DoorBuilder> {

	public DoorBuilderDisplay(ModelView mv) {

		super(mv);

	}

	@Override
	protected Object[] getInterestingChanges() {

		return new Object[] { DoorBuilder.DEPTH_CHANGED, DoorBuilder.FORCEEXIT_CHANGED, DoorBuilder.LOC_CHANGED, DoorBuilder.WIDTH_CHANGED };

	}

	@Override
	protected IMerlinGeomSrc constructGeom(DoorBuilder doorBuilder) {

		EgressDoor.SearchResult sr = doorBuilder.getSearchResult();
		// No search result means nothing to draw, so null is returned.
		return sr != null ? sr.door : null;

	}

}
