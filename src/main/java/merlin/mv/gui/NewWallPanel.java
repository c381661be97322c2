/*
 * Adds a wall thickness field to the planar geometry creation panel and keeps it in step with the
 * WallSubBuilder's width, which the builder holds as a plain number in metres.
 */
package merlin.mv.gui;

import java.awt.GridBagConstraints;

import merlin.Intl;
import merlin.builders.WallSubBuilder;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

/**
 * Panel for creating walls, with a field for the wall thickness.
 */
public class NewWallPanel extends NewPlanarGeomPanel<WallSubBuilder> {
    private ThicknessPanel  d_tPan;
    
    public NewWallPanel(MerlinData data) {
        super(data,1);
        
        addSeparator();
        add(d_tPan = new ThicknessPanel());
    }
    /**
     * The thickness editor is a separate property panel, so the builder is passed to it as well as
     * to the superclass; otherwise the field would not follow the new builder.
     */
    public void setProps(WallSubBuilder props) {
        super.setProps(props);
        d_tPan.setProps(props);
    }
    
    private class ThicknessPanel extends APropEditPanel<WallSubBuilder> {
        public guiUnitDoubleField	d_thicknessFld;
	
	    public ThicknessPanel() {
	        super(WallSubBuilder.WIDTH);
	        
            guiLabel		tlab = new guiLabel(Intl.intl("Thickness:"));
            d_thicknessFld = initValueField(new MerlinUDF(0.0,SI.METER));

            GridBagUtil.add(this,tlab,0,0,1,1,0,6,0,0,0,0.0,0.0,GridBagConstraints.WEST);
            GridBagUtil.add(this,d_thicknessFld,1,0,1,1,0,6,0,0,0,0.0,0.0,GridBagConstraints.WEST);
	    }

        protected void updateFromProps(WallSubBuilder props) {
            double width = props.getWidth();
            // The stored width is taken as metres and converted to Geometry.LENGTH_UNIT for
            // display, so the field shows the wall in the geometry unit rather than in raw metres.
            UnitDouble ud = new UnitDouble(width,SI.METER).convert(Geometry.LENGTH_UNIT);
            d_thicknessFld.setValue(ud);
            
        }
            
        protected void updateToProps(WallSubBuilder props) {
            // Whatever unit the field shows, the thickness is converted back to metres before it
            // is stored, mirroring updateFromProps; for example, 20 cm is stored as 0.2.
            double	thickness = ((UnitDouble)d_thicknessFld.getValue()).convert(SI.METER).getValueNoUnit();
            ((WallSubBuilder)props()).setWidth(thickness);
        }
        
    }

}
