/*
 * An event posted to a session when the clock changes. CLOCK_CHANGED is its only type.
 */
package merlin.mv.animate.session;

import merlin.animate.IAnimEvt;

public class MVAnimEvt implements IAnimEvt {
    public enum Type {
        CLOCK_CHANGED
    }

    public final Type type;

    public MVAnimEvt(Type type) {
        this.type = type;
    }

}
