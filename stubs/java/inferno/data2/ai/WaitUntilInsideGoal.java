/* Stand-in for the vendor's inferno simulator library (not available): wait until inside one of a set of nodes (elevator arrival). */
package inferno.data2.ai;

import inferno.data2.ANode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WaitUntilInsideGoal implements IGoal {
    private static final long serialVersionUID = 1L;

    private final List<ANode> d_nodes;

    public WaitUntilInsideGoal(List<ANode> nodes) {
        d_nodes = new ArrayList<>(nodes);
    }

    public Collection<ANode> getGoals() {
        return d_nodes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WaitUntilInsideGoal && d_nodes.equals(((WaitUntilInsideGoal) o).d_nodes);
    }

    @Override
    public int hashCode() {
        return d_nodes.hashCode() + 13;
    }
}
