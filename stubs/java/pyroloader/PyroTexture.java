/* Stand-in for the vendor's PyroSim loader library (not available): a texture image reference. */
package pyroloader;

public class PyroTexture {
    /** Absolute image file name. */
    public String filename;
    /** Image bytes, or null to load the file from disk. */
    public byte[] data;

    public PyroTexture(String filename, byte[] data) {
        this.filename = filename;
        this.data = data;
    }
}
