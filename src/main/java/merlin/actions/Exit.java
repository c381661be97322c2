/*
 * Menu hook that runs the application's quit operation under the Exit label.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;

/**
 * Exit (Quit) application
 */
public class Exit
{
   public static final UIHook UI_HOOK = new UIHook(MerlinApp.getApp().getQuitOp(true), Intl
         .intl("E&xit"), 0);
}
