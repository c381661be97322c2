package merlin.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.vecmath.Point3d;

import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.geom.Geometry;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Helpful Merlin functionality.
 */
public class MerlinUtil extends theUtil {

	public static class CompositeFilter<T> implements Predicate<T> {
		public static final CompositeFilter INSTANCE = new CompositeFilter();
		@Override
		public boolean test(T obj) {
			return !(obj instanceof Composite);
		}
	}

	// 100x200 blank image for use when no 3d model is present
	public static Image DEFAULT_OCCMODEL_IMAGE = new BufferedImage(100, 200, BufferedImage.TYPE_INT_ARGB);

	// Maintain a little cache dealie of this jazz
	public static Map<String, Image> PREVIEW_CACHE = new Hashtable<String, Image>();

	public static UnitPoint3D getUPoint3D(Point3d pt) {
		Unit nativeUnit = Geometry.LENGTH_UNIT;
		Unit displayUnit = MerlinApp.getApp().getUnitSystem().getLength();

		return UnitPoint3D.convert(pt, nativeUnit, displayUnit);
	}

	/**
	 * Converts the value from its unit to the display unit and formats it
	 * @param val
	 * @param simUnit
	 * @param displayUnit
	 */
	public static String format(double val, Unit simUnit, Unit displayUnit) {
		return Global.format(
				UnitDouble.convert(val, simUnit, displayUnit),
				displayUnit);
	}

	/**
	 * Converts the value from its unit to the display unit and formats it
	 * @param val
	 * @param simUnit
	 * @param displayUnit
	 */
	public static String format(double val, Unit simUnit, IUnitSrc displayUnit) {
		return format(val, simUnit, displayUnit.getUnit());
	}

	/**
	 * Converts the value from its unit to the display unit and formats it
	 * @param val
	 * @param simUnit
	 * @param displayUnit - is interpreted from the app's unit system
	 */
	public static String format(double val, Unit simUnit, int displayUnit) {

		return format(val, simUnit, MerlinApp.getApp().getUnitSystem().getUnit(displayUnit));
	}

	/**
	 * Converts the value from its unit to the display unit and formats it
	 * @param duint
	 * @param displayUnit
	 */
	public static String format(UnitDouble duint, Unit displayUnit) {
		return format(
				duint.getValueNoUnit(), duint.getUnit(), displayUnit);
	}

	/**
	 * Converts the value from its unit to the display unit and formats it
	 * @param duint
	 * @param displayUnit
	 */
	public static String format(UnitDouble duint, IUnitSrc displayUnit) {
		return format(
				duint.getValueNoUnit(), duint.getUnit(), displayUnit.getUnit());
	}

	/**
	 * Converts the value from its unit to the display unit and formats it
	 * @param duint
	 * @param displayUnit - is interpreted from the app's unit system
	 */
	public static String format(UnitDouble duint, int displayUnit) {
		return format(duint.getValueNoUnit(), duint.getUnit(), displayUnit);
	}

	/**
	 *
	 * @return The folder that houses all of the md5 models
	 * @throws Exception
	 */
	private static File getMD5Folder() throws Exception {
		MerlinApp app = MerlinApp.getApp();
		File root = new File(app.getInstallDir());
		File lib = new File(root, "lib");
		File models = new File(lib, "models");
		File md5 = new File(models, "md5");
		return md5;
	}

	/**
	 *
	 * @return A preselected list of default 3d model names
	 */
	public static Collection<String> getDefault3dModels() {
		// No application running
		if (Application.getApp() == null) {
			return Collections.EMPTY_LIST;
		}
		Collection<String> tmp = get3dModelChoices();
		tmp.remove("Mannequin");
		tmp.remove("CWom0028");
		tmp.remove("CWom0029");
		tmp.remove("CMan0026");
		tmp.remove("CMan0027");
		tmp.remove("CMan0028");
		Iterator<String> allChoices = tmp.iterator();
		while (allChoices.hasNext()) {
			String curName = allChoices.next();
			if (curName.startsWith("CBoy")
					|| curName.startsWith("CGirl")
					|| curName.startsWith("Policeman")
					|| curName.startsWith("WMan")
					|| curName.startsWith("WWom")
					|| curName.startsWith("Paramedic")
					|| curName.startsWith("AR")) {
				allChoices.remove();
			}
		}
		return tmp;
	}

	/**
	 *
	 * @return The set of all possible 3d model choices. Tries to eliminate
	 *         any directories inside MD5 that don't actually have a model
	 *         within them
	 */
	public static Collection<String> get3dModelChoices() {
		try {
			File md5 = getMD5Folder();
			File[] contents = md5.listFiles();
			List<File> candidateDirs = new ArrayList<File>();
			for (File f : contents) {
				if (f.isDirectory()) {
					candidateDirs.add(f);
				}
			}

			Collection<String> outNames = new TreeSet<String>();
			Iterator<File> checkDir = candidateDirs.iterator();
			while (checkDir.hasNext()) {
				File curDir = checkDir.next();
				File prevGraphic = new File(curDir, "preview.png");
				if (prevGraphic.exists()) {
					outNames.add(curDir.getName());
				}
			}
			return outNames;
		}
		catch (Exception e) {
			e.printStackTrace();
			return Collections.emptySet();
		}
	}

	/**
	 *
	 * @param choice - the name of the model
	 * @return - the model's preview image, or a blank image if none can be read
	 */
	public static Image get3dModelPreviewImage(String choice) {
		if (!PREVIEW_CACHE.containsKey(choice)) {
			try {
				File md5 = getMD5Folder();
				File desiredFolder = new File(md5, choice);
				BufferedImage img = ImageIO.read(new File(desiredFolder, "preview.png"));
				PREVIEW_CACHE.put(choice, img != null ? img : DEFAULT_OCCMODEL_IMAGE);
			}
			catch (Exception e) {
				e.printStackTrace();
				PREVIEW_CACHE.put(choice, DEFAULT_OCCMODEL_IMAGE);
			}
		}
		return PREVIEW_CACHE.get(choice);
	}

	/**
	 * Traverses the connectivity graph of our egress network to validate whether
	 * two objects are connected via some route.
	 * @param src the starting place
	 * @param tag the object in question
	 * @return true if the source and tag are connected, false otherwise
	 */
	public static boolean areConnected(IEgressObj src, IEgressObj tag) {
		if (src == tag)
			return true;
		Set<IEgressObj> checked = new IdentityHashSet<IEgressObj>();
		Deque<IEgressObj> activeSet = new ArrayDeque<IEgressObj>();
		activeSet.push(src);
		checked.add(src);
		while (!activeSet.isEmpty()) {
			IEgressObj obj = activeSet.pop();
			Iterator<? extends IEgressObj> objConn = obj.getConnections().iterator();
			while (objConn.hasNext()) {
				IEgressObj newConn = objConn.next();
				if (newConn == tag)
					return true;
				if (checked.add(newConn)) {
					activeSet.push(newConn);
				}
			}
		}
		return false;
	}

	/**
	 * Gets an object's name.
	 * @param obj - object whose name you'd like
	 * @return - the name of the object
	 */
	public static String getName(IMerlinObj obj) {
		MerlinApp app = MerlinApp.getApp();
		return EntryPointFactory.get(obj).tvEntryPoint.getName(app.getData(), obj);
	}

	/**
	 * @param parents - the set of parents to flatten
	 * @param newType - the set of types to keep. The elements of the resultant
	 * 			flattened collection will be instances of this type.
	 * 			For example: flatten(root, ISpace)
	 * @return - a collection of the elements
	 */
	public static <T> Collection<T> flatten(Collection<? extends IMerlinObj> parents, Class<T> newType) {
		return new DeepCollection<T>(parents, newType, Filters.<T> acceptAll());
	}

	/**
	 * @param parents - the set of parents to flatten
	 * @param newType - the set of types to keep. The elements of the resultant
	 * 			flattened collection will be instances of this type.
	 * @param filter - the filter to apply before adding types
	 * @return - a collection of the filtered elements
	 */
	public static <T> Collection<T> flatten(Collection<? extends IMerlinObj> parents, Class<T> newType,
			Predicate<T> filter) {
		return new DeepCollection<T>(parents, newType, filter);
	}

	/**
	 * Flattens a collection, but only keeps the leaves of each hierarchy
	 * @param comps - the collection to flatten
	 * @return - the flattened collection of leaf objects
	 */
	public static Collection<ICompElement> flattenComposites(
			Collection<? extends IMerlinObj> comps) {
		return flatten(comps, ICompElement.class,
				CompositeFilter.INSTANCE);
	}

	/**
	 * Utility to quickly check if a bitvector contains a set of flags
	 * @param bitset
	 * @param flags
	 */
	public static boolean test(int bitset, int flags) {
		return (bitset & flags) == flags;
	}

	/**
	 * Iterates over the flattened tree, does not suffer from copies but instead returns elements
	 * as they appear in the hierarchy, which is a bit dangerous, but O(depth) extra memory is
	 * minimal. If elements do something crazy like move themselves while this collection is
	 * iterated over, exceptions will be thrown... maybe.
	 * @param <T>
	 */
	private static class DeepIterator<T> implements Iterator<T> {

		private final Class<T> d_typeFilter;
		private final Predicate<T> d_filter;
		private final Stack<Iterator<? extends IMerlinObj>> d_iteratorStack;
		private T d_nextObj;

		public DeepIterator(Collection<? extends IMerlinObj> objs, Class<T> typeFilter, Predicate<T> filter) {
			d_typeFilter = typeFilter;
			d_filter = filter;
			d_iteratorStack = new Stack<Iterator<? extends IMerlinObj>>();
			d_iteratorStack.push(objs.iterator());
			prefetchNext();
		}

		private void prefetchNext() {
			while (!d_iteratorStack.isEmpty()) {
				Iterator<? extends IMerlinObj> curIter = d_iteratorStack
						.peek();
				boolean foundValidObject = false;
				while (curIter.hasNext()) {
					IMerlinObj nextSubObj = curIter.next();
					foundValidObject = (d_typeFilter.isInstance(nextSubObj)
							&& d_filter.test(d_typeFilter.cast(nextSubObj)));
					if (foundValidObject) {
						d_nextObj = d_typeFilter.cast(nextSubObj);
					}

					Collection<? extends IMerlinObj> subChildren = nextSubObj.getChildren();
					if (!subChildren.isEmpty()) {
						curIter = subChildren.iterator();
						d_iteratorStack.push(curIter);
					}

					if (foundValidObject) {
						return;
					}
				}
				d_iteratorStack.pop();
			}
		}

		public boolean hasNext() {
			return !d_iteratorStack.isEmpty();
		}

		public T next() {
			T tmp = d_nextObj;
			prefetchNext();
			return tmp;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Creates a deep view of the object group and returns all elements of the desired type
	 * that are acceptable. The recommended type to ask for is IMerlinObj as that is the true
	 * root type of all objects in Merlin.
	 * Please note, this collection will query the object set again
	 * each time it is iterated over. Do not over call size in loops over large collections.
	 * @param <T> the desired element type
	 */
	public static class DeepCollection<T> extends AbstractCollection<T> {

		private final Collection<? extends IMerlinObj> d_objs;

		private final Class<T> d_typeFilter;
		private final Predicate<T> d_filter;
		private int d_size = -1;

		public DeepCollection(IMerlinObj root, Class<T> typeFilter, Predicate<T> filter) {
			this(Arrays.asList(root), typeFilter, filter);
		}

		public DeepCollection(Collection<? extends IMerlinObj> objs, Class<T> typeFilter,
				Predicate<T> filter) {
			d_typeFilter = typeFilter;
			d_filter = filter;
			d_objs = objs;
		}

		public Iterator<T> iterator() {
			return new DeepIterator<T>(d_objs, d_typeFilter, d_filter);
		}

		public int size() {
			// The size is counted once and then cached
			if (d_size == -1) {
				d_size = 0;
				Iterator<T> myIter = iterator();
				while (myIter.hasNext()) {
					++d_size;
					myIter.next();
				}
			}
			return d_size;
		}

		public boolean isEmpty() {
			Iterator<T> myIter = iterator();
			return !myIter.hasNext();
		}

	}

	/**
	 * Returns whether all elements in collection are equal.
	 * @param objs
	 */
	public static <T> boolean isUniform(T... objs) {
		return isUniform(Arrays.asList(objs));
	}

	/**
	 * Returns whether all elements in collection are equal.
	 * @param objs
	 */
	public static <T> boolean isUniform(List<T> objs) {
		if (objs.size() < 2)
			return true;

		T t = objs.get(0);
		for (int i = 1; i < objs.size(); ++i) {
			if (!theUtil.equal(t, objs.get(i)))
				return false;
		}
		return true;
	}

}
