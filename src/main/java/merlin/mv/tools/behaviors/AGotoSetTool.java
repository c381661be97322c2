/*
 * A picking tool that collects egress objects of one kind into the destinations of a goto action
 * builder. Each left-button release takes the first snapped object under the pointer and passes it
 * to the subclass's add, which updates the builder. A right-button release commits the builder,
 * and BehaviorActionTool.propsChanged then finishes the tool. The snap filter set in the
 * constructor decides what can be picked.
 */
package merlin.mv.tools.behaviors;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import merlin.builders.GotoActionBuilder;
import merlin.data.egress.geom.IEgressComp;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;

public abstract class AGotoSetTool<T extends IEgressComp> extends
        BehaviorActionTool<GotoActionBuilder> {
    
    /**
     * Called once for each left-click that hit a snap; implementations merge obj into the
     * builder's destination set.
     */
    protected abstract void add(T obj);
    
    /**
     * Handler with no state of its own; press, drag and move do nothing, so only the button
     * release acts.
     */
    private static class Func<T extends IEgressComp>
            extends AToolFunction<AGotoSetTool<T>> {

        public Cursor getCursor(AGotoSetTool<T> tool) {
            return null;
        }
        
        public void mouseDragged(AGotoSetTool<T> tool, MouseEvent e) {
        }

        public void mouseMoved(AGotoSetTool<T> tool, MouseEvent e) {
        }

        public void mousePressed(AGotoSetTool<T> tool, MouseEvent e) {
        }

        public void mouseReleased(AGotoSetTool<T> tool, MouseEvent e) {
            if(e.getButton() == MouseEvent.BUTTON1) {
                // Add new object to list
                Collection<IsectInfo> snaps = tool.getP1().snaps;
                // A click with no snapped object under the pointer adds nothing.
                if(!snaps.isEmpty()) {
                    // Get the object
                    IsectInfo info = snaps.iterator().next();
                    // The cast relies on the snap filter set in the constructor letting through
                    // only objects of type T.
                    T obj = (T)info.obj;
                    
                    // Add it to the goto
                    tool.add(obj);
                }
            }
            else if(e.getButton() == MouseEvent.BUTTON3) {
                // Complete the tool
                tool.props().commit(e.getComponent());
            }
        }
    }
    
    public AGotoSetTool(ModelView view, Class<T> cls) {
        super(view, new Func());
        
        // Snapping is limited to faces of instances of cls, so clicks only land on objects the
        // cast in mouseReleased expects.
        setSnapInfo(SnapMode.FILTERED_ONE_PASS,
                new DefaultFilter(cls, GeomType.FACE));
    }
    
    /**
     * Lets a subclass supply its own filter, for example to exclude subtypes that DefaultFilter
     * would accept.
     */
    public AGotoSetTool(ModelView view, IIsectFilter filter) {
        super(view, new Func());
        
        setSnapInfo(SnapMode.FILTERED_ONE_PASS, filter);
    }
}
