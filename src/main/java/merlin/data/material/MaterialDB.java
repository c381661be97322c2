/*
 * Keeps a set of materials, and tags each one in an identity map as local (held only in memory) or
 * permanent (backed by an XML properties file in the textures folder of a database directory).
 * scan rebuilds the set from the XML files in that folder. importToDB copies a local material's
 * images into the folder, saves its properties and re-tags it permanent. Removing a permanent
 * material can also delete its file. Serialization writes the local materials plus those the
 * owning MerlinData reports in use, and reading re-adds all of them as local.
 */
package merlin.data.material;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.image.Image;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theTimer;

public class MaterialDB extends Composite<Material> {
   static final long serialVersionUID = 8455150678501557691L;
   
   public static final int FS_OPTIONS = 3;
   public static final String TEX_DIR_NAME = "textures";
   private static final String INFO_EXTN = "xml";
   
   /**
    * Only the ordinal is written; readObject reads it and ignores it.
    */
   private enum Version { VERSION_0000; public static Version curr() { return values()[values().length-1]; } }

   private transient File d_dbDir;
   /**
    * Transient, so readObject must recreate it before re-adding materials; a material missing here
    * counts as neither local nor permanent.
    */
   private transient Map<Material, Entry> d_materials;
   
   private static final Predicate<ICompElement> s_filter = new TypeFilter(new Class[] {Material.class});
   
   public MaterialDB(String name) {
      this(null, name);
   }
   
   public MaterialDB(File dbDir, String name) {
      super(name);
      d_dbDir = dbDir;
      d_materials = new LinkedIdentityHashMap();
   }
   
   public void setDBDir(File dbDir) {
      d_dbDir = dbDir;
   }
   
   public File getDBDir() {
      return d_dbDir;
   }
   
   @Override
   public Predicate<ICompElement> getFilter() {
      return s_filter;
   }
   
   /**
    * No group is ever created; callers always get null.
    */
   public @Override Composite newGroup(String name) {
      return null;
   }

// LOADING ////////////////////////////////////

   public void loadFrom(MaterialDB db) {
      reset();
      // With an empty source, only the permanent materials that survived reset remain.
      if (db.flatten().isEmpty()) return;
      
      Map<HashMaterial, Material> matmap = new HashMap<>();
      for (Material smat : flatten(Material.class)) matmap.put(new HashMaterial(smat), smat);
      
      for (Material smat : db.flatten(Material.class)) {
         // Only the source's local materials are copied; its permanent ones are expected to come
         // from this database's own scan.
         if (!db.isLocal(smat)) continue;
         HashMaterial mat = new HashMaterial(smat);
         Material oldmat = matmap.get(mat);
         // A HashMaterial-equal match means the incoming object replaces the existing one and
         // takes over its permanent tag; passing false to remove keeps the existing properties
         // file on disk.
         if (oldmat != null) {
            remove(oldmat, false);
            add(smat, false);
         } else {
            add(smat, true);
         }
      }
   }
   
   protected void removeLocal() {
      List<Material> rem = new ArrayList<>();
      // Materials are gathered first so that no removal happens while flatten's result is being
      // iterated.
      for (Material smat : flatten(Material.class)) if (isLocal(smat)) rem.add(smat);
      for (Material smat : rem) remove(smat, false);
   }

// SERIALIZABLE METHODS ////////////////////////////////////

   protected boolean getSerializeMembersEnabled() {
      return false;
   }
   
   private void writeObject(ObjectOutputStream out) throws IOException {
      out.writeInt(Version.curr().ordinal());
      
      // Without a domain, only local materials are written.
      Set<Material> rem = Collections.<Material>emptySet();
      if (getDomain() != null) {
         MerlinData dat = (MerlinData)getDomain();
         rem = dat.getMaterialsInUse();
      }
      List<Material> out2 = new ArrayList<>();
      for (Material smat : flatten(Material.class)) {
         // A material is kept if it is local or in use; permanent materials that are not in use
         // are left out.
         if (!isLocal(smat) && !rem.contains(smat)) continue;
         out2.add(smat);
      }
      out.writeObject(out2);
   }

   @SuppressWarnings("unchecked")
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.readInt();
      d_materials = new LinkedIdentityHashMap();
      Collection<Material> in2 = (Collection<Material>)in.readObject();
      // Routes through add(ICompElement), so every material read back is tagged local, even one
      // that was permanent when written.
      for (Material smat : in2) add(smat);
   }
   
// FILESTUFF ////////////////////////////////////
   public File getTexDir() {
      if (d_dbDir == null) return null;
      File dir = new File(d_dbDir, TEX_DIR_NAME);
      // A plain file at the textures path is deleted so the directory can be created; the result
      // of mkdir is not checked.
      if (!dir.isDirectory()) { // not a directory
         if (dir.exists()) dir.delete();
         dir.mkdir();
      }
      return dir;
   }
   
   public FilenameFilter getPropFilenameFilter() {
      final ExampleFileFilter f = new ExampleFileFilter(INFO_EXTN);
      return new FilenameFilter() {
         public boolean accept(File dir, String filename) {
            File f2 = new File(dir, filename);
            // Accepts only regular files that also pass the xml-extension filter.
            return f2.isFile() && f.accept(f2);
         }
      };
   }
   
   public void scan() {
      scanDir(getTexDir());
   }
   
   private void scanDir(File dir) {
      System.out.printf("Scanning materials...");
      System.out.flush();
      theTimer tm = new theTimer();
      
      // Clears every tagged material, local ones included, without deleting files; the keys are
      // copied because each removal shrinks the map.
      removeAll(new ArrayList<Material>(d_materials.keySet()), false);

      // A null directory or a failed listing leaves the database empty.
      File[] fs = dir == null ? null : dir.listFiles(getPropFilenameFilter());
      if (fs != null) for (File f : fs) {
         try {
            add(loadDBMat(f), false);
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      
      System.out.printf("done (%g sec)%n", tm.curr());
   }
   
   protected Material loadDBMat(File propFile) throws IOException {
      // Returns null for a missing file instead of throwing.
      if (!propFile.exists()) return null;
      return Material.load(propFile.getParentFile(), propFile.getName());
   }
   
   protected void saveDBMat(Material mat) throws IOException {
      File f = getDBPropsFile(mat);
      mat.save(f.getParentFile(), f.getName());
   }
   
   public static Image cacheImage(Image cim) {
      return cim.cacheImage();
   }

// IO ////////////////////////////////////
   
   public void updateFile(Material mat) throws IOException {
      // Local materials have no properties file, so nothing is saved for them.
      if (isPermanent(mat)) saveDBMat(mat);
   }
   public boolean isLocal(Material mat) {
      Entry entry = d_materials.get(mat);
      return entry != null && entry.local;
   }
   public boolean isPermanent(Material mat) {
      Entry entry = d_materials.get(mat);
      return entry != null && !entry.local;
   }
   
   private File getDBPropsFile(Material mat) {
      // For a material named "brick", this gives <dbDir>/textures/brick.xml.
      return getPropsFile(d_dbDir, TEX_DIR_NAME, mat.getName());
   }
   private static File getPropsFile(File dir, String subdir, String name) {
      File subdir2 = new File(dir, subdir);
      return new File(subdir2, name + '.' + INFO_EXTN);
   }
   
   public String[] getFileFilters() {
      return new String[] {
         "bmp", "Windows Bitmap",
         "gif", "Graphics Interchange Format",
         "jpg", "JPEG File Interchange Format",
         "jpeg", "JPEG File Interchange Format",
         "png", "Portable Network Graphics"
      };
   }

   public @Override void add(ICompElement elem) {
      if (!(elem instanceof Material)) return;
      // Elements added through the generic interface are always tagged local.
      add((Material)elem, true);
   }

   protected void add(Material elem, boolean localize) {
      super.add(elem);
      d_materials.put(elem, new Entry(localize));
   }
   
   public boolean importToDB(Material mat) throws Exception {
      // Permanent or unknown materials are refused with false.
      if (!isLocal(mat)) return false;
      List<Image> images = mat.getImages();
      List<Image> out = new ArrayList<>(images.size());
      for (Image i : images) {
         boolean savefile = true;
         File f2 = new File(i.getFilename());
         File f = new File(getTexDir(), f2.getName());
         // A same-named file already in the folder is reused when pseudoEquals matches; otherwise
         // the copy gets a fresh numbered name.
         if (f.exists()) {
            Image dbimg = loadImage(f.getAbsolutePath());
            if (dbimg.pseudoEquals(i)) {
               savefile = false;
            } else {
               f = findNewFilename(f);
            }
         }
         if (savefile) {
            System.out.print("Copying image to db: \"" + f.getName() + "\"...");
            if (!i.save(f.getAbsolutePath(), 1)) {
               throw new IOException(String.format(Intl.intl("Could not save image to %s."), f.getAbsolutePath()));
            }
            System.out.println("done");
         }
         // The image is reloaded from the database path, so the material points to the copy and
         // not to the original file.
         out.add(loadImage(f.getAbsolutePath()));
      }

      mat.setImages(out);

      File ff = getDBPropsFile(mat);
      // On a name clash the material is renamed: "brick" becomes "brick_1" when brick.xml exists
      // and brick_1.xml does not.
      if (ff.exists()) {
         String[] sp = FilenameManager.splitFilename(findNewFilename(ff).getName());
         mat.setName(sp[0]);
      }
      saveDBMat(mat);

      // Removing with false keeps the new file; re-adding with false switches the tag to
      // permanent.
      remove(mat, false);
      add(mat, false);
      return true;
   }
   
   public static Image loadImage(String filename) {
      return ImageManager.getImage(filename, 3, 0);
   }
   
   /**
    * "wall.png" tries wall_1.png, wall_2.png and so on. "wall_3.png" splits into base "wall" and
    * index 3, tries wall_3.png (which exists) and then wall_4.png. "a_b.png" has a non-numeric
    * suffix, so it keeps base "a_b" and tries a_b_1.png. A file that does not exist is returned
    * unchanged.
    */
   private static File findNewFilename(File f) {
      File dir = f.getParentFile();
      String[] sp = FilenameManager.splitFilename(f.getName());
      int index = 1;
      int l = sp[0].lastIndexOf('_');
      if (l > 0) {
         String s2 = sp[0].substring(l+1);
         try {
            index = Integer.parseInt(s2);
            sp[0] = sp[0].substring(0, l);
         } catch (NumberFormatException e) {}
      }
      while (f.exists()) {
         f = new File(dir, sp[0] + '_' + Integer.toString(index++) + '.' + sp[1]);
      }
      return f;
   }

   public @Override boolean remove(ICompElement elem) {
      if (!(elem instanceof Material)) return false;
      return remove((Material)elem, true);
   }
   
   public boolean remove(Material elem, boolean updateFiles) {
      // The finally block makes sure resumeUpdates runs even if a removal step throws.
      pauseUpdates();
      try {
         if (!super.remove(elem)) return false;
         Entry entry = d_materials.remove(elem);
         // A material present in the composite but untagged is still reported as removed.
         if (entry == null) return true;
         // Only the properties file of a permanent material is deleted; images already copied into
         // the textures folder stay.
         if (!entry.local && updateFiles) {
            File propFile = getDBPropsFile(elem);
            List<File> files = new ArrayList<>();
            files.add(propFile);
            for (File f : files) f.delete();
         }
         return true;
      } finally {
         resumeUpdates();
      }
   }
   
   public void removeAll(Collection<? extends Material> elems, boolean updateFiles) {
      for (Material mat : elems) {
         remove(mat, updateFiles);
      }
   }

   public void reset() {
      // Permanent materials survive a reset; only local ones are dropped.
      removeLocal();
   }

// MEMBERS ////////////////////////////////////

   private static class Entry {
      /**
       * True means memory only; false means the material is backed by a properties file under the
       * database directory.
       */
      public boolean local;
      public Entry(boolean local) {
         this.local = local;
      }
   }
}
