/* Stand-in for the ODA Teigha CAD SDK (not available): opens a CAD drawing and feeds its entities to import sessions. Only ASCII DXF is read (see DxfReader); DWG is refused with an IOException. */
package thunderheadeng.teigha;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

public class TeighaJni {
    private DxfReader d_dxf;
    private String d_path;
    private volatile boolean d_cancel;

    public TeighaJni() {
    }

    public void openCad(String path) throws IOException {
        File f = new File(path);
        if (!f.isFile())
            throw new IOException("File not found: " + path);
        d_dxf = DxfReader.read(f);
        d_path = path;
    }

    public String getPath() {
        return d_path;
    }

    /** @return the number of objects importCad reports (block contents counted per insert). */
    public int getNumEntities() {
        if (d_dxf == null)
            return 0;
        int n = 0;
        for (DxfReader.Item it : d_dxf.items)
            if (it.kind == DxfReader.Item.OBJ)
                n++;
        return n;
    }

    /** @return the drawing's length unit from its header, or null when it has none. */
    public Unit<?> getDrawingUnit() {
        if (d_dxf == null)
            return null;
        switch (d_dxf.insUnits) {
        case 1: return NonSI.INCH;
        case 2: return NonSI.FOOT;
        case 4: return SI.MILLI(SI.METER);
        case 5: return SI.CENTI(SI.METER);
        case 6: return SI.METER;
        default: return null;
        }
    }

    /**
     * Sends the layers, then every object, to each session in turn.
     *
     * @throws CancellationException after {@link #cancel()}
     */
    public void importCad(IImportSession[] sessions) throws IOException {
        if (d_dxf == null)
            throw new IOException("No drawing is open.");
        d_cancel = false;
        for (Map.Entry<String, Color> l : d_dxf.layers.entrySet())
            for (IImportSession s : sessions)
                s.addLayer(l.getKey(), l.getValue());
        for (DxfReader.Item it : d_dxf.items) {
            if (d_cancel)
                throw new CancellationException("CAD import cancelled");
            for (IImportSession s : sessions) {
                switch (it.kind) {
                case DxfReader.Item.BEGIN_INSERT:
                    s.beginBlockInsert(it.name);
                    break;
                case DxfReader.Item.END_INSERT:
                    s.endBlockInsert();
                    break;
                default:
                    s.beginObj(it.layer, it.name, it.color);
                    s.setMaterial(it.material);
                    for (Point3d[] f : it.faces)
                        s.addFace(f);
                    for (int i = 0; i < it.lines.size(); i++)
                        s.addPolyline(it.lines.get(i), it.closed.get(i));
                    s.endObj();
                    break;
                }
            }
        }
    }

    public void cancel() {
        d_cancel = true;
    }

    public void freeData() {
        d_dxf = null;
    }
}
