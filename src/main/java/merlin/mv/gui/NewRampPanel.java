/*
 * Sets up the corridor creation panel for ramps, giving the superclass one slope editor plus run,
 * rise and length termination criteria. The slope editor lets the user give the incline either as
 * an angle or as a rise-over-run ratio. It writes only the selected form into the RampBuilder and,
 * when reading back, selects the form the builder reports it is using.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.AbstractButton;

import merlin.Intl;
import merlin.builders.CorridorBuilder;
import merlin.builders.RampBuilder;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

public class NewRampPanel extends NewCorridorPanel<RampBuilder> {
    public NewRampPanel(CorridorBuilder.Mode mode){
        super(mode,
                Arrays.asList(new SlopePanel()),
                Arrays.asList(
                        new RunTerm(),
                        new RiseTerm(),
                        new LengthTerm()));
    }
    
    private static class SlopePanel extends APropEditPanel<RampBuilder> {
        private final guiRadioButton       d_slopeDegBtn = initButton(new guiRadioButton(Intl.intl("Incline Angle:")));
        private final guiRadioButton       d_slopeBtn = initButton(new guiRadioButton(Intl.intl("Incline (rise/run):")));
        /**
         * The angle field starts at 5 degrees and is bounded between -90 and 90 degrees; the ratio
         * field starts at 0.08.
         */
        private final guiUnitDoubleField   d_slopeDeg = initValueField(new MerlinUDF(5.0, DoubleVR.between(-90.0,90.0,false,false),NonSI.DEGREE_ANGLE));
        private final guiDoubleField       d_slope = initValueField(new guiDoubleField(0.08));
            
        public SlopePanel() {
            super(RampBuilder.SLOPE);
            
            // Each radio button is linked to its own value field, tying that field's status to the
            // button.
            LinkStatus.link(d_slopeDegBtn,new Component[] {d_slopeDeg});
            LinkStatus.link(d_slopeBtn,new Component [] {d_slope});
            // The button group makes the two choices exclusive, so only one form is selected at a
            // time.
            new guiButtonGroup(new AbstractButton[] {d_slopeDegBtn,d_slopeBtn});
            
            GridBagHelper gHlpr = new GridBagHelper(this);
            gHlpr.addRow(new Object[] {d_slopeDegBtn,d_slopeDeg});
            gHlpr.addRow(new Object[] {d_slopeBtn,d_slope});
        }

        /**
         * Only the selected form is written. The other field's value is ignored, so one update
         * passes the builder either an angle or a ratio, never both.
         */
        protected void updateToProps(RampBuilder props) {
            if (d_slopeDegBtn.isSelected())  {
                props.setSlopeAngle((UnitDouble)d_slopeDeg.getValue());
            } else {
                props.setSlope((Double)d_slope.getValue());
            }
        }
        
        /**
         * The radio selection follows the builder's stored form, so the panel shows the same mode
         * the builder last used.
         */
        protected void updateFromProps(RampBuilder props) {
            if (props.isUsingSlopeAngle()) {
                d_slopeDegBtn.setSelected(true);
                d_slopeDeg.setValue(props.getSlopeAngle());
            } else {
                d_slopeBtn.setSelected(true);
                d_slope.setValue(props.getSlope());
            }
        }
            
    }
}
