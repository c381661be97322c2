/*
 * Adds a background raster image to the scene through a dialog, and offers the dialog helpers also
 * used to edit existing images. run opens the dialog with the active floor's working Z as the
 * default elevation, builds a BGImage from the returned info, then under the write lock and one
 * undo group inserts it into the first ImageGroup of the scene geometry, creating that group at
 * index 0 when none exists. ImageLoader supplies the file chooser and each loaded image's initial
 * transform. The graphics transfer object is released in every outcome.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.image.BGImage;
import merlin.data.image.ImageGroup;
import merlin.data.image.RasterImage;
import merlin.geom.Geometry;
import merlin.gui.guiUtil;
import merlin.mv.MerlinColors;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.image.Image;
import thunderheadeng.image.ImageManager;
import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.scene3d.gui.BGImageDlg;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

public class AddBGImage extends AMerlinOp {
    
    public static final UIHook UI_HOOK =
        new UIHook(new AddBGImage(), Intl.intl("Add a Background Image..."));

    public void run(MerlinApp app, MerlinData data) {
        IntermediateGraphicsXfer xfer = new IntermediateGraphicsXfer();
        try {
            UnitDouble defZ = data.activeFloor().getWorkingZ();
            // The dialog runs before any lock is taken; a null result means the user cancelled,
            // and the method returns with the model untouched.
            BGImageDlg.ImageInfo info = data.ui(() -> newBGImage(app.getMainFrame(), defZ, xfer));
            if (info == null) {
                return;
            }
            // The filename comes from the loaded image; applyBGInfo then copies image, filename,
            // transform and opacity onto the new object.
            BGImage image = new BGImage(info.image.getFilename(), info.image);
            applyBGInfo(image, info);
            
            // Undo.begin and Undo.end bracket both the possible group creation and the image
            // insertion, so a single undo removes both.
            data.beginWrite();
            try {
                Undo.begin(Intl.intl("New Image"));
                addBGImage(data, image);
                Undo.end(data);
            } finally {
                data.endWrite();
            }
        } finally {
            // Released even when the dialog throws or the user cancels.
            xfer.release();
        }
    }
    
    /**
     * Forward a request to create a new background image.
     * @param window
     * @return null if the user cancelled; else the image info.
     */
    public static BGImageDlg.ImageInfo newBGImage(Window window, UnitDouble defZ, IntermediateGraphicsXfer<String> x) {
        return showBGImageDlg(window, null, x, defZ);
    }

    /**
     * Forward a request to edit an existing background image.
     * @param window
     * @param img
     * @return null if the user cancelled; else the image info.
     */
    public static BGImageDlg.ImageInfo editBGImage(Window window, BGImage img, IntermediateGraphicsXfer<String> x) {
        // For edits the default elevation is the existing anchor's model Z, tagged with the model
        // length unit.
        double z0 = img.getAnchorModel().z();
        UnitDouble defZ = new UnitDouble(z0, Geometry.LENGTH_UNIT);
        return showBGImageDlg(window, img, x, defZ);
    }
    
    private static BGImageDlg.ImageInfo showBGImageDlg(Window window, BGImage img, IntermediateGraphicsXfer<String> x,
            UnitDouble defZ) {
        MerlinApp app = MerlinApp.getApp();
        // Raw map from dialog color roles to the application's colors for axis, axis box, axis
        // text, background and 2D origin.
        Map colors = new HashMap<>();
        colors.put(BGImageDlg.Colors.AXIS, MerlinColors.AXIS_COLOR);
        colors.put(BGImageDlg.Colors.AXIS_BOX, MerlinColors.AXIS_BOX_COLOR);
        colors.put(BGImageDlg.Colors.AXIS_TEXT, MerlinColors.AXIS_TEXT_COLOR);
        colors.put(BGImageDlg.Colors.BACKGROUND, MerlinColors.BACKGROUND_COLOR);
        colors.put(BGImageDlg.Colors.ORIGIN, MerlinColors.ORIGIN2D_COLOR);
        
        ImageLoader loader = new ImageLoader(defZ);
        BGImageDlg.ImageInfo existingInfo = null;
        // With no image the dialog opens empty for a new image; otherwise it is seeded with the
        // current image, transform and opacity.
        if (img != null) {
            existingInfo = new BGImageDlg.ImageInfo(img.getImage(), img.getTransformInfo(), img.getOpacity());
        }
        BGImageDlg.ImageInfo info = BGImageDlg.editImage(window, app.getModelView().getRenderComp(),
                app.getColorManager(), colors, loader, app.getUnitSystem().getLength(), x, existingInfo);
        return info;
    }
    
    /**
     * Apply the contents of the ImageInfo to the indicated background image.
     * @param bg
     * @param info
     */
    public static void applyBGInfo(BGImage bg, BGImageDlg.ImageInfo info) {
        bg.setImage(info.image);
        bg.setFilename(info.image.getFilename());
        BGImageXform info2 = info.xform;
        // The model anchor point and the A-B model distance are tagged with the model length unit
        // and the angle with the model angle unit; the image-space anchor and points A and B pass
        // through unchanged.
        bg.setTransformInfo(info2.anchorImage, new UnitPoint3D(info2.anchorModel, Geometry.LENGTH_UNIT), info2.aImage,
                info2.bImage, new UnitDouble(info2.distABModel, Geometry.LENGTH_UNIT),
                new UnitDouble(info2.abAngle, Geometry.ANGLE_UNIT));
        bg.setOpacity(info.opacity);
    }
    
    /**
     * Add a new background image to the background image group.
     * @param data
     * @param bgImage
     */
    public static void addBGImage(MerlinData data, RasterImage bgImage) {
        ImageGroup bgGroup = getBGGroup(data);
        // The undo entry is recorded before the insertion and deletes the image on undo;
        // afterwards the new image becomes the only selection.
        Undo.insertUndoEntry_delete(data, bgGroup, bgImage);
        bgGroup.add(bgImage);
        data.selection.set(bgImage);
    }
    
    /**
     * Fetch the ImageGroup composite that is the parent of all background images.
     * @param data
     * @return
     */
    private static ImageGroup getBGGroup(MerlinData data) {
        // The first ImageGroup found is reused, so if several exist only that one receives new
        // images.
        Collection<ImageGroup> groups = data.sceneGeom.getMembers(ImageGroup.class);
        if (!groups.isEmpty()) {
            return groups.iterator().next();
        }
        
        ImageGroup group = new ImageGroup();
        // A new group is recorded for undo deletion and inserted at index 0 of the scene geometry,
        // inside whatever undo group the caller has open.
        Undo.insertUndoEntry_delete(data, data.sceneGeom, group);
        data.sceneGeom.insert(Arrays.asList(group), 0);
        return group;
    }
    
    private static class ImageLoader implements BGImageDlg.IImageLoader {
        /**
         * Flat list of extension and description pairs; several extensions share one description,
         * such as the four JPEG forms.
         */
        private static final String[] FILTERS = { "bmp", Intl.intl("BMP Files"), "gif", Intl.intl("GIF Files"), "jpg",
                Intl.intl("JPEG Files"), "jpeg", Intl.intl("JPEG Files"), "jif", Intl.intl("JPEG Files"), "jpe",
                Intl.intl("JPEG Files"), "png", Intl.intl("PNG Files"), "tif", Intl.intl("TIF Files"), "tga",
                Intl.intl("TARGA Files"), "targa", Intl.intl("TARGA Files") };
        /**
         * Z value written into the model anchor of every image this loader returns.
         */
        public final UnitDouble d_defZ;

        public ImageLoader(UnitDouble defZ) {
            d_defZ = defZ;
        }
        
        @Override
        public File choose(Component parent, File initialFile) {
            // The last directory is stored under the "LastDir.Open" key; an initial file
            // contributes its absolute path as the starting location.
            File chosen = guiUtil.getOpenFile(parent, initialFile != null ? Optional.of(initialFile.getAbsolutePath()) : Optional.empty(), "LastDir.Open", FILTERS);
            return chosen;
        }

        @Override
        public Pair<Image, BGImageXform> load(File toLoad) throws IOException {
            // A null result from ImageManager becomes an IOException carrying a localized message.
            Image img = ImageManager.getImage(toLoad.getAbsolutePath());
            if (img == null) {
                throw new IOException(Intl.intl("Could not load image."));
            }
            // Only the model anchor is fixed, at (0, 0, defZ) in model length units; the image
            // anchor and points A and B are null, the A-B distance is NaN and the angle is 0.
            BGImageXform xform = new BGImageXform(null, new Point3d(0, 0, d_defZ.getValue(Geometry.LENGTH_UNIT)),
                    null, null, Double.NaN, 0);
            return new Pair<Image, BGImageXform>(img, xform);
        }
    }
}
