/*
 * Provides two menu hooks that open a 2D plot dialog of door flow rates or of room usage from CSV
 * results files. Both are Results2DOp instances configured with a file suffix and a function that
 * maps the model's root file name to the default CSV. run builds a Plot2dDlg with a CharsetMap for
 * that suffix, registers it with the application, opens it on the default file and shows it at two
 * thirds of the main window size. CharsetMap picks the charset for a CSV from the version of the
 * results file that matches it.
 */
package merlin.actions;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.Plot2dDlg;
import merlin.gui.guiUtil;
import merlin.io.inferno.PFRFile;
import merlin.io.inferno.PFRReader;

public class TimeHistoryPlots {
	
	public static final UIHook UI_HOOK_DOOR_FLOW = new UIHook(new DoorFlow(), Intl.intl("View Door &Flow Rates...")+",-,"+Intl.intl("View Door Flow Rates..."), guiUtil.loadMerlinIcon("results2D16.gif"));
	public static final UIHook UI_HOOK_ROOM_USAGE = new UIHook(new RoomUsage(), Intl.intl("View Room &Usage...")+",-,"+Intl.intl("View Room Usage..."), guiUtil.loadMerlinIcon("results2D16.gif"));
	
	private static void showDlg(final MerlinApp app, final Plot2dDlg dlg) {
		final JFrame frame = app.getMainFrame();
		// For example, a 1200x900 main frame gives an 800x600 dialog, centered on the main frame.
		dlg.setSize(frame.getWidth()*2/3, frame.getHeight()*2/3);
		dlg.setLocationRelativeTo(app.getMainFrame());
		dlg.setVisible(true);
	}

	/**
	 * Maps a CSV file to the charset used to read it: empty when the matching results file reads
	 * as older than V01, UTF-8 in all other cases, including a name without the suffix, a missing
	 * results file or a read failure.
	 */
	private static class CharsetMap implements Function<File, Optional<Charset>> {
		private final String d_suffix;

		public CharsetMap(final String suffix) {
			super();
			d_suffix = suffix;
		}

		@Override
		public Optional<Charset> apply(final File f) {
			final String name = f.getName();
			if (name.endsWith(d_suffix)) {
				// Strips the suffix to get the room name; for example, "fire_doors.csv" with
				// suffix "_doors.csv" gives "fire".
				final String roomName = name.substring(0, name.length()-d_suffix.length());
				final File resultsFn = InfernoUtil.getResultsFn(f.getParentFile(), roomName);
				if (resultsFn.exists()) {
					// Any failure while reading or parsing the version is swallowed, so the method
					// falls through to UTF-8.
					try {
						final PFRFile.Version version = PFRReader.getVersion(PFRReader.read(resultsFn));
						if (version.compareTo(PFRFile.Version.V01) < 0) return Optional.empty();
					} catch (final Throwable t) { }
				}
			}
			return Optional.of(StandardCharsets.UTF_8);
		}

	}

	private static class DoorFlow extends Results2DOp {
		public DoorFlow() {
			super("_doors.csv", (f) -> InfernoUtil.getDoorsFn(f.getParentFile(), f.getName()), (dlg) -> dlg.getFlowRateMode());
		}
	}

	private static class RoomUsage extends Results2DOp {
		public RoomUsage() {
			// Room usage always plots in count mode, while door flow takes the dialog's current
			// flow rate mode.
			super("_rooms.csv", (f) -> InfernoUtil.getNodesFn(f.getParentFile(), f.getName()), (dlg) -> Plot2dDlg.CountMode.INSTANCE);
		}
	}

	private static class Results2DOp extends AMerlinOp {
		private final String d_fnSuffix;
		private final Function<File, File> d_fnMap;
		private final Function<Plot2dDlg, Plot2dDlg.IMode> d_modeMap;

		public Results2DOp(final String suffix, final Function<File, File> fileMap, final Function<Plot2dDlg, Plot2dDlg.IMode> modeMap) {
			d_fnSuffix = suffix;
			d_fnMap = fileMap;
			d_modeMap = modeMap;
		}

		/**
		 * Returns null when the model has no filename; otherwise it strips the path to its root
		 * name with rootFn, keeps the same directory, and maps the result through the subclass's
		 * file function.
		 */
		private File getDefaultFile(final MerlinData data) {
			if (data.filename != null) {
				final File dataFile = new File(data.filename);
				final String rootFn = InfernoUtil.rootFn(dataFile.getPath());
				final File defaultFile = new File(dataFile.getParentFile(), rootFn);
				return d_fnMap.apply(defaultFile);
			}
			return null;
		}

		@Override
		public void run(final MerlinApp app, final MerlinData data) {
			final Plot2dDlg dlg = new Plot2dDlg(new CharsetMap(d_fnSuffix));
			// The dialog is added to the application's frames before it is opened and shown; open
			// may receive null when the model was never saved.
			app.addFrame(dlg);
			dlg.open(app, data, getDefaultFile(data));
			showDlg(app, dlg);
		}
		
	}

}
