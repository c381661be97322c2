/*
 * Builds a modal dialog that saves an image of the model view, with its fields pre-filled from
 * stored preferences. The constructor creates the widgets and file filters, then calls
 * setInitialProperties to load the filename, size, renderer choice and chooser filters, then calls
 * buildPanel to lay them out. doModal shows the dialog and, when it returns 1, runs takeShot or
 * runPOV under a wait cursor, depending on which radio button is selected. takeShot passes the
 * chosen size to the view's screenshot generator, writes the file and saves the values back to
 * preferences, so the next dialog opens with them.
 */
package merlin.gui;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.mv.ModelView;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.TeciProps;

/**
 * A dialog for exporting a screenshot of the model view.
 */

public class SnapshotDialog extends guiDialog {

  // model view
  private final ModelView d_mv;

  // renderer buttons
  private final JRadioButton d_snapshotButton;
  /**
   * Shares a ButtonGroup with d_snapshotButton, set up in setInitialProperties, so exactly one of
   * the two is selected; doModal calls runPOV whenever this one is chosen.
   */
  private final JRadioButton d_povrayButton;

  // other buttons
  private final JCheckBox d_antiAlias;
  /**
   * These three checkboxes start enabled only when the stored choice is not the built-in renderer;
   * the snapshot button's listener disables them, and nothing in this class enables them again.
   */
  private final JCheckBox d_shadows;
  private final JCheckBox d_povFile;

  // section labels
  private final TitleSeparator d_exportTypeTitle;

  // file chooser
  private guiFileChooser d_filenameChooser;

  // main panel
  private final guiPanel d_dlgPanel;

  // text field
  private final guiTextField d_filenameField;
  private final JButton d_filenameButton;

  /**
   * Their allowed range depends on the renderer: the screenshot generator's maximum size for the
   * built-in one, otherwise 1 to 5000000.
   */
  private guiIntField d_widthField;
  private guiIntField d_heightField;
  private final JButton d_useWindowSizeButton;

  // file types (extensions)
  private ExampleFileFilter d_filterJpeg;
  /**
   * Kept as fields so that setInitialProperties and the snapshot button's listener add and remove
   * the same filter instances; JPEG, TARGA and TIFF get extra extensions when they are registered.
   */
  private ExampleFileFilter d_filterPng;
  private ExampleFileFilter d_filterBmp;
  private ExampleFileFilter d_filterTiff;
  private ExampleFileFilter d_filterTarga;
  private ExampleFileFilter d_filterGif;
  private ExampleFileFilter d_filterPpm;


  /**
   * Dialog constructor.
   *
   * @param cf JFrame parent of this dialog
   * @param mv model view for the geometry
   */

  public SnapshotDialog(JFrame cf, ModelView mv) {

    super(cf, Intl.intl("Snapshot Properties"), 9);

    d_mv = mv;

    // The content pane supplied by guiDialog becomes the GridBag root that buildPanel fills.
    d_dlgPanel = super.getDialogPane();
    d_dlgPanel.setLayout(new GridBagLayout());

    d_filenameField = new guiTextField("");
    d_filenameButton = new JButton(Intl.intl("Browse") + "...");

    d_snapshotButton = new JRadioButton(Intl.intl("PyroSim"));
    d_povrayButton = new JRadioButton(Intl.intl("POV-Ray"));

    d_antiAlias = new JCheckBox(Intl.intl("Anti-alias"));
    d_shadows = new JCheckBox(Intl.intl("Shadows"));
    d_povFile = new JCheckBox(Intl.intl("Export POV File"));

    d_exportTypeTitle = new TitleSeparator(Intl.intl("Render Program"));

    d_filenameChooser = new guiFileChooser();

    d_widthField = new guiIntField();
    d_heightField = new guiIntField();
    d_useWindowSizeButton = new JButton(Intl.intl("Use window size"));

    // file types (extensions)
    d_filterJpeg = new ExampleFileFilter("jpg", "JPEG");
    d_filterPng = new ExampleFileFilter("png", "PNG");
    d_filterBmp = new ExampleFileFilter("bmp", "BMP");
    d_filterTiff = new ExampleFileFilter("tif", "TIFF");
    d_filterTarga = new ExampleFileFilter("tga", "TARGA");
    d_filterGif = new ExampleFileFilter("gif", "GIF");
    d_filterPpm = new ExampleFileFilter("ppm", "PPM");

    // Must run after every widget and filter above exists, since it reads and configures them, and
    // before buildPanel lays them out.
    setInitialProperties();

    // file-chooser button
    d_filenameButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Seeds the chooser with the current path so it opens on the last-used file; the text
        // field is read-only, so this button is how the user picks a new path.
        d_filenameChooser.setSelectedFile(new File(d_filenameField.getText()));
        d_filenameChooser.ensureFileIsVisible(new File(d_filenameField.getText()));
        int returnVal = d_filenameChooser.showSaveDialog(MerlinApp.getApp().getActiveFrame());
        if (returnVal == JFileChooser.APPROVE_OPTION) {
          // On cancel the field keeps its old value; the tooltip mirrors the full path because the
          // field is only 200 pixels wide.
          String path = d_filenameChooser.getSelectedFile().getAbsolutePath();
          d_filenameField.setText(path);
          d_filenameField.setToolTipText(path);
        }
      }
    });

    this.buildPanel();

  }


  /**
   * Responds to OK button, executing dialog. Overrides {@link guiDialog#doModal}.
   *
   * @return Dialog results code determined by button press - see {@link guiDialog}.
   */

  public int doModal() {

    // A result of 1 is treated as the OK press; any other code skips rendering and is just
    // returned. doModal still returns 1 when takeShot rejects the filename and returns false.
    int retval = super.doModal();

    if (retval == 1) {
      MerlinApp.getApp().beginWaitCursor();
      if (d_snapshotButton.isSelected()) takeShot();
      else runPOV();
      MerlinApp.getApp().endWaitCursor();
    }

    return retval;

  }


  /**
   * Builds main dialog panel.
   */

  private void buildPanel() {

    // file info
    guiLabel l_file = new guiLabel(Intl.intl("File") + ":");
    guiLabel l_size = new guiLabel(Intl.intl("Size") + ":");
    guiLabel l_fast = new guiLabel(Intl.intl("(fast, medium quality)"));
    guiLabel l_slow = new guiLabel(Intl.intl("(slow, high quality)"));
    guiLabel l_x = new guiLabel("x");

    // file panel
    {
      guiPanel panelFile = new guiPanel(new GridBagLayout());
      int row = 0;
      GridBagUtil.add(panelFile, l_file, 0, row, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
      GridBagUtil.add(panelFile, d_filenameField, 1, row, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
      GridBagUtil.add(panelFile, d_filenameButton, 2, row, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, 17);

      // image size panel
      guiPanel panelSize = new guiPanel(new GridBagLayout());
      // The size row is placed at grid row 1 of its own panel; since row 0 of that panel holds no
      // component, GridBagLayout gives it zero height.
      row = 0;
      row++;
      GridBagUtil.add(panelSize, l_size, 0, row, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
      GridBagUtil.add(panelSize, d_widthField, 1, row, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
      GridBagUtil.add(panelSize, l_x, 2, row, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
      GridBagUtil.add(panelSize, d_heightField, 3, row, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
      GridBagUtil.add(panelSize, d_useWindowSizeButton, 4, row, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, 17);

      // export format panel
      guiPanel panelType = new guiPanel(new GridBagLayout());
      row = 0;
      GridBagUtil.add(panelType, d_exportTypeTitle, 0, row, 2, 1, 0, 0, 6, 0, 2, 1.0, 0.0, 17);
      // Each ++row puts a radio button on a new row, with its speed label in column 1 of the same
      // row, under the title that spans both columns.
      GridBagUtil.add(panelType, d_snapshotButton, 0, ++row, 1, 1, 0, 12, 2, 0, 0, 0.0, 0.0, 17);
      GridBagUtil.add(panelType, l_fast, 1, row, 1, 1, 0, 6, 2, 0, 0, 0.0, 0.0, 17);
      GridBagUtil.add(panelType, d_povrayButton, 0, ++row, 1, 1, 0, 12, 2, 0, 0, 0.0, 0.0, 17);
      GridBagUtil.add(panelType, l_slow, 1, row, 1, 1, 0, 6, 2, 0, 0, 0.0, 0.0, 17);

      // other buttons
      guiPanel panelOptions = new guiPanel(new GridBagLayout());
      row = 0;
      GridBagUtil.add(panelOptions, d_antiAlias, 0, row, 1, 1, 0, 24, 6, 6, 0, 0.0, 0.0, 17);
      GridBagUtil.add(panelOptions, d_shadows, 1, row, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, 17);
      GridBagUtil.add(panelOptions, d_povFile, 2, row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, 17);

      // add panels to main dialog
      row = 0;
      // row is pre-incremented from 0, so the file panel lands in row 1 and the size panel in row
      // 2 of the dialog pane.
      GridBagUtil.add(d_dlgPanel, panelFile, 0, ++row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, 17);
      GridBagUtil.add(d_dlgPanel, panelSize, 0, ++row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, 17);

    }

  }


  /**
   * Set initial values for buttons.
   */

  private void setInitialProperties() {

    MerlinApp app = MerlinApp.getApp();

    // set initial values
    int ysize = d_filenameField.getPreferredSize().height;
    // Keeps the height the field's font needs but fixes the width at 200 pixels.
    d_filenameField.setPreferredSize(new Dimension(200, ysize));
    d_filenameField.setEditable(false);


    String lastDir = app.getPreference("LastDir.Open");
    String lastShotFile = app.getPrefs().getString(MerlinPrefs.LastScreenShotAbsoluteProp);
    // Priority is the last saved screenshot path, then snapshot.png in the last-open directory,
    // then snapshot.png in the install directory; for example, with no saved shot and LastDir.Open
    // set to /data/models, the field reads /data/models/snapshot.png.
    if (!lastShotFile.equals("")) {
      d_filenameField.setText(lastShotFile);
    } else if (lastDir != null) {
      d_filenameField.setText(lastDir + File.separator + "snapshot.png");
    } else {
      // lastDir is reassigned here so that the chooser's starting directory further down also
      // falls back to the install directory.
      lastDir = Application.getApp().getInstallDir();
      d_filenameField.setText(lastDir + File.separator + "snapshot.png");
    }
    d_filenameField.setToolTipText(d_filenameField.getText());

    // The size limits follow the renderer that was selected last time, read from preferences
    // before the radio buttons are set below.
    if (app.getPrefs().getBoolean(MerlinPrefs.LastScreenShotPyroButton)) {

      // limit to the maximum size the screenshot generator supports
      Dimension maxTexSize = d_mv.getScreenshotGenerator().getMaximumSize();
      d_widthField.setValueRange(IntVR.between(1, maxTexSize.width, true, true));
      d_heightField.setValueRange(IntVR.between(1, maxTexSize.height, true, true));

    } else {

      // no real limits
      d_widthField.setValueRange(IntVR.between(1, 5000000, true, true));
      d_heightField.setValueRange(IntVR.between(1, 5000000, true, true));
    }

    d_widthField.setColumns(5);
    d_heightField.setColumns(5);

    // The fields are filled from the render component first, so if the stored width or height
    // cannot be parsed, the catch below leaves the window size in place.
    this.fillSizeFromView();

    try {
      int width = app.getPrefs().getInt(MerlinPrefs.LastScreenShotWidth);
      int height = app.getPrefs().getInt(MerlinPrefs.LastScreenShotHeight);
      d_widthField.setValue(width);
      d_heightField.setValue(height);
    } catch (NumberFormatException e) {
      // leave the values as they are - do nothing....
    }

    d_useWindowSizeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        fillSizeFromView();
      }
    });


    // The same preference as above decides which radio button is selected and whether the three
    // option checkboxes can be used.
    boolean bPyro = app.getPrefs().getBoolean(MerlinPrefs.LastScreenShotPyroButton);
    d_snapshotButton.setSelected(bPyro);
    d_povrayButton.setSelected(!bPyro);

    d_antiAlias.setSelected(app.getPrefs().getBoolean(MerlinPrefs.POVScreenShotAntiAlias));
    d_antiAlias.setEnabled(!bPyro);

    d_shadows.setSelected(app.getPrefs().getBoolean(MerlinPrefs.POVScreenShotShadows));
    d_shadows.setEnabled(!bPyro);

    d_povFile.setSelected(app.getPrefs().getBoolean(MerlinPrefs.POVScreenShotPOVFile));
    d_povFile.setEnabled(!bPyro);

    // lastDir still holds the LastDir.Open value, or the install directory when that value was
    // null.
    d_filenameChooser.setCurrentDirectory(new File(lastDir));
    // The built-in renderer gets BMP, JPEG (plus jif, jpeg and jpe), PNG, TARGA (plus targa) and
    // TIFF (plus tiff); the other renderer gets PNG, TARGA and PPM.
    if (bPyro) {
      d_filenameChooser.addChoosableFileFilter(d_filterBmp);
      d_filterJpeg.addExtension("jif");
      d_filterJpeg.addExtension("jpeg");
      d_filterJpeg.addExtension("jpe");
      d_filenameChooser.addChoosableFileFilter(d_filterJpeg);
      d_filenameChooser.addChoosableFileFilter(d_filterPng);
      d_filterTarga.addExtension("targa");
      d_filenameChooser.addChoosableFileFilter(d_filterTarga);
      d_filterTiff.addExtension("tiff");
      d_filenameChooser.addChoosableFileFilter(d_filterTiff);
    } else {
      d_filenameChooser.addChoosableFileFilter(d_filterPng);
      d_filterTarga.addExtension("targa");
      d_filenameChooser.addChoosableFileFilter(d_filterTarga);
      d_filenameChooser.addChoosableFileFilter(d_filterPpm);
    }
    // With the accept-all filter switched off, the chooser lists only files that match the
    // registered filters.
    d_filenameChooser.setAcceptAllFileFilterUsed(false);


    // group snapshot engines together
    ButtonGroup grpEngine = new ButtonGroup();
    grpEngine.add(d_snapshotButton);
    grpEngine.add(d_povrayButton);
    d_snapshotButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // disable POV-Ray options
        d_antiAlias.setEnabled(false);
        d_shadows.setEnabled(false);
        d_povFile.setEnabled(false);
        // add BMP, JPEG and TIFF file filters, drop PPM
        d_filenameChooser.addChoosableFileFilter(d_filterBmp);
        d_filenameChooser.addChoosableFileFilter(d_filterJpeg);
        d_filenameChooser.addChoosableFileFilter(d_filterTiff);
        d_filenameChooser.removeChoosableFileFilter(d_filterPpm);
        // limit to the maximum size the screenshot generator supports
        Dimension maxTexSize = d_mv.getScreenshotGenerator().getMaximumSize();
        d_widthField.setValueRange(IntVR.between(1, maxTexSize.width, true, true));
        d_heightField.setValueRange(IntVR.between(1, maxTexSize.height, true, true));
        // PPM is not supported here, switch the file name to PNG
        if (d_filenameField.getText().endsWith(".ppm")) {
          d_filenameField.setText(d_filenameField.getText().replace(".ppm", ".png"));
        }
      }
    });

  }

  /**
   * Assigns the current size of the render component to the size fields.
   */

  private void fillSizeFromView() {
    // Copies the render component's current pixel size; this runs at startup and from the "Use
    // window size" button.
    d_widthField.setValue(d_mv.getRenderComp().getWidth());
    d_heightField.setValue(d_mv.getRenderComp().getHeight());
  }

  /**
   * POV-Ray export; currently does nothing.
   */

  private void runPOV() {
  }

  /**
   * Takes a snapshot with PyroSim's renderer.
   *
   * @return True if user filled in dialog correctly (such as file extension)
   */

  private boolean takeShot() {

    // check that at least extension was provided
    String sFilename = d_filenameField.getText();
    // A dot anywhere in the full path passes, so a directory name that contains a dot also
    // satisfies this check.
    if (sFilename.lastIndexOf(".") < 0) {
      JOptionPane.showMessageDialog(d_dlgPanel, "Enter a file name.", "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }

    // set size
    d_mv.getScreenshotGenerator().setSize((Integer) d_widthField.getValue(), (Integer) d_heightField.getValue());

    // write file
    d_mv.getScreenshotGenerator().writeFile(sFilename);

    // save current values to preference
    MerlinApp app = MerlinApp.getApp();
    TeciProps p = app.getPrefs();

    // lastDir holds the absolute path of the file itself, and that path is what gets stored as
    // LastDir.Open.
    File lastDir = new File(sFilename);
    String parentPath = lastDir.getAbsolutePath();
    app.setPreference("LastDir.Open", parentPath);
    p.set(MerlinPrefs.LastScreenShotAbsoluteProp, sFilename);
    // Read back with getInt in setInitialProperties; a value that fails to parse there leaves the
    // window size in the fields.
    p.set(MerlinPrefs.LastScreenShotWidth, d_widthField.getValue());
    p.set(MerlinPrefs.LastScreenShotHeight, d_heightField.getValue());
    // Records the built-in renderer as the last choice, so the next dialog opens with it selected,
    // with its size limits and with its filter set.
    p.set(MerlinPrefs.LastScreenShotPyroButton, true);

    // refresh the view
    d_mv.getRenderComp().repaint();

    return true;

  }


}
