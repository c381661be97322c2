/*
 * Sets and reads one property across a collection of composite elements, with undo support.
 * DefProp.set first records undo restore entries for the elements that define the property
 * locally, found by flattenToLocallyDefined, and then sets the value on each element passed in.
 * DefProp.get merges the values of all elements into a single value, NON_UNIFORM or NOT_SUPPORTED.
 * setProperty wraps this for callers and takes the data domain from the objects themselves.
 * Subclasses can override the protected hooks to change how values are stored, read and compared.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.util.theUtil;

public class CompElementActions
{
	public CompElementActions() { }


	public interface IObjectProp<ObjT, PropT>
	{
		public void set(MerlinData data, Collection<? extends ObjT> objs, PropT value);
		public Object get(MerlinData data, Collection<? extends ObjT> objs);
	}


	public static class DefProp<ObjT extends ICompElement, PropT> implements IObjectProp<ObjT, PropT>
	{
		/**
		 * Key passed to getProperty and setProperty on each element.
		 */
		private final Object d_prop;

		public DefProp(Object prop)
		{
			d_prop = prop;
		}

		protected Object getProp()
		{ return d_prop; }

		protected void saveState(MerlinData data, Object prop, Collection<? extends ObjT> objs, PropT value)
		{
			// Undo entries go to the elements that hold the property locally, which may be
			// descendants of objs rather than the objects themselves.
			Undo.insertUndoEntry_propRestore(data, flattenToLocallyDefined(d_prop, objs), d_prop);
		}

		protected void set(MerlinData data, Object prop, ObjT obj, PropT value)
		{
			obj.setProperty(d_prop, value);
		}

		protected Object get(MerlinData data, Object prop, ObjT obj)
		{
			return obj.getProperty(d_prop);
		}

		protected boolean equal(MerlinData data, PropT a, PropT b)
		{
			return theUtil.equal(a, b);
		}


		@Override
		public void set(MerlinData data, Collection<? extends ObjT> objs, PropT value)
		{
			saveState(data, d_prop, objs, value);
			for(ICompElement obj : objs)
				set(data, d_prop, (ObjT)obj, value);
		}

		@Override
		public Object get(MerlinData data, Collection<? extends ObjT> objs)
		{
			// An empty collection gives NOT_SUPPORTED.
			if(objs.isEmpty())
				return ICompElement.NOT_SUPPORTED;
			// Elements that return NOT_SUPPORTED are skipped, and any NON_UNIFORM returns at once;
			// for example, values A, NOT_SUPPORTED, A give A, while A, B give NON_UNIFORM.
			Object result = ICompElement.NOT_SUPPORTED;
			for(ICompElement obj : objs)
			{
				Object value = get(data, d_prop, (ObjT)obj);
				if(value == ICompElement.NON_UNIFORM)
					return ICompElement.NON_UNIFORM;
				if(value != ICompElement.NOT_SUPPORTED)
				{
					if(result == ICompElement.NOT_SUPPORTED)
						result = value;
					else
					{
						if(!equal(data, (PropT)result, (PropT)value))
							return ICompElement.NON_UNIFORM;
					}
				}
			}
			return result;
		}
	}


	/**
	 Collects the elements that define prop locally, descending into the
	 children of those that don't.
	 */
	public static List<ICompElement> flattenToLocallyDefined(Object prop, Collection<? extends ICompElement> objs)
	{
		ArrayList<ICompElement> result = new ArrayList<ICompElement>();
		flattenToLocallyDefined(prop, objs, result);
		return result;
	}

	private static void flattenToLocallyDefined(Object prop, Collection<? extends ICompElement> objs, List<ICompElement> result)
	{
		for(ICompElement obj : objs)
		{
			// An element whose getPropTypes(1) contains prop is kept; otherwise its ICompElement
			// children are searched the same way, recursively.
			if(obj.getPropTypes(1).contains(prop))
				result.add(obj);
			else
				flattenToLocallyDefined(prop, theUtil.filter(obj.getChildren(), ICompElement.class), result);
		}
	}


	public static void setProperty(Object prop, Collection<? extends ICompElement> objs, Object value)
	{
		// The data domain is derived from the objects, so the caller supplies no MerlinData.
		MerlinData data = Composite.getDomain(objs);
		DefProp<ICompElement, Object> action = new DefProp<ICompElement, Object>(prop);
		action.set(data, objs, value);
	}
}
