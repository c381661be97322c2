package merlin.mv.displays;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;

/**
 * An interface to the displays we create. They need to be notified of selection events or visibility
 * setting events.
 */
public interface IMerlinDisplay {
	public void setVisible(boolean visible);
	public void setSelected(boolean selected);
	public void update();
	public IDisplayable[] getDisplayObjs();
}
