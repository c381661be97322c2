/*
 * Wraps a Material so hash-based collections match materials by name, size and attributes through
 * pseudoEquals, using a pseudo hash captured once at construction.
 */
package merlin.data.material;

public class HashMaterial {
	public final Material mat;
	public final int hashCode;

	public HashMaterial(Material mat) {
		this.mat = mat;
		this.hashCode = mat.pseudoHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || mat == obj || (obj instanceof HashMaterial && ((HashMaterial) obj).mat.pseudoEquals(mat))
				|| (obj instanceof Material && ((Material) obj).pseudoEquals(mat));
	}

	@Override
	public int hashCode() {
		return hashCode;
	}
}
