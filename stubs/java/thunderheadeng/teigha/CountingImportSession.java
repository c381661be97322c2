/* Stand-in for the ODA Teigha CAD SDK (not available): counts the entities imported so far. */
package thunderheadeng.teigha;

public class CountingImportSession extends ImportSessionStub {
    private volatile int d_count;

    public CountingImportSession() {
    }

    @Override
    public void endObj() {
        d_count++;
    }

    public int getCount() {
        return d_count;
    }
}
