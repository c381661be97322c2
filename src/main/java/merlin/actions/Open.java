package merlin.actions;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.RecentFilesEntry;
import merlin.gui.guiUtil;
import merlin.io.MerlinIO;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

public class Open extends AMerlinOp {
    public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Open16.gif");
    public static final UIHook UI_HOOK = new UIHook(new Open(), Intl.intl("&Open...,O,Open File,Open a model file"), ICON);
    public static final String DIR_PREF = "LastDir.Open";


    @Override
    public void run(MerlinApp app, MerlinData md) {
        try {
            app.beginWaitCursor();
            // prompt to save before loading a new file
            if (!app.promptSaveIfModified()) {
                return;
            }

            // select the file to open
            File file = guiUtil.getOpenFile(app, md, DIR_PREF, "pth", Intl.intl("Pathfinder Model"));
            if (file == null) {
                return;
            }

            // open the requested file, printing errors to the GUI dialog
            open(app, md, file.getAbsolutePath());
        } finally {
            app.endWaitCursor();
        }
    }

    public static boolean open(MerlinApp app, MerlinData appMd, String filename) {
        app.setWorkingDir(filename);

        app.beginWaitCursor();
        try {
            // attempt to open the given model file
            MerlinIO oMio = new MerlinIO();
            MerlinData newMd = openModel(app.getActiveFrame(), oMio, appMd.backup, filename);

            // abort if a new model object wasn't returned
            if (newMd == null) {
                return false;
            }

            // force a save prompt when a backup file was opened
            boolean backupFile = appMd.backup.isReservedPath(newMd.filename);
            Save.setForceSavePrompt(backupFile);

            appMd.beginWrite();
            try {
                // break the undo chain before replacing the model
                Undo.insertEntry_breakChain(appMd);

                // copy loaded data contents into application model object
                appMd.loadFrom(newMd);
                appMd.filename = newMd.filename;

                // add entry to MRU file list
                if (!backupFile) {
                    appMd.getEvents().added(new RecentFilesEntry(appMd.filename));
                } else {
                    appMd.getEvents().changed(appMd, new Object[] {MerlinData.MODEL_BACKUP_RESTORED});
                }

                // request garbage collection after replacing the model
                System.gc();
            } finally {
                appMd.endWrite();
            }

            printImportedGeomFaceCount(appMd);

            return true;
        } finally {
            app.endWaitCursor();
        }
    }

    private static void printImportedGeomFaceCount(MerlinData appMd) {
        final int[] ii = {0};
        appMd.beginRead();
        AABox scene = appMd.geomLocation.getLocator().getBounds();
        Box3d b = new Box3d(scene);
        appMd.geomLocation.getLocator().find((ITest) b, new IResult<IDisplayableGeomSrc>() {
            @Override
            public void mark(IDisplayableGeomSrc t, Containment findSphere) {
                // primitive type 1 is counted as FACE primitives
                ii[0] += t.getDisplayGeom(null).geom.getNumPrims(1);
            }
        }, false);
        appMd.endRead();
        System.out.printf("Imported geometry contains %s FACE primitives.%n",ii[0]);
    }

    private static MerlinData openModel(Component oParent, MerlinIO oMio, ModelBackup oBackup, String filename) {
        try {
            try {
                // open the requested model file
                MerlinIO.OpenResult oResult = oMio.openModel(oParent, filename);

                // create a backup of the file
                oBackup.createBackupFile(filename);

                // show any warnings that were encountered
                if ((oResult.warnings != null) && !oResult.warnings.isEmpty()) {
                    WarningDlg oDlg = WarningDlg.create(oParent, Intl.intl("File Open Warnings"), "", oResult.warnings);
                    oDlg.doModal();
                }

                // record the path that was opened
                oResult.data.filename = filename;

                // return the newly opened model object
                return oResult.data;
            } catch (thunderheadeng.util.CancelledException e) {
                // user cancelled the dialog process, so do nothing.
            } catch (MerlinIO.BadVersionException bve) {
                String sError = String.format(Intl.intl("Could not open file: %s"), filename);
                guiUtil.showError(oParent, Intl.intl("File Error"), sError, bve);
                return null;
            } catch (IOException e) {
                String sError = String.format(Intl.intl("Could not open file: %s"), filename);

                // open a confirmation dialog which asks about opening the backup
                File backup = oBackup.getBackupFile(filename);
                if (backup != null) {
                    sError = guiUtil.formatError(sError, e);
                    sError += "\n";
                    sError += String.format(Intl.intl("Would you like to open the backup file, %s?"), backup.getAbsolutePath());
                    if (JOptionPane.showConfirmDialog(oParent, sError, Intl.intl("Open Backup File?"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        return openModel(oParent, oMio, oBackup, backup.getAbsolutePath());
                    }
                } else {
                    guiUtil.showError(oParent, Intl.intl("File Error"), sError, e);
                }
                return null;
            }
            // reached when the user cancelled
            return null;
        } finally {
            System.gc();
        }
    }

    private static void showError(String message) {
        MerlinApp.getApp().error(Intl.intl("File Error"), message);
    }
}
