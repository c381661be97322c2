package merlin.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;
import java.util.EventListener;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.material.Material;
import merlin.treeview.TVEntryPoint;
import merlin.treeview.Util;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * Swing GUI helper methods. Extends {@code thunderheadeng.gui.guiUtil}.
 */
public class guiUtil extends thunderheadeng.gui.guiUtil {

  public static final int ICON_HEIGHT = 16;

  private static class ErrorIconSet {
    public final Icon icon;
    public final Icon decorator;

    public ErrorIconSet(String iconName, String decoratorName) {
      icon = loadMerlinIcon(iconName);
      decorator = loadMerlinIcon(decoratorName);
    }
  }

  private static final ErrorIconSet s_warningIcon =
      new ErrorIconSet("warn16.gif", "warn8.gif");
  private static final ErrorIconSet s_errorIcon =
      new ErrorIconSet("error16.gif", "error8.gif");

  public static guiFileChooser getChooser(String key, Optional<String> file,
      String... pairs) {
    assert (pairs.length % 2 == 0);

    guiFileChooser chooser = MerlinApp.getApp().getFileChooser();
    ExampleFileFilter filter = null;

    // build "all" filter
    if (pairs.length > 2) {
      String[] args = new String[pairs.length / 2];
      for (int i = 0; i < pairs.length; i += 2) {
        args[i / 2] = pairs[i];
      }
      filter = new ExampleFileFilter(args, Intl.intl("All Supported Types"));
      chooser.addChoosableFileFilter(filter);
    }

    // add individual filters
    for (int i = 0; i < pairs.length; i += 2) {
      ExampleFileFilter ft = new ExampleFileFilter(pairs[i], pairs[i+1]);
      chooser.addChoosableFileFilter(ft);
      if (filter == null) filter = ft;
    }

    chooser.setAcceptAllFileFilterUsed(true);
    chooser.setFileFilter(filter);

    // set last directory
    String path = MerlinApp.getApp().getPreference(key);
    if (path != null) {
      File dir = new File(path);
      if (dir.exists()) chooser.setCurrentDirectory(dir);
      if (file.isPresent()) {
        chooser.setSelectedFile(new File(file.get()));
      }
    }

    return chooser;
  }

  /**
   * Shows the Open File dialog box.
   *
   * @param key a key used to store/retrieve the last path used
   * @param pairs an even number of select filter key/value strings
   */
  public static File getOpenFile(Component parent, MerlinData data, String key,
      String... pairs) {
    return getOpenFile(parent, data, Optional.empty(), key, pairs);
  }

  public static File getOpenFile(MerlinApp parent, MerlinData data, String key,
      String... pairs) {
    return getOpenFile(parent.getActiveFrame(), data, key, pairs);
  }

  public static File getOpenFile(Component parent, MerlinData data,
      Optional<String> file, String key, String... pairs) {
    return data.ui(() -> getOpenFile(parent, file, key, pairs));
  }

  public static File getOpenFile(MerlinApp parent, MerlinData data,
      Optional<String> file, String key, String... pairs) {
    return getOpenFile(parent.getActiveFrame(), data, file, key, pairs);
  }

  public static File getOpenFile(Component parent, String key,
      String... pairs) {
    return getOpenFile(parent, Optional.empty(), key, pairs);
  }

  public static File getOpenFile(Component parent, Optional<String> file,
      String key, String... pairs) {
    assert EventQueue.isDispatchThread();

    guiFileChooser chooser = getChooser(key, file, pairs);
    if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
      return null;
    } else {
      MerlinApp.getApp().setPreference(key, 
          chooser.getSelectedFile().getParentFile().getAbsolutePath());
      return chooser.getSelectedFile();
    }
  }

  /**
   * Shows the Save File dialog box.
   *
   * @param key a key used to store/retrieve the last path used
   * @param pairs an even number of select filter key/value strings
   */
  public static File getSaveFile(MerlinApp parent, MerlinData data, String key,
      String selection, String... pairs) {
    return data.ui(() -> {
      guiFileChooser chooser = getChooser(key, Optional.ofNullable(selection),
          pairs);
      if (chooser.showSaveDialog(parent.getActiveFrame())
          != JFileChooser.APPROVE_OPTION) {
        return null;
      } else {
        MerlinApp.getApp().setPreference(key,
            chooser.getSelectedFile().getParentFile().getAbsolutePath());
        return chooser.getSelectedFile();
      }
    });
  }

  /**
   * Removes the file extension from <code>sName</code> and returns it.
   *
   */
  public static String getFileNameNoExt(String sName) {
    int lastDot = sName.lastIndexOf('.');
    if(lastDot < 0)
      return sName;
    return sName.substring(0, lastDot);
  }

  /**
   * Load the image with name <code>fileName</code> from:<br>
   * merlin/icons/fileName
   *
   */
  public static ImageIcon loadMerlinIcon(String fileName) {
    return loadMerlinIcon(fileName, -1);
  }

  /**
   * Load the image with name <code>fileName</code> from:<br>
   * merlin/icons/fileName
   * @param height the icon height, or -1
   */
  public static ImageIcon loadMerlinIcon(String fileName, int height) {
    return loadIcon("merlin/icons/" + fileName, height);
  }

  /**
   * Creates a cursor using the icon specified in merlin/icons/filename.
   */
  public static Cursor createMerlinCursor(String desc, String filename,
      int hotX, int hotY) {
    return guiUtil.createCursor(desc, "merlin/icons/" + filename, hotX, hotY);
  }

  /**
   * Add a menu item based on a selectable action (like we do with the tool bar)
   * @param menu the menu to add to
   * @param act the action to add
   */
  public static void addSelectableMenuItem(JMenu menu, SelectableAction act) {
    JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(act);
    menuItem.addItemListener(act);
    menu.add(menuItem);
  }

  /**
   * Creates a toggle button for use in a toolbar.  If there is an icon, then
   * no text is displayed and, without a short description, the name is used
   * as the tooltip.
   * Assumes that the action is a selectable action.
   * @param act the action to add
   */
  public static JToggleButton createToolbarToggleButton(SelectableAction act) {
    JToggleButton button = new JToggleButton(act);
    initToolbarBtn(act, button);
    button.addItemListener(act);
    return button;
  }

  /**
   * Creates a button for use in a toolbar.  If there is an icon, then
   * no text is displayed and, without a short description, the name is used
   * as the tooltip.
   * See {@code Action.getValue()} for key definitions.
   * @param act the action to add
   */
  public static JButton createToolbarButton(Action act) {
    JButton button = new JButton(act);
    initToolbarBtn(act, button);
    return button;
  }

  private static void initToolbarBtn(Action act, AbstractButton button) {
    Icon icon = (Icon) act.getValue(Action.SMALL_ICON);
    if(icon != null) {
      button.setText("");
      String s = (String) act.getValue(Action.SHORT_DESCRIPTION);
      if(s == null || s.trim().equals("")) {
        // use the name as the tooltip
        button.setToolTipText((String) act.getValue(Action.NAME));
      }
    }
  }

  /**
   * Adds a set of selectable menu items to the end of a menu.
   * @param menu the menu to add to
   * @param act a variable-length list of actions
   */
  public static void addMEMenuItems(JMenu menu, SelectableAction... act) {
    ButtonGroup grp = new ButtonGroup();
    for (int i=0; i<act.length; i++) {
      JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(act[i]);
      menuItem.addItemListener(act[i]);
      menu.add(menuItem);
      grp.add(menuItem);
    }
  }
  
  /**
   * Adds a set of selectable toolbar items to the end of a toolbar.
   * @param tb the toolbar to add to
   * @param act a variable-length list of actions
   */
  public static void addMEToolbarItems(JToolBar tb, SelectableAction... act) {
    ButtonGroup grp = new ButtonGroup();
    for (int i=0; i<act.length; i++) {
      JToggleButton button = guiUtil.createToolbarToggleButton(act[i]);
      tb.add(button);
      grp.add(button);
    }
  }

  /**
   * @return an icon identical to <code>icn</code> but disabled
   */
  public static Icon createDisabledIcon(Icon icn) {
    if (icn==null)
      return null;
    
    if (icn instanceof ImageIcon) {
      Image image = ((ImageIcon)icn).getImage();
      Image nImage = GrayFilter.createDisabledImage(image);
      return new ImageIcon(nImage);
    } else {
      int w = icn.getIconWidth();
      int h = icn.getIconHeight();
      BufferedImage bImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics g = bImage.getGraphics();
      icn.paintIcon(null, g, 0, 0);
      g.dispose();
      return new ImageIcon(GrayFilter.createDisabledImage(bImage));
    }
  }

  public static Icon[] decorateIcons(MerlinData o, TVEntryPoint ep, IMerlinObj t,
      Collection<? extends SimError> errors) {
    Icon[] icns = ep.getIcons(o, t);
    if (errors.isEmpty()) return icns;

    ErrorIconSet eis = chooseErrorIcons(errors);
    return new Icon[] {
      icns[0] != null ?
          (Icon)new DecoratedIcon(icns[0], eis.decorator, 3) : 
          eis.icon,
      icns[1] != null ?
          (Icon)new DecoratedIcon(icns[1], eis.decorator, 3) : 
          eis.icon
      };
  }

  private static ErrorIconSet chooseErrorIcons(
      Collection<? extends SimError> errors) {
    // choose severity of two
    SimError.Level sev = SimError.Level.MODERATE;
    for (SimError e : errors) 
      if (e.level.severity > sev.severity)
        sev = e.level;
    return sev == SimError.Level.MODERATE ? s_warningIcon : s_errorIcon;
  }

  public static boolean decorateCellRenderer(MerlinData data, Object value,
      JLabel comp, boolean isSelected, boolean cellHasFocus) {
    data.beginRead();
    try {
      if (!(value instanceof IMerlinObj)) return false;
      TVEntryPoint ep = Util.getEP(value);
      IMerlinObj obj = (IMerlinObj)value;

      comp.setText(ep.getName(data, obj));
      comp.setFont(ep.getFont(data, obj));
      comp.setEnabled(ep.isVisible(data, obj));

      Collection<? extends SimError> errors = ep.getErrors(data, obj);

      Icon[] icons = guiUtil.decorateIcons(data, ep, obj, errors);
      comp.setIcon(icons[0]);
      comp.setDisabledIcon(icons[1]);

      comp.setToolTipText(formatErrors(errors));

      return true;
    } finally {
      data.endRead();
    }
  }

  private static String formatErrors(Collection<? extends SimError> errors) {
    if (errors.isEmpty()) return null;

    String text = "";
    for (SimError e : errors) {
      if (e.cause.isEmpty()) continue;
      if (!text.isEmpty()) text += "<br>";
      text += e.level == SimError.Level.CRITICAL ? "<b>Error: " : "Warning: ";
      text += e.cause;
      if (e.level == SimError.Level.CRITICAL) text += "</b>";
    }
    if (text.isEmpty()) return null;
    return "<html>" + text + "</html>";
  }

  /**
   * Formats a unit double as a string in the units required by the current
   * unit system.
   */
  public static String format(UnitDouble val) {
    int type = UnitSystem.getType(val.getUnit());
    if(type == -1) // custom units.
      return Global.format(val);
    UnitDouble t = val.convert(MerlinApp.getApp().getUnitSystem().getUnit(type));
    return Global.format(t);
  }

  /**
   * Sets a tooltip that can hold a long multi-line string.
   * @param comp the component
   * @param desc the description, using line-breaks (\n)
   */
  public static void setLongTooltip(JComponent comp, String desc) {
    desc = desc.replace("\n", "<br>");
    comp.setToolTipText("<html>" + desc + "</html>");
  }

  /**
   * Returns the number of lines in a wrapped text component.
   */
  public static int getWrappedLines(JTextComponent tc) {
    int lines = 0;
    View v = tc.getUI().getRootView(tc).getView(0);
    int cnt = v.getViewCount();
    for (int i=0; i<cnt; i++) {
      lines += v.getView(i).getViewCount();
    }
    return lines;
  }

  /**
   * Shortens a string to fit in a button preferred space, adding "..."
   *  if necessary.
   * @return the shortened string
   */
  public static String shorten(String oldName, int width, FontMetrics metrics) {
    if (metrics.stringWidth(oldName) <= width)
      return oldName;

    String nName = "";
    for (int i=1; i<oldName.length(); i++) {
      String tName = oldName.substring(0, i)+"...";
      if (metrics.stringWidth(tName) > width)
        return nName;
      nName = tName;
    }

    return nName;
  }

  /**
   * Returns a non-editable Swing label that can render HTML.
   */
  public static JEditorPane newHTMLLabel () {
    JEditorPane label = new JEditorPane("text/html", "");

    // use the default label font for the body
    Font f = UIManager.getFont("Label.font");
    String bodyRule = String.format("body { font-family: %s; font-size: %dpt; }",
        f.getFamily(), f.getSize());
    ((HTMLDocument)label.getDocument()).getStyleSheet().addRule(bodyRule);

    // make looks match label colors and edit-ability
    label.setOpaque(false);
    label.setEditable(false);
    return label;
  }

  public static void initButton(AbstractButton button, Material mat) {
    if (mat != null)
      button.setToolTipText(mat.getName());
    else
      button.setToolTipText(null);
  }

  public static void initButton(AbstractButton button, Material mat, int w,
      int h) {
    thunderheadeng.gui.guiUtil.initButton(button, mat, w, h);
    initButton(button, mat);
  }

  public static <LType extends EventListener> IListenerStripper stripListeners(
      Consumer<LType> add, Supplier<LType[]> get, Consumer<LType> remove) {
    return new ListenerStripper<>(add, get, remove);
  }

  private static class ListenerStripper<LType extends EventListener>
      implements IListenerStripper {
    private final Consumer<LType> add;
    private final LType[] d_listeners;

    public ListenerStripper(Consumer<LType> add, Supplier<LType[]> get,
        Consumer<LType> remove) {
      this.add = add;
      d_listeners = get.get();
      for (LType l : d_listeners)
        remove.accept(l);
    }

    @Override
    public void restore() {
      for (LType l : d_listeners)
        add.accept(l);
    }
  }
}
