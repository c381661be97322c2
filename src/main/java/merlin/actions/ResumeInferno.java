package merlin.actions;

import inferno.io.InfernoIO;
import inferno.sim.Engine;

import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.RunSimDlg;
import merlin.gui.guiUtil;

import thunderheadeng.io.FilenameManager;

/**
 * Action class which resumes a previously-saved Inferno simulation.
 */
public class ResumeInferno extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new ResumeInferno(), Intl.intl("Res&ume Simulation...,-,Resume Simulation"), null);

    @Override
    public void run(MerlinApp app, MerlinData dataApp) {
        File fileSnapshot;
        String filename;


        // abort if no model has been saved
        dataApp.beginRead();
        try {
            filename = dataApp.filename;
        }
        finally {
            dataApp.endRead();
        }
        if (filename == null) {
            JOptionPane.showMessageDialog(app.getActiveFrame(),
                                          Intl.intl("An existing model must first be loaded."),
                                          Intl.intl("Model Not Loaded"),
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }


        // open the snapshot file that should be loaded
        if ((fileSnapshot = guiUtil.getOpenFile(app, dataApp, Open.DIR_PREF, "snapshot", Intl.intl("Pathfinder snapshot files"))) == null) {
            return;
        }

        // determine the snapshot file base name and model file name for compatibility test
        String filenameSnapshot = fileSnapshot.getName();
        File fileModel = new File(filename);

        filenameSnapshot = FilenameManager.splitFilename(filenameSnapshot)[0];
        String filenameModel = FilenameManager.splitFilename(fileModel.getName())[0];

        // check whether snapshot probably corresponds to model
        if (!filenameSnapshot.toLowerCase().startsWith(filenameModel.toLowerCase())) {
            // snapshot does not seem to match the model; prompt to make sure it should
            // progress
            if (JOptionPane.showConfirmDialog(app.getActiveFrame(),
                                              Intl.intl("The snapshot does not appear to match the current model. Do\n" +
                        "you want to run the snapshot anyway (NOTE: results may not\n" +
                        "load correctly)?"),
                                              Intl.intl("Incompatible File Names"),
                                              JOptionPane.YES_NO_OPTION,
                                              JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }
        }

        // bring up the Run Simulation dialog, but don't wait for the dialog to be closed
        final JFrame frameParent = app.getActiveFrame();
        final RunSimDlg dlg = new RunSimDlg(frameParent);
        final File fileFinisheesnapshot=fileSnapshot;
        final String filename2=filename;
        dataApp.ui(() -> dlg.doModeless());

        // start the simulation in a new thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                InfernoIO io;
                Engine oEngine = null;

		dlg.beginWaitCursor();
		dlg.setTitleFromPath(filename2);
		try {
		    // open the snapshot file that was passed to this function
		    dlg.printToLog(Intl.intl("Opening simulation snapshot..."));
		    io = new InfernoIO();
		    oEngine = io.openSnapshot(fileFinisheesnapshot.getAbsolutePath());
		}
		catch (IOException ioe) {
		    // problem encountered while opening the snapshot file
		    String sError = String.format(Intl.intl("Error: Could not open snapshot:%n%s"), ioe.getLocalizedMessage());

		    dlg.printToLog(sError);
		    return;
		}
		finally {
		    dlg.endWaitCursor();
		}

		RunInferno.run(dlg, filename2, fileFinisheesnapshot.getParentFile(), oEngine);
            }
        }).start();
    }
}
