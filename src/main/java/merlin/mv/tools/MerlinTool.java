/*
 * Base for tools driven by a MerlinProps object held through MerlinProps.WeakRef. setProps fires
 * propsChanged(props) only when the reference actually changes, and update forwards observer
 * notices to propsChanged(props, arg).
 */
package merlin.mv.tools;

import java.util.Observable;
import java.util.Observer;

import merlin.mv.ModelView;
import merlin.util.MerlinProps;

import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;

public class MerlinTool<PropType extends MerlinProps> extends AMerlinTool
                                                      implements Observer {
	protected void propsChanged(PropType props) {
	}
	
	protected void propsChanged(PropType props, Object arg) {
	}
	
	private final MerlinProps.WeakRef<PropType> d_props;
	
	@SuppressWarnings("unchecked")
	public MerlinTool(ModelView mv) {
		this(mv, null);
	}
	
	@SuppressWarnings("unchecked")
	public MerlinTool(ModelView mv,
	                  IToolFunction<? extends CursorTool> def) {
		super(mv, def);
		// Built after super(), so props() may run during the superclass constructor while this is
		// still null, hence the null check there.
		d_props = new MerlinProps.WeakRef<PropType>(this);
		
		setSnapInfo(SnapMode.ANY, null);
	}
	
	public void setProps(PropType props) {
		if (d_props.set(props))
			propsChanged(props);
	}

	public void update(Observable o,
	                   Object obj) {
		@SuppressWarnings("unchecked")
		PropType t = (PropType)o;
		propsChanged(t, obj);
	}
	
	public PropType props() {
		return d_props != null ? d_props.val() : null;
	}
	
	protected boolean isOrthoView() {
		return getView().getCamera() instanceof OrthoCamera;
	}
}
