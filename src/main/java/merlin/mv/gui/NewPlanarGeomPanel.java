package merlin.mv.gui;

import static merlin.Intl.intl;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Observable;

import javax.swing.JButton;
import javax.swing.JPanel;

import merlin.MerlinApp;
import merlin.builders.PlanarGeomBuilder;
import merlin.data.MerlinData;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinUDF;
import merlin.mv.ModelView;
import merlin.mv.tools.ZPickListener;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * A base class for editing Planar Geometry. This base class provides a collection of 'common' controls (e.g. Z Loc of
 * drawing plane, Z pick method) that can be hidden/shown to accomodate items that aren't relevant or needed in some
 * cases.
 */
public class NewPlanarGeomPanel<T extends PlanarGeomBuilder> extends APropEditPanel<T> {

   /**
    * The Z plane drawing items; Z value and 'pick from screen' button
    */
   public static final int PANEL_ZLOC = 1;

   /**
    * For Add/Subtract operations, provides a radio button to select desired operation
    */
   public static final int PANEL_SPEC_BOOLOP = 2;

   /**
    * Create an instance of {@link NewPlanarGeomPanel}.
    * 
    * @param optional_panels
    *           Specify the 'common' components/panels that will be provided as part of the new instance.
    */
   public NewPlanarGeomPanel(MerlinData data, int optional_panels) {
      super();
      d_data = data;
      setOptions(optional_panels);
   }

   private final MerlinData d_data;

   private guiUnitDoubleField d_zLoc;
   private JButton d_selectLocBtn;
   private guiRadioButton d_boAddRB;
   private guiRadioButton d_boSubRB;

   protected boolean testOption(int options, int option) {
      return (options & option) == option;
   }

   protected void setOptions(int options) {
      if (testOption(options, PANEL_ZLOC)) {
         addSeparator();
         addZLocPanel();
      }
      if (testOption(options, PANEL_SPEC_BOOLOP)) {
         addSeparator();
         addBoolOpPanel();
      }
   }

   private void addZLocPanel() {
      d_zLoc = initValueField(new MerlinUDF(0d, SI.METER), new IPropEditCommand() {
         public void updateProp(Component source, boolean checked) {
            updateZPlane(checked);
         }
      });
      d_selectLocBtn = initButton(new JButton(intl("Pick Z from Scene")), new IPropEditCommand() {
         public void updateProp(Component source, boolean checked) {
            final ModelView mv = MerlinApp.getApp().getModelView();
            mv.getRenderComp().requestFocus();
            mv.startChoosingPoints(new ZPickListener() {
               public void pointPicked(IMerlinGeomSrc src, final UnitPoint3D pt3d) {
                  props().setZLoc(pt3d.zu());
                  mv.stopChoosingPoints();
               }

               @Override
               public void stopPicking() {
               }
            });
         }
      });
      String tooltip = intl("Pick a point in the scene. The Z location of the chosen point<br>"
         + "will determine the Z drawing plane.");
      d_selectLocBtn.setToolTipText("<html>" + tooltip + "</html>");

      JPanel panel = new JPanel();

      GridBagHelper gbh = new GridBagHelper(panel);
      gbh.addRow(new Object[]{intl("Z Plane:"), GridBagConstraints.HORIZONTAL, d_zLoc, GridBagConstraints.NONE, 1.0});
      gbh.addRow(new Object[]{d_selectLocBtn, GridBagConstraints.NONE});

      addSection(panel);
   }

   private void addBoolOpPanel() {
      d_boAddRB = (guiRadioButton) initButton(new guiRadioButton(intl("Add to existing polys")),
         new IPropEditCommand() {
            public void updateProp(Component source, boolean checked) {
               updateBooleanOp();
            }
         });
      d_boSubRB = (guiRadioButton) initButton(new guiRadioButton(intl("Subtract from existing polys")),
         new IPropEditCommand() {
            public void updateProp(Component source, boolean checked) {
               updateBooleanOp();
            }
         });
      new guiButtonGroup(d_boAddRB, d_boSubRB);

      JPanel panel = new JPanel(new GridBagLayout());

      GridBagUtil.add(panel, d_boAddRB, 0, 0, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(panel, d_boSubRB, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);

      addSection(panel);
   }

   @Override
   public void setProps(T props) {
      super.setProps(props);
      updateZPlaneCtrls();
      updateBoolOpCtrls();
   }

   public void update(Observable o, Object arg) {
      if (props() == null || props().wasSource(this)) {
         return;
      }
      if (propChanged(PlanarGeomBuilder.Z_LOC)) {
         updateZPlaneCtrls();
      }
      if (aPropChanged(PlanarGeomBuilder.BOOLEAN_OP_CHANGED)) {
         updateBoolOpCtrls();
      }
   }

   /**
    * Called when changing the value of the Z plane edit box. If the Z value is valid, the builder's Z location is
    * updated.
    */
   private void updateZPlane(boolean checkValidity) {
      if (props() == null) {
         return;
      }
      // validate incoming data before setting the plane
      if (!d_zLoc.validateData(checkValidity, checkValidity)) {
         return;
      }

      props().pause(this);
      props().setZLoc((UnitDouble) d_zLoc.getValue());
      props().resume();
   }

   private void updateZPlaneCtrls() {
      if (d_zLoc != null) {
         d_zLoc.setValue(props().getZLoc());
      }
   }

   private void updateBooleanOp() {
      if (props() == null) {
         return;
      }
      // 0 = add, 1 = subtract
      int op = d_boAddRB.isSelected() ? 0 : 1;
      props().setBooleanOp(op);
   }

   private void updateBoolOpCtrls() {
      if (d_boAddRB != null) {
         switch (props().getBooleanOp()) {
            case 0:
               d_boAddRB.setSelected(true);
               break;
            case 1:
               d_boSubRB.setSelected(true);
               break;
         }
      }
   }
}
