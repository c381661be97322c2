/*
 * Configures an `AgentRectDropper`, which fills an area with agents, through two stacked sections.
 * One sets uniform or random placement and the profile and behavior distributions. The other sets
 * how many agents to place: a fixed count, or an occupant area per agent chosen from presets or
 * typed in. Each section writes its whole state back to `props()` whenever its editors, radio
 * buttons, text fields or density combo report a change. Each reads back from the dropper in
 * `updateFromProps`. The outer panel's own `Observer` update is empty.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Semaphore;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import merlin.Intl;
import merlin.builders.AgentRectDropper;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccAreaMgr;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.util.OccAreaListCellRenderer;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IntVR;

public class NewAgentRectPanel extends APropEditPanel<AgentRectDropper>
{	
	private final MerlinData d_data;
	private final APropEditPanel<AgentRectDropper> d_countPanel;
	private final APropEditPanel<AgentRectDropper> d_spacingPanel;
	
	
	public NewAgentRectPanel(MerlinData md)
	{
		super();
		
		d_data = md;
		d_countPanel = new CountPanel(d_data);
		d_spacingPanel = new SpacingProfilePanel(d_data);
		
		addSection(d_spacingPanel);
		addSeparator();
		addSection(d_countPanel);
	}

	@Override
	public void update(Observable o, Object arg) { }
	
	
	private class SpacingProfilePanel extends APropEditPanel<AgentRectDropper>
	{
		private final DistributionEditor<OccProfile> d_profilesDistEd;
		private final DistributionEditor<Behavior> d_behaviorsDistEd;
		private final guiRadioButton d_uniformRB, d_randomRB;
		private final Semaphore d_lock = new Semaphore(1);
		
		
		public SpacingProfilePanel(MerlinData md)
		{
			super(AgentRectDropper.SPACING_CHANGED,
					AgentRectDropper.PROFILE_CHANGED,
					AgentRectDropper.BEHAVIOR_CHANGED);
			
			d_uniformRB = initButton(new guiRadioButton(Intl.intl("Uniform")));
			d_randomRB = initButton(new guiRadioButton(Intl.intl("Random")));
			
			// A change in either distribution editor writes the whole section, both distributions
			// plus spacing, back to the current dropper.
			Observer defaultObserver = new Observer()
			{
				public void update(Observable o, Object arg)
				{ updateToProps((AgentRectDropper)props()); }
			};
			
			d_profilesDistEd = new DistributionEditor<OccProfile>(
					md, Intl.intl("Profile"), md.profiles, OccProfile.class, null);
			d_behaviorsDistEd = new DistributionEditor<Behavior>(
					md, Intl.intl("Behavior"), md.behaviors, Behavior.class, null);
			d_profilesDistEd.addObserver(defaultObserver);
			d_behaviorsDistEd.addObserver(defaultObserver);
			
			// Grouping makes the two placement radio buttons mutually exclusive.
			new guiButtonGroup(new AbstractButton[]{d_uniformRB, d_randomRB});
			
			GridBagHelper gbh = new GridBagHelper(this);
			gbh.d_rowSpace = 2;
			gbh.addRow(Intl.intl("Placement:"), d_uniformRB, d_randomRB);
			gbh.addRow(Intl.intl("Profile:"), d_profilesDistEd, 1.0, 2);
			gbh.addRow(Intl.intl("Behavior:"), d_behaviorsDistEd, 1.0, 2);
		}

		@Override
		protected void updateFromProps(AgentRectDropper p)
		{
			// The lock keeps writes made while the editors are being filled from the dropper from
			// looping back into `updateToProps`.
			if (!d_lock.tryAcquire())
				return;
			
			d_profilesDistEd.setDistribution(p.getProfileDist());
			d_behaviorsDistEd.setDistribution(p.getBehaviorDist());
			
			if (p != null)
			{
				// spacing 0 is uniform placement, 1 is random
				d_uniformRB.setSelected(p.getSpacing() == 0);
				d_randomRB.setSelected(p.getSpacing() == 1);
			}
			d_lock.release();
		}
		
		@Override
		protected void updateToProps(AgentRectDropper p)
		{
			if (!d_lock.tryAcquire())
				return;
			
			p.pause();

			p.setProfileDist(d_profilesDistEd.getDistribution());
			p.setBehaviorDist(d_behaviorsDistEd.getDistribution());
			
			// Any state other than Uniform being selected, including neither button, stores
			// spacing 1 (random).
			if (d_uniformRB.isSelected())
				p.setSpacing(0);
			else
				p.setSpacing(1);
			p.resume();
			
			d_lock.release();
		}
	}
	
	private class CountPanel extends APropEditPanel<AgentRectDropper>
	{
		/**
		 * This entry is a per-panel marker kept at the top of the density combo and detected by
		 * identity (`==`). Its area is what the density field shows at startup.
		 */
		private final IOccArea OAREA_CUSTOM = new OccArea(Intl.intl("Custom:"),
				new UnitDouble(5.0, EnglishUS.unit(4)));
		private guiRadioButton d_rbByNumber = new guiRadioButton(Intl.intl("Count:"));
		private guiIntField d_fldByNumber;
		private guiRadioButton d_rbByDensity = new guiRadioButton(Intl.intl("Density:"));
		private guiComboBox<IOccArea> d_cbByDensity;
		private MerlinUDF d_fldByDensity;

		
		public CountPanel(MerlinData md)
		{
			super(AgentRectDropper.COUNT_CHANGED);
			
			new guiButtonGroup(new AbstractButton[]{d_rbByNumber, d_rbByDensity});
			
			// The count field starts at 0 and is limited by the range built from `IntVR.above(0,
			// true)`.
			d_fldByNumber = new guiIntField(0, IntVR.above(0, true));
			// `LinkStatus` ties each radio button to the inputs of its option: the count field
			// here, and the combo and density field below.
			LinkStatus.link(d_rbByNumber, new Component[]{d_fldByNumber});
			
			d_cbByDensity = new guiComboBox<IOccArea>();
			d_cbByDensity.addItem(OAREA_CUSTOM);
			// Preset areas from `OccAreaMgr.getNonEmptySpecs()` follow the custom entry in the
			// order returned.
			for (IOccArea ioa : OccAreaMgr.getNonEmptySpecs())
				d_cbByDensity.addItem(ioa);
			OccAreaListCellRenderer.RendNoPreview rend = new OccAreaListCellRenderer.RendNoPreview();
			d_cbByDensity.setRenderer(rend);
			
			d_fldByDensity = new MerlinUDF(2);
			UnitDouble zeroSquareMeters = new UnitDouble(0.0, SIUS.unit(2));
			// The density field's range is built from 0 m² with `UnitDoubleVR.above`.
			d_fldByDensity.setValueRange(UnitDoubleVR.above(zeroSquareMeters, true));
			LinkStatus.link(d_rbByDensity, new Component[]{d_cbByDensity, d_fldByDensity});
			
			GridBagHelper gbh = new GridBagHelper(this);
			gbh.addRow(d_rbByNumber, d_fldByNumber);
			gbh.addRow(d_rbByDensity, d_cbByDensity, d_fldByDensity);
			
			addDefaultListener(d_rbByNumber, d_rbByDensity);
			addDefaultTFAction(new JTextField[]{d_fldByNumber, d_fldByDensity});
			// Every item event from the combo first refreshes the density field, then writes the
			// section to the dropper.
			d_cbByDensity.addItemListener(new UpdateListener());
			
			// Startup state: Custom is selected, its area is shown in an editable field, and Count
			// is the active option.
			d_cbByDensity.setSelectedItem(OAREA_CUSTOM);
			updateDensityField();
			d_rbByNumber.setSelected(true);
		}
		
		private class UpdateListener implements ItemListener
		{
			public void itemStateChanged(ItemEvent e)
			{
				updateDensityField();
				updateToProps((AgentRectDropper)props());
			}
		}
		
		private void updateDensityField()
		{
			// Only the custom entry leaves the field editable; a preset shows its own area
			// read-only.
			IOccArea ioa = (IOccArea)d_cbByDensity.getSelectedItem();
			boolean isCustom = ioa == OAREA_CUSTOM;
			d_fldByDensity.setEditable(isCustom);
			d_fldByDensity.setValue(ioa.getArea());
		}
		
		@Override
		protected void updateFromProps(AgentRectDropper p)
		{
			// Only the value fields are filled in: a `ConstOccCount` sets the count field and an
			// `IOccArea` sets the density field. Radio and combo selections are left as they are,
			// and any other count type changes nothing.
			if (p.getOccCount() instanceof ConstOccCount)
			{
				ConstOccCount coc = (ConstOccCount)p.getOccCount();
				d_fldByNumber.setValue(coc.count);
			}
			else if (p.getOccCount() instanceof IOccArea)
			{
				IOccArea ioa = (IOccArea)p.getOccCount();
				UnitDouble ud = ioa.getArea();
				d_fldByDensity.setValue(ud);
			}
		}
		
		@Override
		protected void updateToProps(AgentRectDropper p)
		{
			// By count, a new `ConstOccCount` is built from the field, e.g. 12 gives
			// `ConstOccCount(12)`. By density with Custom, a new `OccArea` wraps the typed area.
			// With a preset, the selected shared object itself is stored. If neither radio button
			// is selected, the dropper is left unchanged.
			if (d_rbByNumber.isSelected())
			{
				ConstOccCount coc = new ConstOccCount((Integer)d_fldByNumber.getValue());
				p.setOccCount(coc);
			}
			else if (d_rbByDensity.isSelected())
			{
				IOccArea ioa = (IOccArea)d_cbByDensity.getSelectedItem();
				boolean isCustom = ioa == OAREA_CUSTOM;
				if (isCustom)
				{
					UnitDouble ud = (UnitDouble)d_fldByDensity.getValue();
					ioa = new OccArea(ud);
					p.setOccCount(ioa);
				}
				else
					p.setOccCount(ioa);
			}
		}
	}
}
