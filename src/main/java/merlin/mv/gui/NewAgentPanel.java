/*
 * Builds the panel for placing single agents with an `AgentDropper`, stacking three sections:
 * profile and behavior choices, location fields, and a Create button. `setProps` hands the same
 * dropper to the outer panel and to each section, so all of them read and write one shared object.
 * Each section's `updateFromProps` refreshes it from the dropper. Its `updateToProps` writes that
 * section's fields back. The Create button is enabled from `canCreate()` and calls
 * `createAndAddAgent` with the clicked component as source.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.util.concurrent.Semaphore;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.AgentDropper;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinComboBox;

import thunderheadeng.gui.GridBagHelper;

public class NewAgentPanel extends APropEditPanel<AgentDropper>
{	
	private MerlinData d_data;
	private APropEditPanel<AgentDropper> d_createPanel;
	private APropEditPanel<AgentDropper> d_locPanel;
	private APropEditPanel<AgentDropper> d_propsPanel;
	
	
	public NewAgentPanel(MerlinData md)
	{
		super();
		
		d_data = md;
		d_propsPanel = new PropsPanel(d_data);
		d_locPanel = new LocPanel();
		d_createPanel = new CreateBtPanel();
		
		addSection(d_propsPanel);
		addSeparator();
		addSection(d_locPanel);
		addSeparator();
		addSection(d_createPanel);
	}
	
	/**
	 * Forwarding is required because the sections are separate panels; without it they would have
	 * no dropper to read or write.
	 */
	@Override
	public void setProps(AgentDropper p)
	{
		super.setProps(p);
		
		d_createPanel.setProps(p);
		d_locPanel.setProps(p);
		d_propsPanel.setProps(p);
	}
	
	
	private static class LocPanel extends LocationPanel<AgentDropper>
	{
		/**
		 * Row spacing is 6, and `LOC_CHANGED` is passed as the additional prop for the location
		 * fields.
		 */
		public LocPanel() { super(6, AgentDropper.LOC_CHANGED); }
		
		@Override
		protected void updateToProps(AgentDropper p)
		{ props().setLocation(getValue()); }
		
		@Override
		protected void updateFromProps(AgentDropper p)
		{ setValue(p.getLocation()); }
	}
	
	private static class PropsPanel extends APropEditPanel<AgentDropper>
	{
		private final MerlinData d_md;
		private final MerlinComboBox<OccProfile> d_profileCB;
		private final MerlinComboBox<Behavior> d_behaviorCB;
		/**
		 * The single permit keeps combo selection in `updateFromProps` and write-back in
		 * `updateToProps` from running inside each other.
		 */
		private final Semaphore d_lock = new Semaphore(1);
		
		
		public PropsPanel(MerlinData md)
		{
			super(AgentDropper.PROFILE_CHANGED,
					AgentDropper.BEHAVIOR_CHANGED);
			
			d_md = md;
			
			d_profileCB = initComboBox(new MerlinComboBox<OccProfile>(d_md, OccProfile.class));
			d_behaviorCB = initComboBox(new MerlinComboBox<Behavior>(d_md, Behavior.class));
			
			GridBagHelper gbh = new GridBagHelper(this);
			gbh.addRow(Intl.intl("Profile:"), d_profileCB, 1.0);
			gbh.addRow(Intl.intl("Behavior:"), d_behaviorCB, 1.0);
		}

		@Override
		protected void updateFromProps(AgentDropper p)
		{
			if (!d_lock.tryAcquire())
				return;
			
			d_profileCB.setSelectedItem(p.getProfile());
			d_behaviorCB.setSelectedItem(p.getBehavior());
			
			d_lock.release();
		}
		
		@Override
		protected void updateToProps(AgentDropper p)
		{
			if (!d_lock.tryAcquire())
				return;
			// Profile and behavior are set between `pause()` and `resume()` on the dropper.
			p.pause();
			p.setProfile((OccProfile)d_profileCB.getSelectedItem());
			p.setBehavior((Behavior)d_behaviorCB.getSelectedItem());
			p.resume();
			d_lock.release();

		}
	}
	
	private static class CreateBtPanel extends APropEditPanel<AgentDropper>
	{
		/**
		 * Being a field initializer, the button and its command exist before the constructor adds
		 * the button to the panel.
		 */
		private JButton d_createBtn = initButton(new JButton(Intl.intl("Create")),
				new IPropEditCommand()
				{
					public void updateProp(Component source, boolean preview)
					{
						if (!validateData(preview, preview))
							return;
						props().createAndAddAgent(source);
					}
				}
		);
		
		public CreateBtPanel()
		{
			// The section is built with the location and profile change constants, and its enabled
			// state is recomputed from `canCreate()`.
			super(AgentDropper.LOC_CHANGED,
					AgentDropper.PROFILE_CHANGED);
			
			add(d_createBtn);
		}
	
		@Override
		protected void updateFromProps(AgentDropper p)
		{
			d_createBtn.setEnabled(p.canCreate());
		}
		@Override protected void updateToProps(AgentDropper p) { }
	}
}
