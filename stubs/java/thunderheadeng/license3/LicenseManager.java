/* Stand-in for the vendor's thunderheadeng.license3 library (not available): the client of the licence server.
   There is no licence server in this build, so it always refuses: nothing authorises it. */
package thunderheadeng.license3;

import java.util.Set;

import thunderheadeng.util.TeciProps;

public class LicenseManager {
    private final String d_product;
    private final String d_version;

    public LicenseManager(String product, String key, String version, Set<?> features) {
        d_product = product;
        d_version = version;
    }

    /** Would start licensing from the licence folder/server saved in the preferences; always fails here. */
    public boolean startFromPrefs(TeciProps prefs, TeciProps.Prop<String> dirProp, TeciProps.Prop<String> serverProp) {
        return false;
    }

    public boolean isAuthorized() {
        return false;
    }

    public String getDescription() {
        return d_product + " " + d_version + " is not licensed: licensing is not available in this build.";
    }

    public void closeLM() {
    }
}
