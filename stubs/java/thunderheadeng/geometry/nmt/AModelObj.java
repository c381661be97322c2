/* Stand-in for the vendor's thunderheadeng.geometry.nmt library (not available): common base of the model's faces, edges and vertices (group membership). */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;

public abstract class AModelObj implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Ids of the groups this object belongs to (no duplicates). */
    public int[] groups = new int[0];

    public boolean partOfGroup(int g) {
        for (int i : groups) {
            if (i == g)
                return true;
        }
        return false;
    }

    public void addGroup(int g) {
        if (partOfGroup(g))
            return;
        int[] n = java.util.Arrays.copyOf(groups, groups.length + 1);
        n[groups.length] = g;
        groups = n;
    }

    public void addGroups(int[] gs) {
        for (int g : gs)
            addGroup(g);
    }

    public void removeGroups(int[] gs) {
        int n = 0;
        int[] res = new int[groups.length];
        outer:
        for (int g : groups) {
            for (int r : gs) {
                if (r == g)
                    continue outer;
            }
            res[n++] = g;
        }
        if (n != groups.length)
            groups = java.util.Arrays.copyOf(res, n);
    }
}
