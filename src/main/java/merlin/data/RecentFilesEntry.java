/*
 * Immutable holder for a single file name string.
 */
package merlin.data;

public class RecentFilesEntry {

    public final String fn;



    public RecentFilesEntry(String fn) {
        this.fn = fn;
    }

}
