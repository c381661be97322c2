/*
 * Groups camera elements into a composite tree that keeps only CameraList, Camera and CameraTour
 * children; sub-groups it creates are CameraLists, so they apply the same filter.
 */
package merlin.data.camera;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

public class CameraList extends Composite<ICameraObj>
{
    static final long serialVersionUID = 1L;

	private static final Predicate<ICompElement> s_filter =
		new TypeFilter(CameraList.class, Camera.class, CameraTour.class);

	public CameraList(String name) {super(name);}

	@Override
	public Predicate<ICompElement> getFilter()
	{
		return s_filter;
	}

	@Override
	public Composite newGroup(String name)
	{
		return new CameraList(name);
	}

	@Override
	public void add(ICompElement elem)
	{
		// Rejected elements are dropped silently, without an exception.
		if(!getFilter().test(elem)) return;
		super.add(elem);
	}

	
}
