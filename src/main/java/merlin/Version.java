/*
 * Holds build identification constants and derives the display name from the revision and the
 * JVM's bitness.
 */
package merlin;

import java.util.StringTokenizer;

@SuppressWarnings("nullness")
public class Version {
  public static final String NAME = "Pathfinder";
  public static final String FULL_NAME;
  public static final String BASE_TITLE;
  public static final String BITS = is64Bit() ? "x64" : "x86";
  public static final String REVISION = "2014.2.0818";
  public static final String LM_VERSION = "2014.08";

  static {
    final StringTokenizer st = new StringTokenizer(REVISION, ".");
    assert st.countTokens() >= 2;
    final String major = st.nextToken();
    // For a revision A.B.C on a 64-bit JVM, FULL_NAME becomes NAME, a space, A, then " x64"; on
    // 32-bit the suffix is dropped.
    FULL_NAME = String.format("%s %s%s", NAME, major, is64Bit() ? " x64" : "");
    BASE_TITLE = FULL_NAME;
  }

  public static boolean is64Bit() {
    final String archDataModelProp = System.getProperty("sun.arch.data.model", null);
    if (archDataModelProp == null) {
      // When the data-model property is absent, any "64" in the VM name is taken to mean a 64-bit
      // runtime.
      return System.getProperty("java.vm.name").toLowerCase().indexOf("64") >= 0;
    } else {
      return archDataModelProp.equals("64");
    }
  }
}
