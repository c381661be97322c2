/* Stand-in for the vendor's thunderheadeng.util library (not available): a warning with a message and a suggested action. */
package thunderheadeng.util;

import java.io.Serializable;

public class Warning implements IWarning, Serializable {
    private static final long serialVersionUID = 1L;

    public static final String INFO_MESSAGE = "message";
    public static final String INFO_SUGGESTION = "suggestion";

    private final String d_message;
    private final String d_suggestion;

    public Warning(String message, String suggestion) {
        d_message = message;
        d_suggestion = suggestion;
    }

    public static String[] getWarningInfoTypes() {
        return new String[] { INFO_MESSAGE, INFO_SUGGESTION };
    }

    public static String[] getWarningInfoDescriptions() {
        return new String[] { "Warning", "Suggestion" };
    }

    public String getMessage() {
        return d_message;
    }

    public String getSuggestion() {
        return d_suggestion;
    }

    @Override
    public String getInfo(String infoType) {
        if (INFO_MESSAGE.equals(infoType)) {
            return d_message;
        }
        if (INFO_SUGGESTION.equals(infoType)) {
            return d_suggestion;
        }
        return null;
    }

    @Override
    public String toString() {
        return d_suggestion == null || d_suggestion.isEmpty() ? d_message : d_message + " (" + d_suggestion + ")";
    }
}
