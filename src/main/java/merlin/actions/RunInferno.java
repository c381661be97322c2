/*
 * Runs an egress simulation from the GUI: the run action opens a progress dialog, prepares an
 * engine on the calling thread, then runs that engine on a new thread. Preparation checks the
 * model for errors and warnings, saves an unsaved model, asks before overwriting output files,
 * builds the knowledge base and parameters, then writes results files and builds the engine under
 * the model's read lock. During preparation System.out and System.err are echoed line by line into
 * the dialog log. During the run the engine's own output and error streams are piped there
 * instead. Dialog buttons reach the engine through a Responder, and engine progress reaches the
 * dialog through an Observer.
 */
package merlin.actions;

import inferno.sim.Engine;
import inferno.sim.Param;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IDestination;
import merlin.data.egress.scripting.IUnreachable;
import merlin.gui.RunSimDlg;
import merlin.io.inferno.PFRWriter;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.UnorderedPair;

public class RunInferno extends AMerlinOp
{
	public static final Icon ICON = UIHook.loadIcon("merlin/icons/run16.png");
	
	/**
	 * The two hooks share this class and differ only in the debug flag later passed to
	 * prepareEngine and in whether an icon is shown.
	 */
	public static final UIHook UI_HOOK_RUN = new UIHook(
		new RunInferno(false),
		Intl.intl("Run &Simulation...,-,Run Simulation"),
		ICON);
	
	public static final UIHook UI_HOOK_DEBUG = new UIHook(
		new RunInferno(true),
		Intl.intl("Debug &Simulation...,-,Debug Simulation"),
		null);
	
	/**
	 * Number of runs currently inside the static run method; it is incremented on entry and
	 * decremented in a finally block, so it also drops when a run throws.
	 */
	public static AtomicInteger COUNT = new AtomicInteger();
	
	/**
	 * When true, the dialog is hidden after each run completes.
	 */
	public static boolean d_closeOnFinish = false;
	
	private final boolean d_debug;
	
	public RunInferno(boolean d_debug)
	{
		this.d_debug = d_debug;
	}

	/**
	 * Prepares the engine on the calling thread with the dialog's wait cursor shown, then starts
	 * the blocking simulation on a new thread so this method returns at once.
	 */
	@Override
	public void run(MerlinApp app, MerlinData data)
	{		
		JFrame parent = app.getActiveFrame();
		final RunSimDlg dlg = new RunSimDlg(parent);
		dlg.beginWaitCursor();
		
		// prepareEngine calls this only after saving and the overwrite prompt, so the dialog is
		// shown only once the run is going ahead.
		Runnable onSaved = new Runnable()
		{
			@Override public void run() {
				data.ui(() -> dlg.doModeless());
			}
		};
		final InfernoData inferno;
		try 
		{
			// Each echo stream keeps the original console stream in its out field so it can be put
			// back after preparation.
			RunDlgEchoStream outStream = new RunDlgEchoStream (System.out, dlg);
			RunDlgEchoStream errStream = new RunDlgEchoStream (System.err, dlg);
			System.setOut(new PrintStream(outStream));
			System.setErr(new PrintStream(errStream));
			
			inferno = prepareEngine(app, data, onSaved, d_debug);
			if (inferno == null)
			{
				return;
			}
			// Preparation is over, so the console streams go back to their originals before the
			// engine's own piping takes over.
			System.setOut(outStream.out);
            System.setErr(errStream.out);
            
			dlg.setTitleFromPath(inferno.filename);
		} 
		catch (CancelledException ce)
		{
			// Any refusal during the checks, the save or the overwrite prompt hides the dialog and
			// skips the run.
			dlg.setVisible(false);
			return;
		} 
		finally
		{
			dlg.endWaitCursor();
		}

		// The static run blocks until the engine finishes, so it gets its own thread.
		new Thread(new Runnable()
		{
			@Override public void run() {
				RunInferno.run(dlg, inferno.filename, inferno.dir, inferno.engine);
			}
		}).start();
	}

	/**
	 * Validates the model, returning the first error found or null.
	 */
	private static SimError validate(MerlinData data)
	{
		// Validate structure: 
		// 1 or more exit doors
		// Destination list is consistent with doors
		// Have route info for each agent
		
		if (data.getAllExits().isEmpty())
		{
			return new SimError(SimError.Level.CRITICAL, Intl.intl("Simulation requires at least one exit door."), Intl.intl("Create at least one exit door."));
		}
		
		final Collection<EgressAgent> agents = data.agents.getDeepMembers(EgressAgent.class);
		
		// Key - behavior, value - list of destinations
		Map<Behavior, List<? extends IDestination>> behaviorToDestinies = new LinkedIdentityHashMap<Behavior, List<? extends IDestination>>();
		// Each behavior's destination list is its member destinations followed by its exit
		// destination. For each consecutive pair, every exit component of the first must reach the
		// second. With members A, B and exit E, the list is [A, B, E] and the pairs A→B and B→E
		// are checked. E is never asked for exit components because the loop stops at size-1.
		for (Behavior b : data.behaviors.getMembers(Behavior.class))
		{
			List<IDestination> dests = new ArrayList<IDestination>(b.getMembers(IDestination.class));
			dests.add(b.getExitDestination());
			
			for (int i = 0; i < dests.size() - 1; ++i)
			{
				IDestination src = dests.get(i);
				Collection<? extends IEgressComp> exitRooms = src.getExitComponents();
				if (exitRooms.isEmpty())
				{
					// A destination with no exit components leads nowhere, so it is reported
					// against the behavior.
					return new SimError(SimError.Level.CRITICAL, Intl.intl("Invalid destination." ), "", b);
				}
				IDestination dst = dests.get(i+1);
				IUnreachable problem = null;
				for (IEgressComp k : exitRooms)
				{
					problem = dst.getUnreachable(k);
					if (problem != null)
					{
						break;
					}
				}
				if (null != problem)
				{
					// The error is attributed to the source destination when it is a model object,
					// otherwise to the behavior.
					return problem.getError(src instanceof IMerlinObj ? (IMerlinObj)src: (IMerlinObj)b);
				}
			}
			// Every stored list ends with the exit destination, so it has at least one element and
			// get(0) below is defined.
			behaviorToDestinies.put(b, dests);
		}
		
				
		
		// Each distinct pair of starting room and first destination is tested once, because add
		// returns false for a repeat. Agents that share a room and a first destination therefore
		// cost a single reachability test.
		final Set<UnorderedPair<IEgressOccupiable, IDestination>> destinies = new HashSet<UnorderedPair<IEgressOccupiable, IDestination>>();
		for (EgressAgent a: agents)
		{
			IEgressOccupiable src = a.getRoom();
			// The map compares keys by identity, so the agent's behavior must be the same instance
			// that was iterated from data.behaviors.
			List<? extends IDestination> dst = behaviorToDestinies.get(a.getBehavior());
			UnorderedPair<IEgressOccupiable, IDestination> agent2room = new UnorderedPair<IEgressOccupiable, IDestination>(src, dst.get(0));
			if (destinies.add(agent2room))
			{
				IUnreachable problem = dst.get(0).getUnreachable(src);
				if (null != problem)
				{
					return problem.getError(a);
				}				
			}
		}
		
		return null;
	}
	
	/**
	 * Shows problems reported by the model tree, then runs validate and passes its single error,
	 * if any, to validateErrors. A CancelledException from either step stops the run.
	 */
	public static void checkForErrors(MerlinApp app, MerlinData data) throws CancelledException
	{
		Collection<? extends SimError> modelErrors = EntryPointFactory.get(data).tvEntryPoint.getErrors(data, data);
		if (!modelErrors.isEmpty())
		{
			// worst starts at MODERATE and changes only on a strictly higher severity; the error
			// dialog appears only when the result is CRITICAL, and every other result leads to the
			// continue-or-stop prompt.
			SimError.Level worst = SimError.Level.MODERATE;
			for (SimError se : modelErrors)
			{
				if (se.level.severity > worst.severity)
				{
					worst = se.level;
				}
			}
			if (worst == SimError.Level.CRITICAL)
			{				
				String msg = Intl.intl("The model contains errors.  Expand the tree on the left to identify the errors.");
				JOptionPane.showMessageDialog(app.getActiveFrame(), msg, Intl.intl("Model Errors"), JOptionPane.ERROR_MESSAGE);
				throw CancelledException.INSTANCE;
			}
			else
			{
				String msg = Intl.intl("The model contains warnings.  Expand the tree on the left to identify the warnings.\nWould you like to ignore the warnings and continue?");
				int opt = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, Intl.intl("Model Problems"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (opt != JOptionPane.YES_OPTION)
				{
					throw CancelledException.INSTANCE;
				}
			}
		}
		
		SimError simErr = validate(data);
		if (null == simErr)
		{
			return;
		}
		validateErrors(app, data, Arrays.asList(simErr));
	}
	
	/**
	 * Only the first error in the collection is shown. MODERATE lets the user choose OK or Cancel,
	 * CRITICAL always cancels after the message, and other levels pass without a dialog. On
	 * cancellation the error's cause objects are selected before rethrowing, so the user sees what
	 * to fix.
	 */
	private static void validateErrors(MerlinApp app, MerlinData data, Collection<? extends SimError> errors) throws CancelledException
	{
		if (errors.isEmpty())
		{
			return;
		}
		
		SimError simErr = errors.iterator().next();
		
		try
		{
			if (simErr.level == SimError.Level.MODERATE)
			{
				String cancelMsg = simErr.causeObjs.isEmpty() ? 
					Intl.intl("Click Cancel to stop simulation.") :
					Intl.intl("Click Cancel to stop simulation and highlight invalid objects.");
				int ok = JOptionPane.showConfirmDialog(MerlinApp.getApp().getMainFrame(),
						Intl.intl("WARNING: ") + simErr.cause + "\n" + 
							Intl.intl("Click OK to continue with simulation.") + "\n" +
							cancelMsg, Intl.intl("Model Warning"), 
							JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				if (ok != JOptionPane.OK_OPTION)
				{
					throw CancelledException.INSTANCE;
				}
			}
			else if (simErr.level == SimError.Level.CRITICAL)
			{
				String msg = simErr.causeObjs.isEmpty() ?
					"" :
					Intl.intl("Click OK to stop simulation and highlight invalid objects.");
				JOptionPane.showMessageDialog(MerlinApp.getApp().getMainFrame(), 
					Intl.intl("ERROR: ") + simErr.cause + "\n" + msg, Intl.intl("Model Error"),
					JOptionPane.ERROR_MESSAGE);
				throw CancelledException.INSTANCE;
			}
		}
		catch (CancelledException e)
		{
			data.selection.set(simErr.causeObjs);
			throw e;
		}
	}
	
	/**
	 * Steps run in order: error checks, save if needed, parameters, overwrite confirmation,
	 * onSaved, knowledge base with its own error check, then results files and engine. Any refusal
	 * throws CancelledException, and the application's wait cursor is cleared in every case by the
	 * outer finally.
	 */
	public static InfernoData prepareEngine(MerlinApp app, MerlinData data, Runnable onSaved, boolean debug) throws CancelledException
	{		
		try
		{
			app.beginWaitCursor();
			System.out.println( Intl.intl("Checking for errors..."));
			checkForErrors(app, data);
			System.out.println (Intl.intl("Saving model..."));
			
			// The output directory and base name come from the model's filename, so an unsaved
			// model must be saved first.
			if (null == data.filename)
			{
				if (!Save.saveToFile(app, data, false))
				{
					throw new CancelledException();
				}
			}
			
			String baseName = InfernoUtil.rootFn(data.filename);
			File dir = new File(data.filename).getParentFile();
			Param param = InfernoUtil.mkInfernoParam(app, data, dir, baseName, debug);
			List<File> existingFiles = getExistingFiles(param.getOuputFiles());		
			if (!existingFiles.isEmpty())
			{
				String msg = Intl.intl("Existing output files will be overwritten.\nWould you like to continue?");
				int result = JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(),
						msg, Intl.intl("Overwrite Files?"), JOptionPane.YES_NO_OPTION);
				if (result != JOptionPane.YES_OPTION)
				{
					throw new CancelledException();
				}
			}
			
			if (null != onSaved)
			{
				onSaved.run();
			}
			
			List<SimError> modelErrors = new ArrayList<SimError>();
			// Building the knowledge base collects its problems into modelErrors instead of
			// throwing; they are then shown like the validation errors.
			InfernoUtil.KBInfo info = InfernoUtil.mkInfernoKB(data, param, app.getPrefs().getBoolean(MerlinPrefs.KEY_ANNOTATE), modelErrors);
			
			validateErrors(app, data, modelErrors);
			
			// The read lock is held across results-file writing and engine construction and
			// released in the finally below, even if either step throws.
			data.beginRead();
			try
			{
				String fileName = data.filename;
				try
				{
					PFRWriter.createResultsFiles(data, dir, baseName, info, param);
				}
				catch (IOException ex)
				{
					// A failure to write results files is reported but does not stop the engine
					// from being built.
					guiUtil.showError(app, Intl.intl("File Error"), Intl.intl("Could not write results files."), ex);
				}

				info.kb.init();
				Engine engine = new Engine(app.getPrefs(), info.kb, param, null);
				return new InfernoData(dir, fileName, engine);
			}
			finally
			{
				data.endRead();
			}
		}
		finally
		{
			app.endWaitCursor();
		}
	}

	
	/* Return a List of all files from the passed files array which exist on
	 * the disk. */
	private static List<File> getExistingFiles(File[] files)
	{
		ArrayList<File> existingFiles = new ArrayList<File>();
		for (File f : files)
		{
			if (f.exists())
			{
				existingFiles.add(f);
			}
		}
		return existingFiles;
	}
	
	/**
	 * Carries what the background run needs: the output directory, the model path and the prepared
	 * engine.
	 */
	public static class InfernoData
	{
		/** Directory file resides in */
		public final File dir;
		/** Full path to model file */
		public final String filename;
		/** The engine */
		public final Engine engine;
		
		public InfernoData(File dir, String filename, Engine engine)
		{
			this.dir = dir;
			this.filename = filename;
			this.engine = engine;
		}
	}
	
	/**
	 * Blocking run of one prepared engine. It adds listeners, pipes engine output to the log,
	 * reports progress through an Observer, runs the engine and waits for it to finish, then
	 * optionally opens results. Dialog states set here are 0 before start, 1 running and 3
	 * finished; the responder sets 2 on pause and 1 on resume.
	 */
	public static void run(final RunSimDlg dlg, final String filename, File dir, final Engine engine, RunSimDlg.DlgListener... listeners)
	{
		COUNT.incrementAndGet();
		try
		{
			Responder responder = new Responder();
			responder.filename = filename;
			dlg.addListener(responder);
			for (RunSimDlg.DlgListener dl : listeners)
			{
				dlg.addListener(dl);
			}
			
			dlg.setState(0);
			
			// The pipes are connected before engine.run so the engine's first output already
			// reaches the log.
			connectInfernoPlumbing(engine.getParam(), dlg);
			
			// The responder gets the engine only once it is wired up, and loses it after the run
			// so later Cancel or Stop presses find no engine.
			responder.inferno = engine;

			dlg.setOccsTotal(engine.getAgentCount());
			engine.addObserver(new RunSimDlgUpdater(dlg));
			dlg.printToLog("running simulation");

			engine.run();
			dlg.setState(1);
			engine.waitUntilFinished(100L);

			dlg.setState(3);
			// Results open only when the dialog asks for them and the user did not stop the run,
			// since Stop marks the dialog cancelled.
			if (dlg.getResultsOnFinish() && !dlg.isCanceled())
			{
				showResults(filename);
			}
			responder.inferno = null;
			if (d_closeOnFinish)
			{
	            dlg.setVisible(false);
			}
		}
		finally
		{
			COUNT.decrementAndGet();
		}
	}
	
	// Routes the engine's output and error streams through pipes into the dialog's log.
	private static void connectInfernoPlumbing(Param param, RunSimDlg dlg)
	{
		PipedOutputStream outPipeOut = new PipedOutputStream();
		PipedInputStream outPipeIn = new PipedInputStream();
		try
		{
			outPipeOut.connect(outPipeIn);
		}
		catch (Exception e)
		{
			// ignore
		}
		// Autoflush is on so each line the engine prints reaches the pipe at once.
		param.out = new PrintStream(outPipeOut, true);

		PipedOutputStream errPipeOut = new PipedOutputStream();
		PipedInputStream errPipeIn = new PipedInputStream();
		try
		{
			errPipeOut.connect(errPipeIn);
		}
		catch (Exception e)
		{
			// ignore
		}
		param.err = new PrintStream(errPipeOut, true);

		// A piped writer blocks once the pipe's buffer is full, so each reading side runs on its
		// own thread below.
		Pipe infernoOut = new Pipe(outPipeIn, System.out);
		Pipe infernoErr = new Pipe(errPipeIn, System.err);

		dlg.connectLog(infernoOut, infernoErr);

		new Thread(infernoOut).start();
		new Thread(infernoErr).start();
	}
	
	private static void showResults(final String filename)
	{
		// Results open on a new thread so the caller, such as a dialog button handler, is not held
		// up.
		new Thread()
		{
			@Override public void run()
			{
				Behemoth.run(filename);
			}			
		}
		.start();
	}
	
	/**
	 * Copies the engine's progress map into the dialog on each notification. The map must hold all
	 * six keys with Double, Integer and Boolean values, because unboxing a missing entry throws.
	 */
	@SuppressWarnings("unchecked")
	private static class RunSimDlgUpdater implements Observer
	{		
		private RunSimDlg d_dlg;

		public RunSimDlgUpdater(RunSimDlg dlg)
		{
			d_dlg = dlg;
		}
		@Override
		public void update(Observable o, Object arg)
		{
			assert o instanceof Engine;
			Map<String, Object> propMap = (Map<String, Object>)arg;
			double simTime = (Double)propMap.get("simulation_time");
			int occsRem = (Integer)propMap.get("occupants_remaining");
			double dtgMax = (Double)propMap.get("distance_to_goal_max");
			double dtgAvg = (Double)propMap.get("distance_to_goal_avg");
			double dtgMin = (Double)propMap.get("distance_to_goal_min");
			boolean stuck = (Boolean)propMap.get("stuck_status");

			d_dlg.setSimTime(simTime);
			d_dlg.setOccsRem(occsRem);
			d_dlg.setDTGMax(dtgMax);
			d_dlg.setDTGAvg(dtgAvg);
			d_dlg.setDTGMin(dtgMin);
			d_dlg.setStuckStatus(stuck);
		}
		
	}
	
	/**
	 * Maps dialog buttons to engine calls. The fields are volatile because the run thread sets
	 * them while dialog callbacks may read them from another thread.
	 */
	private static class Responder implements RunSimDlg.DlgListener
	{
		public volatile String filename = null;
		public volatile Engine inferno = null;
		
		@Override public void actionCancel(RunSimDlg dlg)
		{
			if (null != inferno && !inferno.isFinished())
			{
				inferno.cancel();
			}
		}

		@Override public void actionOK(RunSimDlg dlg)
		{
			// nothing
		}

		@Override public void actionShowVis(RunSimDlg dlg)
		{
			inferno.showVis();
		}

		@Override public void changeState(RunSimDlg dlg, int newState)
		{
			// nothing
		}

		@Override
		public void actionPause(RunSimDlg dlg)
		{
			inferno.pause();
			dlg.setState(2);
		}

		@Override
		public void actionResults(RunSimDlg dlg)
		{
			showResults(filename);
		}

		@Override
		public void actionResume(RunSimDlg dlg)
		{
			inferno.resume();
			dlg.setState(1);
		}

		@Override
		public void actionLog(RunSimDlg dlg)
		{
			// Saves the dialog's log text to a chosen text file, offering log.txt by default and
			// updating the application's working directory from the chosen path.
			ExampleFileFilter fileFilter = new ExampleFileFilter(new String[] {"txt"}, Intl.intl("Text File"));
			guiFileChooser fc = MerlinApp.getApp().getFileChooser();
			fc.addChoosableFileFilter(fileFilter);
			fc.setFileFilter(fileFilter);
			fc.setSelectedFile(new File("log.txt"));
			if (fc.showSaveDialog(dlg) != JFileChooser.APPROVE_OPTION)
	        {
	            return;
	        }
			File f = fc.getSelectedFile();
			if (Application.getApp() != null)
			{
				Application.getApp().setWorkingDir(f.getPath());
			}
			try
			{
				PrintStream ps = new PrintStream(f);
				dlg.writeLogText(ps);
				ps.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void actionStop(RunSimDlg dlg)
		{
			// Unlike Cancel, Stop marks the dialog cancelled, which keeps results from opening
			// automatically, and requests a snapshot before cancelling the engine.
			if (null != inferno && !inferno.isFinished())
			{
				dlg.setCancelled(true);
				inferno.scheduleSnapshot();
				inferno.cancel();
			}
		}
	}
	
	// Passes output through to the wrapped stream and copies each completed line to the dialog's log.
	private static class RunDlgEchoStream extends FilterOutputStream
	{
		public final PrintStream out;
		public final RunSimDlg dlg;
		/**
		 * Holds the current partial line; it is touched only inside the synchronized write and
		 * flush.
		 */
		private StringBuffer d_buffer;
		
		public RunDlgEchoStream(PrintStream out, RunSimDlg dlg)
		{
			super(out);
			this.out = out;
			this.dlg = dlg;
			d_buffer = new StringBuffer();
		}
		
		/**
		 * Flushing also logs any partial line, so output without a trailing newline still appears
		 * in the dialog.
		 */
		@Override public synchronized void flush() throws IOException
		{
			super.flush();
			if (0 < d_buffer.length())
			{
				dlg.printToLog(d_buffer.toString());
				d_buffer.delete(0, d_buffer.length());
			}
		}

		@Override public synchronized void write(int i) throws IOException
		{
			super.write(i);
			// A newline ends the line and is not kept in the log text; writing the bytes of "ok\n"
			// logs "ok".
			if ('\n' == i)
			{
				dlg.printToLog(d_buffer.toString());
				d_buffer.delete(0, d_buffer.length());
			}
			else
			{
				d_buffer.append((char)i);
			}
		}
	}
}
