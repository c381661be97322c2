/*
 * Collects clicked points on editable rooms in a MouseHistory, previews them as a green polyline
 * in the first tool scene, and on right-click turns a closed polygon of at least three committed
 * points into blockages. Func forwards every mouse event to d_points along with the pick, or null
 * when it did not snap; the history then reports new points through pointAdded, which redraws the
 * preview. finish projects each polygon edge onto rooms under a read lock, then, under a write
 * lock and one undo entry, subdivides each affected room and adds a blockage on the subface that
 * lies inside the polygon. activate adds the preview to the scene and deactivate removes it.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.EgressRoom;
import merlin.mv.ModelView;

import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Creates polygonal blockages.
 */
public class NewBlockageTool extends AMerlinTool implements MouseHistory.IListener
{
	// the points we've got
	private final MouseHistory d_points;
	// display for the being-drawn blockage
	private final GeomDisplay d_display;

	protected static class Func extends AToolFunction<NewBlockageTool>
	{
		private final MerlinData d_data;

		public Func(MerlinData data)
		{
			d_data = data;
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getSnapInfo(NewBlockageTool t)
		{
			// Only EgressRoom picks are accepted, and the override also rejects rooms whose
			// getModificationsAllowed is false, so points can only snap onto rooms that allow
			// changes.
			return new Pair<SnapMode, IIsectFilter>(SnapMode.FILTERED_TWO_PASS,
					new DefaultFilter(new Class[] {EgressRoom.class})
					{
						@Override
						public boolean acceptPickObject(Object pickObj)
						{
							return super.acceptPickObject(pickObj) 
									&& ((EgressRoom) pickObj).getModificationsAllowed();
						}
					});
		}

		@Override
		public void mousePressed(NewBlockageTool t, MouseEvent e)
		{
			t.d_points.mousePressed(t, e, filter(t.getP1()));
			t.updateStatusMessage();
		}

		@Override
		public void mouseReleased(NewBlockageTool t, MouseEvent e)
		{
			// if right mouse button, finish or cancel
			if (e.getButton() == MouseEvent.BUTTON3)
			{
				// The right button ends drawing instead of adding a point: three or more committed
				// points go to finish, and fewer cancel. This relies on
				// setCancelOnRightClick(false) in the constructor, so the base tool does not
				// cancel first.
				if (t.d_points.committedSize() >= 3)
				{
					System.out.println("Constructing poly "
							+ t.d_points.committedSize());
					t.finish();
				}
				else
					t.cancel();
			}
			else
			{
				t.d_points.mouseReleased(t, e, filter(t.getP1()));
				t.updateStatusMessage();
			}
		}

		@Override
		public void mouseDragged(NewBlockageTool t, MouseEvent e)
		{
			t.d_points.mouseDragged(t, e, filter(t.getP1()));
			t.updateStatusMessage();
		}

		@Override
		public void mouseMoved(NewBlockageTool t, MouseEvent e)
		{
			t.d_points.mouseMoved(t, e, filter(t.getP1()));
			t.updateStatusMessage();
		}

		/**
		 * An unsnapped pick is turned into null, so positions off an accepted room never reach the
		 * history as snap data.
		 */
		private CursorTool.SnapInfo filter(CursorTool.SnapInfo in)
		{
			if (!in.isSnapped())
				return null;
			return in;
		}

		@Override
		public String getStatusMessage(NewBlockageTool t)
		{
			List<Point3d> pts = t.d_points.getAllPoints();
			// just show the last point for the time being
			if (pts.size() < 1)
				return "";
			// With two committed points, for example, the message reads Point 3 followed by the
			// last point in getAllPoints.
			return String.format("Blockage - Point %d: %s", t.d_points
					.committedSize() + 1, t.toString(pts.get(pts.size() - 1)));
		}

		@Override
		public Cursor getCursor(NewBlockageTool t)
		{
			return null;
		}
	}

	public NewBlockageTool(ModelView parent, MerlinData data)
	{
		super(parent, new Func(data));
		setCancelOnRightClick(false);
		d_points = new MouseHistory();
		// Rejecting duplicate points keeps repeated clicks on one spot from adding a repeated
		// vertex, which would give a zero-length edge in finish.
		d_points.setDuplicatesAllowed(false);
		// updateDisplay replaces the geometry of this ImportedGeom in place, and its casts of
		// getSource depend on it.
		d_display = new GeomDisplay(parent.getDisplayProps(), new ImportedGeom(
				""));
		d_points.addListener(this);
	}

	@Override
	public void activate()
	{
		super.activate();
		this.getModelView().getToolScenes()[0].addObjects(new IDisplayable[] {d_display});
	}

	@Override
	public void deactivate()
	{
		this.getModelView().getToolScenes()[0].removeObjects(new IDisplayable[] {d_display});
		super.deactivate();
	}

	public void pointAdded(MouseHistory src, MouseHistory.Point ptInfo)
	{
		updateDisplay();
	}

	protected void updateDisplay()
	{
		List<Point3d> allpts = d_points.getAllPoints();
		// geom is either an empty poly for <2 points or
		IGeom geom = DisplayGeom.EMPTY.geom;
		IPropsSrc props = DisplayGeom.EMPTY.props;
		// Zero or one point shows nothing. From two points the open polyline is drawn: three
		// points give two green edges of width 3, and the closing edge is not shown.
		if (allpts.size() > 1)
		{
			// a polyline
			geom = new PolyLine(allpts.toArray(new Point3d[allpts.size()]));
			props = new UniformProps(new IPrimProps.Edge(Color.GREEN, 3,
					IPrimProps.DEF_STIPPLE, 0));
		}
		((ImportedGeom) d_display.getSource()).setGeom(geom);
		((ImportedGeom) d_display.getSource()).setDisplayProps(props);
		d_display.update();
	}

	@Override
	public void reset()
	{
		d_points.reset();
		updateDisplay();
		super.reset();
	}

	@Override
	public void finish()
	{
		// try to construct a poly out of what we've got
		// reject if less than 3 points
		final List<Point3d> points = d_points.getCommittedPoints();
		// With fewer than three points nothing is built, but reset and super.finish still run, so
		// the tool goes back to idle.
		if (points.size() >= 3)
		{
			UIHook.run(null, "NewBlockageTool.finish", new AMerlinOp()
			{
				@Override
				public void run(MerlinApp mv, MerlinData data)
				{
					Map<EgressRoom, List<LineSeg>> projectedPoints;
					// perform necessary computations outside write lock
					data.beginRead();
					try
					{
						// project points' edges onto rooms
						List<RoomToolUtil.Projection> mappings = new ArrayList<RoomToolUtil.Projection>();
						for (int i = 0; i < points.size(); i++)
						{
							Point3d p0 = points.get(i);
							// The modulo closes the polygon. With four points, i = 3 pairs point 3
							// with point 0, so the closing edge is projected as well.
							Point3d p1 = points.get((i + 1) % points.size());
							RoomToolUtil.project(MerlinApp.getApp().getData(),
									p0, p1, mappings);
						}
						projectedPoints = RoomToolUtil.convertToMap(mappings);
					}
					finally
					{
						data.endRead();
					}

					// When no edge lands on any room, the method returns before taking the write
					// lock or opening an undo entry.
					if (projectedPoints.isEmpty())
					{
						return;// guess we'll live with this for now
					}

					data.beginWrite();
					Undo.begin(Intl.intl("Add Blockage"));

					try
					{
						// strip off z-coord
						final Point2d[] pts = new Point2d[points.size()];
						for (int i = 0; i < points.size(); i++)
						{
							Point3d pt = points.get(i);
							pts[i] = new Point2d(pt.x, pt.y);
						}

						// classifier to determine if point is in poly
						EgressRoom.IFaceClassifier pointClass = new EgressRoom.IFaceClassifier()
						{
							// Walks the faces after the first and uses the first one whose plane z
							// is not within 1e-6 of zero, or else the first face. It then tests
							// that face's interior point against the drawn polygon in x and y. An
							// empty set, or a face with no interior point, gives false.
							public boolean test(Model m, Collection<Face> faces)
							{
								if (faces.isEmpty())
									return false;

								// sort of a hack
								// get the z-coord from a non-z face
								Iterator<Face> iter = faces.iterator();
								Face specFace = iter.next();
								while (iter.hasNext())
								{
									Face nuface = iter.next();
									if (!theUtil.eq0(nuface.plane.z, 1e-6))
									{
										specFace = nuface;
										break;
									}
								}
								Point3d pix = m.findPointInFace(specFace);
								if (pix == null)
									return false;

								// swap out z coordinate
								Point2d pt2d = new Point2d(pix.x, pix.y);

								return Inter2D.pointInSimplePoly(1e-6, pt2d, pts);
							}
						};

						// Every blockage made in this run shares one name. The generator moves to
						// the next name only if at least one blockage was added, so a run that
						// adds nothing does not use up a name.
						String pname = data.blockageNameGen.getCurrentName();

						// ugly, but it works
						// have an undo entry covering the affected rooms
						Undo.insertUndoEntry_restore(data, projectedPoints
								.keySet());

						// operation begins - clear selection
						data.selection.clear();

						// whether any blockage was created
						boolean blocksAdded = false;
						for (Map.Entry<EgressRoom, List<LineSeg>> ent : projectedPoints
								.entrySet())
						{
							EgressRoom r = ent.getKey();
							// trivial subdivide - find subface using point
							int index;
							// If one room fails to subdivide, or gives index -1, that room is
							// skipped and the remaining rooms still get their blockages.
							try
							{
								index = r.subdivide(pointClass, ent.getValue());
							}
							catch (Exception ex)
							{
								// eek, error during subdiv
								// for now, print stack trace and continue
								ex.printStackTrace();
								continue;
							}

							if (index == -1)
								continue;

							// create planar blockage at that point
							EgressBlockage nupoly = new EgressBlockage(r,
									pname, index);

							r.addBlockage(nupoly);
							blocksAdded = true;
							data.selection.select(nupoly);
						}

						if (blocksAdded)
						{
							data.blockageNameGen.nextName();
						}
					} // end try
					finally
					{
						// Closing the undo group and releasing the write lock in finally keeps
						// both balanced even if code in the try block throws.
						Undo.end(data);
						data.endWrite();
					}
				}
			}, UIHook.RETAIN_MODELESS_OPS);
		}

		// reset runs first, clearing the points and the preview, before the base finish.
		reset();
		super.finish();
	}

	@Override
	public void cancel()
	{
		reset();
		super.cancel();
	}
}
