/*
 * Turns occupant-area list entries into text. Both nested renderers cast each value to IOccArea,
 * build a label, and pass it to the default renderer in place of the object. A null entry shows as
 * empty text. One renderer appends the area figure labelled with the occupant-density unit; the
 * other shows the name alone.
 */
package merlin.util;

import java.awt.Component;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.MerlinApp;
import merlin.data.egress.agents.IOccArea;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;

public class OccAreaListCellRenderer extends DefaultListCellRenderer {
	public static class RendWithPreview extends DefaultListCellRenderer {
		private MerlinApp d_app;
		public RendWithPreview(MerlinApp app) {
			d_app = app;
		}
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			// The value must be an IOccArea or null; any other type throws ClassCastException.
			IOccArea a = (IOccArea) value;
			String name = "";
			if (a != null) {
				name = a.getName();
				UnitDouble displayArea = a.getArea();
				UnitSystem sys = d_app.getUnitSystem();

				// Scale to display units
				double area = displayArea.getValue(sys.getUnit(4));

				// Convert to density units
				UnitDouble dens = new UnitDouble(area, sys.getOccDensity());

				// Shows at least one and at most two decimals, e.g. 2 becomes "2.0" and 2.456
				// becomes "2.46".
				NumberFormat myFmtDens = new DecimalFormat("0.0#");

				name = a.getName();
				// An infinite area leaves the label as the bare name.
				if (!Double.isInfinite(area)) {
					name += " - " + myFmtDens.format(dens.getValueNoUnit()) + " "
							+ dens.getUnit().toString();
				}
			}
			return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
		}
	}
	public static class RendNoPreview extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			IOccArea a = (IOccArea) value;
			String name = a != null ? a.getName() : "";
			return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
		}
	}
}
