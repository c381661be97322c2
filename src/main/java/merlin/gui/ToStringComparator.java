package merlin.gui;

import java.util.Comparator;

/**
 * A comparator that sorts objects based on their {@link Object#toString()} representation using
 * lexicographic string comparison.
 */
public class ToStringComparator<T> implements Comparator<T> {
  /** {@inheritDoc} */
  public int compare( T c1, T c2 ) {
    return c1.toString().compareTo( c2.toString() );
  }
}
