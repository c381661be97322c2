package merlin.mv.displays;

/**
 * A display associated with a set of properties that can be set.
 */
public interface IPropsDisplay<PropType> {
	public void setProps(PropType props);
	public IMerlinDisplay getDisplay();
}
