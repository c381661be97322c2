/*
 * Builds and runs the main window of a Swing desktop application for building models and running
 * simulations. The constructor adjusts Swing and native graphics settings and loads colors, units
 * and recent files from preferences. It then assembles the toolbar, the menus, a floor selector, a
 * tree view and a model view in a split pane. License checking, a material database scan and
 * opening a file named on the command line are deferred to a later event-thread task. The shared
 * MerlinData instance is handed to every view and action, and a TitleUpdater observer rewrites the
 * frame title on its events. Static helpers build a context popup from whichever action hooks are
 * enabled, and quitting runs through a queued operation that warns about running simulations and
 * asks to save before shutting down.
 */
package merlin;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import merlin.actions.AMerlinOp;
import merlin.actions.AboutAction;
import merlin.actions.AddBGImage;
import merlin.actions.AddBackgroundQuad;
import merlin.actions.AddOccupants;
import merlin.actions.Behemoth;
import merlin.actions.CaptureCamera;
import merlin.actions.ChangeGroupAction;
import merlin.actions.CloseGapsAction;
import merlin.actions.CreateElevator;
import merlin.actions.Delete;
import merlin.actions.EditPreferences;
import merlin.actions.EditProfiles;
import merlin.actions.EditProps;
import merlin.actions.EditSimParams;
import merlin.actions.EnableAction;
import merlin.actions.Exit;
import merlin.actions.ExportObj;
import merlin.actions.ExtractFloor2DSel;
import merlin.actions.FilterVisible;
import merlin.actions.FindAction;
import merlin.actions.Hide;
import merlin.actions.ImportedGeomOpts;
import merlin.actions.License;
import merlin.actions.MakeDoorsOneway;
import merlin.actions.ManageMaterials;
import merlin.actions.New;
import merlin.actions.NewAgentSeeds;
import merlin.actions.NewBehavior;
import merlin.actions.NewCameraTour;
import merlin.actions.NewGroup;
import merlin.actions.NewProfile;
import merlin.actions.NewViewFromCamera;
import merlin.actions.Open;
import merlin.actions.OpenExternalLinkAction;
import merlin.actions.RecentFilesAction;
import merlin.actions.RenameAction;
import merlin.actions.ResumeInferno;
import merlin.actions.RunInferno;
import merlin.actions.Save;
import merlin.actions.SaveAs;
import merlin.actions.SaveOutputLogAction;
import merlin.actions.Screenshot;
import merlin.actions.SelectByColor;
import merlin.actions.SelectByMaterial;
import merlin.actions.SelectChildren;
import merlin.actions.SelectConflictingComps;
import merlin.actions.SelectConnectedComps;
import merlin.actions.SelectCustomOccs;
import merlin.actions.SelectInvalidObjs;
import merlin.actions.SelectOccupants;
import merlin.actions.SelectReferencing;
import merlin.actions.SetActiveFloor;
import merlin.actions.SetZAction;
import merlin.actions.Show;
import merlin.actions.ShowAll;
import merlin.actions.ShowFile;
import merlin.actions.ShowView;
import merlin.actions.SortAlphaAction;
import merlin.actions.SortByFloor;
import merlin.actions.StartCameraTourPreview;
import merlin.actions.StopCameraTourPreview;
import merlin.actions.TimeHistoryPlots;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.UnitsAction;
import merlin.actions.WriteMesh;
import merlin.actions.WriteVis;
import merlin.actions.geomops.MergeGeom;
import merlin.actions.geomops.SeparateGeom;
import merlin.actions.importgeom.Import;
import merlin.data.MerlinData;
import merlin.gui.ActivationDlg;
import merlin.gui.FloorComboBox;
import merlin.gui.guiUtil;
import merlin.mv.MerlinColors;
import merlin.mv.ModelView;
import merlin.treeview.TreeView;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.OutputLog;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMenu;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.license3.LicensePrompt;
import thunderheadeng.scene3d.nativebuffered.RenderWindow;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.TeciProps;

public class MerlinApp extends Application {

	static {
		// Runs once when the class loads, before main or the constructor, so output logging starts
		// ahead of any other startup output.
		OutputLog.begin("Pathfinder");
	}

	/**
	 * Central model shared with both views, the floor combo box, the recent files action and every
	 * action op; it is created once in the constructor and never replaced.
	 */
	private final MerlinData d_data;
	private final MerlinColors d_colorMgr;
	private final TreeView d_tv;
	private final ModelView d_mv;
	private final RecentFilesAction d_recentFilesAction;
	private final JToolBar d_toolbar;

	/**
	 * Implemented in native code; the constructor calls it once with getInstallDir().
	 */
	private static native void setNativeInstallDir( String dir );
	
	public static final Object PATHFINDER_INIT = "MerlinApp.PATHFINDER_INIT";

	private guiFileChooser d_fileChooser = null;

	/**
	 * Registered as an observer on d_data's events at the end of the constructor, so the frame
	 * title follows the current file name and modified flag.
	 */
	private final TitleUpdater d_titleUpdater = new TitleUpdater();
	
	public MerlinApp( String args[] ) {
		super( "Pathfinder", args );
		
		// use heavyweight popups and tooltips
		JPopupMenu.setDefaultLightWeightPopupEnabled( false );
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled( false );
		
		// The crash handler is installed with the application name, a build string with
		// architecture bits, and CrashHandler.INSTANCE, before the native setup and window
		// construction below.
		CrashCatcher.install( 
			"Pathfinder", 
			String.format( "%s %s", "2014.2.0818", Version.BITS ), 
			CrashHandler.INSTANCE, 
			3
		);

		// The native side receives the install directory before detectVideoAdapter makes its
		// native render queries.
		setNativeInstallDir( getInstallDir() );
		detectVideoAdapter();

		getMainFrame().setTitle( Version.BASE_TITLE );
		// Any failure loading either icon is caught and printed, so a missing resource does not
		// stop startup.
		try { getMainFrame().setIconImages( Arrays.asList( new BufferedImage[] {
				ImageIO.read( getClass().getResource( "/merlin/icons/pathfinder_16x16.png" ) ),
				ImageIO.read( getClass().getResource( "/merlin/icons/pathfinder_40x40.png" ) )
		} ) ); }
		catch( Throwable e ) { e.printStackTrace(); }
		// data
		
		d_colorMgr = new MerlinColors();
		// Colors are read from the shared property set d_props, and savePreferences writes them
		// back into the same set.
		d_colorMgr.load( d_props );
		
		d_data = new MerlinData( true );
		
		// Only an exact match with the EnglishUS system name selects English units; a missing,
		// null or unrecognized preference falls back to SI.
		String unitSystemName = getPrefs().getString( MerlinPrefs.KEY_UNITSYSTEM_PROP );
		if( unitSystemName != null && unitSystemName.equals( EnglishUS.getInstance().getSystemName() ) ) {
			d_data.setInitialUnitSystem( EnglishUS.getInstance() );
		}
		else {
			d_data.setInitialUnitSystem( SIUS.getInstance() );
		}
		
		// Must exist before createMainMenuBar, which puts its menu in the File menu; the quit op
		// stores it back into d_props.
		d_recentFilesAction = new RecentFilesAction( d_data );
		d_recentFilesAction.init( d_props );
		d_toolbar = createMainToolbar();
		
		// ui
		
		d_mv = new ModelView( d_data, d_colorMgr );
		d_tv = new TreeView( d_data );
		JScrollPane treeScroll = new JScrollPane( d_tv );
		// The horizontal scrollbar is always shown, so long tree entries can be scrolled into
		// view.
		treeScroll.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS );
		
		JPanel leftPanel = new JPanel( new BorderLayout() );
		JPanel headerPanel = new JPanel( new BorderLayout() );
		JPanel floorPanel = new JPanel( new GridBagLayout() );
		// Row 0 of the floor panel: the label keeps its natural width, while the combo box in
		// column 1 has weight 1 and fills horizontally to take up any extra width.
		GridBagUtil.add( floorPanel, new guiLabel( Intl.intl( "Floor:" ) ), 0, 0, 1, 1, 6, 6, 6, 6, 0, 0, 0, GridBagConstraints.WEST );
		GridBagUtil.add( floorPanel, new FloorComboBox( d_data ), 1, 0, 1, 1, 6, 0, 6, 6, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST );
		
		JToolBar treeToolBar = new JToolBar( SwingConstants.HORIZONTAL );
		treeToolBar.add( d_tv.getAutoExpandButton() );
		treeToolBar.addSeparator();
		treeToolBar.add( d_tv.getCollapseAllButton() );
		treeToolBar.add( d_tv.getExpandAllButton() );
		treeToolBar.setFloatable( false );
		Utils.noToolBarFocus( treeToolBar );
		
		// The header stacks the floor selector, a separator and the tree expand/collapse buttons
		// above the scrolled tree.
		headerPanel.add( floorPanel, BorderLayout.NORTH );
		headerPanel.add( new JSeparator( SwingConstants.HORIZONTAL ), BorderLayout.CENTER );
		headerPanel.add( treeToolBar, BorderLayout.SOUTH );
		
		leftPanel.add( headerPanel, BorderLayout.NORTH );
		leftPanel.add( treeScroll, BorderLayout.CENTER );
		
		// Called only after d_mv and d_recentFilesAction exist, because both contribute menus; the
		// bar is also installed on the frame inside this call.
		createMainMenuBar();
		JComponent mainPanel = d_mv.getMainPanel();
		JFrame mainFrame = getMainFrame();
		Container contentPane = mainFrame.getContentPane();
		JPanel toolbarPanel = new JPanel( new BorderLayout() );
		toolbarPanel.add( d_toolbar, BorderLayout.NORTH );
		toolbarPanel.add( new JSeparator( SwingConstants.HORIZONTAL ), BorderLayout.CENTER );
		toolbarPanel.add( new JSeparator( SwingConstants.HORIZONTAL ), BorderLayout.SOUTH );
		JPanel centerPanel = new JPanel( new BorderLayout() );
		centerPanel.add( mainPanel, BorderLayout.CENTER );
		// The true argument turns on continuous layout while dragging, and the tree side starts
		// 200 pixels wide.
		JSplitPane splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, true, leftPanel, centerPanel );
		splitPane.setDividerLocation( 200 );
		contentPane.add( toolbarPanel, BorderLayout.NORTH );
		contentPane.add( splitPane, BorderLayout.CENTER );
		// The frame becomes visible before the license check and initial loading, because those
		// are queued with invokeLater below.
		mainFrame.setVisible( true );
		
		// Until the first data event arrives, the title stays at Version.BASE_TITLE without a file
		// suffix.
		d_data.getEvents().addObserver( d_titleUpdater );
		
		// Deferred to a later event-thread turn, so the window is fully built and shown first; the
		// steps run in order: license, material scan, then the optional initial file.
		SwingUtilities.invokeLater( () -> {
			
			// A failed start of the license manager ends the process; an unauthorized license
			// requests quit(false), which offers no cancel.
			checkLicense();
			
			AMerlinOp scanOp = new AMerlinOp() {

				@Override
				public void run( MerlinApp app, MerlinData data ) {
					// beginWrite and endWrite bracket both the scan and the event, and the finally
					// block makes sure endWrite runs even if scan throws.
					data.beginWrite();
					try {
						data.materials.scan();
						// MODEL_RESET goes to every observer on the data's events, including
						// TitleUpdater.
						data.getEvents().changed( data, new Object[] { MerlinData.MODEL_RESET } );
					}
					finally { data.endWrite(); }
				}
			};
			UIHook.run( null, String.format( "Scanning material database" ), scanOp, 0 );
			
			// Parsing also applies any -sz window size; a null result means there is nothing to
			// open.
			final File initFile = procArgs( args );
			if( initFile != null ) {
				AMerlinOp openOp = new AMerlinOp() {

					@Override
					public void run( MerlinApp app, MerlinData data ) {
						// Uses the outer instance and getData() rather than the run parameters;
						// once open returns, the file's absolute path is stored under the
						// LastDir.Open preference key.
						Open.open( MerlinApp.this, getData(), initFile.getPath() );
						getApp().setPreference( "LastDir.Open", initFile.getAbsolutePath() );
					}
				};
				UIHook.run( null, String.format( "Open initial file: %s", initFile.getAbsolutePath() ), openOp, 0 );
			}
		} );
	}
	
	/**
	 * Constructs the application on the Swing event thread, where all of the constructor's Swing
	 * setup takes place.
	 */
	public static void main( final String[] args ) {
		SwingUtilities.invokeLater( () -> new MerlinApp( args ) );
	}
	
	/**
	 * Reads the preference file whose name getPrefsFilename derives from the application name; a
	 * missing or unreadable file reaches the caller as an IOException.
	 */
	public static TeciProps loadAppPreferences() throws IOException {
		TeciProps props = new TeciProps();

		String prefsFilename = getPrefsFilename( "Pathfinder" );
		props.load( new FileInputStream( prefsFilename ) );

		return props;
	}
	
	protected TeciProps loadPreferences() throws IOException {
		return loadAppPreferences();
	}
	
	/**
	 * Counts entries whose names match, ignoring case, either the executable name tested here or
	 * lib; exactly two matches, such as one of each, returns true, while zero, one or more than
	 * two return false.
	 */
	public boolean isInstallFolder( final File file ) {
		int count = 0;
		for( File cFile : file.listFiles() ) {
			if( cFile.getName().equalsIgnoreCase( "Behemoth.exe" ) ) {
				count++;
			}
			if( cFile.getName().equalsIgnoreCase( "lib" ) ) {
				count++;
			}
		}
		
		if( count == 2 ) {
			return true;
		}
	
		return false;
	}
	
	@Override
	protected void loadSafeModeProps( TeciProps props ) {
		// Starts from the base safe-mode settings, then turns off both hardware skinning paths and
		// vertex buffers, and caps the fixed max vertex buffer size at 32 × 1024 × 1024 =
		// 33,554,432.
		super.loadSafeModeProps( props );
		props.set( MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false );
		props.set( MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, false );
		props.set( MerlinPrefs.KEY_USEVERTEXBUFFERS, false );
		props.set( MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE, (long) ( 32L * 1024L * 1024 ) );
	}
	
	/**
	 * Loads the image library first and then the application's JNI library.
	 */
	protected void loadLibraries() {
		loadLib( "FreeImage" );
		loadLib( "Pathfinder_jni" );
	}
	
	private void checkLicense() {
		// lm stays null if getInstance throws; the null check after the try treats that the same
		// as an unauthorized license.
		PathfinderLM lm = null;
		
		try {
			lm = PathfinderLM.getInstance();
			boolean startFromPrefs = lm.startFromPrefs( getPrefs(), MerlinPrefs.KEY_LICENSEDIR_PROP, MerlinPrefs.KEY_LICENSEDSERVER_PROP );
			System.out.println( lm.getDescription() );
			// When no license could be started from the stored license directory or server
			// preferences, the activation dialog runs modally so the user can supply one.
			if( !startFromPrefs ) new ActivationDlg( getMainFrame(), lm ).doModal();
		}
		catch( Throwable e ) {
			// Any Throwable while getting or starting the license manager prints a stack trace and
			// ends the process with status -1.
			e.printStackTrace();
			System.exit( -1 );
		}
		
		// An unauthorized result quits without offering cancel; an authorized one goes on to the
		// renewal prompt check.
		if( lm == null || !lm.isAuthorized() ) {
			quit( false );
		}
		else {
			LicensePrompt.checkRenewPrompt( getActiveFrame(), lm, "Pathfinder", "www.vendor.example/pathfinder", null, License.UI_HOOK, 30, null );
		}
	}
	
	/**
	 * True when the JVM was started with the fp system property, such as -Dfp, whatever its value.
	 */
	public static boolean isFP() {
		return System.getProperty( "fp" ) != null;
	}
	
	/**
	 * The presence of the dev property adds the ExportObj item to the File menu and the
	 * performance summary to the Results menu.
	 */
	public static boolean isDev() {
		return System.getProperty( "dev" ) != null;
	}

	/**
	 * Parses arguments, returns file to open (or null if none)
	 */
	public File procArgs( String args[] ) {
		File initFile = null;
		
		for( String s : args ) {
			// -sz takes WIDTHxHEIGHT after the prefix: -sz1024x768 sizes the active frame to 1024
			// by 768 and centers it on screen; a non-numeric part is only logged.
			if( s.length() >= 3 && s.substring( 0, 3 ).equals( "-sz" ) ) {
				try {
					String[] wh = s.substring( 3, s.length() ).split( "x" );
					
					getActiveFrame().setSize( Integer.parseInt( wh[0] ), Integer.parseInt( wh[1] ) );
					getActiveFrame().setLocationRelativeTo( null );
				}
				catch( NumberFormatException e ) {
					e.printStackTrace();
				}
				
			}
			else if( initFile == null && !s.startsWith( "-" ) )
			{
				// The first existing, readable argument that does not start with a dash becomes
				// the file to open; a missing or unreadable path is skipped silently, so a later
				// argument can still be chosen.
				File cand = new File( s );
 
				if( cand.exists() && cand.canRead() )
				{
					initFile = cand;
				}
			}
			else
			{
				// Reached for dash options other than -sz and for any path after a file was
				// already chosen; for example, -sz800x600 a.pth b.pth -x opens a.pth, if readable,
				// and reports b.pth and -x.
				System.out.println( "Unused Parameter: " + s );
			}
		}
		
		return initFile;
	}
	
	/**
	 * True when any of the three graphics capability keys is absent from the preferences, which
	 * forces detectVideoAdapter to retest.
	 */
	private static boolean getRetestGraphics() {
		return !MerlinPrefs.instance().containsKey( MerlinPrefs.KEY_HARDWARE_SKINNING_VP10.key ) ||
				!MerlinPrefs.instance().containsKey( MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140.key ) ||
				!MerlinPrefs.instance().containsKey( MerlinPrefs.KEY_USEVERTEXBUFFERS.key );
				
	}
	
	private static void detectVideoAdapter() {
		// we really don't want this happening when we're in safe mode
		if( getApp().isSafeMode() ) return;
		
		// A retest happens when the preferences predate VER_0001 or lack a capability key;
		// otherwise the adapter is tested only if its description differs from the one saved last
		// time.
		boolean retest = ( MerlinPrefs.getVersion().ordinal() < MerlinPrefs.Version.VER_0001.ordinal() ||
				getRetestGraphics() );
		
		// get some values from prefs
		final String savedAdapter = MerlinPrefs.getString( MerlinPrefs.VIDEO_ADAPTER );

		final RenderWindow.DeviceInfo primaryDisplayAdapterInfo = RenderWindow.getPrimaryDisplayAdapterInfo();
		System.out.println( "Detected Video Adapter = " + primaryDisplayAdapterInfo.desc );

		// After a test the adapter description is saved, so the next start with the same adapter
		// and complete preferences skips testing.
		if( retest || !primaryDisplayAdapterInfo.desc.equals( savedAdapter ) ) {
			System.out.print( "Testing " + primaryDisplayAdapterInfo.desc + "..." );
			final RenderWindow.Adapter adapter =  RenderWindow.detectAdapter();
			// caps is a bit set, and testCap checks single bits of it below.
			final int caps = RenderWindow.testCapabilities( 31 );

			MerlinPrefs.set( MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false );
			// VP10 skinning is always turned off; GLSL140 skinning needs bit 8 in caps plus a
			// match on one specific RenderWindow.Adapter value, and vertex buffers need bit 4.
			MerlinPrefs.set( MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, 
				testCap( caps, 8 ) && adapter == RenderWindow.Adapter.NVIDIA ); 

			MerlinPrefs.set( MerlinPrefs.KEY_USEVERTEXBUFFERS, testCap( caps, 4 ) );
			System.out.printf( "done (caps = %d)%n", caps );

			MerlinPrefs.set( MerlinPrefs.VIDEO_ADAPTER, primaryDisplayAdapterInfo.desc );
		}
	}

	/**
	 * True only if every bit of testFor is set in caps: with caps 12 and testFor 8, 8 & 12 = 8
	 * gives true; with caps 4 the result is 0, so false.
	 */
	private static boolean testCap( final int caps, final int testFor ) {
		return( ( testFor & caps ) == testFor );
	}
	
	/**
	 * Builds a fresh chooser on every call instead of reusing d_fileChooser.
	 */
	public guiFileChooser getFileChooser() {
		return new guiFileChooser();
	}
	
	/**
	 * Callers of this overridable method get an empty bar; createMainMenuBar calls
	 * super.createMenuBar() directly to get the base class bar that it fills.
	 */
	@Override
	public JMenuBar createMenuBar() {
		return new JMenuBar();
	}
	
	private JMenuBar createMainMenuBar() {
		JMenuBar bar = super.createMenuBar();
		JMenu fileMenu = new JMenu( Intl.intl( "File" ) );
		fileMenu.setMnemonic( KeyEvent.VK_F );
		fileMenu.add( New.UI_HOOK.getMenuItem() );
		fileMenu.add( Open.UI_HOOK.getMenuItem() );
		fileMenu.addSeparator();
		fileMenu.add( Save.UI_HOOK.getMenuItem() );
		fileMenu.add( SaveAs.UI_HOOK.getMenuItem() );
		fileMenu.addSeparator();
		fileMenu.add( WriteMesh.UI_HOOK.getMenuItem() );
		fileMenu.add( WriteVis.UI_HOOK.getMenuItem() );
		if( isDev() ) fileMenu.add( ExportObj.UI_HOOK.getMenuItem() );
		fileMenu.addSeparator();
		fileMenu.add( Import.UI_HOOK.getMenuItem() );
		fileMenu.add( Screenshot.UI_HOOK.getMenuItem() );
		fileMenu.addSeparator();
		fileMenu.add( d_recentFilesAction.getMenu()  );
		
		fileMenu.addSeparator();
		fileMenu.add( Exit.UI_HOOK.getMenuItem() );
		
		JMenu editMenu = new JMenu( Intl.intl( "Edit" ) );
		editMenu.setMnemonic( KeyEvent.VK_E );
		editMenu.add( Undo.UI_HOOK_UNDO.getMenuItem() );
		editMenu.add( Undo.UI_HOOK_REDO.getMenuItem() );
		editMenu.addSeparator();
		editMenu.add( Delete.UI_HOOK.getMenuItem() );
		editMenu.addSeparator();
		editMenu.add( FindAction.UI_HOOK.getMenuItem() );
		editMenu.add( Hide.UI_HOOK.getMenuItem() );
		editMenu.add( Show.UI_HOOK.getMenuItem() );
		editMenu.add( FilterVisible.UI_HOOK.getMenuItem() );
		editMenu.add( ShowAll.UI_HOOK.getMenuItem() );
		editMenu.addSeparator();
		editMenu.add( EditPreferences.UI_HOOK.getMenuItem() );
		
		JMenu modelMenu = new JMenu( Intl.intl( "Model" ) );
		modelMenu.setMnemonic( KeyEvent.VK_M );
		modelMenu.add( NewGroup.MENU_HOOK.getMenuItem() );
		modelMenu.addSeparator();
		modelMenu.add( AddBGImage.UI_HOOK.getMenuItem() );
		modelMenu.add( EditProfiles.UI_HOOK.getMenuItem() );
		modelMenu.add( NewBehavior.MENU_HOOK.getMenuItem() );
		modelMenu.add( AddOccupants.UI_HOOK.getMenuItem() );
		modelMenu.add( CreateElevator.UI_HOOK.getMenuItem() );
		modelMenu.add( NewViewFromCamera.MENU_HOOK.getMenuItem() );
		modelMenu.add( NewCameraTour.MENU_HOOK.getMenuItem() );
		modelMenu.addSeparator();
		
		modelMenu.add( StopCameraTourPreview.UI_HOOK.getMenuItem() );
		modelMenu.addSeparator();
		
		modelMenu.add( MergeGeom.UI_HOOK.getMenuItem() );
		modelMenu.add( SeparateGeom.UI_HOOK.getMenuItem() );
		modelMenu.addSeparator();
		modelMenu.add( ManageMaterials.UI_HOOK.getMenuItem() );

		// The Simulation menu uses R as its mnemonic; the Results menu below gets none.
		JMenu simulationMenu = new JMenu( Intl.intl( "Simulation" ) );
		simulationMenu.setMnemonic( KeyEvent.VK_R );
		simulationMenu.add( EditSimParams.UI_HOOK.getMenuItem() );
		
		simulationMenu.addSeparator();
		simulationMenu.add( RunInferno.UI_HOOK_RUN.getMenuItem() );
		simulationMenu.add( RunInferno.UI_HOOK_DEBUG.getMenuItem() );
		simulationMenu.add( ResumeInferno.UI_HOOK.getMenuItem() );
		
		JMenu resultsMenu = new JMenu( Intl.intl( "Results" ) );
		resultsMenu.add( Behemoth.UI_HOOK.getMenuItem() );
		resultsMenu.add( TimeHistoryPlots.UI_HOOK_ROOM_USAGE.getMenuItem() );
		resultsMenu.add( TimeHistoryPlots.UI_HOOK_DOOR_FLOW.getMenuItem() );
		resultsMenu.add( ShowFile.SHOW_SUMMARY_HOOK.getMenuItem() );
		if( isDev() ) resultsMenu.add( ShowFile.SHOW_PERFORMANCE_HOOK.getMenuItem() );
		
		// The view menu comes from the model view and sits between Model and Simulation in the
		// bar.
		JMenu mainMenu = d_mv.getMainMenu();
		JMenu helpMenu = createHelpMenu();
		helpMenu.setMnemonic( KeyEvent.VK_H );
		
		bar.add( fileMenu );
		bar.add( editMenu );
		bar.add( modelMenu );
		bar.add( mainMenu );
		bar.add( simulationMenu );
		bar.add( resultsMenu );
		bar.add( helpMenu );

		JFrame mainFrame = getMainFrame();
		// The Ctrl+Alt+F6, F7 and F8 crash-test shortcuts are bound on the root pane with
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they fire whenever focus is anywhere in the
		// frame; each action object also serves as its own action map key.
		mainFrame.getRootPane().getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( AWT_CRASH_ACCEL, AWT_CRASH_PATHFINDER );
		mainFrame.getRootPane().getActionMap().put( AWT_CRASH_PATHFINDER, AWT_CRASH_PATHFINDER );
		mainFrame.getRootPane().getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( WORKER_CRASH_ACCEL, WorkerCrashAction.UI_HOOK );
		mainFrame.getRootPane().getActionMap().put( WorkerCrashAction.UI_HOOK, WorkerCrashAction.UI_HOOK );
		mainFrame.getRootPane().getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( WORKER_AWT_CRASH_ACCEL, WorkerAWTCrashAction.UI_HOOK );
		mainFrame.getRootPane().getActionMap().put( WorkerAWTCrashAction.UI_HOOK, WorkerAWTCrashAction.UI_HOOK );
		mainFrame.setJMenuBar( bar );
		return bar;
	}

	public JMenu createHelpMenu() {
		// The manual and the technical reference each receive two paths: one in the install root
		// and one in its doc subfolder.
		OpenExternalLinkAction manualAction = new OpenExternalLinkAction(
			OpenExternalLinkAction.Type.FILE,
			String.format( "%s/%s", getInstallDir(), "users_guide.pdf" ),
			String.format( "%s/doc/%s", getInstallDir(), "users_guide.pdf" )
		);
		
		OpenExternalLinkAction onlineHelpAction = new OpenExternalLinkAction(
			OpenExternalLinkAction.Type.URL,
			"http://www.vendor.example/pathfinder/pathfinder-resources/"
		);
		
		OpenExternalLinkAction techRefAction = new OpenExternalLinkAction(
			OpenExternalLinkAction.Type.FILE,
			String.format( "%s/%s", getInstallDir(), "tech_ref.pdf" ),
			String.format( "%s/doc/%s", getInstallDir(), "tech_ref.pdf" )
		);
		
		OpenExternalLinkAction forumAction = new OpenExternalLinkAction(
			OpenExternalLinkAction.Type.URL,
			"http://www.vendor-forum.example/forum/index.php/board,2.0.html"
		);
		
		guiMenu menu = new guiMenu( Intl.intl( "&Help" ) );
		// These three items run their action with UIHook.BACKGROUND; the forum entry below is
		// built without that flag and is added as an action instead of through getMenuItem.
		menu.add( new UIHook( manualAction, Intl.intl( "Pathfinder &Manual" ), null, UIHook.BACKGROUND ).getMenuItem() );
		menu.add( new UIHook( onlineHelpAction, Intl.intl( "&Online Help" ), null, UIHook.BACKGROUND ).getMenuItem() );
		menu.add( new UIHook( techRefAction, Intl.intl( "Pathfinder &Technical Reference" ), null, UIHook.BACKGROUND ).getMenuItem() );
		menu.add( new UIHook( forumAction, Intl.intl( "Pathfinder &Forum" ) ) );
		
		menu.addSeparator();
		menu.add( License.UI_HOOK.getMenuItem() );

		menu.addSeparator();
		menu.add( SaveOutputLogAction.UI_HOOK.getMenuItem() );
		menu.add( AboutAction.UI_HOOK.getMenuItem() );
		return menu;
	}
	
	/**
	 * Toolbar buttons use the same UIHook actions as the menus, so a button and its menu item
	 * share one Action's enabled state.
	 */
	private JToolBar createMainToolbar() {
		JToolBar bar = new guiToolBar();
		bar.setFloatable( false );
		bar.add( New.UI_HOOK );
		bar.add( Open.UI_HOOK );
		bar.add( Save.UI_HOOK );
		bar.add( Import.UI_HOOK );
		bar.addSeparator();
		bar.add( Undo.UI_HOOK_UNDO );
		bar.add( Undo.UI_HOOK_REDO );
		bar.add( Delete.UI_HOOK );
		bar.addSeparator();
		guiUtil.addMEToolbarItems( bar, UnitsAction.SI_ACTION, UnitsAction.ENGLISH_ACTION );
		bar.addSeparator();
		bar.add( RunInferno.UI_HOOK_RUN );
		
		// The two time-history plot actions share one drop-down button whose action text is
		// hidden.
		DropDownButton timeHistoryButton = new DropDownButton(
		new Action[] {
				TimeHistoryPlots.UI_HOOK_ROOM_USAGE,
				TimeHistoryPlots.UI_HOOK_DOOR_FLOW
			} );
		timeHistoryButton.setHideActionText( true );
		bar.add( timeHistoryButton );
		bar.add( Behemoth.UI_HOOK );
		Utils.noToolBarFocus( bar );
		// A zero minimum size lets layouts shrink the toolbar below its preferred width.
		bar.setMinimumSize( new Dimension( 0, 0 ) );
		return bar;
	}

	/**
	 * Disabled hooks are left out entirely rather than shown greyed, so the popup lists only hooks
	 * that were enabled when it was built.
	 */
	private static void addHook( final List<UIHook> hooks, final UIHook hook ) {
		if( hook.isEnabled() ) hooks.add( hook );
	}

	/**
	 * A null entry marks a separator; one is added only after a real hook, so an empty list or a
	 * run of empty groups never produces a leading or doubled separator.
	 */
	private static void addSeparatorHook( final List<UIHook> hooks ) {
		if( hooks.size() > 0 && hooks.get( hooks.size() - 1 ) != null ) {
			hooks.add( null );
		}
	}

	/**
	 * Turns the hook list into a popup, adding a separator for each null; a null in the last slot,
	 * left behind when the final group is entirely disabled, is dropped.
	 */
	private static JPopupMenu generateContextMenu( final List<UIHook> hooks ) {
		JPopupMenu menu = new JPopupMenu();

		for( int i = 0; i < hooks.size(); i++ ) {
			final UIHook hook = hooks.get( i );
			if( hook != null ) {
				menu.add( hook );
			}
			else if( i>0 && i<hooks.size()-1 ) {
				menu.addSeparator();
			}
		}

		return menu;
	}

	/**
	 * Generate a context menu.
	 * @return popup menu
	 */
	public static JPopupMenu getContextMenu() {
		// Groups are filled in a fixed order with addSeparatorHook between them; each hook's
		// enabled state at call time decides what appears, so a popup built earlier does not
		// reflect later changes.
		final List<UIHook> hooks = new ArrayList<UIHook>();
		addHook( hooks, EnableAction.UI_ENABLE_HOOK );
		addHook( hooks, EnableAction.UI_DISABLE_HOOK );
		addHook( hooks, ImportedGeomOpts.INCLUDE_IN_ROOM_EXTRACTION_HOOK );
		addHook( hooks, ImportedGeomOpts.EXCLUDE_FROM_ROOM_EXTRACTION_HOOK );
		addHook( hooks, ExtractFloor2DSel.UI_HOOK );
		addHook( hooks, AddBackgroundQuad.UI_HOOK );
		addHook( hooks, SelectChildren.UI_HOOK );
		addHook( hooks, SelectInvalidObjs.CRITICAL_HOOK );
		addHook( hooks, SelectInvalidObjs.MODERATE_HOOK );
		addHook( hooks, SelectConflictingComps.UI_HOOK );
		addHook( hooks, SelectReferencing.UI_HOOK );
		addHook( hooks, SelectCustomOccs.UI_HOOK );

		addSeparatorHook( hooks );
		addHook( hooks, NewBehavior.CONTEXT_HOOK );
		addHook( hooks, NewProfile.UI_HOOK );
		addHook( hooks, NewViewFromCamera.CONTEXT_HOOK );
		addHook( hooks, NewCameraTour.CONTEXT_CAMERALIST_HOOK );
		addHook( hooks, NewCameraTour.CONTEXT_CAMERAS_HOOK );
		addHook( hooks, SetActiveFloor.UI_HOOK );
		addHook( hooks, NewGroup.CONTEXT_HOOK );
		addHook( hooks, ChangeGroupAction.UI_HOOK );
		addHook( hooks, Delete.UI_HOOK );
		addHook( hooks, RenameAction.UI_HOOK );
		addHook( hooks, SortAlphaAction.UI_HOOK );
		addHook( hooks, SortByFloor.UI_HOOK );
		addHook( hooks, NewAgentSeeds.UI_HOOK );

		addSeparatorHook( hooks );
		addHook( hooks, StartCameraTourPreview.UI_HOOK );
		addHook( hooks, StopCameraTourPreview.UI_HOOK );
		addHook( hooks, ShowView.CONTEXT_HOOK );
		addHook( hooks, CaptureCamera.CONTEXT_HOOK );
		addHook( hooks, SelectOccupants.UI_HOOK );
		addHook( hooks, SelectConnectedComps.UI_HOOK );
		addHook( hooks, AddOccupants.UI_HOOK );
		addHook( hooks, SelectByColor.UI_HOOK );
		addHook( hooks, SelectByMaterial.UI_HOOK );

		addSeparatorHook( hooks );
		addHook( hooks, CreateElevator.UI_HOOK );
		addHook( hooks, MakeDoorsOneway.UI_HOOK );

		addSeparatorHook( hooks );
		addHook( hooks, MergeGeom.UI_HOOK );
		addHook( hooks, SeparateGeom.UI_HOOK );
		addHook( hooks, CloseGapsAction.UI_HOOK );
		addHook( hooks, SetZAction.UI_HOOK );
		
		addSeparatorHook( hooks );
		addHook( hooks, Hide.UI_HOOK );
		addHook( hooks, Show.UI_HOOK );
		addHook( hooks, FilterVisible.UI_HOOK );
		addHook( hooks, ShowAll.UI_HOOK );

		addSeparatorHook( hooks );
		addHook( hooks, EditProps.UI_HOOK );

		return( generateContextMenu( hooks ) );
	}
	
	
	/**
	 * Never returns normally: a RuntimeException is rethrown unchanged, and any other Throwable is
	 * unwrapped to its deepest cause and wrapped in a new RuntimeException; for example, an
	 * IOException caused by an EOFException ends up as a RuntimeException around the EOFException.
	 */
	public static void crash( Throwable e ) {
		if( e instanceof RuntimeException ) {
			throw (RuntimeException) e;
		}
		while( e.getCause() != null ) {
			e = e.getCause();
		}
		throw new RuntimeException( e );
	}
	
	/**
	 * run always throws; its hook is built with UIHook.EVENT_OP and is bound to Ctrl+Alt+F8.
	 */
	private static class WorkerAWTCrashAction extends AMerlinOp {

		private static final UIHook UI_HOOK = new UIHook(
				new WorkerAWTCrashAction(),
				"Worker AWT Crash Test",
				UIHook.EVENT_OP
		);
		
		@Override
		public void run( MerlinApp app, MerlinData data ) {
			throw new RuntimeException();
		}

	}

	/**
	 * Also throws from run, but its hook has no EVENT_OP flag; it is bound to Ctrl+Alt+F7.
	 */
	private static class WorkerCrashAction extends AMerlinOp {

		private static final UIHook UI_HOOK = new UIHook( new WorkerCrashAction(), "Worker Crash Test" );

		@Override
		public void run( MerlinApp app, MerlinData data ) {
			throw new RuntimeException();
		}

	}

	/**
	 * Throws straight from actionPerformed on the event thread; it is bound to Ctrl+Alt+F6.
	 */
	private static class AWTCrashAction extends guiAction {

		public AWTCrashAction() {
			super( "x_x", null );
		}

		@Override
		public void actionPerformed( final ActionEvent event ) {
			throw new RuntimeException();
		}

	}

	public static final KeyStroke AWT_CRASH_ACCEL = KeyStroke.getKeyStroke( KeyEvent.VK_F6, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK );
	private static final AWTCrashAction AWT_CRASH_PATHFINDER = new AWTCrashAction();

	public static final KeyStroke WORKER_CRASH_ACCEL = KeyStroke.getKeyStroke( KeyEvent.VK_F7, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK );
	public static final KeyStroke WORKER_AWT_CRASH_ACCEL = KeyStroke.getKeyStroke( KeyEvent.VK_F8, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK );

	/**
	 * Blocks the calling thread on the application object's monitor until notifyAwaiting runs,
	 * returning false if interrupted; each call must be matched by a notifyAwaiting from another
	 * thread.
	 */
	public static boolean waitOn() {
		synchronized( getApp() ) {
			try { getApp().wait(); return true; }
			catch( InterruptedException e ) { e.printStackTrace(); return false; }
		}
	}

	/**
	 * Wakes every thread waiting in waitOn; if none is waiting, it has no effect.
	 */
	public static void notifyAwaiting() {
		synchronized( getApp() ) { getApp().notifyAll(); }
	}

	public static MerlinApp getApp() {
		return (MerlinApp) Application.getApp();
	}

	public MerlinData getData() {
		return d_data;
	}
	
	public ModelView getModelView() {
		return d_mv;
	}
	
	public TreeView getTreeView() {
		return d_tv;
	}
	
	/**
	 * The op counts running simulations, warns or asks, stores recent files, prompts to save, then
	 * shuts down through data.ui.
	 */
	public AMerlinOp getQuitOp( final boolean allowCancel ) {
		return new AMerlinOp() {

			@Override
			public void run( MerlinApp app, MerlinData data ) {
				
				// Check for simulations in progress
				final int count = RunInferno.COUNT.get();
				
				// With allowCancel false the user is only informed; with true, any answer but OK,
				// including closing the dialog, aborts the quit.
				if( count > 0 ) {
					if( !allowCancel ) {
						final String s = String.format( Intl.intl( "%d simulation(s) will terminate." ), count );
						JOptionPane.showMessageDialog( getMainFrame(), s, Intl.intl( "Simulation(s) in Progress" ), JOptionPane.INFORMATION_MESSAGE );
					}
					else {
						int answer = JOptionPane.showConfirmDialog( 
							getMainFrame(), 
							String.format( Intl.intl( "Exit and terminate %d simulation(s)?" ), count ), 
							Intl.intl( "Simulation(s) in Progress" ), 
							JOptionPane.OK_CANCEL_OPTION 
						);
						
						if( answer != JOptionPane.OK_OPTION && allowCancel ) {
							return;
						}
					}
				}
				
				// Recent files are stored before the save prompt, so they are kept in d_props even
				// if the user cancels there.
				d_recentFilesAction.store( d_props );
				// When cancel is not allowed, shutdown goes ahead even if the save prompt returns
				// false, such as after a failed or cancelled save.
				if( promptSaveIfModified() || !allowCancel ) {
					// Closes the license manager, ends the output log, then calls the base quit
					// directly; calling this class's quit here would queue the quit op again.
					data.ui( () -> {
						PathfinderLM.getInstance().closeLM();
						OutputLog.end();
						MerlinApp.super.quit( allowCancel );
					} );
				}	
			}
		};
	}
	
	@Override
	public void quit( final boolean allowCancel )
	{
		// Runs the quit op through UIHook with WAIT_FOR_OP instead of quitting directly; the
		// actual shutdown happens inside that op, and only if it gets past its prompts.
		UIHook.run( null, "quit", getQuitOp( allowCancel ), UIHook.WAIT_FOR_OP );
		
	}
	
	/**
	 * true means the caller may discard the model: it is unmodified, the user answered No, or the
	 * save succeeded; Cancel, a closed dialog (which matches no case) or a failed save return
	 * false.
	 */
	public boolean promptSaveIfModified() {
		if( d_data.modified ) {
			String message = Intl.intl( "Save changes to current model?" );
			String title = Intl.intl( "Save Changes" );
			switch( JOptionPane.showConfirmDialog( getActiveFrame(), message, title, JOptionPane.YES_NO_CANCEL_OPTION ) ) {
			case JOptionPane.YES_OPTION:
				return Save.saveToFile( this, d_data, false );
			case JOptionPane.NO_OPTION:
				return true;
			case JOptionPane.CANCEL_OPTION:
				return false;
			}
			return false;
		}
		return true;
	}
	
	@Override
	public void savePreferences() {
		// Each component writes its own settings first, including the unit system name that the
		// constructor reads back, and the base class call comes last.
		MerlinPrefs.save();
		d_mv.savePreferences();
		getPrefs().set( MerlinPrefs.KEY_UNITSYSTEM_PROP, d_data.getUnitSystem().getSystemName() );
		d_colorMgr.store( d_props );
		super.savePreferences();
	}
	
	public UnitSystem getUnitSystem() {
		return d_data.getUnitSystem();
	}
	
	public MerlinColors getColorManager() {
		return d_colorMgr;
	}
	
	/**
	 * Ignores which event arrived and rebuilds the title from d_data every time, so any model
	 * event refreshes it.
	 */
	private class TitleUpdater implements IEventObserver {
		@Override
		public void update( Events events ) {
			// filename may be null or the literal text null; both show as untitled.
			String filename = d_data.filename;
			if( filename == null || filename.compareTo( "null" ) == 0 ) {
				filename = "untitled";
			}
			else {
				// Scans backward from the second-to-last character, so a trailing separator is
				// never the split point: /home/m/b.pth becomes b.pth, /home/m/ becomes m/, and a
				// name with no separator stays whole.
				for( int i = filename.length() - 2; i >= 0; i-- ) {
					if( filename.charAt( i ) == File.separatorChar ) {
						filename = filename.substring( i+1 );
						break;
					}
				}
			}
			// A leading asterisk marks unsaved changes, which gives titles such as BASE_TITLE -
			// *b.pth.
			if( d_data.modified ) {
				filename = "*" + filename;
			}
			String suffix = " - " + filename;
			getMainFrame().setTitle( Version.BASE_TITLE  + suffix );
		}
	}

}
