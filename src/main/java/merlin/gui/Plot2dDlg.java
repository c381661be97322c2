/*
 * Shows a CSV time history in a window: the first column holds times and each other column becomes
 * a series that can be plotted. Opening a file runs loadDataFile, which calls loadCsvData to fill
 * d_rawHeaders and d_rawData, then loadData. loadData calls setMode and has the chosen IMode turn
 * the raw columns into LWSeries, which are listed as checkbox rows. Checking or unchecking a row
 * reaches update, which adds the matching series to the graph or removes it. Changing the flow
 * filter calls refreshData, which puts new data sources into the series that already exist, so the
 * list rows stay in place. d_transformedData stays index-aligned with the list rows, and setMode
 * must run before any transform because it records d_lastMode.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.CkBoxListPanel;
import thunderheadeng.gui.Graph;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ISeries;
import thunderheadeng.gui.LWSeries;
import thunderheadeng.gui.MenuBuilder;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.guiInputDlg;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.ImageTransferrable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.filters.EQBiquadFilter;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Acts as an Observer of its checkbox list, so toggling a row shows or hides the series at the
 * same index in d_transformedData.
 */
public class Plot2dDlg extends guiFrame implements Observer {

	// =====Static Data ===================================================================

	private static final double SAMPLE_FREQ_FACTOR = 2.0;
	/**
	 * Quality factor handed to the biquad low-pass filter built in LPF.
	 */
	private static final double Q = 0.50;

	// =====Implementation ================================================================

	private Graph d_graph;
	/**
	 * Checkbox list of series names; row i always refers to d_transformedData.get(i).
	 */
	private CkBoxListPanel d_list;
	/**
	 * Maps the data file to an explicit charset for newReader; an empty Optional falls back to
	 * FileReader.
	 */
	private final Function<File, Optional<Charset>> d_charsetMap;
	private String d_dataFile;
	/**
	 * Column headers from the CSV's first line; column 0 is the time column. Null until a file has
	 * loaded, which is what loadData and refreshData test for.
	 */
	private List<String> d_rawHeaders;
	/**
	 * One array per CSV column, each as long as the non-empty line count from the first read pass;
	 * column 0 holds the times.
	 */
	private List<double[]> d_rawData;
	/**
	 * Series built by the current mode, in the same order as the list rows.
	 */
	private List<LWSeries> d_transformedData;
	private boolean d_autoRange;
	/**
	 * Current flow filter; setFilterType compares against it with equals so an unchanged choice
	 * does no work.
	 */
	private IFilterType d_filter;
	private int d_smoothSteps;
	/**
	 * Mode last applied by setMode; refreshData and loadData rebuild series through it.
	 */
	private IMode d_lastMode;
	private JRadioButtonMenuItem d_rbmiUsage;
	private JRadioButtonMenuItem d_rbmiCumulative;
	private JRadioButtonMenuItem d_rbmiFlowRate;
	private JRadioButtonMenuItem d_rbmiSpFlow;
	private BooleanAction d_unfiltered;
	private BooleanAction d_lpFilter;
	private BooleanAction d_movingAvgFilter;

	/**
	 * Palette cycled by toSeries; after all 8 colours are used, the line style moves on.
	 */
	private static final Color[] SERIES_COLORS = {new Color( 0, 176, 80),
																								new Color(112, 48, 160),
																								new Color(192, 0, 0),
																								new Color(255, 192, 0),
																								new Color(1, 176 ,240),
																								new Color(146, 208, 80),
																								new Color(0, 112, 192),
																								new Color(0, 32, 96)
																							};

	/**
	 * Line-style codes passed to LWSeries, chosen once for every full pass through the colour
	 * palette.
	 */
	private static final int[] SERIES_LINESTYLES = {0, 1, 2, 3, 4};

	/**
	 * The charset function is kept and only consulted when a file is read.
	 */
	public Plot2dDlg( final Function<File, Optional<Charset>> charsetMap)
	{
		super(intl("Time History Data"));
		d_charsetMap = charsetMap;
		d_list = new CkBoxListPanel();
		d_list.addObserver(this);
		d_graph = new Graph();
		d_graph.setLegendVisible(true);
		d_autoRange = true;
		// Starts with a 0.05 cutoff low-pass filter, the same value LPFAction offers by default.
		d_filter = new LPF(0.05);
		d_smoothSteps = 5;
		d_lastMode = null;
		// MouseHandler registers itself on the graph in its own constructor, so no reference needs
		// to be kept here.
		new MouseHandler(d_graph);
		// Empty lists rather than null let close and updateListBox iterate before any file is
		// loaded.
		d_rawData = Collections.emptyList();
		d_transformedData = Collections.emptyList();
		d_dataFile = null;

		//---Create main window layout
		final Container contentPane = getContentPane();
		// A single split pane fills the whole grid cell with weight 1.0 in both directions, so
		// resizing goes to the list and the graph.
		contentPane.setLayout(new GridBagLayout());
		JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
		pane.setLeftComponent(d_list);
		pane.setRightComponent(d_graph);
		GridBagUtil.add(contentPane, pane, 0, 0, 1, 1, 0, 0, 0, 0,
										1, 1.0, 1.0);

		//---Create menu bar
		d_unfiltered = new NoFilterAction(intl("Show Raw Data"));
		d_lpFilter = new LPFAction(intl("Use Low-pass Filter..."));
		d_movingAvgFilter = new MovingAvgAction(intl("Use Moving-average Filter..."));

		setJMenuBar(createMenus());
		// setSelected on a radio menu item does not fire its action, so this only marks the counts
		// mode without loading anything.
		d_rbmiUsage.setSelected(true);
	}

	//----Destructor-----------------------------------------------------------------------

	public boolean close()
	{
		// Data is released only if the base close succeeded; otherwise the window keeps its
		// series.
		boolean ok = super.close();
		if(ok) {
			//--- Dispose of data
			d_rawData = Collections.emptyList();
			// Series are removed from the graph before the list is dropped, so the graph keeps no
			// references to them.
			for(LWSeries series: d_transformedData) { d_graph.removeSeries(series); }
			d_transformedData = Collections.emptyList();
			d_rawData = Collections.emptyList();
			d_rawHeaders = Collections.emptyList();
		}
		return ok;
	}

	//----Modes Access---------------------------------------------------------------------

	public IMode getFlowRateMode() {
		// Flow modes are inner classes that read this dialog's d_filter, so each call makes a new
		// instance bound to this window.
		return new FlowRateMode();
	}

	public IMode getSpecificFlowMode() {
		return new SpecificFlowMode();
	}

	//----Menubar Construction-------------------------------------------------------------

	private JMenuBar createMenus()
	{
		JMenu fileMenu = new JMenu(intl("File"));
		// UIHook wraps the open operation and parses its label, which carries a Ctrl+O shortcut
		// after the comma.
		fileMenu.add(new UIHook(new OpenAction(), intl("Open...,Ctrl+O")).getMenuItem());
		fileMenu.addSeparator();
		fileMenu.add(new CloseAction());

		JMenu editMenu = new JMenu(intl("Edit"));
		editMenu.add(new SelectAll());
		editMenu.add(new ClearSelection());
		editMenu.addSeparator();
		editMenu.add(new CopyGraphImage());

		MenuBuilder vmb = new MenuBuilder();
		vmb.add(new AutoRangeAction());
		vmb.add(new ShowLegendAction());
		vmb.addSeparator();
		vmb.add("<html><b>"+intl("Flowrate")+"</b></html>");
		// The raw, low-pass and moving-average choices are mutually exclusive and are enabled only
		// for modes that support averaging (see setMode).
		vmb.addMutuallyExclusive(new SelectableAction[]{d_unfiltered, d_lpFilter, d_movingAvgFilter});

		JMenu viewMenu = vmb.buildMenu(intl("View"));

		// Counts and cumulative modes are shared singletons; the two flow modes are built per
		// dialog because they depend on this window's filter.
		final IMode cintMode = CountMode.INSTANCE;
		final IMode cumMode = AccumulateMode.INSTANCE;
		final IMode frMode = getFlowRateMode();
		final IMode frpmMode = getSpecificFlowMode();

		d_rbmiUsage = new JRadioButtonMenuItem(new ModeSelectorAction(cintMode.getModeName(), cintMode));
		d_rbmiCumulative = new JRadioButtonMenuItem(new ModeSelectorAction(cumMode.getModeName(), cumMode));
		d_rbmiFlowRate = new JRadioButtonMenuItem(new ModeSelectorAction(frMode.getModeName(), frMode));
		d_rbmiSpFlow = new JRadioButtonMenuItem(new ModeSelectorAction(frpmMode.getModeName(), frpmMode));
		new guiButtonGroup(new AbstractButton[]{d_rbmiUsage, d_rbmiCumulative, d_rbmiFlowRate, d_rbmiSpFlow});
		
		
		JMenu modeMenu = new JMenu(intl("Mode"));
		modeMenu.add(d_rbmiUsage);
		modeMenu.add(d_rbmiCumulative);
		modeMenu.add(d_rbmiFlowRate);
		modeMenu.add(d_rbmiSpFlow);

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(viewMenu);
		menuBar.add(modeMenu);

		return menuBar;
	}

	//----Plot2dDlg Actions----------------------------------------------------------------

	private void repaintGraph()
	{
		// Repaint is queued on the event thread because these methods may run from the loading
		// path rather than from a UI event.
		EventQueue.invokeLater(new Runnable() {
				public void run() { d_graph.repaint(); }
			});
	}

	/**
	 * Resets the display for a mode: filter menu state, a 0..1 range on both axes, titles and an
	 * empty list. It stores d_lastMode last, and loadData reads that value straight after this
	 * call.
	 */
	public void setMode(final IMode mode)
	{
		final boolean support_avg = mode.supportsAveraging();
		d_unfiltered.setEnabled(support_avg);
		d_lpFilter.setEnabled(support_avg);
		d_movingAvgFilter.setEnabled(support_avg);
		// Modes without averaging force the raw choice in the menu but leave d_filter unchanged;
		// averaging modes instead resync the menu from d_filter.
		if(!support_avg) {
			d_unfiltered.setSelected(true);
		} else { updateFilterFromData(); }
		d_graph.reset();
		d_graph.setAutoRangeX(false);
		d_graph.setAutoRangeY(false);
		d_graph.setRangeX(0.0, 1.0);
		d_graph.setRangeY(0.0, 1.0);
		// The window title joins the mode name and file path, for example "Flow Rates:
		// run_doors.csv".
		setTitle(String.format("%s: %s", mode.getModeName(), d_dataFile));
		d_graph.setTitle(mode.getGraphTitle());
		d_graph.setXTitle(intl("Time in Seconds"));
		d_graph.setYTitle(mode.getAxisTitleY());
		d_list.setItems(new Object[0]);
		repaintGraph();
		d_lastMode = mode;
	}

	public void setFilterType(IFilterType ft)
	{
		// Same-type filters with equal parameters compare equal, so re-entering the same cutoff or
		// period skips the rebuild.
		if(!d_filter.equals(ft)) {
			d_filter = ft;
			refreshData();
		}
	}

	/**
	 * Makes the menu's selected filter match d_filter again; used after a filter dialog is
	 * cancelled, since the menu choice may already have moved.
	 */
	private void updateFilterFromData() 
	{
		if(d_filter instanceof Unfiltered) { d_unfiltered.setSelected(true); }
		else if(d_filter instanceof LPF) { d_lpFilter.setSelected(true); }
		else { d_movingAvgFilter.setSelected(true); }
	}

	public void setDataFile(String dataFile) { d_dataFile = dataFile; }

	public void setAxisUnitY(String yTitle) { d_graph.setYTitle(yTitle); }

	public void setPlotTitle(String title) { d_graph.setTitle(title); }

	//----Data Loading From File-----------------------------------------------------------

	private BufferedReader newReader() throws IOException
	{
		// The charset lookup gets the data file's path; a present charset wraps a FileInputStream
		// with it.
		Optional<Charset> cs = d_charsetMap.apply(new File(d_dataFile));
		if(cs.isPresent()) {
			return new BufferedReader(new InputStreamReader(new FileInputStream(d_dataFile), cs.get()));
		}
		return new BufferedReader(new FileReader(d_dataFile));
	}

	/**
	 * Reads the CSV in two passes: the first counts non-empty lines after the header, and the
	 * second parses rows in parallel into arrays sized from that count. On success it replaces
	 * d_rawHeaders and d_rawData; a failure leaves the previous data in place.
	 */
	public void loadCsvData(final TaskProgress taskProgress)
		throws IOException
	{

		//---pass 1 - Get number of points
		theTimer timer = new theTimer();
		taskProgress.setMessage(intl("Determining number of time steps"));
		final List<String> headers;
		final int numPoints;
		try {
			try (BufferedReader reader = newReader()) {
				// Headers are split on commas or spaces with double quotes as the quote character;
				// an empty result aborts the load.
				headers = CSVLineParser.parse(reader.readLine(), ", ", "\"");
				if(headers.isEmpty()) {
					throw new IOException(intl("Unable to read column headers."));
				}
				timer.reset();
				// Only non-empty lines are counted, matching the filter in the second pass so row
				// indices line up.
				final long peek = reader.lines().filter(s -> !s.isEmpty()).count();
				System.out.printf("done header (%g s): num_lines=%d, num_columns=%d%n",
													timer.curr(), peek, headers.size());
				// Arrays are indexed by int, so more lines than Integer.MAX_VALUE cannot be
				// stored.
				if(peek > Integer.MAX_VALUE) {
					throw new IOException(String.format(intl("Line count exceeds maximum: %1$d > %2$d"),
																							 peek, Integer.MAX_VALUE));
				}
				numPoints = (int)peek;
			}
		} catch(final UncheckedIOException uioex) {
			// BufferedReader.lines() reports read errors as UncheckedIOException; unwrapping
			// restores the original IOException for callers.
			throw uioex.getCause();
		} catch(final IOException | CancellationException ex) {
			throw ex; // These pass through.
		} catch(final Throwable extgobj) {
			// Any other failure, errors included, reaches callers as an IOException.
			throw new IOException(extgobj);
		}

		//---Allocate data
		taskProgress.check();
		timer.reset();
		final double[][] columns;
		try {
			// Every column gets numPoints slots, and rows are written into them by index in the
			// next pass.
			columns = new double[headers.size()][];
			for(int i=0; i<columns.length; ++i) {
				Arrays.fill(new double[numPoints], Double.NaN);
				columns[i] = new double[numPoints];
			}
		} catch(final Throwable extgobj) { // Allocation failed.
			throw new IOException(extgobj);
		}
		System.out.printf("done data alloc (%g s)%n", timer.curr());

		//---Read data
		taskProgress.check();
		taskProgress.setMessage(intl("Reading time steps"));
		taskProgress.setMax(numPoints);
		taskProgress.setProgress(0);
		timer.reset();
		try {
			try (BufferedReader reader = newReader()) {
				reader.readLine(); // Skip columns header.
				final int numCores = Runtime.getRuntime().availableProcessors();
				final ExecutorService pool = Executors.newFixedThreadPool(numCores);
				try {
					// At most twice the core count of parse tasks are outstanding. When the window
					// is full, the oldest future is awaited before a new line is submitted, so
					// lines are not all queued in memory at once.
					final int SLIDING_WINDOW = numCores*2; // Max number of queued parse tasks.
					final Deque<Future<?>> tasks = new ArrayDeque(SLIDING_WINDOW); // Running Tasks.
					// A one-element array lets the lambdas below update the line counter;
					// forEachOrdered runs them one after another in file order.
					final int[] index = new int[]{0}; // Current line counter.

					reader.lines()
						.filter(s -> index[0]<numPoints && !s.isEmpty())// Pass indices within task limit, no empty lines.
						.forEachOrdered(s -> {
							final int i = index[0];
							if(SLIDING_WINDOW==tasks.size()) {
								// A parse failure in an earlier task appears here as an
								// ExecutionException and is wrapped to end the stream; the outer
								// Throwable handler then reports it as an IOException.
								try { tasks.removeFirst().get(); } // Wait for first task to finish.
								catch(final Throwable extex) { throw new RuntimeException(extex); } // Abort.
							}
							taskProgress.check();
							taskProgress.setProgress(i + 1);
							// Each task writes only row i of every column, so concurrent tasks
							// never touch the same slot. A row with fewer fields than headers, or
							// a value Double.parseDouble rejects, fails the task.
							final Future<?> t = pool.submit(() -> {
								final List<String> row = CSVLineParser.parse(s, ", ", "\"");
								for(int col=0; col<headers.size(); ++col) {
									final String scol = row.get(col);
									columns[col][i] = Double.parseDouble(scol);
								}
							});
							tasks.add(t);
							++index[0];
						});
					// Waits for the tasks still in the window, in submission order; the first
					// failure among them ends the load.
					for(final Future<?> f: tasks) { f.get(); } // Wait for the rest to finish.
					pool.shutdown();
					pool.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
				} finally {
					// Runs even when parsing fails, so the pool's threads are always released.
					pool.shutdown();
				}
				
				d_rawHeaders = headers;
				d_rawData = Arrays.asList(columns);
			}
		} catch(final UncheckedIOException uioex) {
			throw uioex.getCause();
		} catch(final IOException | CancellationException ex) {
			throw ex; // These pass through.
		} catch(final Throwable extgobj) {
			throw new IOException(extgobj);
		}
		System.out.printf("data read (%g s)%n", timer.curr());
	}

	//----Graph management-----------------------------------------------------------------

	public void updateAutoRange(final boolean visibleOnly)
	{
		// With nothing transformed, the current axis ranges stay as they are.
		if(null==d_transformedData || d_transformedData.isEmpty()) { return; }

		//--- Find range of first thing
		final LWSeries series = d_transformedData.get(0);
		try { series.makeBoundsValid(); }
		catch(Throwable ex) { ex.printStackTrace(); return; }
		double xMax = series.getMaxX();
		// The x range always runs from 0 to the first series' largest x plus 5 seconds, for
		// example 0..125 when the data ends at 120.
		d_graph.setRangeX(0.0, xMax+5.0);

		//--- Find range of the rest of the stuff
		double yMax = 0.0;
		int idx = 0;

		for(LWSeries item: d_transformedData) {
			// idx counts every series, so it stays aligned with the list rows; with visibleOnly
			// true only checked rows contribute to the y maximum.
			if(d_list.isSelected(idx) || (!visibleOnly)) {
				try { item.makeBoundsValid(); }
				catch(Throwable ex) { return; }
				yMax = Math.max(yMax, item.getMaxY());
			}
			idx += 1;
		}
		// The top is truncated to an integer after adding 1, so a maximum of 3.4 gives a y range
		// of 0..4.
		d_graph.setRangeY(0.0, (int)(yMax+1.0));
	}

	public void updateListBox()
	{
		String[] items = new String[d_transformedData.size()];
		for(int i=0; i<d_transformedData.size(); ++i) {
			items[i] = d_transformedData.get(i).getName();
		}
		d_list.setItems(items);
	}

	public void selectItem(int itemNumber)
	{
		// Indices outside the current series list are ignored, which covers the case where loading
		// produced no series.
		if(0<=itemNumber && itemNumber<d_transformedData.size()) { d_list.setSelected(itemNumber, true); }
	}

	/**
	 * Builds one series per header after column 0 that is not set in ignore. All series share the
	 * time index range and the x values taken from source. Each y column is transformed lazily by
	 * calling transform when the series asks for its data.
	 */
	public static List<LWSeries> toSeries(final double[] source,
																				final List<String> headers,
																				final List<double[]> data,
																				final BitSet ignore,
																				final Function<double[], IntToDoubleFunction> transform)
	{
		final Supplier<IntStream> source2 = () -> IntStream.range(0, source.length);
		final IntToDoubleFunction source3 = toIntFunction(source);
		final Supplier<IntToDoubleFunction> transform2 = () -> source3;
		// Capacity estimate: all columns, minus the ignored ones, minus the time column.
		List<LWSeries> ret = new ArrayList<>(data.size()-ignore.cardinality()-1);
		for(int i=1; i<headers.size(); ++i) {
			if(!ignore.get(i)) {
				int top = ret.size();
				final String title = headers.get(i);
				final double[] srcD = data.get(i);
				// top is the number of series already added; for example the tenth series (top 9)
				// gets colour 9%8=1 and style (9/8)%5=1.
				final int linkIdx = top%SERIES_COLORS.length;
				final int styleIdx = (top/SERIES_COLORS.length)%SERIES_LINESTYLES.length;
				ret.add(new LWSeries(source2,
														 transform2,
														 () -> transform.apply(srcD),
														 title,
														 SERIES_COLORS[linkIdx],
														 14,
														 SERIES_LINESTYLES[styleIdx],
														 2));
			}
		}
		return ret;
	}

	public void showSeries(int itemNumber)
	{
		final LWSeries series = d_transformedData.get(itemNumber);
		// The series is opened before it is added, so a failure shows an error and the series
		// never reaches the graph.
		try { series.open(); }
		catch(Throwable ex) {
			guiUtil.showError(this, intl("Error"), intl("Could not show results"), ex);
			series.close();
			return;
		}
		d_graph.addSeries(series);
		if(d_autoRange) { updateAutoRange(true); }
		repaintGraph();
	}

	public void hideSeries(int itemNumber)
	{
		final LWSeries series = d_transformedData.get(itemNumber);
		d_graph.removeSeries(series);
		// The close is queued on the event thread and runs after the graph has stopped referencing
		// the series.
		EventQueue.invokeLater( () -> series.close() );
		if(d_autoRange) { updateAutoRange(true); }
		repaintGraph();
	}


	public void update(Observable object, Object arg)
	{
		if(arg instanceof CkBoxListPanel.EvtMessage) {
			CkBoxListPanel.EvtMessage evt = (CkBoxListPanel.EvtMessage) arg;
			// Type 0 means the row was checked and type 1 unchecked; any other message is ignored.
			if(evt.type == 0) {
				showSeries(evt.row);
			} else if(evt.type == 1) {
				hideSeries(evt.row);
			}
		}
	}

	/**
	 * mode is used only when there is no file or when loading fails; a successful load chooses the
	 * mode from the file name.
	 */
	public void loadDataFile(File f, IMode mode, Optional<TaskProgress> tp)
		throws IOException
	{
		// Callers without a progress object get a fresh TaskProgress so loadCsvData can always
		// report and check it.
		final TaskProgress taskProgress = tp.orElse(new TaskProgress());
		try {
			if(f==null) { setMode(mode); return; }
			setDataFile(f.getPath());

			loadCsvData(taskProgress);
			IMode fileMode;
			// Files ending in "_doors.csv" enable all four modes and start in flow rates; any
			// other file allows only occupant counts.
			if(f.getPath().endsWith("_doors.csv")) {
				fileMode = getFlowRateMode();
				d_rbmiCumulative.setEnabled(true);
				d_rbmiFlowRate.setEnabled(true);
				d_rbmiFlowRate.setSelected(true);
				d_rbmiSpFlow.setEnabled(true);
			} else {
				fileMode = CountMode.INSTANCE;
				d_rbmiCumulative.setEnabled(false);
				d_rbmiFlowRate.setEnabled(false);
				d_rbmiSpFlow.setEnabled(false);
				d_rbmiUsage.setSelected(true);
			}
			loadData(fileMode);
		} catch(final IOException | CancellationException ex) { setMode(mode); throw ex; }
			catch(final Throwable ex) { setMode(mode); throw new IOException(ex); } // Map all other exceptions to IO.
	}

	private void loadData(IMode mode)
	{
		setMode(mode);
		// d_rawHeaders stays null until the first successful load, so before that only the mode
		// display changes.
		if(null==d_rawHeaders || null==d_rawData) { return; }
		// d_lastMode was just set by setMode above, so this builds series for the requested mode.
		d_transformedData = d_lastMode.getTransformedData(d_rawHeaders, d_rawData);
		updateAutoRange(false);
		updateListBox();
		// Checking the first row after a load shows at least one series without user action, when
		// any exist.
		selectItem(0);
		d_graph.repaint();
	}

	private void refreshData()
	{
		if(null==d_rawHeaders || null==d_rawData) { return; }
		// Rebuilding with the current mode picks up a changed d_filter. The fresh sources are
		// copied into the existing series objects by position, so the graph and list keep their
		// references and checked rows stay visible.
		List<LWSeries> transformed = d_lastMode.getTransformedData(d_rawHeaders, d_rawData);
		for(int i=0; i<d_transformedData.size(); ++i) {
			LWSeries old = d_transformedData.get(i);
			LWSeries fresh = transformed.get(i);
			old.setData(fresh.getIndexesSrc(), fresh.getXSrc(), fresh.getYSrc());
		}
		updateAutoRange(true);
		repaintGraph();
	}

	//----File Loading---------------------------------------------------------------------

	public boolean open(MerlinApp appContext, MerlinData data, File f)
	{
		Plot2dDlg page = this;
		// The progress dialog is parented to this window when it is visible, otherwise to the
		// application's active frame.
		final JFrame parent = page.isShowing() ? (JFrame)page : appContext.getActiveFrame();
		final TaskProgress taskProgress = new TaskProgress();
		final guiProgressMonitor monitor = new guiProgressMonitor(parent, intl("Loading Results"),
																															true, taskProgress);
		monitor.begin();
		boolean ret = false;
		try {
			// Always starts from the counts mode; loadDataFile then switches to flow rates for
			// "_doors.csv" files.
			page.loadDataFile(f, CountMode.INSTANCE, Optional.of(taskProgress));
			ret = true;
		} catch(final IOException ex) {
			monitor.end();
			guiUtil.showError(parent, intl("File Error"), intl("Unable to load file"), ex);
		} catch(final CancellationException ce) {
		} finally { monitor.end(); }
		return ret;
	}

	private static IntToDoubleFunction toIntFunction(final double[] x)
	{
		return i -> x[i];
	}

	//----Data Transformation--------------------------------------------------------------

	private interface IFilterType {
		/**
		 * Returns the x values to plot with and a function that turns one data column into y
		 * values at those x indices.
		 */
		Pair<double[], Function<double[], IntToDoubleFunction>> getSeries(double[] raw);
	}

	private static class Unfiltered implements IFilterType {
		public boolean equals(Object o) { return o==this || o instanceof Unfiltered; }
		public Pair<double[], Function<double[], IntToDoubleFunction>> getSeries(final double[] raw) {
			// The y value is the column value divided by the time step before it, so times [0,2,5]
			// and values [x,4,6] give rates [0,2,2]. Index 0 is always 0, and two equal times give
			// an infinite or NaN rate because double division does not throw.
			final Function<double[], IntToDoubleFunction> mapper = data -> i -> {
					if(i==0) { return 0.0; }
					double dt = raw[i] - raw[i-1];
					return data[i]/dt;
				};
			return new Pair(raw, mapper);
		}
	}

	private static class LPF implements IFilterType {
		public final double f0;
		public LPF(double f0) { this.f0 = f0; }
		public boolean equals(Object o) { return o==this || (o instanceof LPF && ((LPF)o).f0==f0); }
		public Pair<double[], Function<double[], IntToDoubleFunction>> getSeries(final double[] raw)
		{
			// Fewer than two times cannot give a sample spacing, so an empty x array is returned.
			if(raw.length<2) { return new Pair(new double[0], (Function<double[], IntToDoubleFunction>)(double[] data)->null); }

			// Compute mean sample spacing, resampling frequency and number of resampled points.
			double sp = 0.0;
			for(int i=1; i<raw.length; ++i) { sp += raw[i] - raw[i-1]; }
			sp /= raw.length-1;
			// The resampling rate is twice the mean rate of the data; times 0,1,2,3,4 give a
			// spacing of 1, fsampl 2 and finv 0.5.
			double fsampl = 2.0/sp; // samples/sec.
			double finv = 1.0/fsampl; // sec/sample.
			final double k = raw[0];
			// The number of whole resampling steps between the first and last time; with the times
			// above, floor(4/0.5)=8, so xs holds 0,0.5,…,3.5.
			final int n = (int)Math.floor((raw[raw.length-1]-k)/finv);

			// No full resampling interval.
			if(n==0) { return new Pair(new double[0], (Function<double[], IntToDoubleFunction>)(double[] data)->null); }

			// Resampled times.
			final double[] xs = new double[n];
			for(int i=0; i<n; ++i) { xs[i] = k + finv*i; }

			final Function<double[], IntToDoubleFunction> mapper = data -> {
				final double[] res = new double[xs.length];
				// A new filter is created for each column, so filter state never carries over
				// between series.
				EQBiquadFilter lpf = EQBiquadFilter.lfp(f0, fsampl, Q, 0.0);
				int dataPos = 1; // Current data index.
				res[0] = 0.0;
				int i = 1;
				while(i<xs.length) {
					final double par = xs[i]; // Resampled time.
					final double dpnt = raw[dataPos]; // Time of the current data point.
					// Advance through the data until it reaches the resampled time.
					if(dataPos<data.length-1 && theUtil.ge(par, dpnt, 1e-9)) { ++dataPos; continue; }
					final double dp = data[dataPos-1];
					final double iw = raw[dataPos]-raw[dataPos-1];
					// The value is the amount recorded at dataPos-1 divided by the width of the
					// interval ending at dataPos, so the filter is fed a rate.
					final double dc = dp/iw; // Rate over the data interval.
					res[i++] = lpf.filter(dc);
				}
				return j -> res[j];
			};
			return new Pair<double[], Function<double[], IntToDoubleFunction>>(xs, mapper);
		}
	}

	private static class MovingAvg implements IFilterType {
		public final double period;
		public MovingAvg(double period) { this.period = period; }
		public boolean equals(Object o) { return o==this || (o instanceof MovingAvg && ((MovingAvg)o).period==period); }
		public Pair<double[], Function<double[], IntToDoubleFunction>> getSeries(final double[] raw)
		{
			final double period = this.period;
			final Function<double[], IntToDoubleFunction> mapper = data -> {
				// For each point the loop walks backwards over earlier intervals and sums rate
				// times overlap until period seconds are covered. The sum is always divided by the
				// full period.
				final double[] res = new double[data.length];
				for(int i=0; i<data.length; ++i) {
					double av = 0.0, cur = 0.0;
					// Walk backwards until the averaging period is covered.
					for(int look=i; look>0; --look) {
						final double dt = raw[look] - raw[look-1];
						final double body = data[look];
						// An interval of zero or negative length adds no rate, which avoids
						// dividing by zero.
						final double pnt = dt>0? body/dt : 0.0; // Density
						final double slice = Math.min(dt, period-cur); // Limit to period
						av += pnt*slice/period;
						cur += slice;
						if(theUtil.ge(cur, period, 1e-9)) { break; }
					}
					res[i] = av;
				}
				return (i) -> res[i];
			};
			return new Pair<double[], Function<double[], IntToDoubleFunction>>(raw, mapper);
		}
	}

	//----Modes----------------------------------------------------------------------------

	public interface IMode {
		public List<LWSeries> getTransformedData(final List<String> headers, final List<double[]> data);
		public String getModeName();
		public String getGraphTitle();
		public String getAxisTitleY();
		public boolean supportsAveraging();
	}

	/**
	 * Plots each column after time as recorded, with no filtering and no columns excluded.
	 */
	public static class CountMode implements IMode {
		public static final IMode INSTANCE = new CountMode();
		private CountMode() {}
		public String getGraphTitle() { return intl("Number of Occupants in Selected Rooms"); }
		public String getModeName() { return intl("Occupant Counts"); }
		public String getAxisTitleY() { return intl("Number of Occupants"); }
		public boolean supportsAveraging() { return false; }
		public List<LWSeries> getTransformedData(final List<String> headers, final List<double[]> data)
		{
			return toSeries(
				data.get(0), // xseries
				headers,
				data,
				new BitSet(),
				ds -> toIntFunction(ds)
				);
		}
	}

	public static class AccumulateMode implements IMode {
		public static final IMode INSTANCE = new AccumulateMode();
		private AccumulateMode() {}
		public String getGraphTitle() { return intl("Total Number of Occupants to Use Selected Doors"); }
		public String getModeName() { return intl("Cumulative Occupant Counts"); }
		public String getAxisTitleY() { return intl("Cumulative Number of Occupants"); }
		public boolean supportsAveraging() { return false; }
		public List<LWSeries> getTransformedData(final List<String> headers, final List<double[]> data)
		{
			// Totals, Q values and width or boundary lengths are excluded, since a running sum of
			// them is not an occupant count.
			final BitSet special = new BitSet();
			for(int i=0; i<headers.size(); ++i) {
				final String header = headers.get(i);
				if(header.endsWith("(Total)")||header.endsWith("(Q)")||header.endsWith("width(m)")||header.endsWith("total boundary(m)")) { 
					special.set(i);
				}
			}
			return toSeries(
				data.get(0), // xseries
				headers,
				data,
				special,
				ds -> {
					// The column is copied before summing, so the raw data is not changed;
					// [1,0,2,1] becomes [1,1,3,4].
					final double[] cumulative = Arrays.copyOf(ds, ds.length);
					for(int i=1; i<cumulative.length; ++i) { cumulative[i] += cumulative[i-1]; }
					return (toIntFunction(cumulative));
				}
				);
		}
	}

	/**
	 * Divides each flow-rate series by a factor taken from the first rows of the "width(m)" and
	 * "total boundary(m)" columns. Matching is done by order of appearance.
	 */
	public class SpecificFlowMode extends FlowRateMode {
		private SpecificFlowMode() {}
		public String getGraphTitle() { return intl("Specific Flow for Selected Doors"); }
		public String getModeName() { return intl("Specific Flow"); }
		public String getAxisTitleY() { return intl("Specific Flow (pers/s-m)"); }
		public List<LWSeries> getTransformedData(final List<String> headers, final List<double[]> data)
		{
			final List<LWSeries> proc = super.getTransformedData(headers, data);
			if(proc.isEmpty()) { return proc; } // Nothing to scale.
			final List<Double> widths = new ArrayList<>();
			final List<Double> lengths = new ArrayList<Double>(); 
			for(int i=0; i<headers.size(); ++i) {
				final String header = headers.get(i);
				if(header.endsWith("width(m)")) {
					// Only the first row of each width or boundary column is read.
					widths.add(data.get(i)[0]);
				}
				if(header.endsWith("total boundary(m)")) {
					lengths.add(data.get(i)[0]);
				}
			}
			assert widths.size()==lengths.size();
			int idx = -1;
			for(int i=0; i<proc.size(); ++i) {
				LWSeries series = proc.get(i);
				final String title = series.getName();
				// A series whose name does not end in a face tag such as "[+Y]" moves on to the
				// next width/boundary pair; tagged series reuse the pair of the series before
				// them.
				if(!(title.endsWith("[+Y]") ||
						 title.endsWith("[-Y]") ||
						 title.endsWith("[+X]") ||
						 title.endsWith("[-X]") ||
						 title.endsWith("[+Z]") ||
						 title.endsWith("[-Z]"))) { ++idx; }
				// For example, a width of 3.0 and a boundary of 1.0 give a factor of
				// 1/(3.0-1.0)=0.5.
				final double fact = 1.0/(widths.get(idx)-lengths.get(idx));

				final Supplier<IntToDoubleFunction> original = series.getYSrc();
				// The scaling wraps the existing y source and is applied each time the series
				// reads its data, so the flow computation stays lazy.
				Supplier<IntToDoubleFunction> scaled = () -> {
					IntToDoubleFunction org = original.get();
					return i2 -> org.applyAsDouble(i2)*fact;
				};

				series.setData(series.getIndexesSrc(), series.getXSrc(), scaled);
			}
			return proc;
		}
	}

	/**
	 * Inner class so getTransformedData can read the dialog's current d_filter each time it
	 * rebuilds.
	 */
	public class FlowRateMode implements IMode {
		private FlowRateMode() {}
		public String getGraphTitle() { return intl("Flow Rates for Selected Doors"); }
		public String getModeName() { return intl("Flow Rates"); }
		public String getAxisTitleY() { return intl("Flow Rate (pers/s)"); }
		public boolean supportsAveraging() { return true; }
		public List<LWSeries> getTransformedData(final List<String> headers, final List<double[]> data)
		{
			// Returns no series when there is no data column or the column count does not match
			// the headers.
			if(headers.size()<2 || data.size()!=headers.size()) {
			return Collections.emptyList();
			}
			
			final BitSet special = new BitSet(); // Columns excluded from plotting.
			for(int i=0; i<headers.size(); ++i) {
				final String series = headers.get(i);
				if(series.endsWith("(Total)")||series.endsWith("(Q)")||series.endsWith("width(m)")||series.endsWith("total boundary(m)")) {
					special.set(i);
				}
			}
			// If every column after time is excluded, there is nothing to plot.
			if(special.cardinality()>=headers.size()-1) {
				return Collections.emptyList();
			}
			final double[] timeSlices = data.get(0);
			// The filter chooses the x grid, either the raw times or resampled times, and the
			// function that turns each column into rates on that grid.
			Pair<double[], Function<double[], IntToDoubleFunction>> transform = d_filter.getSeries(timeSlices);
			return toSeries(transform.v1,
												headers,
												data,
												special,
												transform.v2
												);
		}
	}

	private class ModeSelectorAction extends AbstractAction {
		private IMode d_mode;
		public ModeSelectorAction(String label, IMode mode) {
			super(label);
			d_mode = mode;
		}
		/**
		 * Choosing a mode rebuilds the series from the loaded raw data without reading the file
		 * again.
		 */
		public void actionPerformed(ActionEvent ev) { loadData(d_mode); }
	}

	//----Viewer Actions-------------------------------------------------------------------

	private class LPFAction extends BooleanAction {
		/**
		 * Last accepted cutoff, offered as the default the next time the dialog opens.
		 */
		private double d_f0;
		public LPFAction(String name) {
			super(name, false);
			d_f0 = 0.05;
			String help = intl("Filters the flowrate using a biquad low-pass filter.");
			putValue(Action.SHORT_DESCRIPTION, "<html>"+help+"</html>");
		}

		public void actionPerformed(ActionEvent evt) {
			super.actionPerformed(evt);
			String title = intl("Enter Cutoff Frequency");
			String msg = "<html>"+intl("Enter the cutoff frequency<br>(lower values produce smoother graphs):")+"</html>";
			Double f0 = guiInputDlg.getDouble(Plot2dDlg.this, title, msg, DoubleVR.above(0.0, false), d_f0);
			// A cancelled dialog leaves d_filter unchanged; the menu is resynced later on the
			// event thread so it runs after the current selection handling.
			if(f0==null) { // Reset the selector.
				EventQueue.invokeLater(new Runnable() {
						public void run() { updateFilterFromData(); }
					});
				return;
			}
			d_f0 = f0;
			// setFilterType rebuilds the series only if the cutoff differs from the current
			// low-pass filter.
			setFilterType(new LPF(f0));
		}
	}

	private class MovingAvgAction extends BooleanAction {
		private UnitDouble d_avgPeriod;
		public MovingAvgAction(String name) {
			super(name, false);
			// Default averaging period is 10 seconds; later dialogs default to the last accepted
			// period.
			d_avgPeriod = new UnitDouble(10.0, SI.SECOND);
			String help = intl("Filters the flowrate using a sliding time average.");
			putValue(Action.SHORT_DESCRIPTION, "<html>"+help+"</html>");
		}

		public void actionPerformed(ActionEvent evt) {
			super.actionPerformed(evt);
			String title = intl("Enter Averaging Period");
			String msg = intl("Enter the averaging period:");
			UnitDouble period = guiInputDlg.getUnitDouble(Plot2dDlg.this, title, msg,
																										UnitDoubleVR.above(0.0, SI.SECOND, false),
																										d_avgPeriod);
			if(period==null) { // Reset the selector.
				EventQueue.invokeLater(new Runnable() {
						public void run() { updateFilterFromData(); }
					});
				return;
			}
			d_avgPeriod = period;
			// The period is converted to seconds to match the time column.
			setFilterType(new MovingAvg(period.getValue(SI.SECOND)));
		}
	}

	private class NoFilterAction extends BooleanAction {
		public NoFilterAction(String name) { super(name, false); }
		public void actionPerformed(ActionEvent evt) {
			super.actionPerformed(evt);
			setFilterType(new Unfiltered());
		}
	}

	private class ShowLegendAction extends BooleanAction {
		public ShowLegendAction() { super(intl("Show Legend"), d_autoRange); }
		public void actionPerformed(ActionEvent evt) {
			super.actionPerformed(evt);
			d_graph.setLegendVisible(isSelected());
			d_graph.repaint();
		}
	}

	private class CopyGraphImage extends AbstractAction {
		public CopyGraphImage() {
			super(intl("Copy Graph Image"));
			putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
		}
		public void actionPerformed(ActionEvent evt) {
			Clipboard buffer = getToolkit().getSystemClipboard();
			// The image is drawn at twice the on-screen size; an 800x600 graph gives a 1600x1200
			// image, and the scale keeps the layout the same.
			int res = 2;
			BufferedImage image = new BufferedImage(d_graph.getWidth()*res, d_graph.getHeight()*res,
																							BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D)image.getGraphics();
			g.scale(res, res);
			d_graph.paint(g);
			buffer.setContents(new ImageTransferrable(image), null);
		}
	}

	private class SelectAll extends AbstractAction {
		public SelectAll() {
			super(intl("Select All"));
			putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK));
		}
		public void actionPerformed(ActionEvent evt) {
			// The selection is cleared before every row is selected.
			d_list.setSelectedAll(false);
			d_list.setSelectedAll(true);
			d_list.repaint();
		}
	}

	private class ClearSelection extends AbstractAction {
		public ClearSelection() {
			super(intl("Clear Selection"));
			putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A,
																																			KeyEvent.SHIFT_MASK|KeyEvent.CTRL_MASK));
		}
		public void actionPerformed(ActionEvent evt) {
			d_list.setSelectedAll(false);
			d_list.repaint();
		}
	}

	private class AutoRangeAction extends BooleanAction {
		public AutoRangeAction() { super(intl("Auto Range"), true); }
		public void actionPerformed(ActionEvent evt) {
			super.actionPerformed(evt);
			// Turning auto range off keeps the current axis ranges; turning it on fits them at
			// once to the checked series.
			d_autoRange = isSelected();
			if(d_autoRange) {
				updateAutoRange(true);
				d_graph.repaint();
			}
		}
	}

	private class CloseAction extends AbstractAction {
		public CloseAction() {
			super(intl("Close"));
			putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_MASK));
		}
		public void actionPerformed(ActionEvent evt) {
			// The window is hidden before close, which releases the data only if the base close
			// succeeds.
			Plot2dDlg.this.setVisible(false);
			Plot2dDlg.this.close();
		}
	}

	//----Open Action----------------------------------------------------------------------

	public class OpenAction extends AMerlinOp {
		@Override public void run(final MerlinApp appContext, final MerlinData data)
		{
			// The file chooser starts from the current data file when there is one and filters for
			// csv files; cancelling returns null and nothing is loaded.
			File file = guiUtil.getOpenFile(Plot2dDlg.this, appContext.getData(),
																			Optional.ofNullable(Plot2dDlg.this.d_dataFile), "LastDir.Open", "csv", "Comma Separated Values");
			if(file==null) { return; }
			Plot2dDlg.this.open(appContext, data, file);
		}
	}


	//----Mouse Float Annotations------------------------------------------------

	/// Shows the value of the point under the mouse as a graph annotation.

	private static class MouseHandler extends MouseAdapter
	{
		/**
		 * Each move removes the previous annotation before adding a new one, so at most one value
		 * label is shown at a time.
		 */
		private Graph d_graph;
		private Graph.Annotation d_annotation; ///< May be null.
		private NumberFormat d_format;

		//----Constructor--------------------------------------------------------

		public MouseHandler(Graph graph)
		{
			graph.addMouseListener(this);
			graph.addMouseMotionListener(this);
			d_graph = graph;
			d_annotation = null;
			// Prints up to two decimals and no trailing zeros: 2.0 shows as "2" and 3.5 as "3.5".
			d_format = new DecimalFormat("######0.##");
		}

		//----MouseAdapter Events------------------------------------------------

		public void mouseExited(MouseEvent evt)
		{
			// Repaints only if an annotation was actually removed.
			if(d_annotation!=null && d_graph.removeAnnotation(d_annotation)) {
				d_graph.repaint();
			}
		}

		public void mouseMoved(MouseEvent evt)
		{
			boolean repaint = false;
			if(d_annotation!=null) {
				repaint |= d_graph.removeAnnotation(d_annotation);
			}
			Graph.PickPointVal pt = new Graph.PickPointVal();
			// Looks for a series point within a pick distance of 50 of the cursor; with none
			// found, the old label is simply gone.
			if(d_graph.pickPoint(evt.getX(), evt.getY(), 50, pt)) {
				ISeries series = pt.series;
				double x = series.getX().applyAsDouble(pt.i);
				double y = series.getY().applyAsDouble(pt.i);
				// The label shows the point's data coordinates as "(x,y)", is placed at that point
				// and uses the series colour.
				d_annotation = new Graph.Annotation("("+d_format.format(x)+","+d_format.format(y)+")",
																											new Point2D.Double(x, y), series.getColor());
				repaint |= d_graph.addAnnotation(d_annotation);
			}
			if(repaint) { d_graph.repaint(); }
		}
	}

}
