/*
 * Lets the user set up an occupancy: the profile and behavior distributions, uniform or random
 * placement, and how the occupant count is given. The count can be a fixed number, a custom
 * density, or a predefined room type picked from a combo box. A single shared instance is built
 * lazily and reused. Values come in through the set and loadFrom methods, which select radio
 * buttons and fill fields. They go out through get, getCount and getSpacing, which read the
 * selected radio button and build results from it.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.scripting.Behavior;
import merlin.data.stat.IUrn;
import merlin.unitsystem.SIUS;
import merlin.util.OccAreaListCellRenderer;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IntVR;

/**
 * Panel to choose the options for an occupancy.
 */
public class OccupancyPanel extends guiPanel
{
    /**
     * Built by the first getOccupancyPanel call and returned by every later one.
     */
    private static OccupancyPanel d_panel;  // only one instance is allowed
    
    /**
     * Grouped together in the constructor; getCount tests them in the order number, room type,
     * density and uses the first one selected.
     */
    private final guiRadioButton d_constOccCountRB, d_predefOccAreaRB, d_customOccAreaRB;
    private final guiIntField d_constOccCountFld;
    private final MerlinUDF d_densityFld;
    private final OccTypeCB d_occAreaCB;
    private final guiLabel d_exitsLbl;
    private final DistributionEditor<OccProfile> d_profileDistEd;
    private final DistributionEditor<Behavior> d_behaviorDistEd;

    /**
     * Placement buttons, grouped separately; getSpacing maps random to 1, uniform to 0 and neither
     * to null.
     */
    private final guiRadioButton d_spacingUniform;
    private final guiRadioButton d_spacingRandom;


    /**
     * Constructor
     * @param app MerlinApp -- parent to comboboxes' popup windows.
     */
    private OccupancyPanel(MerlinApp app, MerlinData data)
    {
        super(new GridBagLayout());
        d_constOccCountRB = new guiRadioButton(Intl.intl("By Number:")); 
        d_predefOccAreaRB = new guiRadioButton(Intl.intl("By Room Type:"));
        d_customOccAreaRB = new guiRadioButton(Intl.intl("By Density:")); 
        // Starts at 50, the same count the constructor finally loads.
        d_constOccCountFld = new guiIntField(50, IntVR.above(0, true));
        d_occAreaCB = new OccTypeCB(data.occAreas);
        d_exitsLbl = new guiLabel(Intl.intl("Exits:"));
        d_densityFld = new MerlinUDF(2);
        UnitDoubleVR vr = UnitDoubleVR.above(new UnitDouble(0.0, SIUS.unit(2)), false);
        d_densityFld.setValueRange(vr);
        d_densityFld.setHorizontalAlignment(SwingConstants.RIGHT);

        d_spacingUniform = new guiRadioButton(Intl.intl("Uniform")); 
        d_spacingRandom = new guiRadioButton(Intl.intl("Random")); 
        
        // The groups are not stored; they are built only to tie their buttons together.
        new guiButtonGroup(new AbstractButton[]{d_constOccCountRB, d_predefOccAreaRB, d_customOccAreaRB});
        new guiButtonGroup(new AbstractButton[]{d_spacingUniform, d_spacingRandom});
        
        d_profileDistEd = new DistributionEditor<>(data, Intl.intl("Profile"), data.profiles, OccProfile.class, null);
        d_behaviorDistEd = new DistributionEditor<>(data, Intl.intl("Behavior"), data.behaviors, Behavior.class, null);

        TitleSeparator occLbl = new TitleSeparator(Intl.intl("Occupant Count"));
        guiPanel countPanel = getCountPanel(app);        
        
        GridBagHelper hdlr = new GridBagHelper(this);
        hdlr.addRow(new Object[]{Intl.intl("Profile:"), d_profileDistEd, GridBagHelper.REMAINING, 1.0});
        hdlr.addRow(new Object[]{Intl.intl("Behavior:"), d_behaviorDistEd, GridBagHelper.REMAINING, 1.0});
        hdlr.addRow(new Object[]{Intl.intl("Placement:"), d_spacingUniform, d_spacingRandom});
        hdlr.addFilledRow(occLbl);
        hdlr.addIdentRow(new Object[]{countPanel, new double[]{1.0, 1.0}, GridBagHelper.REMAINING});
        hdlr.finalizeRows();

        // Starts from the data's default spec but replaces its count with a fixed 50, so a new
        // panel opens with By Number selected and 50 in the field; the spec's spacing is applied
        // as is.
        OccupancySpec os = data.getDefaultOccupancySpec();
        os.setOccCount(new ConstOccCount(50));
        set(os, data);
    }

    /**
     * Builds the panel on the first call only; later calls return that instance and ignore their
     * app and data arguments, so the panel stays built from the first data set passed in.
     */
    public static OccupancyPanel getOccupancyPanel(MerlinApp app, MerlinData data) 
    {
        if(d_panel == null)
            d_panel = new OccupancyPanel(app,data);
        return d_panel;
    }
    
    /**
     * Lays out the three count rows; row is pre-incremented, so they land at rows 1, 2 and 3 in
     * the order number, density, room type. LinkStatus.link connects each radio button to the
     * inputs on its row.
     */
    private guiPanel getCountPanel(MerlinApp app)
    {
        guiPanel countPanel = new guiPanel(new GridBagLayout());
        OccAreaListCellRenderer.RendWithPreview rend = new OccAreaListCellRenderer.RendWithPreview(app);
        d_occAreaCB.setRenderer(rend);        

        guiLabel pers = new guiLabel(Intl.intl("pers"));
        int row = 0;

        GridBagUtil.add(countPanel, d_constOccCountRB, 0, ++row, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(countPanel, d_constOccCountFld, 1, row, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(countPanel, pers, 2, row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        
        GridBagUtil.add(countPanel, d_customOccAreaRB,       0, ++row, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(countPanel, d_densityFld,          1, row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        
        GridBagUtil.add(countPanel, d_predefOccAreaRB,       0, ++row, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
        // Spans three columns, wider than the single-column inputs above it.
        GridBagUtil.add(countPanel, d_occAreaCB,          1, row, 3, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        
        LinkStatus.link(d_constOccCountRB, new Component[]{d_constOccCountFld,pers});
        LinkStatus.link(d_predefOccAreaRB, new Component[]{d_occAreaCB});
        LinkStatus.link(d_customOccAreaRB, new Component[]{d_densityFld});

        return countPanel;
    }

    /**
     * Fills the inputs from an existing occupancy: its density area is added to the combo box and
     * selected, the density field gets the same area, and the count field gets its occupant
     * number. Which count radio button is selected stays as it was; only spacing goes through set.
     */
    public void loadFrom(Occupancy o, MerlinData data)
    {
        IOccArea occDensity = o.getOccDensity(data.occAreas);
        d_occAreaCB.add(occDensity);
        d_occAreaCB.setSelectedItem(occDensity); 
        d_densityFld.setValue(occDensity.getArea());
        
        int occCount = o.getNumOccupants();
        d_constOccCountFld.setValue(occCount);
        
        int OccSpace = o.getSpacing();
        set(OccSpace);
    }
    
    public void set(OccupancySpec os, MerlinData data)
    {
        set(os.getSpacing());
        set(os.getOccCount(), data);
    }

    /**
     * Builds a new spec from the current selection; either part is null when none of its buttons
     * is selected.
     */
    public OccupancySpec get()
    {
        OccupancySpec os = new OccupancySpec();
        os.setOccCount(getCount());
        os.setSpacing(getSpacing());
        return os;
    }
    
    public IUrn<OccProfile> getProfileDist()
    {
        return d_profileDistEd.getDistribution();

    }
    
    public void setProfileDist(IUrn<OccProfile> dist)
    {
        d_profileDistEd.setDistribution(dist);
    }
    
    public IUrn<Behavior> getBehaviorDist()
    {
        return d_behaviorDistEd.getDistribution();
    }

    public void setBehaviorDist(IUrn<Behavior> dist)
    {
        d_behaviorDistEd.setDistribution(dist);
    }
    
    private void showErrorMessage(String title, String msg)
    {
        JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
    }
    
    @Override
    public boolean validateData(boolean notify, boolean autoFix)
    {
        if(!super.validateData(notify, autoFix))
            return false;
        
        return true;
    }

    /**
     * Applies spacing before the count, as set(OccupancySpec, MerlinData) does.
     */
    public void set(IOccCount occCount,int spacing, MerlinData data)
    {
        set(spacing);
        set(occCount,data);
    }
    
    /**
     * Maps the codes from getSpacing back to buttons: null or -1 asks both buttons to be
     * unselected, 0 selects uniform, and any other value, such as 1, selects random.
     */
    public void set(Integer spacing)
    {
        if(spacing == null || spacing==-1)
        {
            d_spacingRandom.setSelected(false);
            d_spacingUniform.setSelected(false);        
        }
        else if(spacing == 0)
            d_spacingUniform.setSelected(true);
        else
            d_spacingRandom.setSelected(true);
    }
    
    
    /**
     * Picks the count button by runtime type. Null asks all three buttons to be unselected. A
     * ConstOccCount selects By Number and copies its count. An IOccArea that data.occAreas reports
     * as custom selects By Density and copies its area. Any other IOccArea is selected in the
     * room-type combo box. An IOccCount of another type leaves the inputs unchanged.
     */
    public void set(IOccCount occCount, MerlinData data)
    {
        if(occCount == null)
        {
            d_constOccCountRB.setSelected(false);
            d_customOccAreaRB.setSelected(false);
            d_predefOccAreaRB.setSelected(false);
        }
        else if(occCount instanceof ConstOccCount)
        {
            d_constOccCountRB.setSelected(true);
            ConstOccCount o = (ConstOccCount) occCount;
            d_constOccCountFld.setValue(o.count);
        }
        else if(occCount instanceof IOccArea)
        {
            IOccArea o = (IOccArea) occCount;
            if(data.occAreas.isCustom(o))
            {
                d_customOccAreaRB.setSelected(true);
                d_densityFld.setValue(o.getArea());
            }
            else
            {
                d_predefOccAreaRB.setSelected(true);
                d_occAreaCB.setSelectedItem(o);
            }
        }
    }

    /**
     * Returns a new ConstOccCount or OccArea built from the field value, or, for a room type, the
     * combo box's selected object itself; null when no count button is selected.
     */
    public IOccCount getCount()
    {
        if(d_constOccCountRB.isSelected())
        {
            return new ConstOccCount((Integer)d_constOccCountFld.getValue());
        }
        else if(d_predefOccAreaRB.isSelected())
        {
            IOccCount occCount = (IOccCount)d_occAreaCB.getSelectedItem();
            return occCount;
        }
        else if(d_customOccAreaRB.isSelected())
        {
            return new OccArea((UnitDouble)d_densityFld.getValue());
        }
        return null;
    }
    public Integer getSpacing()
    {
        if(d_spacingRandom.isSelected())
        {
            return 1;
        }
        else if (d_spacingUniform.isSelected())
        {
            return 0;
        }
        return null;
    }
}
