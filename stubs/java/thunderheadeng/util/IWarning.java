/* Stand-in for the vendor's thunderheadeng.util library (not available): one entry of a WarningReport; its columns are named by info types. */
package thunderheadeng.util;

public interface IWarning {
    /** The text of this warning for one info type (a column of the report), or null. */
    String getInfo(String infoType);
}
