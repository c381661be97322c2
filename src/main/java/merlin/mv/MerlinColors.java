/*
 * Builds the named color schemes the viewer offers, each mapping string keys to colors, and
 * registers them with the inherited color manager. The constructor registers the shared default
 * scheme first and makes it current, then adds black-background, white-background, dark, light and
 * custom schemes. load lets saved settings come in through the superclass and then rewrites the
 * black, white and default schemes so their built-in colors win. store detaches every listener and
 * removes those same three schemes before the superclass writes what remains, so after store the
 * manager no longer holds them.
 */
package merlin.mv;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import merlin.Intl;

import thunderheadeng.gui.colorscheme.ColorChangedListener;
import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.gui.colorscheme.ColorScheme;
import thunderheadeng.scene3d.SceneColors;

/**
 * MerlinColors
 * <p/>
 * Class used primarily to extend the ColorMgr class.
 */
public class MerlinColors extends ColorMgr {
	/**
	 * Keys under which every scheme stores its colors; each fill method below sets the same key
	 * list, so a new key must be added to all of them for every scheme to define it.
	 */
	public static String BACKGROUND_COLOR = "background";
	public static String BACKGROUND_COLOR2 = "background2";
	public static String TEXT_COLOR = "text";
	public static String SELECTION_COLOR = "selection";

	public static String AXIS_COLOR = "axis";
	public static String AXIS_BOX_COLOR = "axis.box";
	public static String AXIS_TEXT_COLOR = "axis.text";

	public static String SNAP_TO_GRID_COLOR = "snapto.lines";
	public static String SNAP_TO_POINTS_COLOR = "snapto.points";
	public static String ORIGIN2D_COLOR = "origin2D";
    public static String BOUNDARY_COLOR = "boundary";

	/**
	 * Kept so load and store can reach the built-in schemes after construction; the dark and light
	 * references are read only in the constructor.
	 */
	private ColorScheme d_blackBackground;
	private ColorScheme d_whiteBackground;
	private ColorScheme d_darkScheme;
	private ColorScheme d_lightScheme;
    private ColorScheme d_custom;

	/**
	 * One static scheme shared by every instance and filled once in the static block, which is why
	 * setDefaultColors must be static.
	 */
	public static final ColorScheme DEFAULT = new ColorScheme(Intl.intl("Default"));
	static {
		setDefaultColors(DEFAULT);
	}

	public MerlinColors() {
		// Create the default scheme
		addScheme( DEFAULT );
		// The default scheme is current before any other scheme exists, so the manager has a
		// current scheme from the start.
		setCurrentColorScheme( DEFAULT );

		// create the black background scheme
		d_blackBackground = new ColorScheme(Intl.intl("Black Background"));
		setBlackColors(d_blackBackground);
		addScheme(d_blackBackground);

		// create the white background scheme
		d_whiteBackground = new ColorScheme(Intl.intl("White Background"));
		setWhiteColors(d_whiteBackground);
		addScheme(d_whiteBackground);

		// create the dark scheme
		d_darkScheme = new ColorScheme(Intl.intl("Dark"));
		setDarkColors(d_darkScheme);
		addScheme(d_darkScheme);

		// create the light scheme
		d_lightScheme = new ColorScheme(Intl.intl("Light"));
		setLightColors(d_lightScheme);
		addScheme(d_lightScheme);

        // create the customizable color scheme
        ColorScheme custom = new ColorScheme(Intl.intl("Custom"));
        // The custom scheme starts as a copy of the black-background colors and has no field, so
        // load never refills it and store leaves it in place to be saved.
        setBlackColors(custom);
        addScheme(custom);
	}

	/**Restore the definitions of the built-in color schemes after loading the settings*/
	public void load(Properties p){
		// The superclass load must run first; refilling afterward overwrites any saved values for
		// the black, white and default schemes, while dark, light and custom keep whatever was
		// loaded.
		super.load(p);

		setBlackColors(d_blackBackground);
		setWhiteColors(d_whiteBackground);
		setDefaultColors(DEFAULT);
	}

	/**
	 * Filled only at construction, unlike the black, white and default schemes, which load refills
	 * each time.
	 */
	private void setDarkColors(ColorScheme scheme) {
		scheme.setColor(BACKGROUND_COLOR, new Color(0x313d));
		scheme.setColor(BACKGROUND_COLOR2, new Color(0x2530));
		scheme.setColor(TEXT_COLOR, Color.white);

		scheme.setColor(AXIS_COLOR,new Color(0x268bd2));
		scheme.setColor(AXIS_BOX_COLOR, new Color(0x586e75));
		scheme.setColor(AXIS_TEXT_COLOR,new Color(0xeee8d5));

		scheme.setColor(ORIGIN2D_COLOR,new Color(0x586e75));
		scheme.setColor(SNAP_TO_GRID_COLOR,new Color(0x073642));
		scheme.setColor(SNAP_TO_POINTS_COLOR,new Color(0x586e75));
        scheme.setColor(SceneColors.TOOL_COLOR, new Color(0x38B5FC));
        scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(0x268bd2));
        scheme.setColor(SceneColors.SNAP_POINT_COLOR, new Color( 0xD33682 ));
        scheme.setColor(BOUNDARY_COLOR, new Color(0xeee8d5));
	}

	private void setLightColors(ColorScheme scheme) {
		scheme.setColor(BACKGROUND_COLOR, new Color( 16182744 ));
		scheme.setColor(BACKGROUND_COLOR2, new Color( 16777196) );
		scheme.setColor(TEXT_COLOR, Color.black);

		scheme.setColor(AXIS_COLOR,new Color(0x268bd2));
		scheme.setColor(AXIS_BOX_COLOR, new Color(0x93a1a1));
		scheme.setColor(AXIS_TEXT_COLOR,new Color(0x073642));

		scheme.setColor(ORIGIN2D_COLOR,new Color( 9675169));
		scheme.setColor(SNAP_TO_GRID_COLOR,new Color( 15657173));
		scheme.setColor(SNAP_TO_POINTS_COLOR,new Color( 9675169));
        scheme.setColor(SceneColors.TOOL_COLOR, new Color( 26536 ));
        scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color( 2526162 ));
        scheme.setColor(SceneColors.SNAP_POINT_COLOR, new Color( 14430767 ));
        scheme.setColor(BOUNDARY_COLOR, new Color(0x073642));
	}



	/**
	 * Non-static, unlike setWhiteColors and setDefaultColors, yet it reads no instance state.
	 */
	private void setBlackColors(ColorScheme scheme) {
		scheme.setColor(BACKGROUND_COLOR, Color.black);
		scheme.setColor(BACKGROUND_COLOR2, Color.black);
		scheme.setColor(TEXT_COLOR, Color.white);

		scheme.setColor(AXIS_COLOR,Color.yellow);
		scheme.setColor(AXIS_BOX_COLOR, Color.darkGray);
		scheme.setColor(AXIS_TEXT_COLOR,Color.white);

		scheme.setColor(ORIGIN2D_COLOR,new Color( .45f, .45f, .45f));
		scheme.setColor(SNAP_TO_GRID_COLOR,Color.darkGray);
		scheme.setColor(SNAP_TO_POINTS_COLOR,Color.lightGray);
        scheme.setColor(SceneColors.TOOL_COLOR, Color.GREEN);
        scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, Color.GREEN.darker().darker());
        scheme.setColor(SceneColors.SNAP_POINT_COLOR, Color.GREEN.brighter());
        scheme.setColor(BOUNDARY_COLOR, Color.white);
	}


	private static void setWhiteColors(ColorScheme scheme) {
		scheme.setColor(BACKGROUND_COLOR, Color.white);
		scheme.setColor(BACKGROUND_COLOR2, Color.white);
		scheme.setColor(TEXT_COLOR, Color.black);

		scheme.setColor(AXIS_COLOR,Color.blue);
		scheme.setColor(AXIS_BOX_COLOR, Color.lightGray);
		scheme.setColor(AXIS_TEXT_COLOR,Color.black);

		scheme.setColor(ORIGIN2D_COLOR,Color.black);
		scheme.setColor(SNAP_TO_GRID_COLOR,new Color( .9f, .9f, .9f ));
		scheme.setColor(SNAP_TO_POINTS_COLOR,new Color(.55f,.55f,.55f));
        scheme.setColor(SceneColors.TOOL_COLOR, new Color(.251f,.251f,1f));
        scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(.376f,.722f,1f));
        scheme.setColor(SceneColors.SNAP_POINT_COLOR, Color.BLUE.brighter());
        scheme.setColor(BOUNDARY_COLOR, Color.BLACK);
	}

	private static void setDefaultColors(ColorScheme scheme) {
		scheme.setColor(BACKGROUND_COLOR, new Color( 5527918 ));
		scheme.setColor(BACKGROUND_COLOR2, new Color( 3027784 )) ;
		scheme.setColor(TEXT_COLOR, Color.white);

		scheme.setColor(AXIS_COLOR,Color.yellow);
		scheme.setColor(AXIS_BOX_COLOR, new Color( 6909833 ));
		scheme.setColor(AXIS_TEXT_COLOR,new Color( 13421772 ));

		scheme.setColor(ORIGIN2D_COLOR,new Color( .65f, .65f, .65f));
		scheme.setColor(SNAP_TO_GRID_COLOR,new Color( 6383231));
		scheme.setColor(SNAP_TO_POINTS_COLOR,new Color( 9015209 ));
        scheme.setColor(SceneColors.TOOL_COLOR, new Color(.251f,.251f,1f));
        scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(.376f,.722f,1f));
        scheme.setColor(SceneColors.SNAP_POINT_COLOR, Color.BLUE.brighter());
        scheme.setColor(BOUNDARY_COLOR, Color.WHITE);
	}

	/**Used to save the configured color scheme, but also to remove the special built-in color schemes*/
	public void store(Properties p){
		// Iterates over a copy of the listeners, so removing each one does not change the
		// collection being walked.
		for (Iterator<ColorChangedListener> iter = new ArrayList<ColorChangedListener>(getListeners()).iterator(); iter.hasNext(); )
			removeColorChangedListener( iter.next() );

		// Built-in schemes are removed by name before saving so their fixed colors are not
		// written; they stay removed from this manager afterward.
		removeScheme( d_blackBackground.getName() );
		removeScheme( d_whiteBackground.getName() );
		removeScheme( DEFAULT.getName() );

		// The superclass then saves the remaining schemes, namely dark, light, custom and any
		// added elsewhere.
		super.store(p);
	}
}
