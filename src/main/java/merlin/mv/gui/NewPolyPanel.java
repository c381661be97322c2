/*
 * Builds a Swing panel for drawing a polygon by typing its vertex coordinates, on top of the
 * planar-geometry controls from the superclass. When the option bits include PANEL_ADD_POINT, it
 * adds X and Y fields with Add Point, Close Polygon and Cancel Polygon buttons, and makes Enter in
 * either field run the same add-point path as the button. Entered values are validated, converted
 * to Geometry.LENGTH_UNIT and passed to the PolyBuilder returned by props(). The close and cancel
 * buttons are enabled from the builder's canClosePoly and canCancelPoly each time a builder is set
 * or reports a point added or removed, completion or cancellation.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.vecmath.Point2d;

import merlin.Intl;
import merlin.builders.PolyBuilder;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

/**
 * A panel which creates a new Polygon.  Starting, adding points and closing 
 * the Polygon are performed.
 *  
 */
public class NewPolyPanel extends NewPlanarGeomPanel<PolyBuilder> {
    
    /**
     * Option bit passed in the constructor's opt and checked with testOption to decide whether the
     * coordinate entry section is built.
     */
    public static final int     PANEL_ADD_POINT = 8;
    
    /**
     * These fields stay null unless PANEL_ADD_POINT was requested, which is why the button update
     * methods check for null before use.
     */
    private guiUnitDoubleField  d_x;
    private guiUnitDoubleField  d_y;
    private JButton             d_addPointBtn;
    private JButton             d_closePolyBtn;
    private JButton             d_cancelPolyBtn;
    
    public NewPolyPanel(MerlinData data, int opt) {
        super(data, opt);
        
        if (testOption(opt, PANEL_ADD_POINT))   {
            addSeparator();
            addAddPointPanel();
        
            // setup the 'run-add-point' command for the text fields.
            KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0,false);
            // The binding uses each field's focused input map, so Enter adds a point only while
            // that field has focus; the stroke has no modifiers and fires on key press.
            d_x.getInputMap().put(ks, "AddPtCmd");
            d_x.getActionMap().put("AddPtCmd",new AddPtAction());
            d_y.getInputMap().put(ks, "AddPtCmd");
            d_y.getActionMap().put("AddPtCmd",new AddPtAction());
        }
    }
    
    private void addAddPointPanel() 
    {
        // Both fields start at 0.0 in metres; any unit the user gives is converted in addPoint.
        d_x = initValueField(new MerlinUDF(0.0, SI.METER));
        d_y = initValueField(new MerlinUDF(0.0, SI.METER));
        d_addPointBtn = initButton(new JButton(Intl.intl("Add Point")),new AddPtCmd());
        d_closePolyBtn = initButton(new JButton(Intl.intl("Close Polygon")),new IPropEditCommand()
        {
            public void updateProp(Component source, boolean commit)
            {
                closePoly();
            }
        });
        d_cancelPolyBtn = initButton(new JButton(Intl.intl("Cancel Polygon")),new IPropEditCommand()
        {
            public void updateProp(Component source, boolean commit)
            {
                props().cancel();
            }
        });
        
        // Labels go in column 0 and fields in column 1; the button column is placed to the right
        // of this coordinate block in pan.
        JPanel   coordPan = new JPanel(new GridBagLayout());
        GridBagUtil.add(coordPan,new guiLabel(Intl.intl("X:")),0,0,1,1,0,0,3,3,0,0.0,0.0,GridBagConstraints.WEST);
        GridBagUtil.add(coordPan,d_x,1,0,1,1,0,0,3,3,0,0.0,0.0,GridBagConstraints.WEST);
        GridBagUtil.add(coordPan,new guiLabel(Intl.intl("Y:")),0,1,1,1,0,0,3,3,0,0.0,0.0,GridBagConstraints.WEST);
        GridBagUtil.add(coordPan,d_y,1,1,1,1,0,0,0,3,0,0.0,0.0,GridBagConstraints.WEST);
        
        JPanel ctrlPan = new JPanel(new GridBagLayout());
        GridBagUtil.add(ctrlPan,d_addPointBtn,0,0,1,1,0,0,3,0,GridBagConstraints.HORIZONTAL,1.0,0.0,GridBagConstraints.WEST);
        GridBagUtil.add(ctrlPan,d_closePolyBtn,0,1,1,1,0,0,3,0,GridBagConstraints.HORIZONTAL,1.0,0.0,GridBagConstraints.WEST);
        GridBagUtil.add(ctrlPan,d_cancelPolyBtn,0,2,1,1,0,0,0,0,GridBagConstraints.HORIZONTAL,1.0,0.0,GridBagConstraints.WEST);
        
        JPanel   pan = new JPanel(new GridBagLayout());
        GridBagUtil.add(pan,coordPan,0,0,1,1,0,0,0,0,GridBagConstraints.HORIZONTAL,1.0,0.0,GridBagConstraints.WEST);
        GridBagUtil.add(pan,ctrlPan,1,0,1,1,0,0,0,0,GridBagConstraints.HORIZONTAL,1.0,0.0,GridBagConstraints.WEST);
        
        addSection(pan); 
    }    
    /**
     * Button states are refreshed here because a newly assigned builder may already allow closing
     * or cancelling.
     */
    public void setProps(PolyBuilder builder) {
        super.setProps(builder);
        updateClosePolyCtrls();
        updateCancelPolyCtrls();
    }
    public void update(Observable o, Object obj) {
        super.update(o,obj);
        // Only these four builder events change whether closing or cancelling is allowed, so other
        // property changes skip the refresh.
        if (aPropChanged(PolyBuilder.POINT_ADDED,PolyBuilder.COMPLETED,
                PolyBuilder.CANCELLED,PolyBuilder.POINT_REMOVED))   {
            updateClosePolyCtrls();
            updateCancelPolyCtrls();
        }
    }
    
    private void addPoint() 
    {
        // If validation fails, nothing is sent to the builder and the fields keep their values.
        if (!validateData(true,true)) {
            return;
        }
    	UnitDouble	xval = (UnitDouble)d_x.getValue();
    	UnitDouble	yval = (UnitDouble)d_y.getValue();
    	// Each coordinate is converted from the field's own unit to Geometry.LENGTH_UNIT, so the
    	// builder receives plain doubles in one length unit whatever unit was typed.
    	double	x = UnitDouble.convert(xval.getValueNoUnit(),xval.getUnit(),Geometry.LENGTH_UNIT);
    	double	y = UnitDouble.convert(yval.getValueNoUnit(),yval.getUnit(),Geometry.LENGTH_UNIT);
        props().addPoint(new Point2d(x,y));
    }
    
    private void closePoly() {
        if (!validateData(true,true)) {
            return;
        }
        // Validation runs first so a close does not proceed while a field holds an invalid entry.
        props().closePoly(this);    
    }
    
    private void updateClosePolyCtrls() 
    {
        if (d_closePolyBtn != null) {
            d_closePolyBtn.setEnabled(props().canClosePoly());
        }
    }
    private void updateCancelPolyCtrls() 
    {
        if (d_cancelPolyBtn != null) {
            d_cancelPolyBtn.setEnabled(props().canCancelPoly());
        }
    }
    
    private class AddPtCmd implements IPropEditCommand
    {
        public void updateProp(Component source, boolean commit)
        {
            addPoint();
        }
    }
    private class AddPtAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent ev)
        {
            // Reuses the button's command so keyboard and click paths behave identically; the
            // source and commit arguments are not read by AddPtCmd.
            new AddPtCmd().updateProp(NewPolyPanel.this,true);
        }
    }
}
