/*
 * Nested serializable holders that replace themselves with scene3d props objects when read from a
 * stream, each through readResolve. Uniform wraps one IPrimProps in UniformProps, and Flattened
 * wraps an array in FlattenedProps. Builder replays its stored list into a PropsBuilder and
 * returns the finalized result.
 */
package merlin.legacy.v0023.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;

import thunderheadeng.scene3d.geom.FlattenedProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.UniformProps;

public interface IPropsSrc {
	public static class Uniform implements Serializable {
		static final long serialVersionUID = 1L;

		private IPrimProps d_props;
		private Object readResolve() throws ObjectStreamException {
			return new UniformProps(d_props);
		}
	}

	public static class Flattened implements Serializable {
		static final long serialVersionUID = 1L;

		private IPrimProps[] d_props;
		private Object readResolve() throws ObjectStreamException {
			return new FlattenedProps(d_props);
		}
	}

	/***************************************************************************
	 * d_props holds RangeEntry elements, each adding its props for
	 * gmax-gmin+1 primitives.<br>
	 * <br>
	 * The d_props not part of entries are IPrimProps.
	 */
	public static class Builder implements Serializable {
		static final long serialVersionUID = 1;

		private ArrayList<Object> d_props;
		private ArrayList<RangeEntry> d_ranges;

		private Object readResolve() throws ObjectStreamException {
			PropsBuilder b = new PropsBuilder();

			// Elements go to the builder in list order, with counted ranges and single props mixed
			// as they were stored.
			for (int i=0; i<d_props.size(); ++i) {
				Object o = d_props.get(i);

				if (o instanceof RangeEntry) {
					RangeEntry re = (RangeEntry) o;
					// The range is inclusive at both ends, so an entry with gmin 3 and gmax 7 adds
					// its props for 5 primitives.
					b.add(re.props, re.gmax-re.gmin+1);
				} else {
					assert o instanceof IPrimProps;
					IPrimProps ip = (IPrimProps) o;
					// Any element that is not a RangeEntry is added without a count.
					b.add(ip);
				}
			}

			return b.finalizeProps();
		}

		public static class RangeEntry implements Serializable {
			static final long serialVersionUID = 1;

			public IPrimProps props;
			public int gmin, gmax, lix;
		}
	}
}
