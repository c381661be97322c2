/*
 * Panel for the 3D floor extractor, laid out as three sections split by separators: a pick-point
 * location, the extraction parameters (max slope, max head height, gap tolerance), and an Extract
 * button. Setting the pick point also searches the model's geometry locator, under a read lock,
 * for imported geometry at that point. The first hit, or null, is passed to the extractor along
 * with the point. The Extract button is enabled only while the extractor reports it can extract,
 * and is refreshed when the pick point changes.
 */
package merlin.mv.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Predicate;

import javax.swing.JButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.FloorExtractor3D;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.geom.PointGeomFinder;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;

public class FloorExtractor3DPanel extends APropEditPanel<FloorExtractor3D>
{


    private final LocationPanel<FloorExtractor3D> d_locPanel = new LocationPanel<FloorExtractor3D>(6, FloorExtractor3D.PICK_POINT_CHANGED)
    {

        @Override
        protected void updateToProps(FloorExtractor3D fe)
        {
            UnitPoint3D pickUnitPoint = getValue();
            
            MerlinData data = MerlinApp.getApp().getData();
            // The read lock covers the locator search. endRead in the finally block releases it
            // even if the search throws.
            data.beginRead();
            try
            {
                // The search tolerance is 1e-6 in the geometry length unit, so in effect only
                // geometry through the picked point matches.
                final double maxDistance = 1e-6;
                
                // The picked point is converted to the geometry length unit so it matches the
                // tolerance and the locator's coordinates.
                PointGeomFinder<ImportedGeom> pgf = new PointGeomFinder<>(pickUnitPoint.getPoint3dValue(Geometry.LENGTH_UNIT), maxDistance, ImportedGeom.class, new Predicate<ImportedGeom>()
                {

                    @Override
                    public boolean test(ImportedGeom t)
                    {
                        // Geometries for which getOptions(1) is true are left out of the search.
                        return !t.getOptions(1);
                    }
                });
                
                data.geomLocation.getLocator().find(pgf.test, pgf.result, false);
                
                // The first key of the result map is taken. With several matches, which one is
                // chosen depends on the map's iteration order.
                ImportedGeom floorGeom = pgf.getResults().isEmpty() ? null : pgf.getResults().keySet().iterator().next();
                
                // floorGeom is null when no eligible geometry lies within the tolerance.
                fe.setPickPoint(pickUnitPoint, floorGeom);
                
            }
            finally
            {
                data.endRead();
            }
            

        }

        @Override
        protected void updateFromProps(FloorExtractor3D fe)
        {
            setValue(fe.getPickPoint());
        }
    };

    
    
    private final PropPanel d_propPanel = new PropPanel();
    private final ExtractPanel d_extractPnl = new ExtractPanel();

    
    
    public FloorExtractor3DPanel()
    {
        addSection(d_locPanel);

        addSeparator();
        
        addSection(d_propPanel);

        addSeparator();
        
        addSection(d_extractPnl);
        
    }








    private static class ExtractPanel extends APropEditPanel<FloorExtractor3D>
    {



        private final JButton d_extractBtn;





        public ExtractPanel()
        {
            // Refreshes the button's enabled state only when the pick point changes.
            super(FloorExtractor3D.PICK_POINT_CHANGED);
            
            d_extractBtn = initButton(new JButton(Intl.intl("Extract")));
            d_extractBtn.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Runs the extraction on the bound extractor, passing the button as the source
                    // component.
                    props().extractFloor(d_extractBtn);
                }
            });
            
            add(d_extractBtn);
        }




        @Override
        protected void updateFromProps(FloorExtractor3D activeProps)
        {
            d_extractBtn.setEnabled(activeProps.canExtractFloor());
        }

    }









    private static class PropPanel extends APropEditPanel<FloorExtractor3D>
    {
        private final guiUnitDoubleField d_maxSlopeFld;
        private final guiUnitDoubleField d_maxHeadHeight;
        private final guiUnitDoubleField d_gapTolerance;
        
        



        public PropPanel()
        {
            // Refreshes the three fields on gap-tolerance, head-height and slope changes.
            super(FloorExtractor3D.GAP_TOLERANCE, FloorExtractor3D.HEAD_HEIGHT_CHANGED, FloorExtractor3D.SLOPE_CHANGED);
            
            
            // Slope is entered in degrees and bounded between 0 and 90.
            d_maxSlopeFld = initValueField(new MerlinUDF(NonSI.DEGREE_ANGLE, DoubleVR.between(0.0, 90.0, true, false)), true, new IPropEditCommand[0]);
            
            // Head height is entered in meters and must be above zero.
            d_maxHeadHeight = initValueField(new MerlinUDF(SI.METER, DoubleVR.above(0.0, true)), true, new IPropEditCommand[0]);

            d_gapTolerance = initValueField(new MerlinUDF(6, DoubleVR.above(0.0, true)), true, new IPropEditCommand[0]);

            guiLabel slopeLbl = new guiLabel(Intl.intl("Max Slope: "));
            slopeLbl.setToolTipText(Intl.intl("Maximum traversable slope of 3D geometry."));
            
            guiLabel maxHeadHeightLbl = new guiLabel(Intl.intl("Max Head Height:"));
            maxHeadHeightLbl.setToolTipText(Intl.intl("Height at which to cut obstructions from the floor."));
            
            guiLabel gapToleranceLbl = new guiLabel(Intl.intl("Gap Tolerance:"));
            gapToleranceLbl.setToolTipText(Intl.intl("Minimum width of allowable gaps between walls (gaps smaller than this size are closed)."));
            

            GridBagHelper gbh = new GridBagHelper(this);

            gbh.addRow(new Object[] { slopeLbl, d_maxSlopeFld });
            gbh.addRow(new Object[] { maxHeadHeightLbl, d_maxHeadHeight });
            gbh.addRow(new Object[] { gapToleranceLbl, d_gapTolerance });
        }




        @Override
        protected void updateToProps(FloorExtractor3D activeProps)
        {
            // All three values are set between pause and resume, in the order head height, slope,
            // gap tolerance.
            activeProps.pause();
            
            activeProps.setMaxHeadHeight((UnitDouble) d_maxHeadHeight.getValue());
            activeProps.setMaxSlope((UnitDouble) d_maxSlopeFld.getValue());
            activeProps.setGapTolerance((UnitDouble) d_gapTolerance.getValue());
            
            activeProps.resume();
        }




        @Override
        protected void updateFromProps(FloorExtractor3D activeProps)
        {
            // Copies the extractor's current values into the fields. This runs for any of the
            // three change events listed in the constructor.
            d_maxSlopeFld.setValue(activeProps.getMaxSlope());
            d_maxHeadHeight.setValue(activeProps.getMaxHeadHeight());
            d_gapTolerance.setValue(activeProps.getGapTolerance());
        }
    }

}
