/* Stand-in for the vendor's thunderheadeng.license3 library (not available): reminds the user to renew a licence
   about to expire. Only reached when authorised, which this build never is: does nothing. */
package thunderheadeng.license3;

import java.awt.Frame;

public final class LicensePrompt {
    private LicensePrompt() {
    }

    public static void checkRenewPrompt(Frame owner, LicenseManager lm, String product, String url, Object arg,
            Object licenseHook, int warnDays, Object arg2) {
    }
}
