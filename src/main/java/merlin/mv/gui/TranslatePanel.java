/*
 * Edits the move vector of a translate manipulator, titled "Move", through a panel of separator,
 * move-vector section and completion panel added in that order. Its nested panel loads the
 * manipulator's vector into three axis fields and writes the field values back to it.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.manip.TranslateManip;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitPoint3D;

public class TranslatePanel extends ATransformPanel<TranslateManip> {
   private final MoveVecPanel d_moveVecPanel = new MoveVecPanel();

   public TranslatePanel(MerlinData data) {
      super(data, Integer.MAX_VALUE);

      addSeparator();
      addSection(d_moveVecPanel);
      addCompletionPanel();
   }

   @Override
   protected String getXformName() {
      return Intl.intl("Move");
   }

   private static class MoveVecPanel extends LocationPanel<TranslateManip> {
      public MoveVecPanel() {
         // The axis labels and the three TranslateManip event constants are passed to
         // LocationPanel.
         super(Intl.intl("Move X"), Intl.intl("Move Y"), Intl.intl("Move Z"),


         TranslateManip.TRANSFORM_CHANGED, TranslateManip.CANCELLED, TranslateManip.OBJS_TRANSFORMED);
      }

      @Override
      protected void updateFromProps(TranslateManip manip) {
         // A manipulator without a move vector shows as zero on every axis, in metres.
         final UnitPoint3D moveVec = manip.getMoveVec();
         if (moveVec != null)
            setValue(moveVec);
         else
            setValue(new UnitPoint3D(0.0, 0.0, 0.0, SI.METER));
      }

      @Override
      protected void updateToProps(TranslateManip manip) {
         // Whatever getValue yields is stored unchanged on the manipulator.
         manip.setMoveVec(getValue());
      }
   }
}
