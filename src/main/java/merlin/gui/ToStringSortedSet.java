package merlin.gui;

import java.util.Collection;
import java.util.TreeSet;

/**
 * A sorted set of objects that sorts objects based on their {@link Object#toString()}
 * representation using {@link merlin.gui.ToStringComparator}.
 */
public class ToStringSortedSet<T> extends TreeSet<T> {
  public ToStringSortedSet( Collection<? extends T> c ) {
    super( new ToStringComparator<T>() );

    addAll( c );
  }
}
