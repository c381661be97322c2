/*
 * Exposes a single float through getValue. No range is fixed here.
 */
package merlin.data;

public interface IOpacity {

  public float getValue();

}
