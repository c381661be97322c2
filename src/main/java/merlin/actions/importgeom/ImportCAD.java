/*
 * Imports DXF and DWG drawings through a two-card wizard and turns them into a tree of geometry
 * composites. On the settings card the user picks a source length unit. When that unit changes,
 * CADOptions starts an Analysis, which reads the open drawing on a background thread and reports
 * into a TaskProgress. The analyze card polls that progress with a Swing timer, then shows
 * conversion options seeded from the detected floorplan or model type. read() then splits each
 * analyzed entity into face and line geometry per layer, can move and flatten everything to a
 * chosen Z and add a background quad, and wraps all layers in one composite named after the file.
 */
package merlin.actions.importgeom;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CancelledException;
import merlin.data.GeomComposite;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.data.material.MaterialCache;
import merlin.geom.Geometry;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.PoolOptimizer;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.TransformedGeom;
import thunderheadeng.gui.ComponentGroup;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.IUVObj;
import thunderheadeng.teigha.CountingImportSession;
import thunderheadeng.teigha.GeomImportSession;
import thunderheadeng.teigha.IImportSession;
import thunderheadeng.teigha.ImportOptionsPnl;
import thunderheadeng.teigha.ImportSessionStub;
import thunderheadeng.teigha.TeighaJni;
import thunderheadeng.teigha.TeighaUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

public class ImportCAD implements IImporter<ImportCAD.CADOptions>
{
   
   @Override
   public String[] getFileFilters()
   {
      // Entries alternate: each even index is a file extension and the next odd index is its
      // localized description.
      return new String[]{
         "dxf", Intl.intl("Drawing Exchange Format File"),
         "dwg", Intl.intl("Drawing (AutoDesk)")
      };
   }
   
   @Override
   public CADOptions getDefaultOptions(MerlinData data, String filePath)
   {
      return new CADOptions(data);
   }
   
   @Override
   public AWizardCard<CADOptions> getCard(final CADOptions options)
   {
      // The settings panel gets the absolute path and the Teigha handle stored by
      // CADOptions.reset, so it works against the drawing that is already open.
      return new SettingsCard(options.file.getAbsolutePath(), options.teigha);
   }
   
   @Override
   public Result read(final MerlinApp app, String filePath, final CADOptions options)
      throws IOException, CancelledException
   {
      System.out.println("Converting CAD file: "+filePath);
      // Holds one GeomComposite per imported layer, in analysis order; the background quad may
      // later be inserted at index 0, ahead of them.
      List<Object> layersGeom = new ArrayList<Object>();
      // One identity map is passed to every splitGeom call for the whole import, so whatever
      // splitGeom records there persists across entities and layers.
      IdentityHashMap addedMats = new IdentityHashMap();
      // Needs a finished analysis: importedLayers stays null until the worker thread stores its
      // results, and iterating null here would throw.
      for (GeomImportSession.Layer dg_layer : options.analysis.getImportedLayers()) {
         GeomComposite layer = new GeomComposite(dg_layer.name);
         layersGeom.add(layer);
         
         // The double cast through a raw List is needed because entities is not declared with the
         // entity element type.
         for (GeomImportSession.Entity dg : (List<GeomImportSession.Entity>) (List) dg_layer.entities) {
            // Either half of the split may be null when the entity has no geometry of that kind.
            TeighaUtil.SplitGeom geom = TeighaUtil.splitGeom(dg.dg.geom, addedMats);
            
            // A half is imported only when it is both enabled and present; for example, a mesh
            // with no lines gives wantLines false even if importLines is set.
            boolean wantFaces = options.convertOptions.importFaces && geom.faces != null;
            boolean wantLines = options.convertOptions.importLines && geom.nonFaces != null;
            
            // A single kept half goes straight into the layer; when both halves are kept they are
            // grouped under a sub-composite named after the entity.
            GeomComposite lastGeom = layer;
            if (wantFaces && wantLines) {
               lastGeom = new GeomComposite(dg.name);
               layer.add(lastGeom);
            }
            
            if (wantFaces) {
               // The suffix depends on whether the entity has lines, not on whether lines are
               // imported, so a mixed entity keeps "[Faces]" even when lines are disabled.
               String name = (geom.nonFaces != null) ?
                  String.format(Intl.intl("%s [Faces]"), dg.name) :
                  dg.name;
               // The pair holds props first and UV second, while ImportedGeom takes UV before
               // props, hence v2 then v1.
               Pair<IPropsSrc,IUVObj> pair = geom.getFaceProps(dg.dg.props, dg.dg.texuv);
               lastGeom.add(new ImportedGeom(
                  name, geom.faces, pair.v2, pair.v1
               ));
            }
            
            if (wantLines) {
               String name = (geom.faces != null) ?
                  String.format(Intl.intl("%s [Lines]"), dg.name) :
                  dg.name;
               Pair<IPropsSrc,IUVObj> pair = geom.getNonFaceProps(dg.dg.props, dg.dg.texuv);
               lastGeom.add(new ImportedGeom(
                  name, geom.nonFaces, pair.v2, pair.v1
               ));
            }
         }
      }
      
      // collect bounding info
      if (options.convertOptions.zOffset != null) {
         // One box gathers every ImportedGeom in all layers, including those nested in entity
         // sub-composites, so the offset and flattening treat the drawing as a whole.
         AABox bb = new AABox();
         for (GeomComposite<?> layer : theUtil.filter(layersGeom, GeomComposite.class)) {
            for (ImportedGeom g : layer.getDeepMembers(ImportedGeom.class)) {
               g.getGeom().getBoundingBox(bb);
            }
         }
         
         // The target Z is converted to the geometry length unit so that it can be compared with
         // the box coordinates.
         double zOffset = options.convertOptions.zOffset.getValue(Geometry.LENGTH_UNIT);
         Matrix4d trans = new Matrix4d(GeomConstants.IDENTITY4d);
         {  // first offset to World Z
            // Moves the lowest point onto the target; for example, a minimum Z of 3 and a target
            // of 10 gives +7. Shifts within 1e-6 are skipped, leaving the identity.
            double offset = zOffset-bb.getMinZ();
            if (!theUtil.eq0(offset, 1e-6)) {
               trans.mul(Util.translateMat(0, 0, offset));
            }
            System.out.println(bb.getMinZ());
         }
         // The matrix maps z to 1e-9·z + minZ, and the translation is then applied after it. With
         // minZ 3, z 5 and target 10: 3 + 5e-9, then +7, so z ends at about 10. Drawings already
         // within 1e-6 in height are not flattened.
         if (options.convertOptions.flatten && !theUtil.eq0(bb.getHeight(), 1e-6)) {
            trans.mul(new Matrix4d(
               1, 0, 0, 0,
               0, 1, 0, 0,
               0, 0, 1e-9, bb.getMinZ(),
               0, 0, 0, 1
            ));
         }
         
         // Geometry is rewrapped only when some transform was built, so an already placed, flat
         // drawing is left untouched.
         if (!trans.equals(GeomConstants.IDENTITY4d)) {
            for (GeomComposite<?> layer : theUtil.filter(layersGeom, GeomComposite.class)) {
               for (ImportedGeom g : layer.getDeepMembers(ImportedGeom.class)) {
                  IGeom geom = g.getGeom();
                  g.setGeom(new TransformedGeom(trans, geom).collapse());
               }
            }
         }
         
         // Only reachable when a Z offset is set, since the quad needs both the bounding box and
         // the target height.
         if (options.convertOptions.backgroundQuadsColor != null) {
            layersGeom.add(0, createBackgroundQuad(bb, zOffset, options.convertOptions.backgroundQuadsColor));
         }
      }
      
      
      // Only the file name, without its directories, names the top-level composite.
      String dispName = new File(filePath).getName();
      GeomComposite topLevel = new GeomComposite(dispName);
      topLevel.addAll(layersGeom);
      
      return new Result(topLevel);
   }
   
   /**
    * Builds a rectangle at height zOffset over the XY extent of bb after bb.scale(1.05), with face
    * props in the given color; the Z range of bb is not used for the corners.
    */
   public static ImportedGeom createBackgroundQuad(AABox bb, double zOffset, Color color)
   {
      AABox bigger = bb.scale(1.05);  // make blank quad bigger than the original bounds
      Quad quadObj = new Quad(
         new Point3d(bigger.getMinX(), bigger.getMinY(), zOffset),
         new Point3d(bigger.getMaxX(), bigger.getMinY(), zOffset),
         new Point3d(bigger.getMaxX(), bigger.getMaxY(), zOffset),
         new Point3d(bigger.getMinX(), bigger.getMaxY(), zOffset)
      );
      IPrimProps.Face props = new IPrimProps.Face(color, null, 0);
      
      String name = Intl.intl("background");
      ImportedGeom ret = new ImportedGeom(name, new DisplayGeom(quadObj, props));
      ret.setOptions(true, 1);
      return ret;
   }
   
   
   
   
   
   
   
   

   /**
    * First wizard card, wrapping the Teigha ImportOptionsPnl for the opened file. The only value
    * it writes back is the source length unit.
    */
   private static class SettingsCard extends AWizardCard<CADOptions>
   {
      private final ImportOptionsPnl d_optionsPnl;
      
      public SettingsCard(String filePath, TeighaJni teigha)
      {
         super(Intl.intl("Import Settings"));
         
         d_optionsPnl = new ImportOptionsPnl(
            UnitSystem.getType(0,false), true, filePath, teigha
         );
         
         GridBagHelper gb = new GridBagHelper(this, true);
         gb.addFilledRow(d_optionsPnl);
         gb.finalizeRows();
      }
      
      @Override
      public boolean isActionEnabled(CADOptions data, int action)
      {
         // Action codes come from the wizard: this card enables 0 and 1 and disables 4 and any
         // other code. The analyze card enables 4 once analysis succeeds.
         switch (action) {
            case 0: return true;
            case 1: return true;
            case 4: return false;
         }
         return false;
      }
      
      /**
       * Loads nothing into the panel; the options panel keeps its own state.
       */
      @Override
      public void initFrom(CADOptions data)
      {
         
      }
      
      @Override
      public void saveTo(CADOptions data)
      {
         // Analysis restarts only when the unit differs from the last one used. srcUnit starts
         // null, so the first save starts it, and saving the same unit again keeps the current
         // analysis.
         Unit unit = d_optionsPnl.getLengthUnit();
         if (!unit.equals(data.srcUnit)) {
            data.srcUnit = unit;
            data.startImporting();
         }
      }
      
      /**
       * Nothing runs on this card, so there is nothing to stop.
       */
      public void cancel()
      {
         
      }
      
      @Override
      public Dimension getPreferredSize()
      {
         // Takes the larger of this card and a fresh AnalyzeCard, so the wizard keeps one size
         // across both cards.
         Dimension dim1 = super.getPreferredSize();
         Dimension dim2 = new AnalyzeCard().getPreferredSize();
         return getMaxDimension(new Dimension[]{dim1,dim2});
      }
      
      public AWizardCard getNext()
      {
         return new AnalyzeCard();
      }
   }
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   /**
    * Final wizard card: its CardLayout shows the progress panel while the analysis thread runs and
    * the options panel once the analysis succeeds.
    */
   private static class AnalyzeCard extends AWizardCard<CADOptions>
   {
      private static final String PROGRESS_CARD="Progress", OPTIONS_CARD="Options";
      
      private final CardLayout d_layout;
      private final ProgressPnl d_progPnl;
      private final OptionsPnl  d_optsPnl;
      
      private Timer d_progTimer;
      
      public AnalyzeCard()
      {
         super("");
         
         d_progPnl = new ProgressPnl();
         d_optsPnl = new OptionsPnl();
         
         d_layout = new CardLayout();
         setLayout(d_layout);
         add(d_progPnl, PROGRESS_CARD);
         add(d_optsPnl, OPTIONS_CARD);
      }
      
      @Override
      public boolean isActionEnabled(CADOptions data, int action)
      {
         switch (action) {
            case 0: return true;
            case 1: return false;
            // Action 4 is enabled only after the analysis has stopped with layers stored and no
            // error, which is what read() requires.
            case 4: return data.analysis!=null && data.analysis.isSuccessful();
         }
         return false;
      }
      
      @Override
      public void initFrom(CADOptions data)
      {
         // With no analysis, for example when startImporting found no Teigha handle, the card
         // stays on the first added panel, the empty progress view.
         if (data.analysis==null) {
            return;
         }
         
         if (data.analysis.isRunning()) {
            setSubTitle(Intl.intl("Analyzing File"));
            d_layout.show(this, PROGRESS_CARD);
            
            // Fires about every 16 ms on the Swing event thread. When the worker stops, the timer
            // stops itself, clears the field and re-enters initFrom to show the error or the
            // options.
            d_progTimer = new Timer(16, new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  if (!data.analysis.isRunning()) {
                     d_progTimer.stop();
                     d_progTimer = null;
                     initFrom(data);
                     
                  } else {
                     // progress[0] feeds the bar value and progress[1] its maximum; the maximum is
                     // the entity count set by the worker.
                     int[] progress = data.analysis.progress.getProgress();
                     d_progPnl.d_progBar.setMaximum(progress[1]);
                     d_progPnl.d_progBar.setValue(progress[0]);
                     d_progPnl.d_msg.setText(data.analysis.progress.getMessage());
                  }
               }
            });
            d_progTimer.start();
            return;
         }
         
         // A read error shows a dialog and leaves the progress panel up; isSuccessful stays false,
         // so action 4 stays disabled.
         Throwable caught = data.analysis.getCaughtError();
         if (caught != null) {
            String line1 = String.format(Intl.intl("Error reading %s."), data.file.getAbsolutePath());

            guiUtil.showError(this, Intl.intl("Import Error"), line1, caught);
            return;
         }
         
         // A cancelled run stores no layers and no error, so it ends here silently.
         if (!data.analysis.isSuccessful()) {
            return;
         }
         
         setSubTitle(Intl.intl("Import Options"));
         
         List<GeomImportSession.Layer> geom = data.analysis.getImportedLayers();
         assert(geom!=null);
         
         // Defaults for the detected type are written into a clone, so data.convertOptions changes
         // only when saveTo copies the user's choices back.
         ConvertOptions opts = data.convertOptions.clone();
         data.analysis.getConvertOptions(opts);
         
         d_optsPnl.initFrom(data.analysis, opts);
         d_layout.show(this, OPTIONS_CARD);
         
         setModified(true);
      }
      
      @Override
      public void saveTo(CADOptions data)
      {
         d_optsPnl.saveTo(data);
      }
      
      public AWizardCard getNext()
      {
         return null;
      }
      
      public void cancel()
      {
         if (d_progTimer != null) {
            d_progTimer.stop();
            d_progTimer = null;
         }
      }
      
      
      
      /**
       * Form for ConvertOptions: line and face check boxes, plus a Z offset check box that governs
       * the flatten and background rectangle controls.
       */
      private static class OptionsPnl extends guiPanel
      {
         private final guiLabel      d_typeLbl;
         
         private final guiCheckBox   d_linesCB, d_facesCB;
         private final ComponentGroup d_geomTypeGroup;
         
         private final guiCheckBox   d_offsetToZCB, d_flattenCB, d_makeBoxesCB;
         private final guiValueField<UnitDouble> d_offsetZ;
         private final ColorButton  d_makeBoxesColor;
         
         
         
         public OptionsPnl()
         {
            d_typeLbl = new guiLabel(Analysis.Type.FLOORPLAN.name);
            d_typeLbl.setFont(d_typeLbl.getFont().deriveFont(Font.BOLD));
            
            guiLabel lbl = new guiLabel(Intl.intl("Geometry types to import:"));
            d_linesCB = new guiCheckBox(Intl.intl("Lines"));
            d_facesCB = new guiCheckBox(Intl.intl("Faces"));
            d_geomTypeGroup = new ComponentGroup(new Component[]{lbl, d_linesCB, d_facesCB});
            
            d_offsetToZCB = new guiCheckBox(Intl.intl("Move geometry to Z = "));
            d_offsetZ = new MerlinUDF(0);
            
            d_flattenCB   = new guiCheckBox(Intl.intl("Flatten so geometry lies in one plane"));
            d_makeBoxesCB   = new guiCheckBox(Intl.intl("Add a blank rectangle to obscure lower floors"));
            d_makeBoxesColor = new ColorButton();
            guiLabel pickColorLbl = new guiLabel(Intl.intl("Color:"));
            
            // The Z check box is linked to all of its dependent controls, and the rectangle check
            // box to its own color controls, nested inside the first link.
            LinkStatus.link2(d_offsetToZCB,
               new Component[]{d_offsetZ, d_flattenCB, d_makeBoxesCB, d_makeBoxesColor, pickColorLbl}
            );
            LinkStatus.link2(d_makeBoxesCB,
               new Component[]{d_makeBoxesColor, pickColorLbl}
            );
            
            GridBagHelper gb = new GridBagHelper(this, true);
            gb.addRow(new Object[]{Intl.intl("Detected Geometry Type:"), d_typeLbl});
            gb.addRow(new Object[]{lbl, 0});
            gb.addIdentRow(new Object[]{d_linesCB, 0});
            gb.addIdentRow(new Object[]{d_facesCB, 0});
            
            gb.addRow(new Object[]{d_offsetToZCB, d_offsetZ, 0});
            gb.indent();
               gb.addRow(new Object[]{d_flattenCB, 0});
               gb.addRow(new Object[]{d_makeBoxesCB, 0});
               gb.indent();
                  guiPanel pnl = new guiPanel(new FlowLayout(FlowLayout.LEFT, gb.d_colSpace, 0));
                  pnl.add(pickColorLbl);
                  pnl.add(d_makeBoxesColor);
                  gb.addRow(new Object[]{pnl, 0});
               gb.unindent();
            gb.unindent();
            gb.finalizeRows();
         }
         
         public void initFrom(Analysis analysis, ConvertOptions cvtOpts)
         {
            // The Z field first gets the active floor's working Z, read between beginRead and
            // endRead; a stored offset then overrides it.
            MerlinData data = MerlinApp.getApp().getData();
            data.beginRead();
                UnitDouble z = data.floors.getActive().getWorkingZ();
            data.endRead();
            d_offsetZ.setValue(z);
            
            d_linesCB.setSelected(cvtOpts.importLines);
            d_facesCB.setSelected(cvtOpts.importFaces);
            boolean zOn = cvtOpts.zOffset!=null;
            d_offsetToZCB.setSelected(zOn);
            if (cvtOpts.zOffset!=null) {
               d_offsetZ.setValue(cvtOpts.zOffset);
            }
            // Flatten and rectangle are shown selected only when the Z offset is on, matching
            // read(), which applies them only with an offset.
            d_flattenCB.setSelected(zOn && cvtOpts.flatten);
            d_makeBoxesCB.setSelected(zOn && cvtOpts.backgroundQuadsColor!=null);
            // Falls back to black when no color is stored, so the button always holds a color for
            // saveTo.
            Color color = (cvtOpts.backgroundQuadsColor!=null) ? cvtOpts.backgroundQuadsColor : Color.BLACK;
            d_makeBoxesColor.setColor(color);
            
            // count geom
            int nFaces=0, nLines=0;
            // Sums getNumPrims(1) into nFaces and getNumPrims(-2) into nLines over every entity in
            // every layer.
            for (GeomImportSession.Layer layer : analysis.getImportedLayers()) {
               for (GeomImportSession.Entity entity : (List<GeomImportSession.Entity>) (List) layer.entities) {
                  nFaces += entity.dg.geom.getNumPrims(1);
                  nLines += entity.dg.geom.getNumPrims(-2);
               }
            }
            // The type group is hidden unless both counts are positive; for example, 0 faces and
            // 40 lines hides it, leaving the selections from cvtOpts in effect.
            d_geomTypeGroup.setVisible( nFaces>0 && nLines>0 );
            d_linesCB.setText(String.format(Intl.intl("Lines (%d detected)"), nLines));
            d_facesCB.setText(String.format(Intl.intl("Faces (%d detected)"), nFaces));
            
            d_typeLbl.setText(analysis.getDetectedType().name);
         }
         
         public void saveTo(CADOptions data)
         {
            // With the offset off, flatten and color keep their old values, but a null zOffset
            // makes read() skip all three.
            boolean zOn = d_offsetToZCB.isSelected();
            data.convertOptions.zOffset = (zOn) ? (UnitDouble)d_offsetZ.getValue() : null;
            if (zOn) {
               data.convertOptions.flatten = d_flattenCB.isSelected();
               data.convertOptions.backgroundQuadsColor =
                  (d_makeBoxesCB.isSelected()) ? d_makeBoxesColor.getColor() : null;
            }
            data.convertOptions.importFaces = d_facesCB.isSelected();
            data.convertOptions.importLines = d_linesCB.isSelected();
         }
         
         @Override
         public boolean validateData(boolean showMsgs, boolean ifEnabled)
         {
            if (!super.validateData(showMsgs, ifEnabled)) return false;
            
            // Checked even while the type group is hidden, so hidden selections must still include
            // one type.
            if (!(d_linesCB.isSelected() || d_facesCB.isSelected())) {
               if (showMsgs)
                  guiDialog.showInvalidEntryMessage(this, Intl.intl("At least lines or faces must be imported."));
               return false;
            }
            return true;
         }
      }
      
      
      
      
      
      /**
       * Its bar and label are driven by AnalyzeCard's timer; the initial 0–100 range is replaced
       * by the analysis maximum on the first tick.
       */
      private static class ProgressPnl extends guiPanel
      {
         private final JProgressBar d_progBar;
         private final guiLabel   d_msg;
         
         public ProgressPnl()
         {
            d_progBar = new JProgressBar(0,100);
            d_msg     = new guiLabel("");
            
            GridBagHelper gb = new GridBagHelper(this, true);
            gb.addRow(new Object[]{d_msg, 0});
            gb.addFilledRow(d_progBar);
         }
      }      
   }
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   /**
    * Wizard state shared by both cards and read(): the open Teigha handle, the unit the current
    * analysis used, that analysis, and the conversion options. reset must run before
    * startImporting can create an analysis; cleanup releases everything.
    */
   public static class CADOptions extends ImportOptions
   {
      public TeighaJni teigha = null;
      public Unit srcUnit = null;
      
      public Analysis analysis  = null;
      public ConvertOptions convertOptions = new ConvertOptions();
      
      public CADOptions(MerlinData data)
      {
         super(data);
      }
      
      @Override
      public void cleanup()
      {
         // The worker is cancelled and joined before freeData, so the thread has stopped using the
         // handle before its data is released.
         if (analysis!=null) {
            analysis.cancel();
            analysis.awaitEnd();
            analysis = null;
         }
         if (teigha != null) {
            teigha.freeData();
            teigha = null;
         }
         srcUnit = null;
         super.cleanup();
      }
      
      public void reset(File newFile) throws IOException
      {
         super.reset(newFile);
         
         // Each reset opens a fresh handle on the new file; analyses started afterwards read from
         // it.
         teigha = new TeighaJni();
         teigha.openCad(newFile.getAbsolutePath());
      }
      
      public void startImporting()
      {
         // Without a handle no analysis is created, and AnalyzeCard treats a null analysis as
         // nothing to show.
         if (teigha == null) {
            return;
         }
         
         // A previous analysis is cancelled and joined first, so two workers never drive the same
         // handle at the same time.
         if (analysis!=null) {
            analysis.cancel();
            analysis.awaitEnd();
            analysis = null;
         }
         
         // The Analysis constructor starts its worker thread immediately.
         analysis = new Analysis(this, file, teigha, srcUnit);
      }
   }
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   
   /**
    * Holds what read() applies: which halves to keep, an optional target Z and, only with a Z,
    * flattening and a background color.
    */
   private static class ConvertOptions implements Cloneable
   {
      public boolean importLines;
      public boolean importFaces;
      
      public UnitDouble zOffset;
      public boolean flatten;
      public Color backgroundQuadsColor;
      
      
      @Override
      public ConvertOptions clone()
      {
         try {
            // Shallow copy: the clone shares the UnitDouble and Color references. The catch branch
            // cannot run, because the class implements Cloneable.
            return (ConvertOptions) super.clone();
         } catch (CloneNotSupportedException ex) {
            return null;
         }
      }
   }
   
   /**
    * Runs the Teigha import on its own thread. Results are stored under the object's lock and read
    * through synchronized getters, and the TaskProgress serves both as the progress report and as
    * the running/cancel flag.
    */
   private static class Analysis
   {
      public enum Type
      {
         FLOORPLAN(Intl.intl("2D Floorplan")),
         MODEL(Intl.intl("3D Model"));
         
         public final String name;
         
         Type(String name) {
            this.name = name;
         }
      }
      
      public TaskProgress progress;
      
      private List<Material> materials;
      private List<GeomImportSession.Layer> importedLayers;
      private Type detectedType;
      private Throwable caughtError;
      private final Thread d_thread;
      
      public Analysis(final ImportOptions options, final File importFile,
         final TeighaJni teigha, final Unit srcUnit)
      {
         // A placeholder range of 100 applies until the worker learns the entity count.
         progress = new TaskProgress();
         progress.setMax(100);
         progress.setProgress(0);
         
         Runnable act = new Runnable() {
            public void run() {
               final int numEntities = teigha.getNumEntities();
               progress.setMax(numEntities);
               final CountingImportSession counter = new CountingImportSession();
               // Runs after each object and block insert. Once progress is no longer running,
               // because of cancel(), it asks Teigha to cancel; otherwise it copies the counter
               // into progress.
               ImportSessionStub updater = new ImportSessionStub() {
                  public void endBlockInsert() {
                     update();
                  }
                  public void endObj() {
                     update();
                  }
                  private void update() {
                     if (!progress.isRunning()) {
                        teigha.cancel();
                        return;
                     }
                     
                     int num = counter.getCount();
                     String msg = String.format(Intl.intl("Reading Entities: %1$d / %2$d"), num, numEntities);
                     progress.setProgress(num);
                     progress.setMessage(msg);
                  }
               };
               
               MaterialCache matCache = options.getMaterialCache();
               GeomImportSession dgSession = new GeomImportSession(
                  new Callback(importFile, matCache), srcUnit, Geometry.LENGTH_UNIT, new PoolOptimizer());
               try {
                  // The three sessions are handed to one importCad call: dgSession collects the
                  // geometry, the counter counts, and the updater reports progress.
                  teigha.importCad(new IImportSession[]{dgSession, updater, counter});
                  // All three results are set in one locked block, so a getter called afterwards
                  // sees them together, never half of them.
                  synchronized (Analysis.this) {
                     materials = matCache.getAddedMaterials();
                     importedLayers = dgSession.finalizeGeom();
                     detectedType = detectType(importedLayers);
                  }
                  
               } catch (CancellationException exCancelled) {
                  // On cancellation the worker returns without storing results, leaving the
                  // analysis unsuccessful.
                  return;
                  
               } catch (IOException ex) {
                  ex.printStackTrace();
                  synchronized (Analysis.this) {
                     caughtError = ex;
                  }
                  
               }
               
               // Marking progress cancelled is how callers learn the worker finished: isRunning
               // turns false after both a success and an IOException.
               progress.cancel();
            }
         };
         d_thread = new Thread(act);
         d_thread.start();
      }
      
      public void cancel()
      {
         progress.cancel();
      }
      
      /**
       * Joins until the thread is dead, retrying after interrupts and restoring the interrupt flag
       * once done, so callers can rely on the worker having stopped.
       */
      private void awaitEnd()
      {
         boolean interrupted = false;
         while (d_thread.isAlive()) {
            try {
               d_thread.join();
            } catch (InterruptedException ex) {
               interrupted = true;
            }
         }
         if (interrupted) {
            Thread.currentThread().interrupt();
         }
      }
      
      public boolean isRunning()
      {
          return progress.isRunning();
      }
      
      public boolean isSuccessful()
      {
         // Requires the worker to have stopped, with layers stored and no error; a cancelled run
         // fails the layers check.
         return !progress.isRunning() && getImportedLayers()!=null && getCaughtError()==null;
      }
      
      public synchronized List<GeomImportSession.Layer> getImportedLayers()
      {
         return importedLayers;
      }
      
      public synchronized List<Material> getNewMaterials()
      {
         return materials;
      }
      
      public synchronized Type getDetectedType()
      {
         return detectedType;
      }
      
      public synchronized Throwable getCaughtError()
      {
         return caughtError;
      }
      
      /**
       * Call only after a successful analysis, since the switch needs detectedType set. Floorplan
       * turns on lines, the active floor's Z, flattening, and black unless a color exists; model
       * turns on faces and clears all Z options.
       */
      public synchronized void getConvertOptions(ConvertOptions out_options)
      {
         MerlinData data = MerlinApp.getApp().getData();
         switch (detectedType) {
            case FLOORPLAN:
               out_options.importFaces = false;
               out_options.importLines = true;
               data.beginRead();
                  UnitDouble z = data.floors.getActive().getWorkingZ();
               data.endRead();
               out_options.zOffset = z;
               out_options.flatten = true;
               if (out_options.backgroundQuadsColor == null)
                  out_options.backgroundQuadsColor = Color.BLACK;
               break;
               
            case MODEL:
               out_options.importLines = false;
               out_options.importFaces = true;
               out_options.zOffset = null;
               out_options.flatten = false;
               out_options.backgroundQuadsColor = null;
               break;
         }
      }
      
      /**
       * Tests each primitive's own box, so flat lines drawn at differing heights still count as a
       * floorplan. A single primitive taller than 1e-2, such as a 0.5-high solid, makes it a
       * model.
       */
      private static Type detectType(List<GeomImportSession.Layer> layers)
      {
         AABox bb = new AABox();
         for (GeomImportSession.Layer al_layer : layers) {
            for (GeomImportSession.Entity al_entity : (List<GeomImportSession.Entity>) (List) al_layer.entities) {
               List<IPrimitive> prims = (List<IPrimitive>) (List) GeomUtil.explode(al_entity.dg.geom, IPrimitive.class);
               for (IPrimitive obj : prims) {
                  // The box is reset for every primitive, so heights of separate primitives never
                  // merge into one tall box.
                  bb.reset();
                  obj.getBoundingBox(bb);
                  if (theUtil.gt0(bb.getHeight(), 1e-2)) {
                     return Type.MODEL;
                  }
               }
            }
         }
         return Type.FLOORPLAN;
      }
      
      /**
       * Converts each drawing material into a Material and registers it in the import's
       * MaterialCache. The geometry uses the object the cache returns, and the import file's
       * parent directory is passed to the superclass.
       */
      private static class Callback extends GeomImportSession.ACallback
      {
         private final MaterialCache d_matCache;
         
         public Callback(File importFile, MaterialCache matCache)
         {
            super(importFile.getParentFile());
            d_matCache = matCache;
         }
         
         public IMaterial createMaterial(GeomImportSession.Material dg_mat, IMatAttrs attrs)
         {
            Material mat = new Material(dg_mat.name, attrs);
            return d_matCache.add(mat);
         }
      }
   }
}
