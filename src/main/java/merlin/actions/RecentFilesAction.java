/*
 * Keeps a most-recently-used list of model paths and mirrors it into a Swing menu. It observes the
 * model's event channel: each added RecentFilesEntry moves its path to the front, each removed one
 * drops it, and every change rebuilds the menu. init reads the list from preference keys MRU.1 to
 * MRU.10 and store writes it back. Each menu item runs an MRUEntry, which opens the file and, on
 * failure, fires a removal event that takes the path out of the list.
 */
package merlin.actions;

import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.JMenu;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.RecentFilesEntry;

import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class RecentFilesAction implements IEventObserver {
    private static final int SZ_LIST = 10;
    private static final String PREFIX = "MRU.";
    private MerlinData d_md;
    private JMenu d_oRecentFilesMenu = new JMenu(Intl.intl("Recent Files"));
    private List<String> d_pathList = new Vector<String>(10); // most recently used first


    public RecentFilesAction(MerlinData data) {
        d_md = data;
        d_md.getEvents().addObserver(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void update(Events e) {
        // Within each channel, additions are applied before removals.
        for(EventChannel ec : (Set<EventChannel>) (Set) e.getAffectedChannels(RecentFilesEntry.class)) {

            for(RecentFilesEntry re : (Set<RecentFilesEntry>) (Set) ec.getAddedObjs()) {
                handleAdd(re);
            }

            for(RecentFilesEntry re : (Set<RecentFilesEntry>) (Set) ec.getRemovedObjs()) {
                handleRem(re);
            }

        }

    }

    private void handleAdd(RecentFilesEntry re) {
        String path = re.fn;
        assert path != null;

        // Removing first keeps each path once, so reopening a listed file moves it to index 0
        // instead of duplicating it. The list is not trimmed here; only the first SZ_LIST entries
        // survive store.
        d_pathList.remove(path);
        d_pathList.add(0, path);
        updateMenu(d_oRecentFilesMenu, d_pathList);
    }

    private void handleRem(RecentFilesEntry re) {
        String path = re.fn;
        assert path != null;

        d_pathList.remove(path);

        updateMenu(d_oRecentFilesMenu, d_pathList);
    }

    public void init(Properties prefs) {
        for (int i = 1; i <= SZ_LIST; i++) {
            String key = PREFIX + i;
            // Absent keys are skipped, so a gap just shifts later paths up.
            if (prefs.containsKey(key)) {
                String path = prefs.getProperty(key);
                d_pathList.add(path);
            }
        }

        updateMenu(d_oRecentFilesMenu, d_pathList);
    }

    private static void updateMenu(JMenu menu, List<String> paths) {
        menu.removeAll();

        for (String path : paths) {
            menu.add(new UIHook(new MRUEntry(path), getMRUString(path), UIHook.SKIP_NAME_PARSE));
        }

        menu.setEnabled(!paths.isEmpty());
    }

    public void store(Properties prefs) {
        for (int i = 1; i <= SZ_LIST; i++) {
            String key = PREFIX + i;
            // Keys past the list's size are removed so entries from an earlier, longer list are
            // not reloaded.
            if (d_pathList.size() >= i) {
                prefs.setProperty(key, d_pathList.get(i-1));
            } else {
                prefs.remove(key);
            }
        }
    }

    public JMenu getMenu() {
        return d_oRecentFilesMenu;
    }

    /**
     * Shortens backslash paths for display. For example, "C:\models\site\floor\a.pth" (26 chars)
     * has separators at 2, 9, 14 and 20, so the loop leaves nPrev at 14 and the result is
     * "C:\...\floor\a.pth". A path with no backslash is returned unchanged.
     */
    private static String getMRUString(String s) {
        int nFirst = s.indexOf('\\');

        if (nFirst == -1) {
            return s;
        }

        // skip past the server name of a UNC path (\\server\...)
        if (s.charAt(nFirst+1) == '\\') {
            nFirst = s.indexOf('\\', nFirst + 2);
        }

        int nLast = nFirst;
        int nPrev = nFirst;
        int nCurr = nFirst;

        while ((nCurr = s.indexOf('\\', nCurr+1)) != -1) {
            nPrev = nLast;
            nLast = nCurr;
        }

        // Only paths of at least 25 chars with two or more separators after the first are
        // shortened.
        if (nFirst != nPrev && s.length() >= 25) {
            StringBuffer sb = new StringBuffer(s.substring(0,nFirst+1));
            sb.append("...");
            sb.append(s.substring(nPrev,s.length()));
            return sb.toString();
        }

        return s;
    }

    private static class MRUEntry extends AMerlinOp {
        private String d_fn;

        public MRUEntry(String fn) {
            d_fn = fn;
        }

        @Override
        public void run(MerlinApp app, MerlinData dataApp) {
            assert FilenameManager.getExtension(d_fn).equalsIgnoreCase("pth");
            
            // prompt to save before loading a new file
            if (!app.promptSaveIfModified()) {
                return;
            }

            // Open.open has already fired the added event that moves this path to the front.
            if(Open.open(app, dataApp, d_fn)) {
                MerlinApp.getApp().setPreference(Open.DIR_PREF, d_fn);
            } else {
                dataApp.getEvents().removed(new RecentFilesEntry(d_fn));
            }
            
        }
    }



}
