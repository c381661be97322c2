/*
 * Builds the form used to create a corridor from a CorridorBuilder. The form is a stack of
 * sections, each an APropEditPanel bound to the same builder, and each copies values between Swing
 * fields and builder properties through updateFromProps and updateToProps. The constructor adds
 * one or two location sections depending on the builder mode, then width, then any extra sections
 * from the caller, then a termination-criteria section in ONE_POINT mode only, and finally a
 * Create button. Points pass through the static convert helpers, which move between plain Point3d
 * values and unit-tagged points in Geometry.LENGTH_UNIT. Each termination choice is described by
 * an ITermInfo object that pairs a criteria class with its editor field.
 */
package merlin.mv.gui;

import static merlin.Intl.intl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.vecmath.Point3d;

import merlin.builders.CorridorBuilder;
import merlin.builders.CorridorBuilder.Mode;
import merlin.builders.CorridorUtil.ITermCriteria;
import merlin.builders.CorridorUtil.LengthTermCrit;
import merlin.builders.CorridorUtil.RiseTermCrit;
import merlin.builders.CorridorUtil.RunTermCrit;
import merlin.data.egress.geom.EgressCorridor;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;

public class NewCorridorPanel<T extends CorridorBuilder> extends APropEditPanel<T> {

   /**
    * A null entry in the panels list marks a separator, so the final loop turns the list into
    * sections with separators between them. Each addition gets one separator before it, and
    * termInfos is only read in ONE_POINT mode.
    */
   public NewCorridorPanel(Mode mode, List<? extends APropEditPanel> additions, List<? extends ITermInfo> termInfos) {
      super();
      d_mode = mode;
      List<APropEditPanel> panels = new ArrayList<APropEditPanel>();

      // 1 or 2 points
      if (d_mode == Mode.ONE_POINT) {
         panels.add(new Loc1Panel());
      } else {
         // In two-point mode the first point is labeled X1/Y1/Z1 to pair with the X2/Y2/Z2 fields
         // of Loc2Panel.
         panels.add(new Loc1Panel(intl("X1"), intl("Y1"), intl("Z1")));
         panels.add(new Loc2Panel());
      }
      panels.add(null);
      
      // width
      panels.add(new WidthPanel());

      // any additional panels
      for (APropEditPanel panel : additions) {
         panels.add(null);
         panels.add(panel);
      }

      // in ONE_POINT mode, need termination method
      if (d_mode == Mode.ONE_POINT) {
         panels.add(null);
         panels.add(new TerminationPanel(termInfos));
      }
      
      // 'create corridor' button at the end
      panels.add(null);
      panels.add(new CreatePanel());

      for (APropEditPanel panel : panels) {
         if (panel == null) {
            addSeparator();
         } else {
            addSection(panel);
         }
      }
   }

   /**
    * Tags raw builder coordinates with Geometry.LENGTH_UNIT; null stays null so callers can skip a
    * point that is not set.
    */
   private static UnitPoint3D convert(Point3d pt) {
      if (pt == null) {
         return null;
      }
      return new UnitPoint3D(pt.x, pt.y, pt.z, Geometry.LENGTH_UNIT);
   }
   
   /**
    * Inverse of the method above: reads the point back in Geometry.LENGTH_UNIT, again passing null
    * through.
    */
   private static Point3d convert(UnitPoint3D pt) {
      if (pt == null) {
         return null;
      }
      return pt.getValue(Geometry.LENGTH_UNIT);
   }
   
   private Mode d_mode;

   /**
    * Returns fresh run, rise and length term infos, in that order, each with its own new editor
    * field.
    */
   protected List<? extends ITermInfo> getTermInfos() {
      return Arrays.asList(new ATermInfo[]{new RunTerm(), new RiseTerm(), new LengthTerm()});
   }

   /**
    * Offers one radio button per term info, each linked through LinkStatus to that info's editor
    * field, and lays the pairs out in a near-square grid. The list must hold at least one info,
    * since the first button is selected by default.
    */
   private class TerminationPanel extends APropEditPanel<T> {
      public TerminationPanel(List<? extends ITermInfo> infos) {
         super(CorridorBuilder.TERM_CRITERIA_CHANGED);
         d_termInfos = infos;
         d_rButtons = new ArrayList<guiRadioButton>(d_termInfos.size());
         for (ITermInfo ti : d_termInfos) {
            guiRadioButton rb = (guiRadioButton) initButton(new guiRadioButton(ti.getDesc()));
            d_rButtons.add(rb);
            LinkStatus.link(rb, ti.getComponent());
            if (ti.getComponent() instanceof guiValueField) {
               guiValueField valField = (guiValueField) ti.getComponent();
               initValueField(valField);
            }
         }
         new guiButtonGroup(d_rButtons.toArray(new guiRadioButton[d_rButtons.size()]));
         d_rButtons.get(0).setSelected(true);

         GridBagHelper gbh = new GridBagHelper(this);
         gbh.d_rowSpace = 3;

         // depending on number of terms, choose # of columns
         final int rows = (int) Math.ceil(Math.sqrt(d_termInfos.size()));
         // Example: 3 terms give rows = ceil(sqrt 3) = 2 and cols = ceil(3/2) = 2, placed 2 then
         // 1; 5 terms give 3 rows holding 2, 2 and 1.
         final int cols = (int) Math.ceil((double) d_termInfos.size() / rows);
         assert rows * cols >= d_termInfos.size();
         int nTerms = d_termInfos.size();
         for (int i = 0; i < rows; i++) {
            // offset counts the terms already placed, and each row takes at most cols of the
            // nTerms still left; each term fills two grid columns, its radio button with spacing 9
            // and its field with spacing 3.
            int offset = d_termInfos.size() - nTerms;
            int t = Math.min(nTerms, cols);
            for (int j = 0; j < t; j++) {
               gbh.d_colSpace = 9;
               gbh.addCol(d_rButtons.get(offset + j));
               gbh.d_colSpace = 3;
               gbh.addCol(d_termInfos.get(offset + j).getComponent());
            }
            gbh.nextRow();
            nTerms -= t;
         }
      }

      private final List<? extends ITermInfo> d_termInfos;
      private final List<guiRadioButton> d_rButtons;

      /**
       * Only the first selected button counts, and its info builds the criteria from its field. If
       * no button is selected, the builder keeps its current criteria.
       */
      protected void updateToProps(T props) {
         assert props.getMode() == Mode.ONE_POINT;
         ITermCriteria crit = null;
         for (int i = 0; i < d_rButtons.size(); i++) {
            if (d_rButtons.get(i).isSelected()) {
               crit = d_termInfos.get(i).save(NewCorridorPanel.this);
               break;
            }
         }
         if (crit != null) {
            props.setTermCriteria(crit);
         }
      }

      /**
       * Selects and fills every info whose criteria class matches the builder's criteria. A null
       * criteria matches none, since Class.isInstance returns false for null, so the form is left
       * as it was. When several infos match, the button group keeps only the last one selected.
       */
      @SuppressWarnings("unchecked")
      protected void updateFromProps(T props) {
         assert props.getMode() == Mode.ONE_POINT;
         ITermCriteria crit = props.getTermCriteria();
         for (int i = 0; i < d_termInfos.size(); i++) {
            ITermInfo ti = d_termInfos.get(i);
            if (ti.getType().isInstance(crit)) {
               d_rButtons.get(i).setSelected(true);
               ti.load(crit);
            }
         }
      }
   }

   /**
    * Ends the corridor by total length; the field starts at 5 m with a lower bound of 0.
    */
   protected static class LengthTerm extends ATermInfo<LengthTermCrit, guiUnitDoubleField> {
      public LengthTerm() {
         super(LengthTermCrit.class, new MerlinUDF(5, DoubleVR.above(0, false), SI.METER), intl("Total Length:"));
         getComponent().setColumns(6);
      }

      public LengthTermCrit save(NewCorridorPanel panel) {
         // The cast assumes the field's value is a UnitDouble; the criteria receive a plain number
         // in Geometry.LENGTH_UNIT.
         return new LengthTermCrit(((UnitDouble) getComponent().getValue()).getValue(Geometry.LENGTH_UNIT));
      }

      public void load(LengthTermCrit crit) {
         getComponent().setValue(new UnitDouble(crit.d_maxLength, Geometry.LENGTH_UNIT));
      }
   }

   /**
    * Same pattern as LengthTerm, but it fills the maximum run of RunTermCrit.
    */
   protected static class RunTerm extends ATermInfo<RunTermCrit, guiUnitDoubleField> {
      public RunTerm() {
         super(RunTermCrit.class, new MerlinUDF(5, DoubleVR.above(0, false), SI.METER), intl("Total Run:"));
         getComponent().setColumns(6);
      }

      public RunTermCrit save(NewCorridorPanel panel) {
         return new RunTermCrit(((UnitDouble) getComponent().getValue()).getValue(Geometry.LENGTH_UNIT));
      }

      public void load(RunTermCrit crit) {
         getComponent().setValue(new UnitDouble(crit.d_maxRun, Geometry.LENGTH_UNIT));
      }
   }

   /**
    * Same pattern for total rise, with a starting value of 3 m.
    */
   protected static class RiseTerm extends ATermInfo<RiseTermCrit, guiUnitDoubleField> {
      public RiseTerm() {
         super(RiseTermCrit.class, new MerlinUDF(3, DoubleVR.above(0, false), SI.METER), intl("Total Rise:"));
         getComponent().setColumns(6);
      }

      public RiseTermCrit save(NewCorridorPanel panel) {
         return new RiseTermCrit(((UnitDouble) getComponent().getValue()).getValue(Geometry.LENGTH_UNIT));
      }

      public void load(RiseTermCrit crit) {
         getComponent().setValue(new UnitDouble(crit.d_rise, Geometry.LENGTH_UNIT));
      }
   }

   /**
    * Pairs a criteria class with the Swing component that edits it. getType lets TerminationPanel
    * match the builder's criteria to a button, load fills the component from criteria, and save
    * builds new criteria from the component.
    */
   protected interface ITermInfo<TermT extends ITermCriteria, CompT extends JComponent> {
      CompT getComponent();

      void load(TermT crit);

      TermT save(NewCorridorPanel panel);

      Class<TermT> getType();

      String getDesc();
   }

   /**
    * Holds the type, component and label fixed at construction, leaving load and save to
    * subclasses.
    */
   protected abstract static class ATermInfo<T extends ITermCriteria, CompT extends JComponent> implements
      ITermInfo<T, CompT> {
      public ATermInfo(Class<T> type, CompT component, String desc) {
         d_type = type;
         d_component = component;
         d_desc = desc;
      }

      public Class<T> getType() {
         return d_type;
      }
      
      public CompT getComponent() {
         return d_component;
      }
      
      public String getDesc() {
         return d_desc;
      }
      
      private final Class<T> d_type;
      private final CompT d_component;
      private final String d_desc;

   }

   /**
    * Edits the corridor width and the two door widths, and refreshes on any of the three matching
    * change events.
    */
   private class WidthPanel extends APropEditPanel<T> {
      public WidthPanel() {
         super(CorridorBuilder.WIDTH_CHANGED, CorridorBuilder.DOOR1_WIDTH_CHANGED, CorridorBuilder.DOOR2_WIDTH_CHANGED);
         d_width = initValueField(new MerlinUDF(48.0, NonSI.INCH));
         d_door1Width = initValueField(new MerlinUDF(1.0, NonSI.INCH));
         // Each door width registers an alias for EgressCorridor.DOOR_STAIR_WIDTH and starts at
         // that value rather than the 1 inch passed to the field.
         d_door1Width.aliasValue(EgressCorridor.DOOR_STAIR_WIDTH, new String[]{intl("WIDTH"), ""});
         d_door1Width.setValue(EgressCorridor.DOOR_STAIR_WIDTH);
         d_door2Width = initValueField(new MerlinUDF(1d, NonSI.INCH));
         d_door2Width.aliasValue(EgressCorridor.DOOR_STAIR_WIDTH, new String[]{intl("WIDTH"), ""});
         d_door2Width.setValue(EgressCorridor.DOOR_STAIR_WIDTH);

         d_width.setColumns(9);
         d_door1Width.setColumns(9);
         d_door2Width.setColumns(9);
         
         GridBagHelper gbh = new GridBagHelper(this);
         gbh.addRow(new Object[]{intl("Width:"), d_width});
         gbh.addRow(new Object[]{intl("Door1 Width:"), d_door1Width});
         gbh.addRow(new Object[]{intl("Door2 Width:"), d_door2Width});
      }

      private final guiUnitDoubleField d_width;
      private final guiUnitDoubleField d_door1Width;
      private final guiUnitDoubleField d_door2Width;

      @Override
      protected void updateToProps(T props) {
         // The three setters run between pause() and resume() on the builder, so the builder sees
         // them grouped together.
         props.pause();
         props.setWidth((UnitDouble) d_width.getValue());
         props.setDoor1Width((UnitDouble) d_door1Width.getValue());
         props.setDoor2Width((UnitDouble) d_door2Width.getValue());
         props.resume();
      }

      @Override
      protected void updateFromProps(T props) {
         d_width.setValue(props.getWidth());
         d_door1Width.setValue(props.getDoor1Width());
         d_door2Width.setValue(props.getDoor2Width());
      }
   }

   /**
    * Edits the builder's point at index 2 (Loc1Panel uses index 0), and only in TWO_POINT mode; a
    * point that is not set leaves the fields unchanged.
    */
   private class Loc2Panel extends LocationPanel<T> {
      public Loc2Panel() {
         super(intl("X2"), intl("Y2"), intl("Z2"), new Object[]{CorridorBuilder.POINT_SET});
      }

      public void updateFromProps(T props) {
         assert props.getMode() == Mode.TWO_POINT;
         UnitPoint3D pt = NewCorridorPanel.convert(props.getPoint(2));
         if (pt != null) {
            setValue(pt);
         }
      }

      public void updateToProps(T props) {
         assert props.getMode() == Mode.TWO_POINT;
         props.setPoint(2, NewCorridorPanel.convert(getValue()), true);
      }
   }

   /**
    * Edits the point at index 0 in either mode; the no-argument constructor labels the fields
    * X/Y/Z for ONE_POINT mode.
    */
   private class Loc1Panel extends LocationPanel<T> {
      public Loc1Panel(String labX, String labY, String labZ) {
         super(labX, labY, labZ, new Object[]{CorridorBuilder.POINT_SET});
      }

      public Loc1Panel() {
         this(intl("X"), intl("Y"), intl("Z"));
      }

      public void updateFromProps(T props) {
         UnitPoint3D pt = NewCorridorPanel.convert(props.getPoint(0));
         if (pt != null) {
            setValue(pt);
         }
      }

      public void updateToProps(T props) {
         props.setPoint(0, NewCorridorPanel.convert(getValue()), true);
      }
   }

   /**
    * Refreshes on validity changes, so the button is enabled only while the builder reports itself
    * valid, and a click passes the button to finish() as the source. It writes nothing to the
    * builder, so updateToProps is empty.
    */
   private class CreatePanel extends APropEditPanel<T> {
      public CreatePanel() {
         super(CorridorBuilder.VALIDITY_CHANGES);
         d_createButton = new JButton(intl("Create"));
         d_createButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               props().finish(d_createButton);
            }
         });
         add(d_createButton);
      }

      private final JButton d_createButton;

      @Override
      public void updateFromProps(T props) {
         d_createButton.setEnabled(props.isValid());
      }

      @Override
      public void updateToProps(T props) {
      }
   }
}
