/*
 * Builds the form for placing a door with a DoorBuilder. It stacks a location section, a section
 * for maximum width and depth, and a Create Door button, with separators between them. Each
 * section is an APropEditPanel that reads and writes the builder returned by props(), and the
 * button's enabled state follows isValidDoor.
 */
package merlin.mv.gui;

import static merlin.Intl.intl;

import java.awt.Component;
import java.util.Observable;

import javax.swing.JButton;

import merlin.builders.DoorBuilder;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

public class NewDoorPanel extends APropEditPanel<DoorBuilder> {
   public NewDoorPanel() {
      super();
      d_prop = new PropPanel();
      addSection(d_prop);

      addSeparator();

      d_center = new CenterPanel();
      addSection(d_center);

      addSeparator();

      d_create = new CreatePanel();
      addSection(d_create);
   }

   private final CenterPanel d_center;
   private final PropPanel d_prop;
   private final CreatePanel d_create;

   /**
    * The button's command first runs validateData and returns if that fails; otherwise it asks the
    * builder to add the door, passing the clicked component as the source.
    */
   private static class CreatePanel extends APropEditPanel<DoorBuilder> {
      public CreatePanel() {
         super();
         d_createBtn = initButton(new JButton(intl("Create Door")), new IPropEditCommand() {
            public void updateProp(Component source, boolean checked) {
               if (!validateData(checked, checked)) {
                  return;
               }
               props().addDoor(source);
            }
         });
         add(d_createBtn);
      }

      /**
       * Both propsChanged and update re-check isValidDoor, so the button follows the builder
       * whether a change arrives through the property path or as an Observable notification.
       */
      protected void propsChanged(DoorBuilder props) {
         d_createBtn.setEnabled(props.isValidDoor());
      }

      @Override
      public void update(Observable o, Object arg) {
         // enable the create button only for a valid door
         d_createBtn.setEnabled(props().isValidDoor());
      }

      private final JButton d_createBtn;
   }

   /**
    * Edits the builder's P1 point and refreshes on LOC_CHANGED; both methods go through props()
    * rather than the props argument.
    */
   private static class PropPanel extends LocationPanel<DoorBuilder> {
      public PropPanel() {
         super(6, DoorBuilder.LOC_CHANGED);
      }
      
      @Override
      protected void updateFromProps(DoorBuilder props) {
         setValue(props().getP1());
      }
      
      @Override
      protected void updateToProps(DoorBuilder props) {
         props().setP1(getValue());
      }
   }

   /**
    * Edits the maximum door width and depth in inches; both fields start at 0 and refresh on
    * WIDTH_CHANGED or DEPTH_CHANGED.
    */
   private static class CenterPanel extends APropEditPanel<DoorBuilder> {
      public CenterPanel() {
         super(DoorBuilder.WIDTH_CHANGED, DoorBuilder.DEPTH_CHANGED);

         d_maxWidth = initValueField(new MerlinUDF(0d, NonSI.INCH));

         GridBagHelper gbh = new GridBagHelper(this);
         gbh.addRow(new Object[] {intl("Max Width:"), d_maxWidth});

         d_maxDepth = initValueField(new MerlinUDF(0d, NonSI.INCH));

         gbh.addRow(new Object[] {intl("Max Depth:"), d_maxDepth});
      }

      private final guiUnitDoubleField d_maxWidth;
      private final guiUnitDoubleField d_maxDepth;

      @Override
      protected void updateFromProps(DoorBuilder props) {
         d_maxWidth.setValue(props().getMaxWidth());
         d_maxDepth.setValue(props().getMaxDepth());
      }

      @Override
      protected void updateToProps(DoorBuilder props) {
         props().setMaxWidth((UnitDouble) d_maxWidth.getValue());
         props().setMaxDepth((UnitDouble) d_maxDepth.getValue());
      }
   }
}
