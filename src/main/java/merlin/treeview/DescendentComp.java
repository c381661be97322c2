package merlin.treeview;

import java.util.Comparator;

import javax.swing.tree.TreePath;

public class DescendentComp implements Comparator<TreePath>{
    private final boolean d_forward;
    
    public DescendentComp() {
        this(true);
    }
    
    public DescendentComp(boolean forward) {
        d_forward = forward;
    }
    
    public int compare(TreePath a, TreePath b) {
        // If they are equal, we should return an equal comparison
        boolean eq = a.equals(b);
        if (eq)
            return 0;
        
        // Set up forward or backward result
        int forward = d_forward ? 1 : -1;
        
        // Order ancestors before descendants, reversed when not forward
        if(b.isDescendant(a))
            return forward;
        
        if(a.isDescendant(b))
            return -forward;
        
        // If neither are sub-paths of each other
        return 0;
    }
}
