package merlin.animate;

/**
 * this is a marker interface for clients who want to create their own event types
 */
public interface IAnimEvt {

}
