/* Stand-in for the ODA Teigha CAD SDK (not available): an import session that ignores every call (subclassed to watch progress). */
package thunderheadeng.teigha;

import java.awt.Color;

import javax.vecmath.Point3d;

public class ImportSessionStub implements IImportSession {
    public ImportSessionStub() {
    }

    @Override
    public void addLayer(String name, Color color) {
    }

    @Override
    public void beginBlockInsert(String blockName) {
    }

    @Override
    public void endBlockInsert() {
    }

    @Override
    public void beginObj(String layer, String entityType, Color color) {
    }

    @Override
    public void setMaterial(String name) {
    }

    @Override
    public void addFace(Point3d[] corners) {
    }

    @Override
    public void addPolyline(Point3d[] points, boolean closed) {
    }

    @Override
    public void endObj() {
    }
}
