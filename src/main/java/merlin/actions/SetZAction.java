package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.MerlinUDF;
import merlin.gui.SetZDialog;
import merlin.mv.ModelView;
import merlin.mv.tools.ZPickListener;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/** Action for settings the 'z' of selected objects to a given height.
 * 
 * 
 *
 */
public class SetZAction extends AMerlinOp implements IEventObserver
{
	/** Constructor.
	 * 
	 */
	public SetZAction()
	{
		SelectionObserver.add(this, IMerlinGeomSrc.class);
		update(null);
	}
	
	// / IEventObserver /////////////////////////////////////////////////////////
	
	@Override
	public void update(Events events)
	{
		MerlinData data = MerlinApp.getApp().getData();
		Set<IMerlinObj> objs = TransformAction.getValidObjs(data);
		setEnabled(!objs.isEmpty());
	}
	
	// / AMerlinOp implementation //////////////////////////////////////////
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		ModelView mv = app.getModelView();
		final MerlinUDF field = new MerlinUDF(0);
		ZPickListener zPicker = new ZPickListener()
		{
			private final Set<UnitDouble> pickedHeights = new HashSet<>();

			@Override
			public void pointPicked(IMerlinGeomSrc comp, UnitPoint3D pos)
			{
				field.setValue(pos.zu());
			}

			@Override
			public void stopPicking()
			{
			}
		};

		final Set<IMerlinObj> transformObjs;
		UnitDouble ud;
		data.beginRead();
		try
		{
			transformObjs = TransformAction.getValidObjs(data);
			
			// Determine the lowest z value for any geometry in the selection.
			AABox aabox = new AABox();
			for (IMerlinGeomSrc comp : TransformAction.getGeom(transformObjs))
			{
				comp.getGeom().getBoundingBox(aabox);
			}
			double z = (aabox.isValid()?aabox.getMinZ():0);
			ud = new UnitDouble(z, SI.METER);
		}
		finally
		{
			data.endRead();
		}
		
		final SetZDialog dlg = new SetZDialog(app.getMainFrame(), field, ud);
		dlg.addDlgListener(new AbstractDlgListener()
		{
			@Override
			public void okPressed()
			{
				UIHook.run(null, "SetZAction", new AMerlinOp()
				{
					@Override public void run(MerlinApp app, MerlinData data)
					{
						data.beginWrite();
						try
						{
							Undo.begin(Intl.intl("Set Z"));
							
							UnitDouble newZ = dlg.getValue();
							setZ(app, data, newZ, dlg.getAbsolute(), transformObjs);
							Undo.end(data);
						}
						finally
						{
							data.endWrite();
						}
					}
				}, 0);

				mv.stopChoosingPoints();
			}
			
			@Override
			public void cancelPressed()
			{
				mv.stopChoosingPoints();
			}
			
			@Override
			public void closePressed()
			{
				mv.stopChoosingPoints();
			}
		});

		dlg.doModeless();

		// Begin choosing the point.
		data.ui(() -> mv.startChoosingPoints(zPicker));
	}
	
	/** Helper for implementing Z setting.
	 * 
	 * @param app that owns data.
	 * @param data in which to make changes.
	 * @param value that we're transforming to
	 * @param absolute if true, the lowest z of each object is moved to 'value'; otherwise objects are offset by 'value'.
	 * @param objs to be moved.
	 */
	private static void setZ(MerlinApp app, MerlinData data, UnitDouble value, boolean absolute, Collection<? extends IMerlinObj> objs)
	{
		Matrix4d xform = new Matrix4d();
		xform.setIdentity();
		if (!absolute)
		{
			double diff = value.getValue(Geometry.LENGTH_UNIT);
			xform.setTranslation(new Vector3d(0, 0, diff));
			TransformAction.transform(app, data, objs, 0, xform);
		}
		else
		{
			for (IMerlinGeomSrc geomSrc : new ArrayList<>(TransformAction.getGeom(objs)))
			{
				double z = geomSrc.getBounds().getMinZ();
				double diff = value.getValue(Geometry.LENGTH_UNIT) - z;
				xform.setTranslation(new Vector3d(0, 0, diff));
				TransformAction.transform(app, data, Arrays.asList((IMerlinObj) geomSrc), 0, xform);
			}
		}
	}
		
	// / Data /////////////////////////////////////////////////////////////////////
	
	/** Action for UI purposes when parametrized to Z pick.
	 * 
	 */
	public final static UIHook UI_HOOK = new UIHook(new SetZAction(), Intl.intl("Set Z..."));
}
