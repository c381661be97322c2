/* Stand-in for the vendor's thunderheadeng.gui.colorscheme library (not available): menu with a radio item per colour scheme of a ColorMgr. */
package thunderheadeng.gui.colorscheme;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class ColorMgrMenu extends JMenu {
    private static final long serialVersionUID = 1L;

    private final ColorMgr d_mgr;

    public ColorMgrMenu(String title, ColorMgr mgr) {
        super(title);
        d_mgr = mgr;
        rebuild();
        addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                rebuild();
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
    }

    private void rebuild() {
        removeAll();
        ButtonGroup group = new ButtonGroup();
        for (ColorScheme s : d_mgr.getSchemes()) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(s.getName(), s == d_mgr.getCurrentColorScheme());
            item.addActionListener(e -> d_mgr.setCurrentColorScheme(s));
            group.add(item);
            add(item);
        }
    }
}
