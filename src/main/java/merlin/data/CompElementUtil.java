/*
 * Builds property editors for an ICompElement, fills them from its properties, lays them out in a
 * grid panel or dialog, and writes edited values back. The expected order is getEditorMap, then
 * loadValues, then showing getEditorPanel or getEditorDialog, then saveData with the same map. The
 * editor kind is chosen from the runtime class of each current property value. Double properties
 * are wrapped in a unitless UnitDouble by loadValues and unwrapped by saveData, so the component
 * keeps seeing plain Doubles.
 */
package merlin.data;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.egress.Floor;
import merlin.geom.Geometry;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IPropEditor;
import thunderheadeng.gui.PropEditors;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.theUtil;

public class CompElementUtil {
	public static Map<Object, IPropEditor> getEditorMap(ICompElement comp) {
		// Selection 0 is passed to the component; the editor for each type is picked from the
		// value it currently returns.
		Set<Object> propTypes = comp.getPropTypes(0);
		Map<Object, IPropEditor> ret = new Hashtable<>();
		for (Object propType : propTypes) {
			Object prop = comp.getProperty(propType);
			String propName = propType.toString();
			IPropEditor pe = null;
			if (prop instanceof UnitDouble) {
				UnitDouble ud = (UnitDouble)prop;
				pe = new PropEditors.UnitDoublePropEditor(propName, new MerlinUDF(ud.getUnit(), UnitDoubleVR.UNBOUNDED));
			} else if (prop instanceof Double) {
				UnitDouble ud = new UnitDouble((Double)prop, Unit.ONE);
				pe = new PropEditors.UnitDoublePropEditor(propName, new MerlinUDF(ud.getUnit(), UnitDoubleVR.UNBOUNDED));
			} else if (prop instanceof String) {
				pe = new PropEditors.StringPropEditor(propName);
			} else if (prop instanceof Point3d) {
				final Unit lengthUnit = Geometry.LENGTH_UNIT;
				pe = new PropEditors.Point3dPropEditor(propName, lengthUnit, MerlinUDF.class);
			} else if (prop instanceof Boolean) {
				pe = new PropEditors.BoolPropEditor(propName);
			} else if (propType == Floor.ZMAX_FILTER) {
				final MerlinUDF udfFromFloor = new MerlinUDF(Geometry.LENGTH_UNIT, DoubleVR.UNBOUNDED);
				udfFromFloor.aliasValue(Floor.NEXT_FLOOR, new String[]{Intl.intl("NEXT_FLOOR")});
				pe = new PropEditors.UnitDoublePropEditor(propName, udfFromFloor);
			} else if (propType == Floor.ZMIN_FILTER) {
				final MerlinUDF udfFromFloor = new MerlinUDF(Geometry.LENGTH_UNIT, DoubleVR.UNBOUNDED);
				udfFromFloor.aliasValue(Floor.CURR_FLOOR, new String[]{Intl.intl("CURR_FLOOR")});
				pe = new PropEditors.UnitDoublePropEditor(propName, udfFromFloor);
			} else { // unknown property type
				// Types with no matching editor are only logged and left out of the map, so later
				// steps never see them.
				System.err.printf("no editor for [%s,%s]\n", propType.toString(), prop);
			}
			if (pe != null) {
				ret.put(propType, pe);
			}
		}
		return ret;
	}

	public static void loadValues(ICompElement comp, Map<Object, IPropEditor> editorMap) {
		for (Object propType : editorMap.keySet()) {
			IPropEditor pe = editorMap.get(propType);
			Object val = comp.getProperty(propType);
			// Doubles need the same unitless wrapping used when getEditorMap built the editor, or
			// the UnitDouble editor could not take the value.
			final boolean convertToUD = val instanceof Double;
			if (convertToUD) {
				// HACK: MerlinUDF requires units, so make one up
				// Since we're converting back later, internal value is the same
				val = new UnitDouble((Double)val, Unit.ONE);
			}

			pe.setValue(val);
		}
	}

	private static final int UP = 0;
	private static final int LEFT = 1;
	private static final int BOTTOM = 2;
	private static final int RIGHT = 3;

	/**
	 * Insets are zero except a 12 gap below every row but the last and right of every component
	 * but a row's last. Example: two editors of two components each give row 0 col 0 bottom 12 and
	 * right 12, and row 1 col 1 zero on all sides.
	 */
	private static int insetFor(int side, boolean isLastEditor, boolean isLastComponent) {
		switch (side) {
			case UP:
				return 0;
			case LEFT:
				return 0;
			case BOTTOM:
				return isLastEditor ? 0 : 12;
			case RIGHT:
				return isLastComponent ? 0 : 12;
			default:
				return 0;
		}
	}

	public static JComponent getEditorPanel(List<IPropEditor> propEditors) {
		guiPanel ret = new guiPanel(new GridBagLayout());
		// Each editor takes one grid row, and each of its components a column whose span comes
		// from getComponentWidth.
		for (int row = 0; row < propEditors.size(); row++) {
			IPropEditor pe = propEditors.get(row);
			boolean isLastEditor = (row == propEditors.size() - 1);
			for (int col = 0; col < pe.getNumComponents(); col++) {
				boolean isLastComp = (col == pe.getNumComponents() - 1);
				GridBagUtil.add(ret, pe.getEditorComponent(col), col, row, pe.getComponentWidth(col), 1, insetFor(UP,
						isLastEditor, isLastComp), insetFor(LEFT, isLastEditor, isLastComp), insetFor(BOTTOM, isLastEditor,
								isLastComp), insetFor(RIGHT, isLastEditor, isLastComp), 0, 0.0, 0.0, GridBagConstraints.WEST);
			}
		}
		GridBagUtil.addGlue(ret);
		return ret;
	}

	public static guiDialog getEditorDialog(JFrame owner, List<IPropEditor> propEditors) {
		final guiDialog dlg = new guiDialog(owner, "Editor", 9);
		Container pane = dlg.getDialogPane();
		pane.setLayout(new BorderLayout());
		pane.add(getEditorPanel(propEditors), BorderLayout.CENTER);
		return dlg;
	}

	public static void saveData(ICompElement comp, Map<Object, IPropEditor> editorMap) {
		for (Object propType : editorMap.keySet()) {
			IPropEditor pe = editorMap.get(propType);
			Object val0 = comp.getProperty(propType);
			Object val1 = pe.getValue();
			// The editor holds a UnitDouble for Double properties (see loadValues), so the plain
			// number is taken back out before comparing.
			if (val0 instanceof Double) {
				val1 = ((UnitDouble)val1).getValueNoUnit();
			}
			// Only changed values are written, so unchanged properties trigger no setProperty
			// call.
			if (!theUtil.equal(val0, val1)) {
				comp.setProperty(propType, val1);
			}
		}
	}
}
