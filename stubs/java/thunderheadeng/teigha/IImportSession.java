/* Stand-in for the ODA Teigha CAD SDK (not available): receives the drawing's layers and entities from TeighaJni.importCad. Coordinates are in drawing units. */
package thunderheadeng.teigha;

import java.awt.Color;

import javax.vecmath.Point3d;

public interface IImportSession {
    /** Called first, once per layer of the drawing's layer table (in table order). */
    void addLayer(String name, Color color);

    void beginBlockInsert(String blockName);

    void endBlockInsert();

    /** Starts an entity; the geometry calls that follow belong to it. */
    void beginObj(String layer, String entityType, Color color);

    /** The drawing material of the entity's faces (null = none); called after beginObj. */
    void setMaterial(String name);

    /** A triangle or quad (3 or 4 corners). */
    void addFace(Point3d[] corners);

    void addPolyline(Point3d[] points, boolean closed);

    void endObj();
}
