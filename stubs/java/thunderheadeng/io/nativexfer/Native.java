/* Stand-in for the vendor's thunderheadeng.io.nativexfer library (not available): the command/result channel to
   the native C++ renderer. There is no native side here: commands are dropped and results read as 0/false/null. */
package thunderheadeng.io.nativexfer;

public class Native {
    public static final Native manager = new Native();

    protected Native() {
    }

    public void execMethod(Class<?> cls, Object target, int methodIndex, Object[] args) {
    }

    public void flush() {
    }

    public void lockWriteBuffer() {
    }

    public void unlockWriteBuffer() {
    }

    public Object read() {
        return null;
    }

    public int readInt() {
        return 0;
    }

    public float readFloat() {
        return 0f;
    }

    public double readDouble() {
        return 0.0;
    }
}
