/*
 * Base tool whose lifecycle follows its builder T. Cancelling the tool cancels the builder first.
 * Builder property changes end the tool: CANCELLED ends it through super.cancel, and COMMITTED
 * ends it through finish.
 */
package merlin.mv.tools.behaviors;

import merlin.builders.ABehaviorActionBuilder;
import merlin.builders.GotoActionBuilder;
import merlin.mv.ModelView;
import merlin.mv.tools.MerlinTool;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolFunction;

public class BehaviorActionTool<T extends ABehaviorActionBuilder> extends MerlinTool<T> {
    public BehaviorActionTool(ModelView view) {
        super(view);
    }

    public BehaviorActionTool(ModelView view,
            IToolFunction<? extends CursorTool> func) {
        super(view, func);
    }
    
    @Override
    public void cancel() {
        // cancel builder
        props().cancel();
        
        // Complete tool
        super.cancel();
    }
    
    @Override
    protected void propsChanged(T props, Object arg) {
        // super.cancel is used rather than this.cancel, because the builder is already cancelled
        // and this.cancel would call props().cancel a second time.
        if(props.aPropChanged(GotoActionBuilder.CANCELLED)) {
            // Complete the tool
            super.cancel();
        }
        else if(props.aPropChanged(GotoActionBuilder.COMMITTED)) {
            finish();
        }
    }
}
