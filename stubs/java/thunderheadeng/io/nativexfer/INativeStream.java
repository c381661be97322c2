/* Stand-in for the vendor's thunderheadeng.io.nativexfer library (not available): what a mirrored object
   writes its state to. */
package thunderheadeng.io.nativexfer;

public interface INativeStream {
    void writeFloats(float[] v);

    void writeFloat(float v);

    void writeBooleans(boolean[] v);

    void writeBoolean(boolean v);

    void writeLong(long v);

    void writeString(String v);
}
