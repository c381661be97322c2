/* Stand-in for the vendor's inferno simulator library (not available): leave through one of a set of exit doors (null = any exit). */
package inferno.data2.ai;

import inferno.data2.ANode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class ExitGoal implements IGoal {
    private static final long serialVersionUID = 1L;

    /** The allowed exit doors, or null for any. */
    public final Collection<ANode> nodes;

    public ExitGoal(List<ANode> doors) {
        nodes = doors != null ? new ArrayList<>(doors) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExitGoal && Objects.equals(nodes, ((ExitGoal) o).nodes);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nodes) + 7;
    }
}
