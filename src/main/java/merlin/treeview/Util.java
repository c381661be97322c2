package merlin.treeview;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.data.MerlinData;

public class Util {

	/**
	 * return the Entry point associated with the object.  Return null if the object is null or
	 * does not have an associated Entry Point
	 * @param obj
	 * @return the object's TVEntrypoint
	 */
	public static TVEntryPoint getEP(Object obj) {
		if (obj == null) {
			return null;
		}
		EntryPoint ep = EntryPointFactory.get(obj);
		return ep != null ? ep.tvEntryPoint : null;
	}

	/**
	 * Return true if the object's parent is selected
	 * @param json
	 * @return true or false
	 */
	public static boolean objectsParentIsSelected(MerlinData md, Object json) {
		TVEntryPoint ep = getEP(json);
		if (ep == null) {
			return false;
		}
		Object obj = ep.getParent(md, json);
		if (obj == null) {
			return false;
		}
		return md.selection.isSelected(obj);
	}

}
