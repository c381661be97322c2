/*
 * Shows the live statistics of a running simulation in read-only fields: sim time, wall-clock run
 * time, occupants remaining and total, and DTG max and average. It also holds a log console and a
 * row of buttons. Whoever drives the simulation calls setState and the setters. Each button press,
 * or closing the window, becomes an EventOp that fireEvent hands to every registered DlgListener.
 * The captions of the pause and OK buttons double as state: listeners compare them to decide which
 * event to fire, so setState must set them first. A Swing Timer wraps a nested listener that adds
 * up the wall-clock time across start and stop calls.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.text.StyleConstants;

import merlin.Intl;
import merlin.MerlinApp;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/**
 * Encapsulation of diagnostic information shown while a simulation is running.
 */
public class RunSimDlg extends guiDialog {
  /**
   * Preference key under which bindToPref stores the "Show results when finished" checkbox state,
   * as the text "true" or "false".
   */
  public static final String PREF_SHOW_RESULTS  = "RunSimDlg_show_results";
  public static final String PREF_PAUSE_IF_STUCK = "RunSimDlg_pause_if_stuck";
  
  /** Possible dialog state "Pre" */
  public static final int SIM_PRE = 0;
  /** Possible dialog state "Running" */
  public static final int SIM_RUNNING = 1;
  /** Possible dialog state "Paused" */
  public static final int SIM_PAUSED = 2;
  /** Possible dialog state "Complete" */
  public static final int SIM_COMPLETE = 3;
  
  /**
   * These exact translated captions are compared with getText in the pause listener and in
   * okCancel, so each caption acts as a state marker as well as a label.
   */
  private static final String STR_PAUSE      = Intl.intl(" Pause ");
  private static final String STR_RESUME     = Intl.intl("Resume");
  private static final String STR_OK         = Intl.intl("OK");
  private static final String STR_CANCEL     = Intl.intl("Cancel");
  private static final String STR_RESULTS    = Intl.intl("Results");
  private static final String STR_LOG        = Intl.intl("Save Log...");
  private static final String STR_SHOW_VIS   = Intl.intl("Debug");
  
  /**
   * One decimal place and no grouping; for example, 12.345 formats as "12.3" and 0 as "0.0".
   */
  private static final DecimalFormat FMT_DBL   = new DecimalFormat("#######0.0");
  
  private JButton                d_btOK;
  private JButton                d_btPause;
  private JButton                d_btResults;
  private JButton                d_btSaveLog;
  private JButton                d_btShowVis;
  private guiLabel              d_labSimTime;
  private guiLabel              d_labRunTime;
  private guiLabel              d_labOccsRem;
  private guiLabel              d_labOccsTotal;
  private guiLabel              d_labDTGMax;
  private guiLabel              d_labDTGAvg;
  private guiField              d_fldSimTime;
  private guiField              d_fldRunTime;
  private guiField              d_fldOccsRem;
  private guiField              d_fldOccsTotal;
  private guiField              d_fldDTGMax;
  private guiField              d_fldDTGAvg;
  private guiCheckBox           d_ckShowResults;
  private guiCheckBox           d_ckPauseIfStuck;
  private guiLabel              d_stuckLbl;
  /**
   * Drives the run-time field; its overridden start and stop also start and stop the
   * WallClockTimerListener that accumulates elapsed time.
   */
  private Timer               d_runTime;
  private ScrollingConsole  d_log;
  /**
   * Listeners are notified in the order they were added; the list is raw, and fireEvent casts each
   * entry to DlgListener.
   */
  private List                  d_listeners;
  /**
   * Set when the user picks "No" in the cancel prompt, or through setCancelled.
   */
  private boolean               d_canceled;
  /**
   * The value passed to the previous setStuckStatus call, used to spot the change from not stuck
   * to stuck.
   */
  private boolean               d_lastStuckStatus = false;
  
  
  public RunSimDlg(JFrame parent) {
    super(parent, Intl.intl("Run Simulation"), 1);
    setResizable(true);
    
    d_canceled = false;
    // Reuses the base dialog's button at index 1 instead of creating a new one; setState later
    // switches its caption between OK and Cancel.
    d_btOK         = getButton(1);
    d_btOK.setText(STR_OK);
    d_btPause      = new JButton(STR_PAUSE);
    d_btResults    = new JButton(STR_RESULTS);
    d_btSaveLog    = new JButton(STR_LOG);
    d_btShowVis    = new JButton(STR_SHOW_VIS);
    
    setButtons(new JButton[] {
      d_btShowVis, d_btResults, d_btPause, d_btOK
    });
    
    d_log   = new ScrollingConsole();
    d_log.setPreferredSize(new Dimension(450, 150));
    StyleConstants.setFontFamily(d_log.getDefaultStyle(), "Monospaced");
    
    getDialogPane().setLayout(new BorderLayout());
    getDialogPane().add(getFieldPanel(), BorderLayout.NORTH);
    getDialogPane().add(d_log, BorderLayout.CENTER);
    getDialogPane().add(getLowerPanel(), BorderLayout.SOUTH);
    
    d_listeners = new Vector();
    connectToEvent(d_btOK, new EventOK());
    connectToEvent(d_btSaveLog, new EventLog());
    connectToEvent(d_btResults, new EventResults());
    connectToEvent(d_btShowVis, new ShowVisAction());
    
    // A single listener picks the event from the current caption: " Pause " fires a pause and
    // "Resume" fires a resume. The button never changes its own caption; setState does that.
    d_btPause.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (d_btPause.getText().equals(STR_PAUSE)) {
          fireEvent(new EventPause());
        }
        else if (d_btPause.getText().equals(STR_RESUME)) {
          fireEvent(new EventResume());
        }
        else
          assert false;
      }
    });
    
    // Shared with the Timer subclass below, so that every timer start and stop also marks the
    // start or end of a timed interval.
    final WallClockTimerListener wctl = new WallClockTimerListener();
    
    // Ticks every 100 ms, and each tick rewrites the run-time field.
    d_runTime = new Timer(100, wctl) {
      public void start()
      {
        super.start();
        wctl.start();
      }
      public void stop()
      {
        super.stop();
        wctl.stop();
      }
    };
    // The first tick comes 1000 ms after start, so the field keeps its previous value for the
    // first second.
    d_runTime.setInitialDelay(1000);
    
    setSimTime(0.0);
    setRunTime(0.0);
    setOccsRem(0);
    setOccsTotal(0);
    setDTGMax(0.0);
    setDTGAvg(0.0);
  }
  
  public void setTitleFromPath(String path)
  {
    // Intl.intl gets the whole joined string, so the file name is part of the lookup text; for
    // example, path "/models/a.pth" gives the title "Run Simulation - a.pth".
    setTitle(Intl.intl("Run Simulation - " + getName(path)));
  }
  
  private static String getName(String path)
  {
    File f = new File(path);
    return f.getName();
  }
  
  /**
   * Hiding a visible dialog first goes through okCancel, and the dialog stays open if the user
   * backs out of the cancel prompt. Showing the dialog, or hiding one already hidden, skips the
   * prompt.
   */
  public void setVisible(boolean visible) {
    if (!visible && isVisible() && !okCancel())
      return;
    
    super.setVisible(visible);
  }
  
  /**
   * Returns false only when the confirm dialog is neither Yes nor No. With caption OK it fires
   * actionOK. With caption Cancel, Yes fires actionStop (progress kept) and No fires actionCancel
   * and marks the dialog canceled.
   */
  private boolean okCancel() {
    if (d_btOK.getText().equals(STR_OK))
      fireEvent(new EventOK());
    else if (d_btOK.getText().equals(STR_CANCEL)) {
      int choice = JOptionPane.showConfirmDialog(this,
          Intl.intl("Save simulation progress (enables resume)?"), Intl.intl("Cancel"),
          JOptionPane.YES_NO_CANCEL_OPTION);
      if (choice == JOptionPane.NO_OPTION) {
        fireEvent(new EventCancel());
        // Set after the listeners have run, so during actionCancel isCanceled still returns its
        // earlier value.
        d_canceled = true;
      }
      else if (choice == JOptionPane.YES_OPTION)
        fireEvent(new EventStop());
      else
        return false;
    }
    else
      assert false;
    return true;
  }
  
  /**
   * Every press sends the same EventOp instance to all listeners.
   */
  private void connectToEvent(JButton bt, final EventOp op) {
    bt.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        fireEvent(op);
      }
    });
  }
  
  public void writeLogText(PrintStream s) {
    d_log.writeText(s);
  }
  
  private guiPanel getFieldPanel()
  {
    // Four-column grid holding two label/value pairs per row, across three rows.
    guiPanel retVal = new guiPanel(new GridBagLayout());
    
    d_labSimTime = new guiLabel(Intl.intl("Sim Time (s):"));
    d_labRunTime = new guiLabel(Intl.intl("Run Time (s):"));
    d_labOccsRem = new guiLabel(Intl.intl("Occs Rem:"));
    d_labOccsTotal = new guiLabel(Intl.intl("Occs Total:"));
    d_labDTGMax = new guiLabel(Intl.intl("DTG Max (m):"));
    d_labDTGAvg = new guiLabel(Intl.intl("DTG Avg (m):"));
    
    d_fldSimTime = new guiTextField();
    d_fldRunTime = new guiTextField();
    d_fldOccsRem = new guiIntField();
    d_fldOccsTotal = new guiIntField();
    d_fldDTGMax = new guiTextField();
    d_fldDTGAvg = new guiTextField();
    
    // The fields are display only: not editable, right-aligned and unfocusable.
    fixField(d_fldSimTime);
    fixField(d_fldRunTime);
    fixField(d_fldOccsRem);
    fixField(d_fldOccsTotal);
    fixField(d_fldDTGMax);
    fixField(d_fldDTGAvg);
    
    GridBagUtil.add(retVal, d_labSimTime,      0, 0, 1, 1, 0, 0, 12, 12);
    GridBagUtil.add(retVal, d_fldSimTime,      1, 0, 1, 1, 0, 0, 12, 24);
    
    GridBagUtil.add(retVal, d_labRunTime,      2, 0, 1, 1, 0, 0, 12, 12);
    GridBagUtil.add(retVal, d_fldRunTime,      3, 0, 1, 1, 0, 0, 12, 0);
    
    GridBagUtil.add(retVal, d_labOccsRem,     0, 1, 1, 1, 0, 0, 12, 12);
    GridBagUtil.add(retVal, d_fldOccsRem,     1, 1, 1, 1, 0, 0, 12, 24);
    
    GridBagUtil.add(retVal, d_labOccsTotal,   2, 1, 1, 1, 0, 0, 12, 12);
    GridBagUtil.add(retVal, d_fldOccsTotal,   3, 1, 1, 1, 0, 0, 12, 0);
    
    GridBagUtil.add(retVal, d_labDTGMax,         0, 2, 1, 1, 0, 0, 12, 12);
    GridBagUtil.add(retVal, d_fldDTGMax,         1, 2, 1, 1, 0, 0, 12, 24);
    GridBagUtil.add(retVal, d_labDTGAvg,         2, 2, 1, 1, 0, 0, 12, 12);
    GridBagUtil.add(retVal, d_fldDTGAvg,         3, 2,           1, 1, 0, 0,
        12, 0);
    GridBagUtil.addGlue(retVal);
    
    return retVal;
  }
  
  /**
   * Creates the checkbox panel and the stuck warning, and assigns them to the fields, so a second
   * call would replace the components that the other methods read.
   */
  public guiPanel getLowerPanel()
  {
    guiPanel lowerPanel = new guiPanel(new GridBagLayout());
    d_ckShowResults = new guiCheckBox(Intl.intl("Show results when finished"));
    bindToPref(d_ckShowResults, PREF_SHOW_RESULTS, true);
    d_ckPauseIfStuck = new guiCheckBox(Intl.intl("Pause if occupants appear to be stuck"));
    // This checkbox starts checked on every open and is not bound to a preference.
    d_ckPauseIfStuck.setSelected(true);
    d_stuckLbl = new guiLabel(Intl.intl("Warning: Occupants appear to be stuck."));
    d_stuckLbl.setForeground(Color.RED);
    
    GridBagUtil.add(lowerPanel, d_ckShowResults, 0, 0, 4, 1, 12, 0, 0, 0);
    GridBagUtil.add(lowerPanel, d_ckPauseIfStuck, 0, 1, 4, 1, 6, 0, 0, 0);
    GridBagUtil.add(lowerPanel, d_stuckLbl, 0, 2, 4, 1, 6, 0, 0, 0);
    GridBagUtil.addGlue(lowerPanel);
    
    // Freezes the preferred size measured while the warning label is still visible. Hiding the
    // label next then leaves the panel's size unchanged, and showing the label later does not
    // resize the dialog.
    lowerPanel.setPreferredSize(lowerPanel.getPreferredSize());
    
    d_stuckLbl.setVisible(false); // Start hidden.
    
    return lowerPanel;
  }
  
  // Selects the button from the stored preference and keeps the preference in sync.
  public static void bindToPref(final JToggleButton bt, final String prefKey, boolean defPref) {
    // Without an application object there is no preference store, so the default is applied and no
    // listener is attached; toggles are then not saved.
    if (Application.getApp() == null) {
      bt.setSelected(defPref);
      return;
    }
    
    String prefStr = Application.getApp().getPreference(prefKey);
    
    // Any stored text other than "true" (in any case) parses as false; for example, "yes" becomes
    // false. Writing the value back creates the entry on first use and normalizes it.
    boolean pref = (prefStr == null ? defPref : Boolean.parseBoolean(prefStr));
    Application.getApp().setPreference(prefKey, Boolean.toString(pref));
    
    bt.setSelected(pref);
    
    // Each toggle saves the new state right away.
    bt.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Application.getApp().setPreference(prefKey, Boolean.toString(bt.isSelected()));
      }
    });
  }
  
  public boolean isCanceled() {
    return d_canceled;
  }
  
  public void setCancelled(boolean c)
  {
    d_canceled = c;
  }
  
  public boolean getResultsOnFinish() {
    return d_ckShowResults.isSelected();
  }
  
  /**
   * Sets button captions and enablement and starts or stops the run timer for each of the four
   * states; any other value changes nothing. The OK button reads Cancel in every state except
   * SIM_COMPLETE, and that caption decides what okCancel does.
   */
  public void setState(int state)
  {
    switch (state) {
      case SIM_PRE:
        // The sim is not started.
        d_btResults.setEnabled(false);
        d_btPause.setText(STR_PAUSE);
        d_btPause.setEnabled(false);
        d_btOK.setText(STR_CANCEL);
        // Stopping the timer also adds the time since the wrapped listener's last start to its
        // running total.
        d_runTime.stop();
        break;
      case SIM_RUNNING:
        // The sim is running.
        d_btResults.setEnabled(true);
        d_btPause.setText(STR_PAUSE);
        d_btPause.setEnabled(true);
        d_btOK.setText(STR_CANCEL);
        d_runTime.start();
        break;
      case SIM_PAUSED:
        // The sim is paused.
        d_btResults.setEnabled(true);
        d_btPause.setText(STR_RESUME);
        d_btPause.setEnabled(true);
        d_btOK.setText(STR_CANCEL);
        d_runTime.stop();
        break;
      case SIM_COMPLETE:
        // The sim is complete.
        d_btResults.setEnabled(true);
        d_btPause.setText(STR_PAUSE);
        d_btPause.setEnabled(false);
        // Only SIM_COMPLETE disables the debug button, and no state in this class enables it
        // again.
        d_btShowVis.setEnabled(false);
        d_btOK.setText(STR_OK);
        d_runTime.stop();
        break;
    }
  }
  
  private void fixField(guiField fld)
  {
    fld.setEditable(false);
    fld.setHorizontalAlignment(JTextField.RIGHT);
    fld.setFocusable(false);
  }
  
  public void printToLog(String line) {
    d_log.addLine(line);
  }
  
  /**
   * Lines coming from o1 are shown in black and lines from o2 in red.
   */
  public void connectLog(Observable o1, Observable o2) {
    d_log.addUpdater(o1, Color.BLACK);
    d_log.addUpdater(o2, Color.RED);
  }
  
  public void setSimTime(double time)
  {
    d_fldSimTime.setText(FMT_DBL.format(time));
  }
  
  /**
   * Shows or hides the warning on every call. It pauses and alerts only on a change from not stuck
   * to stuck while the checkbox is selected, so a run that stays stuck across many updates raises
   * one alert. A later return to stuck raises another.
   */
  public void setStuckStatus(boolean stuck)
  {
    d_stuckLbl.setVisible(stuck);
    
    if (d_lastStuckStatus == false && stuck == true && d_ckPauseIfStuck.isSelected()) {
      // Only once during stuck situation.
      fireEvent(new EventPause());
      // The message dialog is modal and blocks this call until it is dismissed; its parent is the
      // main frame, not this dialog.
      JOptionPane.showMessageDialog(MerlinApp.getApp().getMainFrame(), 
        Intl.intl("The occupants appear to be stuck. Simulation paused.\n\nPlease help us prevent this problem in the future by\n" +
          "contacting support@vendor.example and explaining\n" +
          "the situation prior to this error or sharing your model."),
        Intl.intl("Simulation Stuck"), 
        JOptionPane.WARNING_MESSAGE);
    }
    
    // Recorded after any alert has closed, so the next call compares against this value.
    d_lastStuckStatus = stuck;
  }
  
  public void setRunTime(double time)
  {
    d_fldRunTime.setText(FMT_DBL.format(time));
  }
  
  public void setOccsRem(int occsRem)
  {
    d_fldOccsRem.setText(Integer.toString(occsRem));
  }
  
  public void setOccsTotal(int occsTotal)
  {
    d_fldOccsTotal.setText(Integer.toString(occsTotal));
  }
  
  public void setDTGMax(double dist)
  {
    d_fldDTGMax.setText(FMT_DBL.format(dist));
  }
  
  public void setDTGAvg(double dist)
  {
    d_fldDTGAvg.setText(FMT_DBL.format(dist));
  }
  
  public void setDTGMin(double dist)
  {
  }
  
  /**
   * Delivers the op to each listener on the calling thread, in registration order.
   */
  private void fireEvent(EventOp op) {
    for (Iterator it = d_listeners.iterator(); it.hasNext();)
      op.fire((DlgListener) it.next());
  }
  
  /**
   * deleteListener
   * @param listener RunSimDlg.DlgListener
   */
  public void deleteListener(DlgListener listener)
  {
    // Removes one occurrence; a listener that was added twice stays registered once.
    d_listeners.remove(listener);
  }
  
  public void addListener(DlgListener listener)
  {
    // Duplicates are kept, so a listener added twice receives each event twice.
    d_listeners.add(listener);
  }
  
  /**
   * Callback contract for the dialog's owner, with one method per event; each receives this dialog
   * so one listener can serve several dialogs.
   */
  public interface DlgListener {
    void actionOK(RunSimDlg dlg);
    
    void actionCancel(RunSimDlg dlg);
    
    void actionStop(RunSimDlg dlg);
    
    void actionPause(RunSimDlg dlg);
    
    void actionResume(RunSimDlg dlg);
    
    void actionResults(RunSimDlg dlg);
    
    void actionLog(RunSimDlg dlg);
    
    void actionShowVis(RunSimDlg dlg);
    
    void changeState(RunSimDlg dlg, int newState);
  }
  
  /**
   * A command object that chooses which DlgListener method to call, so fireEvent needs only one
   * loop for every event type.
   */
  private interface EventOp {
    void fire(DlgListener listener);
  }
  
  private class EventOK implements EventOp {
    public void fire(DlgListener listener) {
      listener.actionOK(RunSimDlg.this);
    }
  }
  
  private class EventStop implements EventOp {
    public void fire(DlgListener listener) {
      listener.actionStop(RunSimDlg.this);
    }
  }
  
  private class EventPause implements EventOp {
    public void fire(DlgListener listener) {
      listener.actionPause(RunSimDlg.this);
    }
  }
  
  private class EventResume implements EventOp {
    public void fire(DlgListener listener) {
      listener.actionResume(RunSimDlg.this);
    }
  }
  
  private class EventResults implements EventOp {
    public void fire(DlgListener listener) {
      listener.actionResults(RunSimDlg.this);
    }
  }
  
  private class EventLog implements EventOp {
    public void fire(DlgListener listener) {
      listener.actionLog(RunSimDlg.this);
    }
  }
  
  private class EventCancel implements EventOp {
    public void fire(DlgListener listener) {
      listener.actionCancel(RunSimDlg.this);
    }
  }
  
  private class ShowVisAction implements EventOp {
    public void fire(DlgListener listener) {
      listener.actionShowVis(RunSimDlg.this);
    }
  }
  
  /**
   * Carries the state value captured at construction to changeState.
   */
  private class EventState implements EventOp {
    public EventState(int state) {
      d_newState = state;
    }
    
    public void fire(DlgListener listener) {
      listener.changeState(RunSimDlg.this, d_newState);
    }
    
    private int d_newState;
  }
  
  /**
   * Adds up wall-clock time across run intervals. For example, run for 5 s, then pause: stop adds
   * 5000 to the total. Resume: start resets the last start. A tick 2 s later shows (2000 + 5000) /
   * 1000 = 7.0.
   */
  private class WallClockTimerListener implements ActionListener {
    public void start() {
      d_lastStart = System.currentTimeMillis();
    }
    
    public void stop() {
      d_totalTime += (System.currentTimeMillis() - d_lastStart);
    }
    
    public void actionPerformed(ActionEvent e) {
      // Time since the last start plus the total from earlier intervals, in milliseconds.
      long delta = System.currentTimeMillis() - d_lastStart + d_totalTime;
      setRunTime((double) delta / 1000.0);
    }
    
    private long d_totalTime = 0;
    /**
     * Set at construction as well, so a stop before any start measures from when the dialog was
     * built.
     */
    private long d_lastStart = System.currentTimeMillis();
  }
}
