package merlin.mv.animate.session;

import merlin.animate.AnimSession;

public class MVAnimSession extends AnimSession {
    public IAnimViewport viewport = new DefAnimViewport();
    public IClock clock = new WallClock();

    public MVAnimSession() {
        super();

        // start the clock at the session's current time
        clock.setTime(t);
    }
}
