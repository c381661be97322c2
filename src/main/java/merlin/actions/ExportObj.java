/*
 * Exports every imported geometry object in the scene to a Wavefront OBJ file that the user
 * chooses. Each face is triangulated and written as its own block of vertices, constant normals
 * and zero texture coordinates, followed by triangle faces. A running offset shifts each face's
 * indices so they address the file's shared vertex list. The file is written under the data's read
 * lock, and IOExceptions are shown to the user instead of being thrown.
 */
package merlin.actions;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.io.FilenameManager;

public class ExportObj extends AMerlinOp
{
   //--------------
   // STATIC data
   //--------------

   public static final UIHook UI_HOOK = new UIHook(new ExportObj(), Intl.intl("Export Imported Geometry..."));

   //------------------

   @Override
   public void run(MerlinApp app, MerlinData md)
   {
      md.beginRead();
      String outFilename = md.filename;
      md.endRead();

      // Used as the suggested name when the data has no filename.
      if (outFilename == null)
         outFilename = "untitled";

      // A null result from the prompt ends the action without writing anything.
      outFilename = promptForSaveFile(app, md, outFilename);

      if (outFilename == null)
         return;

      String filename = outFilename;

      md.beginRead();
      try
      {
         String extension;
         try
         {
            extension = FilenameManager.getExtension(filename);
            // Only an "obj" extension, in any case, triggers the export; any other extension
            // returns without writing a file.
            if (extension.equalsIgnoreCase("obj"))
               exportWavefront(md, filename);
         }
         catch (IOException e)
         {
            guiUtil.showError(app, "Export Error", "Could not export imported geometry", e);
         }
      }
      finally
      {
         md.endRead();
      }
   }

   private static String promptForSaveFile(MerlinApp app, MerlinData md, String filename)
   {
      if (filename == null)
         filename = Intl.intl("untitled.obj");
      File file = guiUtil.getSaveFile(app, md, "LastDir.Open", filename, "obj", Intl.intl("Wavefront"));
      return (file == null) ? null : file.getAbsolutePath();
   }

   private static void exportWavefront(MerlinData md, String filename) throws IOException
   {
      File file = new File(filename);

      PrintStream os = null;
      try
      {
         os = new PrintStream(new BufferedOutputStream(new FileOutputStream(file)));
         // The mtllib line names a .mtl file with the same base name; this code does not write
         // that file.
         os.printf("mtllib %s.mtl%n", FilenameManager.splitFilename(file.getName())[0]);
         os.printf("o %s%n", file.getName());

         // OBJ indices start at 1, so offset is the global index of the current mesh's first
         // vertex.
         int offset = 1; // (obj indices start at 1)

         for (ImportedGeom geom : md.sceneGeom.getDeepMembers(ImportedGeom.class))
         {
            List<IFace> faces = (List<IFace>) (List) GeomUtil.explode(geom.getGeom(), IFace.class);
            for (IFace f : faces)
            {
               Mesh m = f.triangulate(0.1);

               // vertex

               for (Point3d v : m.vertices)
               {
                  // Coordinates are written as x, z, -y; for example the point (1, 2, 3) becomes
                  // "v 1.0 3.0 -2.0".
                  os.print("v ");
                  os.print(v.x);
                  os.print(' ');
                  os.print(v.z);
                  os.print(' ');
                  os.println(-v.y);
               }

               // normal

               for (@SuppressWarnings("unused") Point3d v : m.vertices)
                  os.println("vn 0.0 1.0 0.0");

               // uv

               for (@SuppressWarnings("unused") Point3d v : m.vertices)
                  os.println("vt 0.0 0.0");

               os.println("g Generic");
               os.println("usemtl Default");

               int index = 0;
               while (index < m.indices.length)
               {
                  // Indices are read three at a time to form a triangle, which requires m.indices
                  // to have a length that is a multiple of 3.
                  int[] indices = {offset + m.indices[index++],
                        offset + m.indices[index++],
                        offset + m.indices[index++]
                  };

                  os.print("f ");
                  // Each corner is written as v/v/v because all three lists are aligned; for
                  // example, local index 0 with offset 1 gives "1/1/1".
                  for (int v : indices)
                  {
                     os.print(v);
                     os.print('/');
                     os.print(v);
                     os.print('/');
                     os.print(v);
                     os.print(' ');
                  }

                  os.println();
               }

               // Moves the offset past this mesh's vertices; for example, if the first mesh has 4
               // vertices, the next mesh's local index 0 becomes 5.
               offset += m.vertices.length;
            }
         }
      }
      finally
      {
         // The stream is closed in finally, so the file is released even when writing throws.
         if (os != null)
            os.close();
      }
   }
}
