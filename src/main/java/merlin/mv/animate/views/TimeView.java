/*
 * Builds a Swing panel of media controls that drives the session clock. The panel has a time
 * slider and buttons for play/pause, stop, go to start or end, and faster or slower playback. Each
 * button handler and the slider change the clock, then post CLOCK_CHANGED to the session. update
 * takes CLOCK_CHANGED and TIME_CHANGED events back and calls updateControls. That method refreshes
 * the play/pause icon, the stop button's enabled state and the slider position from the session's
 * time. It turns off the slider's own listener while it moves the slider.
 */
package merlin.mv.animate.views;

import java.awt.event.ActionListener;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import merlin.Intl;
import merlin.animate.AAnimView;
import merlin.animate.AnimEvt;
import merlin.animate.AnimSession;
import merlin.animate.IAnimEvt;
import merlin.gui.guiUtil;
import merlin.mv.animate.session.MVAnimEvt;
import merlin.mv.animate.session.MVAnimSession;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.guiPanel;

public class TimeView extends AAnimView {
    private final MVAnimSession d_session;
    private final guiPanel d_panel;
    // controls: slider, play/pause+skip, speed
    private final JSlider d_timeSlider;

    private final JButton d_playPauseBtn, d_stopBtn, d_gotoStartBtn, d_gotoEndBtn,
        d_incSpeedBtn, d_decSpeedBtn;

    public TimeView(MVAnimSession session) {
        super();
        d_session = session;

        d_panel = new guiPanel();

        // One button serves both actions. It starts with the Play1 icon, and updateControls swaps
        // it to Pause while the clock runs.
        d_playPauseBtn = newMediaBtn(Intl.intl("Play"), "Play1", (evt) -> {
            // toggle paused state
            if (d_session.clock.isPaused()) {
                d_session.clock.resume();
            } else {
                d_session.clock.pause();
            }
            fireEvt(MVAnimEvt.Type.CLOCK_CHANGED);
        });
        // The clock is paused before the time is reset so that it stays at minTime rather than
        // playing on from there.
        d_stopBtn = newMediaBtn(Intl.intl("Stop"), "Stop1", (evt) -> {
            // go to min time and pause
            d_session.clock.pause();
            d_session.clock.setTime(d_session.minTime);
            fireEvt(MVAnimEvt.Type.CLOCK_CHANGED);
        });
        d_gotoStartBtn = newMediaBtn(Intl.intl("Move to Beginning"), "SkipBack", (evt) -> {
            // go to min time always
            d_session.clock.setTime(d_session.minTime);
            fireEvt(MVAnimEvt.Type.CLOCK_CHANGED);
        });
        d_gotoEndBtn = newMediaBtn(Intl.intl("Move to End"), "SkipForward", (evt) -> {
            // go to max time always
            d_session.clock.setTime(d_session.maxTime);
            fireEvt(MVAnimEvt.Type.CLOCK_CHANGED);
        });
        // Each press doubles or halves the current scale with no bound: 1 becomes 2 then 4, or 0.5
        // then 0.25.
        d_incSpeedBtn = newMediaBtn(Intl.intl("Increase Speed"), "ScanForward", (evt) -> scaleTime(2.0));
        d_decSpeedBtn = newMediaBtn(Intl.intl("Decrease Speed"), "ScanBack", (evt) -> scaleTime(1.0 / 2.0));

        d_timeSlider = new JSlider();
        // The slider keeps its default minimum of 0, so the time range is split into 2000 steps.
        // With a range of 0 to 10, each step is 0.005.
        d_timeSlider.setMaximum(2000);
        d_timeSlider.setFocusable(false);
        d_timeSlider.addChangeListener(new SliderListener());

        guiPanel mediaBar = new guiPanel();
        GridBagHelper helper = new GridBagHelper(mediaBar);
        helper.d_colSpace = 3;
        helper.addRow(new Object[] {
            d_playPauseBtn, d_stopBtn, Box.createHorizontalStrut(3), d_gotoStartBtn, d_decSpeedBtn, d_incSpeedBtn, d_gotoEndBtn, 0
        });

        GridBagHelper helper2 = new GridBagHelper(d_panel, false);
        d_panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        helper2.d_rowSpace = 4;
        helper2.addRow(new Object[] {
            d_timeSlider, GridBagHelper.Anchor.CENTER, 0, 1.0
        });
        helper2.addRow(new Object[] {
            mediaBar, GridBagHelper.Anchor.CENTER, 0
        });

        // Brings the icon, the stop button and the slider in line with the clock's state at
        // construction.
        updateControls();
    }

    /**
     * Each overload wraps the type in its matching event class, so views can tell clock changes
     * from session events.
     */
    private void fireEvt(AnimEvt.Type type) {
        d_session.postEvent(new AnimEvt(type));
    }

    private void fireEvt(MVAnimEvt.Type type) {
        d_session.postEvent(new MVAnimEvt(type));
    }

    private void scaleTime(double val) {
        double scale = d_session.clock.getScale();
        scale *= val;
        d_session.clock.setScale(scale);
        fireEvt(MVAnimEvt.Type.CLOCK_CHANGED);
    }

    /**
     * The button draws only its icons and does not take keyboard focus when clicked.
     */
    private static JButton newMediaBtn(String tooltip, String iconName, ActionListener listener) {
        JButton btn = new JButton();
        setMediaIcons(btn, iconName);
        btn.setToolTipText(tooltip);
        btn.addActionListener(listener);
        btn.setContentAreaFilled(false);
        btn.setBorder(BorderFactory.createEmptyBorder());
        btn.setFocusable(false);
        return btn;
    }

    /**
     * The four state icons follow one naming pattern. For example, Play1 loads
     * media/Play1Normal.png, media/Play1Pressed.png, media/Play1Hot.png and
     * media/Play1Disabled.png.
     */
    private static void setMediaIcons(JButton btn, String iconName) {
        btn.setIcon(guiUtil.loadMerlinIcon("media/" + iconName + "Normal.png"));
        btn.setPressedIcon(guiUtil.loadMerlinIcon("media/" + iconName + "Pressed.png"));
        btn.setRolloverIcon(guiUtil.loadMerlinIcon("media/" + iconName + "Hot.png"));
        btn.setDisabledIcon(guiUtil.loadMerlinIcon("media/" + iconName + "Disabled.png"));
    }

    public guiPanel getUI() { return d_panel; }

    @Override
    protected void update(AnimSession session, IAnimEvt evtObj, Optional<Object> detail) {
        // Event types other than CLOCK_CHANGED and TIME_CHANGED are ignored.
        if (evtObj instanceof MVAnimEvt) {
            switch(((MVAnimEvt) evtObj).type) {
                case CLOCK_CHANGED:
                    updateControls();
                    break;
            }
        } else if (evtObj instanceof AnimEvt) {
            switch(((AnimEvt) evtObj).type) {
                case TIME_CHANGED:
                    updateControls();
                    break;
            }
        }
    }

    protected void updateControls() {
        // update time controls

        // update pause/resume button
        if (d_session.clock.isPaused()) {
            d_playPauseBtn.setToolTipText(Intl.intl("Play"));
            setMediaIcons(d_playPauseBtn, "Play1");
        } else {
            d_playPauseBtn.setToolTipText(Intl.intl("Pause"));
            setMediaIcons(d_playPauseBtn, "Pause");
        }

        // enable stop button when not at start time
        d_stopBtn.setEnabled(d_session.t > d_session.minTime);

        // update position of time slider
        double timeRange = d_session.maxTime - d_session.minTime;
        // Maps time onto slider steps. With minTime 0, maxTime 10 and t 2.5, this gives 2.5 / 10 *
        // 2000 = 500, cut to an int.
        int newSliderPosition = (int) ((d_session.t - d_session.minTime) / timeRange *
                         d_timeSlider.getMaximum());
        // Listeners are taken off first. Otherwise setValue would fire SliderListener, which sets
        // the clock time and posts another CLOCK_CHANGED, and that would lead back into this
        // method.
        IListenerStripper stripper = guiUtil.stripListeners(d_timeSlider::addChangeListener,
                d_timeSlider::getChangeListeners,
                d_timeSlider::removeChangeListener);
        d_timeSlider.setValue(newSliderPosition);
        stripper.restore();
    }

    private class SliderListener implements ChangeListener {
        // used to determine stop and start events
        private boolean d_slidingTime = false;
        private boolean d_pausedBeforeSliding = false;

        @Override
        public void stateChanged(ChangeEvent evt) {
            // pause the clock while sliding, resume afterwards if it was running
            if (d_slidingTime != d_timeSlider.getValueIsAdjusting()) {
                d_slidingTime = d_timeSlider.getValueIsAdjusting();
                if (d_slidingTime) {
                    d_pausedBeforeSliding = d_session.clock.isPaused();
                    d_session.clock.pause();
                } else if (!d_pausedBeforeSliding) {
                    d_session.clock.resume();
                }
            }

            // Turns the slider position back into time. With value 500 of 2000, minTime 0 and
            // maxTime 10, the fraction is 0.25 and the new time is 2.5.
            double fraction = d_timeSlider.getValue() /
                    (double) d_timeSlider.getMaximum();

            double timeRange = d_session.maxTime - d_session.minTime;
            double newTime = timeRange * fraction + d_session.minTime;
            // The time is set on every change, including mid-drag, so the view follows the slider
            // while scrubbing.
            d_session.clock.setTime(newTime);
            fireEvt(MVAnimEvt.Type.CLOCK_CHANGED);
        }
    }
}
