/*
 * Creates rectangles from two corner points, adding a coordinate row with a Create button below
 * the planar geometry panel of its superclass. Corners set elsewhere reach the fields through
 * update, which copies each point the RectBuilder reports as set into its X and Y fields in
 * metres. Pressing Create reads all four fields, converts them to metres, sets both points on the
 * builder and then asks it to complete the rectangle.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Observable;

import javax.swing.JButton;
import javax.vecmath.Point2d;

import merlin.Intl;
import merlin.builders.ATwoPointBuilder;
import merlin.builders.RectBuilder;
import merlin.data.MerlinData;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;

public class NewRectPanel extends NewPlanarGeomPanel<RectBuilder> {
	
	 /**
	  * Holds the four corner fields that update writes into directly, so it is built in the
	  * constructor before any builder notification can reach update.
	  */
	 private LocationPanel	d_locPan;
	 
	 public NewRectPanel(MerlinData data) {
        super(data,1);
        
        addSeparator();
        add(d_locPan = new LocationPanel());
    }
    
    
    public void update(Observable o, Object obj) {
        super.update(o,obj);
        
        // Each corner is refreshed on its own, so when only the first point is set the second pair
        // of fields keeps its previous values.
        if (props().aPropChanged(ATwoPointBuilder.P1_SET)) {
            Point2d   p1 = props().getP1();
            // A null point means the corner is not set yet, so the fields keep what they showed.
            if (p1 != null) {
                d_locPan.d_x1.setValue(new UnitDouble(p1.x,SI.METER));
                d_locPan.d_y1.setValue(new UnitDouble(p1.y,SI.METER));
            }
        }
        if (props().aPropChanged(ATwoPointBuilder.P2_SET)) {
            Point2d   p2 = props().getP2();
            if (p2 != null) {
                d_locPan.d_x2.setValue(new UnitDouble(p2.x,SI.METER));
                d_locPan.d_y2.setValue(new UnitDouble(p2.y,SI.METER));
            }
        }
    }
    	
    private class LocationPanel extends guiPanel {
        /**
         * Fields start at 0 m, so pressing Create with untouched fields passes (0,0) for both
         * corners to the builder.
         */
        private MerlinUDF        d_x1 = new MerlinUDF(0.0,SI.METER);
        private MerlinUDF        d_y1 = new MerlinUDF(0.0,SI.METER);
        private MerlinUDF        d_x2 = new MerlinUDF(0.0,SI.METER);
        private MerlinUDF        d_y2 = new MerlinUDF(0.0,SI.METER);
        private JButton         d_createBtn;
        
        public LocationPanel() {
            super(new GridBagLayout());
            
            d_createBtn = (JButton)initButton(new JButton(Intl.intl("Create")),new IPropEditCommand() {
                public void updateProp(Component source,boolean committ){
                    // Each value is converted to metres whatever unit was typed, matching the
                    // metre values that update writes back; for example, 300 cm becomes 3.0.
                    double   x1 = ((UnitDouble)d_x1.getValue()).convert(SI.METER).getValueNoUnit();
                    double   y1 = ((UnitDouble)d_y1.getValue()).convert(SI.METER).getValueNoUnit();
                    double   x2 = ((UnitDouble)d_x2.getValue()).convert(SI.METER).getValueNoUnit();
                    double   y2 = ((UnitDouble)d_y2.getValue()).convert(SI.METER).getValueNoUnit();
                    // Both corners are set before complete is called, so the builder holds both
                    // points when it is asked to finish the rectangle.
                    props().setP1(new Point2d(x1,y1),true);
                    props().setP2(new Point2d(x2,y2),true);
                    props().complete(source);
                }
            });  
        
            guiLabel     lab_x1 = new guiLabel(Intl.intl("X1:"));
            guiLabel     lab_y1 = new guiLabel(Intl.intl("Y1:"));
            guiLabel     lab_x2 = new guiLabel(Intl.intl("X2:"));
            guiLabel     lab_y2 = new guiLabel(Intl.intl("Y2:"));
            guiPanel      pan = new guiPanel();
            pan.setLayout(new GridBagLayout());
            // Row 0 holds X1 and Y1 and row 1 holds X2 and Y2, each label followed by its field;
            // this grid goes in column 1 of the outer panel and the Create button in column 2.
            GridBagUtil.add(pan,lab_x1,0,0,1,1,0,6,0,0,0,0.0,0.0,GridBagConstraints.WEST);
            GridBagUtil.add(pan,d_x1,1,0,1,1,0,6,0,0,0,0,0,GridBagConstraints.WEST);
            GridBagUtil.add(pan,lab_y1,2,0,1,1,0,12,0,0,0,0,0,GridBagConstraints.WEST);
            GridBagUtil.add(pan,d_y1,3,0,1,1,0,6,0,0,0,0,0,GridBagConstraints.WEST);
            GridBagUtil.add(pan,lab_x2,0,1,1,1,6,6,0,0,0,0,0,GridBagConstraints.WEST);
            GridBagUtil.add(pan,d_x2,1,1,1,1,6,6,0,0,0,0,0,GridBagConstraints.WEST);
            GridBagUtil.add(pan,lab_y2,2,1,1,1,6,12,0,0,0,0,0,GridBagConstraints.WEST);
            GridBagUtil.add(pan,d_y2,3,1,1,1,6,6,0,0,0,0,0,GridBagConstraints.WEST);
            GridBagUtil.add(this,pan,1,0,1,1,0,6,0,0,0,0,0,GridBagConstraints.WEST);
            GridBagUtil.add(this,d_createBtn,2,0,1,1,0,6,0,0,0,0,0,GridBagConstraints.WEST);
        }
    }
}
