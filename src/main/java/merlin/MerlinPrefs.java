/*
 * Declares the application's persisted preference keys, each pairing a string key with a default
 * value, plus static helpers that read and write them through the running application's property
 * store. Every helper goes through instance(), so they can only be used once the application
 * object exists. A stored version ordinal tracks the preference format: save writes the newest
 * Version and getVersion maps the stored number back, falling back to the oldest.
 */
package merlin;

import java.io.File;

import merlin.mv.displays.MerlinDispProps;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.ModelBackup;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TeciProps.Prop;

public class MerlinPrefs {
  /**
   * Defaults to the first version's ordinal, so preferences without this key read as VER_0000.
   */
  public static final TeciProps.Prop<Integer> VERSION = new Prop<Integer>(
      "Pathfinder.version", Version.VER_0000.ordinal());
  public static final TeciProps.Prop<String> VIDEO_ADAPTER = new Prop<String>(
      "System.videoAdapter", "");

  /**
   * Defaults to the SI unit system's name.
   */
  public static final TeciProps.Prop<String> KEY_UNITSYSTEM_PROP = new Prop<String>(
      "KEY_UNITSYSTEM_PROP", SIUS.getInstance().getSystemName());
  /**
   * Autosave and backup-on-open both default to enabled.
   */
  public static final TeciProps.Prop<Boolean> BACKUP_AUTOSAVE = new Prop<Boolean>(
      "Backup.autosave", Boolean.valueOf(true));
  public static final TeciProps.Prop<Boolean> BACKUP_BACKUPONOPEN = new Prop<Boolean>(
      "Backup.backupOnOpen", Boolean.valueOf(true));
  /**
   * The default is the backup framework's autosave period converted to minutes, so this value is
   * read as minutes.
   */
  public static final TeciProps.Prop<Double>  BACKUP_AUTOSAVE_INTERVAL = new Prop<Double>(
      "Backup.autosave.interval", Double.valueOf(
      ModelBackup.DEF_AUTOSAVE_PERIOD.getValue(NonSI.MINUTE)));
  public static final TeciProps.Prop<Boolean> KEY_ANNOTATE = new Prop<Boolean>(
      "AnnotateFloorNames", Boolean.valueOf(true));

  public static final TeciProps.Prop<Boolean> KEY_USEVERTEXBUFFERS = new Prop<Boolean>(
      "ModelView.useVertexBuffers", Boolean.valueOf(false));
  public static final TeciProps.Prop<Boolean> KEY_HARDWARE_SKINNING_VP10 = new Prop<Boolean>(
      "ModelView.useHardwareSkinning", Boolean.valueOf(false));
  public static final TeciProps.Prop<Boolean> KEY_HARDWARE_SKINNING_GLSL140 = new Prop<Boolean>(
      "ModelView.useHardwareSkinningGLSL140", Boolean.valueOf(false));
  /**
   * 256*1048576 is computed in int arithmetic as 268435456, which fits before boxing to Long.
   */
  public static final TeciProps.Prop<Long> KEY_RFIXED_MAX_VB_SIZE = new Prop<Long>(
      "ModelView.rfixed.maxVBSize", Long.valueOf(256*1048576));

  /**
   * The default is computed once, during class initialization, from the environment.
   */
  public static final TeciProps.Prop<String> KEY_LICENSEDIR_PROP = new Prop<String>(
      "LicenseDir", getDefaultLicenseDir());
  public static final TeciProps.Prop<String> KEY_LICENSEDSERVER_PROP = new Prop<String>(
      "LicenseServer", "");

  public static final TeciProps.Prop<String> LastScreenShotAbsoluteProp = new Prop<String>(
      "File.lastAbs.ScreenShot", "");
  public static final TeciProps.Prop<Integer> LastScreenShotWidth = new Prop<Integer>(
      "File.screenShot.width", Integer.valueOf(1024));
  public static final TeciProps.Prop<Integer> LastScreenShotHeight = new Prop<Integer>(
      "File.screenShot.height", Integer.valueOf(768));
  public static final TeciProps.Prop<Boolean> LastScreenShotPyroButton = new Prop<Boolean>(
      "File.screenShot.pyroButton", Boolean.valueOf(true));

  public static final TeciProps.Prop<Boolean> POVScreenShotPOVFile = new Prop<Boolean>(
      "File.screenShot.POVFile", Boolean.valueOf(false));
  public static final TeciProps.Prop<Boolean> POVScreenShotAntiAlias = new Prop<Boolean>(
      "File.screenShot.AntiAlias", Boolean.valueOf(true));
  public static final TeciProps.Prop<Boolean> POVScreenShotShadows = new Prop<Boolean>(
      "File.screenShot.Shadows", Boolean.valueOf(true));
  public static final TeciProps.Prop<Boolean> ShowCustomProfilesWarning = new Prop<Boolean>(
      "ProfilesPanel.showProfilesWarning", Boolean.valueOf(true));

  public static final TeciProps.Prop<Boolean> ShowGuidesProp = new Prop<Boolean>(
      "ModelView.showGuides", Boolean.valueOf(true));
  public static final TeciProps.Prop<Boolean> ShowSystemMouseProp = new Prop<Boolean>(
      "ModelView.showSystemMouse", Boolean.valueOf(true));

  public static final TeciProps.Prop<Boolean> ShowTexturesProp3d = new Prop<Boolean>(
      "ModelView.3d.showTextures", Boolean.valueOf(true));
  public static final TeciProps.Prop<Boolean> ShowOutlinesProp3d = new Prop<Boolean>(
      "ModelView.3d.showOutlines", Boolean.valueOf(true));
  public static final TeciProps.Prop<Boolean> DrawWireframeProp3d = new Prop<Boolean>(
      "ModelView.3d.drawWireframe", Boolean.valueOf(false));
  public static final TeciProps.Prop<Boolean> UseSmoothLightingProp3d = new Prop<Boolean>(
      "ModelView.3d.useSmoothLighting", Boolean.valueOf(true));
  public static final TeciProps.Prop<Boolean> ShowTexturesProp2d = new Prop<Boolean>(
      "ModelView.2d.showTextures", Boolean.valueOf(true));
  public static final TeciProps.Prop<Boolean> ShowOutlinesProp2d = new Prop<Boolean>(
      "ModelView.2d.showOutlines", Boolean.valueOf(true));
  public static final TeciProps.Prop<Boolean> DrawWireframeProp2d = new Prop<Boolean>(
      "ModelView.2d.drawWireframe", Boolean.valueOf(false));
  public static final TeciProps.Prop<Boolean> UseSmoothLightingProp2d = new Prop<Boolean>(
      "ModelView.2d.useSmoothLighting", Boolean.valueOf(false));

  /**
   * Stores the ColorBy ordinal rather than a name, so reordering that enum would change what saved
   * values mean.
   */
  public static final TeciProps.Prop<Integer> ColorByProp = new Prop<Integer>(
      "ModelView.colorBy", Integer.valueOf(MerlinDispProps.ColorBy.SET_COLOR.ordinal()));

  public static final String SYSTEM_FP = "fp";
  public static final String SYSTEM_DEV = "dev";

  /**
   * Stored preferences hold the ordinal of these constants, so new versions must be appended at
   * the end and existing ones never reordered.
   */
  public enum Version {
    VER_0000, VER_0001, ;

    static Version curr() {
      // The last declared constant is treated as current; with VER_0000 and VER_0001 this returns
      // VER_0001.
      return values()[values().length-1];
    }
  }

  private static String getDefaultLicenseDir() {
    // Builds the ALLUSERSPROFILE value followed by Application Data, the product folder and
    // license, each joined with the platform separator.
    final String fileSeparator = File.separator;
    final String allUsers = System.getenv("ALLUSERSPROFILE");
    final String licenseDir = allUsers +
      fileSeparator +
      "Application Data" +
      fileSeparator +
      "Pathfinder" +
      fileSeparator +
      "license";

    return licenseDir;

  }

  /**
   * Fetches the store from the running application on each call rather than caching it.
   */
  public static TeciProps instance() { return MerlinApp.getApp().getPrefs(); }

  public static double getDouble(final Prop<Double> key) {
    return instance().getDouble(key);
  }
  /**
   * The stored number carries no unit, so the caller must pass the same unit that was used when it
   * was stored.
   */
  public static UnitDouble getUnitDouble(final Prop<Double> key, final Unit unit) {
    return new UnitDouble(instance().getDouble(key), unit);
  }
  public static float getFloat(final Prop<Float> key) {
    return instance().getFloat(key);
  }
  public static String getString(final Prop<String> key) {
    return instance().getString(key);
  }
  public static int getInt(final Prop<Integer> key) {
    return instance().getInt(key);
  }
  public static boolean getBoolean(final Prop<Boolean> key) {
    return instance().getBoolean(key);
  }
  public static long getLong(final Prop<Long> key) {
	  return instance().getLong(key);
  }
  /**
   * The type parameter ties the value to the key's declared type, so a Boolean key cannot be given
   * a String at compile time.
   */
  public static <T> void set(final Prop<T> prop, final T val) {
    instance().set(prop, val);
  }
  /**
   * Store a {@link UnitDouble} object in the {@link MerlinPrefs}. 
   * @param prop the prop key to store the {@link UnitDouble} in.
   * @param dbl the {@link UnitDouble} to store.
   * @param storedUnits the {@link Unit} in which to store the {@link UnitDouble}.
   */
  public static void set(final Prop<Double> prop, final UnitDouble dbl, final Unit storedUnits) {
    set(prop, Double.valueOf(dbl.getValue(storedUnits)));
  }
  public static Version getVersion() {
    // A stored index outside the enum range, such as 5 with two constants or any negative number,
    // falls back to VER_0000; a stored 1 yields VER_0001.
    final int idx = instance().getInt(VERSION);
    return idx < Version.values().length && idx >= 0 ?
      Version.values()[idx] : Version.VER_0000;
  }
  /**
   * Record the current preferences version.
   */
  public static void save() {
    // Overwrites whatever version was read, so after save getVersion reports the newest constant.
    instance().set(VERSION, Version.curr().ordinal());
  }
}
