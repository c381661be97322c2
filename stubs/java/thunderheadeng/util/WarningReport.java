/* Stand-in for the vendor's thunderheadeng.util library (not available): a list of warnings with named info columns, shown by gui.WarningDlg. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WarningReport<T extends IWarning> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Class<T> d_type;
    private final String[] d_infoTypes;
    private final String[] d_infoDescriptions;
    private final int d_flags;
    private final List<T> d_warnings = new ArrayList<>();

    public WarningReport(Class<T> type, String[] infoTypes, String[] infoDescriptions, int flags) {
        d_type = type;
        d_infoTypes = infoTypes.clone();
        d_infoDescriptions = infoDescriptions.clone();
        d_flags = flags;
    }

    public synchronized void addWarning(T w) {
        d_warnings.add(w);
    }

    public synchronized boolean isEmpty() {
        return d_warnings.isEmpty();
    }

    public synchronized int size() {
        return d_warnings.size();
    }

    public synchronized List<T> getWarnings() {
        return Collections.unmodifiableList(new ArrayList<>(d_warnings));
    }

    public Class<T> getType() {
        return d_type;
    }

    /** Column ids, as passed to IWarning.getInfo. */
    public String[] getInfoTypes() {
        return d_infoTypes.clone();
    }

    /** Column headers. */
    public String[] getInfoDescriptions() {
        return d_infoDescriptions.clone();
    }

    public int getFlags() {
        return d_flags;
    }
}
