/*
 * Sets up the corridor creation panel for stairs, with a tread rise and run editor and four
 * termination criteria, one of which is a step count defined here. The step count criterion is
 * saved together with the builder's tread rise at that moment, expressed in the geometry length
 * unit. The saved criterion therefore carries whatever rise the builder holds when save runs, not
 * only the count.
 */
package merlin.mv.gui;

import java.util.Arrays;

import merlin.Intl;
import merlin.builders.CorridorBuilder;
import merlin.builders.StairBuilder;
import merlin.builders.StairUtil;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/**
 * Panel used to create a new stair, with tread rise/run fields and the
 * criteria (step count, run, rise or length) that terminate the stair.
 */
public class NewStairPanel extends NewCorridorPanel<StairBuilder>
{
    public NewStairPanel(CorridorBuilder.Mode mode)
    {
        super(mode,
                Arrays.asList(new RiseRunPanel()),
                Arrays.asList(
                        new StepTerm(),
                        new RunTerm(),
                        new RiseTerm(),
                        new LengthTerm()));
    }
    
    private static class StepTerm extends ATermInfo<StairUtil.StepCountTermCrit,guiDoubleField> {
        public StepTerm() {
            // Defaults to 17 steps and only accepts values above zero; the count is held as a
            // double.
            super(StairUtil.StepCountTermCrit.class,new guiDoubleField(17.0,DoubleVR.above(0.0,false)),Intl.intl("Step Count:"));
            getComponent().setColumns(6);
        }
        public void load(StairUtil.StepCountTermCrit crit) {
            getComponent().setValue(crit.d_numSteps);
        }
        /**
         * The panel's builder is cast to StairBuilder for its tread rise. For example, 17 steps
         * with a 7 in rise gives a criterion holding 17 and 7 in converted to
         * Geometry.LENGTH_UNIT.
         */
        public StairUtil.StepCountTermCrit save(NewCorridorPanel panel) {
            return new StairUtil.StepCountTermCrit(
                           (Double)getComponent().getValue(),
                           ((StairBuilder)panel.props()).getTreadRise().getValue(Geometry.LENGTH_UNIT)
                    );
        }
    }
    
    private static class RiseRunPanel extends APropEditPanel<StairBuilder> {
        /**
         * Defaults are a 7 in rise and an 11 in run; the panel responds to both the rise and the
         * run change events.
         */
        private final guiUnitDoubleField d_rise = initValueField(new MerlinUDF(7.0,NonSI.INCH));
        private final guiUnitDoubleField d_run = initValueField(new MerlinUDF(11.0,NonSI.INCH));
            
        public RiseRunPanel() {
            super(StairBuilder.TRISE_CHANGED,StairBuilder.TRUN_CHANGED);
            
            GridBagHelper gHlpr = new GridBagHelper(this);
            gHlpr.addRow(new Object[] {Intl.intl("Tread Rise:"),d_rise});
            gHlpr.addRow(new Object[] {Intl.intl("Tread Run:"),d_run});
        }
        
        protected void updateToProps(StairBuilder props) {
            // pause all changes untill the props both have been updated.
            props.pause();
            // Both setters must stay between pause and resume, so the builder applies the rise and
            // run as one pair before it resumes.
            props.setTreadRise((UnitDouble)d_rise.getValue());
            props.setTreadRun((UnitDouble)d_run.getValue());
            props.resume();
        }
        
        protected void updateFromProps(StairBuilder props) {
            d_rise.setValue(props.getTreadRise());
            d_run.setValue(props.getTreadRun());
        }
    }
}
