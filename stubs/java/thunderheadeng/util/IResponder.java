/* Stand-in for the vendor's thunderheadeng.util library (not available): asks the user to pick one of several options. */
package thunderheadeng.util;

public interface IResponder<T> {
    T getResponse(String title, String message, T defaultOption, T[] options);
}
