/*
 * Provides a panel for editing the point of an active 3D manipulation by typing coordinates, and
 * for committing or cancelling that manipulation. The location section reads the manipulator's
 * latest point, or its begin point if there is none yet, into X/Y/Z fields. Edits go the other
 * way: they pass through the manipulator's snap constraint, then into `ManipMgr.modify`, and the
 * view is repainted. The button section enables its buttons from the same `ManipMgr` state. Both
 * sections read only the shared `ManipMgr` and render component, so callers refresh them with
 * `update()` rather than by supplying props.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.util.concurrent.Semaphore;

import javax.swing.JButton;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.util.MerlinProps;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.units.UnitPoint3D;

public class HandleManipPanel extends APropEditPanel<MerlinProps>
{
	private final Component d_renderComponent;
	private final ManipMgr d_manipMgr;
	private LocPanel d_locPanel;
	private CreateBtPanel d_createPanel;
	
	
	public HandleManipPanel(ManipMgr manipMgr, Component renderComponent)
	{
		super();
		
		d_manipMgr = manipMgr;
		d_renderComponent = renderComponent;
		d_locPanel = new LocPanel();
		d_createPanel = new CreateBtPanel();
		
		// Each section gets its own empty `MerlinProps`, and the overrides in this class never
		// read their props argument, because all real state lives in `d_manipMgr`.
		d_locPanel.setProps(new MerlinProps());
		d_createPanel.setProps(new MerlinProps());
		
		addSection(d_locPanel);
		addSeparator();
		addSection(d_createPanel);
	}
	
	public void update()
	{
		// Passing null works only because both overrides ignore the argument and query
		// `d_manipMgr` directly.
		d_locPanel.updateFromProps(null);
		d_createPanel.updateFromProps(null);
	}
	
	@Override
	public boolean requestFocusInWindow()
	{
		// Focus is sent to the X coordinate field of the location section instead of to this
		// container.
		return d_locPanel.getXFld().requestFocusInWindow();
	}
	
	
	private class CreateBtPanel extends APropEditPanel<MerlinProps>
	{
		private final JButton d_commitBtn, d_cancelBtn;
		
		public CreateBtPanel()
		{
			super();
			
			d_commitBtn = initButton(new JButton(Intl.intl("Commit")), new IPropEditCommand()
				{
					public void updateProp(Component source, boolean preview)
					{
						// Commit runs only if both this section and the location fields validate;
						// `preview` is passed as both `validateData` arguments.
						if (!validateData(preview, preview) || !d_locPanel.validateData(preview, preview))
							return;
						d_manipMgr.end(true);
					}
				}
			);
			d_cancelBtn = initButton(new JButton(Intl.intl("Cancel")), new IPropEditCommand()
				{
					public void updateProp(Component source, boolean preview)
					{
						if (!validateData(preview, preview))
							return;
						// Cancel ends with `false` and repaints so the scene drops the abandoned
						// change, whereas Commit ends with `true` and does not repaint here.
						d_manipMgr.end(false);
						d_renderComponent.repaint();
					}
				}
			);
			GridBagHelper gbh = new GridBagHelper(this);
			gbh.addRow(d_commitBtn);
			gbh.addRow(d_cancelBtn);
		}
		
		@Override
		protected void updateFromProps(MerlinProps mp)
		{
			// Commit needs a manipulation that is both active and modified, while Cancel needs
			// only an active one.
			d_commitBtn.setEnabled(d_manipMgr.isManipulating() && d_manipMgr.isModified());
			d_cancelBtn.setEnabled(d_manipMgr.isManipulating());
		}
		
		@Override
		protected void updateToProps(MerlinProps mp) { }
	}
	
	private class LocPanel extends LocationPanel<MerlinProps>
	{
		/**
		 * This is a single-permit lock shared by the read and write paths. A call that arrives
		 * while the other path holds it returns at once, so setting field values cannot feed back
		 * into `modify`, and the reverse.
		 */
		private final Semaphore d_lock;
		
		public LocPanel()
		{
			super();
			
			d_lock = new Semaphore(1);
		}

		
		@Override
		protected void updateFromProps(MerlinProps mp)
		{
			if (!d_lock.tryAcquire())
				return;
			try
			{
				if (!d_manipMgr.isManipulating())
					return;
				// The last manipulated point is preferred. If both it and the begin point are
				// null, the fields keep their current values.
				Point3d p = d_manipMgr.getManipLast();
				if (p == null)
					p = d_manipMgr.getManipBegin();
				if (p != null)
					setValue(new UnitPoint3D(p, Geometry.LENGTH_UNIT));
			}
			finally
			{ d_lock.release(); }
		}
		
		@Override
		protected void updateToProps(MerlinProps mp)
		{
			if (!d_lock.tryAcquire())
				return;
			try
			{
				if (!d_manipMgr.isManipulating())
					return;
				// `getValue` returns null when the fields fail validation; the resulting exception
				// lands in the empty catch below, so nothing is modified.
				Point3d p = getValue().getPoint3dValue(Geometry.LENGTH_UNIT);
				ISnapConstraint c = d_manipMgr.getManipConstraint();
				// A snap constraint may move the typed point, for example onto a grid or surface,
				// and a null result from it aborts the modification.
				if (c != null)
					p = c.snapPoint(p);
				if (p == null)
					return;
				d_manipMgr.modify(p);
				d_renderComponent.repaint();
			}
			catch (Exception e) { }
			finally
			{ d_lock.release(); }
		}
	}
}
