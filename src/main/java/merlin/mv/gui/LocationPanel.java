/*
 * Shows three labelled, unit-aware number fields for editing a 3D point, with conversion to and
 * from `UnitPoint3D`. Every constructor chains into the four-label form, which defaults row
 * spacing to 6 and the labels to localized X, Y and Z. Any additional props are forwarded to
 * `APropEditPanel`. Subclasses supply the `updateFromProps`/`updateToProps` overrides and use
 * `getValue`/`setValue` to move points in and out.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class LocationPanel<T extends MerlinProps> extends APropEditPanel<T>
{
	/**
	 * Field initializers run right after the superclass constructor, so the three fields exist
	 * before the constructor body lays them out.
	 */
	private final guiUnitDoubleField d_x = initValueField(new MerlinUDF(0));
	private final guiUnitDoubleField d_y = initValueField(new MerlinUDF(0));
	private final guiUnitDoubleField d_z = initValueField(new MerlinUDF(0));
	
	
	public LocationPanel()
	{ this(6); }
		
	public LocationPanel(String xLabelTxt, String yLabelTxt, String zLabelTxt, Object ... additionalProps)
	{ this(6, xLabelTxt, yLabelTxt, zLabelTxt, additionalProps); }
	
	public LocationPanel(int rowSpace, Object ... additionalProps)
	{ this(rowSpace, Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z"), additionalProps); }
	
	public LocationPanel(int rowSpace, String xLabelTxt, String yLabelTxt, String zLabelTxt, Object ... additionalProps)
	{
		super(additionalProps);
		
		GridBagHelper gbh = new GridBagHelper(this, false);
		gbh.d_rowSpace = rowSpace;
		gbh.addRow(xLabelTxt + ":", d_x);
		gbh.addRow(yLabelTxt + ":", d_y);
		gbh.addRow(zLabelTxt + ":", d_z);
	}
	
	
	public guiUnitDoubleField getXFld() { return d_x; }
	
	/**
	 * Returns null if any field fails validation; otherwise each field's value is cast to
	 * `UnitDouble` and the three are combined, keeping their own units.
	 */
	public UnitPoint3D getValue()
	{
		if (!validateData(false, false))
			return null;
		UnitDouble x = (UnitDouble)d_x.getValue();
		UnitDouble y = (UnitDouble)d_y.getValue();
		UnitDouble z = (UnitDouble)d_z.getValue();
		UnitPoint3D p = new UnitPoint3D(x, y, z);
		return p;
	}
	
	public void setValue(UnitPoint3D p)
	{
		// see if we need to replace 'p' with a 0.0's
		if (p == null)
			p = new UnitPoint3D(0.0, 0.0, 0.0, SI.METER);
		// update our fields:
		d_x.setValue(p.xu());
		// A null point is shown as the origin in metres, so the fields never hold stale values
		// from an earlier point.
		d_y.setValue(p.yu());
		d_z.setValue(p.zu());
	}
}
