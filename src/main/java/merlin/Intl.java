package merlin;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utilities to internationalize.
 */
public class Intl {
  static private final ResourceBundle localBndl;

  static {
    ResourceBundle bndl = null;
    try {
      bndl = ResourceBundle.getBundle("merlin.MerlinIntl");
    } catch (final MissingResourceException e) {
      if (!Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
        System.err.println("[4189] "+e.getMessage());
      }
    }
    localBndl = bndl;
  }

  /**
   * Return the local translation of the source language string.
   * @param srcLangString A source language string.
   * @return The local translation of <code>srcLangString</code>;
   * <code>srcLangString</code> unchanged if there is no local
   * translation.
   */
  static public String intl(final String srcLangString) {
    if (localBndl == null) return srcLangString;
    try {
      return localBndl.getString(srcLangString);
    } catch (final MissingResourceException e) {
      return srcLangString;
    }
  }
}
