/* Stand-in for the vendor's thunderheadeng.gui library (not available): a data series drawn by Graph. */
package thunderheadeng.gui;

import java.awt.Color;
import java.util.function.IntToDoubleFunction;

public interface ISeries {
    Color getColor();

    IntToDoubleFunction getX();

    IntToDoubleFunction getY();
}
