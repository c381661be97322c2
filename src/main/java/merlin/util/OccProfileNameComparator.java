/*
 * Sorts OccProfile objects by name property, ignoring case, with null profiles first.
 */
package merlin.util;

import java.util.Comparator;

import merlin.data.egress.agents.OccProfile;

public class OccProfileNameComparator implements Comparator<OccProfile> {

	@Override
	public int compare(OccProfile o1, OccProfile o2) {
		// Same reference, including two nulls, compares equal before the null checks.
		if (o1 == o2)
			return 0;
		if (o1 == null)
			return -1;
		if (o2 == null)
			return 1;
		return o1.getProperty(OccProfile.PROP_NAME).compareToIgnoreCase(
				o2.getProperty(OccProfile.PROP_NAME));
	}

}
