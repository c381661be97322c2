/*
 * Closes narrow gaps in the geometry of the selected egress rooms. run asks for a gap tolerance
 * and an optional minimum room area. Under a read lock it computes a new model for each modifiable
 * selected room with closeGaps. Under a write lock, as one undo step, it stores the changed
 * models, splits each changed room into separate rooms and can delete small split-off pieces. The
 * two settings stay in the action instance between runs. closeGaps adds the constriction polylines
 * found by ModelConstrictor as group 1 edges on a clone of the model.
 */
package merlin.actions;

import java.awt.Component;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.geomops.SeparateGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressModelGeom;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.geom.ModelConstrictor;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

/**
 Operator for closing small gaps in model geometry.
 */
public class CloseGapsAction extends AMerlinOp implements IEventObserver
{
	/**
	 * Builds the action instance that the hook holds; that instance's fields carry the dialog
	 * settings from one run to the next.
	 */
	public static final UIHook UI_HOOK = new UIHook(new CloseGapsAction(), Intl.intl("Close Gaps..."));

	private UnitDouble d_gapTol = new UnitDouble(6, NonSI.INCH);
	/**
	 * Defaults to the square of the gap tolerance, 6 in × 6 in = 36 sq in; a null value means
	 * small split-off rooms are not deleted.
	 */
	private UnitDouble d_minRoomArea = mulArea(d_gapTol, d_gapTol);

	public CloseGapsAction()
	{
		// Selection changes on EgressRoom call update, and the direct update(null) call sets the
		// initial enabled state, which works because update ignores its argument.
		SelectionObserver.add(this, EgressRoom.class);
		update(null);
	}

	/**
	 * Rooms whose modifications are not allowed are left out without notice, so they are never
	 * changed.
	 */
	protected Set<EgressRoom> getValidRooms(MerlinData data)
	{
		return theUtil.filter(data.selection.getDeepSelected(EgressRoom.class),
				new Predicate<EgressRoom>() {
					public boolean test(EgressRoom obj) {
						return obj.getModificationsAllowed();
					}});
	}

	@Override
	public void update(Events events)
	{
		this.setEnabled((MerlinApp.getApp().getData().selection.isExclusive(EgressRoom.class)));
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		MerlinUDF udfGapTol = new MerlinUDF(6);
		udfGapTol.setValueRange(UnitDoubleVR.above(0, SI.METER, false));
		udfGapTol.setValue(d_gapTol);

		final guiCheckBox cbxDeleteSmallRooms = new guiCheckBox(
				Intl.intl("Delete small, split-off rooms"), (d_minRoomArea != null));
		final MerlinUDF udfMinRoomArea = new MerlinUDF(4);
		udfMinRoomArea.setValueRange(UnitDoubleVR.above(0, SIUS.unit(4), false));
		// When deletion was off last time, the field suggests the square of the current tolerance,
		// so a 6 in tolerance suggests 36 sq in.
		udfMinRoomArea.setValue((d_minRoomArea == null) ? mulArea(d_gapTol, d_gapTol) : d_minRoomArea);

		LinkStatus.link(cbxDeleteSmallRooms, new Component[]{udfMinRoomArea});

		guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Close Gaps"), 9);
		GridBagHelper gui = new GridBagHelper(dlg.getDialogPane());
		gui.addRow(new Object[]{Intl.intl("Close gaps smaller than:"), udfGapTol});
		gui.addRow(new Object[]{cbxDeleteSmallRooms, 0});
		gui.addIdentRow(new Object[]{Intl.intl("Minimum room area:"), udfMinRoomArea});
		gui.finalizeRows();

		// Any dialog result other than 1 returns before the fields are overwritten, so the stored
		// settings stay as they were.
		if(dlg.doModal() != 1)
			return;

		d_gapTol = (UnitDouble)udfGapTol.getValue();
		d_minRoomArea = (cbxDeleteSmallRooms.isSelected()) ? (UnitDouble)udfMinRoomArea.getValue() : null;

		TaskProgress tp = new TaskProgress();
		guiProgressMonitor progressMonitor = new guiProgressMonitor(app.getMainFrame(), Intl.intl("Closing Gaps"), true, tp);
		progressMonitor.begin();
		try
		{
			Map<EgressRoom, Model> newModels = new LinkedIdentityHashMap<EgressRoom, Model>();
			data.beginRead();
			try
			{
				// Only rooms for which closeGaps returns a different object, a modified clone, are
				// recorded; unchanged rooms get no undo entry and are not split.
				for(EgressRoom room : getValidRooms(data))
				{
					checkCancelled(tp);
					Model model = room.getModel();
					// closeGaps takes a bare double, so the tolerance is converted to
					// Geometry.LENGTH_UNIT first.
					Model newModel = closeGaps(model, d_gapTol.getValue(Geometry.LENGTH_UNIT));
					if(newModel != model)
						newModels.put(room, newModel);
				}
			}
			finally { data.endRead(); }

			// This is the last cancellation check; after beginWrite nothing checks for
			// cancellation, so a cancel either stops before any write or does not stop the writes
			// at all.
			checkCancelled(tp);

			data.beginWrite();
			try
			{
				Undo.begin(Intl.intl("Close Gaps"));

				// Write new geom for each modified room.
				for(Map.Entry<EgressRoom, Model> entry : newModels.entrySet())
				{
					EgressRoom room = entry.getKey();
					Model newModel = entry.getValue();
					// The restore entry must be recorded before setGeom so that undo brings back
					// the old geometry.
					Undo.insertUndoEntry_restore(data, room);
					room.setGeom(new EgressModelGeom(newModel));
				}

				// Split new geom into separate rooms.  Returns the map of original
				// rooms to the list of one or more resulting rooms.
				Map<EgressRoom, List<EgressRoom>> splitRoomVols = SeparateGeom.separate(data, newModels.keySet());

				// Delete the small rooms
				if(d_minRoomArea != null)
				{
					Set<EgressRoom> roomsToDelete = new LinkedIdentityHashSet<EgressRoom>();
					for(Map.Entry<EgressRoom, List<EgressRoom>> entry : splitRoomVols.entrySet())
					{
						// Only rooms that actually split into several pieces are considered, so a
						// small room that stays whole is never deleted.
						if(entry.getValue().size() > 1)
						{
							for(EgressRoom room : entry.getValue())
							{
								// A piece whose area equals the minimum is deleted as well.
								if(room.getArea().compareTo(d_minRoomArea) <= 0)
									roomsToDelete.add(room);
							}
						}
					}
					if(!roomsToDelete.isEmpty())
					{
						Delete.deleteAll(data, roomsToDelete);
					}
				}

				// Undo.end is reached only when no exception occurred, while the finally block
				// still releases the write lock in every case.
				Undo.end(data);
			}
			finally
			{
				data.endWrite();
			}
		}
		catch(CancelledException ex)
		{
			return;
		}
		finally
		{
			progressMonitor.end();
		}
	}

	private static UnitDouble mulArea(UnitDouble a, UnitDouble b)
	{
		// The value of b is converted into the unit of a before multiplying, so 6 in and 0.5 ft
		// give 6 × 6 = 36 sq in.
		double m = a.getValueNoUnit() * b.getValue(a.getUnit());
		return new UnitDouble(m, a.getUnit().multiply(a.getUnit()));
	}

	// Construct boundary edges from 'group 1' to close gaps in the model geometry,
	// which are smaller than gapTol.
	public static Model closeGaps(Model model, double gapTol)
	{
		// Edges in group 1 count as boundary and every other edge counts as internal.
		return closeGaps(model, gapTol, new ModelConstrictor.IEdgeClassifier() {
			public boolean isBoundary(Edge edge) { return edge.partOfGroup(1); }
			public boolean isInternal(Edge edge) { return !edge.partOfGroup(1); }
		});
	}

	public static Model closeGaps(Model model, double minWidth, ModelConstrictor.IEdgeClassifier classifier)
	{
		// A non-positive width returns the input object itself, which run treats as no change.
		if(minWidth <= 0)
			return model;

		Model result = model;
		try
		{
			for(List<Point3d> constrictionEdge : ModelConstrictor.findConstrictionEdges(model, classifier, minWidth))
			{
				// A polyline of n points adds n-1 segments, so a list with a single point adds
				// nothing.
				for(int i=0; i < constrictionEdge.size()-1; ++i)
				{
					Point3d point1 = constrictionEdge.get(i);
					Point3d point2 = constrictionEdge.get(i+1);
					// The model is cloned only before the first added segment, so when there are
					// no constrictions the same object comes back.
					if(result == model)
						result = (Model)model.clone();
					result.addEdge(1, new LineSeg3D(point1, point2));
				}
			}
		}
		catch(Throwable ex)
		{
			// Any failure discards the partly built result and returns the original model, so the
			// caller sees no change.
			ex.printStackTrace();
			return model;
		}
		return result;
	}
}
