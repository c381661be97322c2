/* Stand-in for the vendor's thunderheadeng.gui library (not available): collects actions, labels, separators and radio groups and builds a JMenu from them. */
package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public class MenuBuilder {
    private final List<Supplier<List<JComponent>>> d_items = new ArrayList<>();

    public MenuBuilder() {
    }

    /** A selectable action becomes a check-box item, any other action a plain item. */
    public void add(Action a) {
        d_items.add(() -> {
            JMenuItem item;
            if (a instanceof SelectableAction) {
                item = new JCheckBoxMenuItem(a);
                item.addItemListener((SelectableAction) a);
            }
            else {
                item = new JMenuItem(a);
            }
            return List.of(item);
        });
    }

    /** A disabled label item (a header). */
    public void add(String label) {
        d_items.add(() -> {
            JMenuItem item = new JMenuItem(label);
            item.setEnabled(false);
            return List.of(item);
        });
    }

    public void addSeparator() {
        d_items.add(() -> List.of(new JPopupMenu.Separator()));
    }

    /** Radio items of which exactly one is selected. */
    public void addMutuallyExclusive(SelectableAction[] actions) {
        d_items.add(() -> {
            ButtonGroup group = new ButtonGroup();
            List<JComponent> items = new ArrayList<>();
            for (SelectableAction a : actions) {
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(a);
                item.addItemListener(a);
                group.add(item);
                items.add(item);
            }
            return items;
        });
    }

    public JMenu buildMenu(String title) {
        JMenu menu = new JMenu(title);
        for (Supplier<List<JComponent>> s : d_items) {
            for (JComponent c : s.get()) {
                menu.add(c);
            }
        }
        return menu;
    }
}
