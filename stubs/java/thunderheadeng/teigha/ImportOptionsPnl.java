/* Stand-in for the ODA Teigha CAD SDK (not available): the import settings panel (the drawing's length unit). */
package thunderheadeng.teigha;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;

public class ImportOptionsPnl extends JPanel {
    private static final long serialVersionUID = 1L;

    private static final String[] s_names = { "Meters (m)", "Centimeters (cm)", "Millimeters (mm)", "Feet (ft)",
            "Inches (in)" };

    private final Unit<?>[] d_units = { SI.METER, SI.CENTI(SI.METER), SI.MILLI(SI.METER), NonSI.FOOT, NonSI.INCH };
    private final JComboBox<String> d_unitBox = new JComboBox<>(s_names);

    /**
     * @param lengthUnit the editor's length unit, the default when the drawing names none
     * @param showFile whether to show the file name and entity count
     */
    public ImportOptionsPnl(IUnitSrc lengthUnit, boolean showFile, String filePath, TeighaJni teigha) {
        super(new GridBagLayout());
        Unit<?> def = teigha != null ? teigha.getDrawingUnit() : null;
        if (def == null && lengthUnit != null)
            def = lengthUnit.getUnit();
        int sel = 0;
        for (int i = 0; i < d_units.length; i++)
            if (d_units[i].equals(def))
                sel = i;
        d_unitBox.setSelectedIndex(sel);

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 0;
        if (showFile && filePath != null) {
            c.gridx = 0;
            add(new JLabel("File:"), c);
            c.gridx = 1;
            add(new JLabel(new File(filePath).getName()), c);
            c.gridy++;
            if (teigha != null) {
                c.gridx = 0;
                add(new JLabel("Entities:"), c);
                c.gridx = 1;
                add(new JLabel(Integer.toString(teigha.getNumEntities())), c);
                c.gridy++;
            }
        }
        c.gridx = 0;
        add(new JLabel("Drawing units:"), c);
        c.gridx = 1;
        c.weightx = 1;
        add(d_unitBox, c);
    }

    /** @return the chosen length unit of the drawing. */
    public Unit<?> getLengthUnit() {
        return d_units[Math.max(0, d_unitBox.getSelectedIndex())];
    }
}
