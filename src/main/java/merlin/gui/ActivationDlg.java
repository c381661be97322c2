/*
 * Fills in the activation dialog with this application's name, icon, preferences, license
 * directory and server preference keys, and a green accent color.
 */
package merlin.gui;

import java.awt.Color;

import javax.swing.JFrame;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.PathfinderLM;

public class ActivationDlg extends thunderheadeng.license3.ActivationDlg
{
   public ActivationDlg(JFrame frame, PathfinderLM lm)
   {
      super(frame, lm, "Pathfinder", guiUtil.loadMerlinIcon("pathfinder_40x40.png"),
         MerlinApp.getApp().getPrefs(), MerlinPrefs.KEY_LICENSEDIR_PROP,
         MerlinPrefs.KEY_LICENSEDSERVER_PROP, new Color(0.61f, 0.93f, 0.76f));
   }
}
