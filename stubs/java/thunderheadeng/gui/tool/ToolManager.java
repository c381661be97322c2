/* Stand-in for the vendor's thunderheadeng.gui.tool library (not available): keeps the current Tool of a component, attaches it as the component's mouse/key listener, and keeps tool actions/buttons in sync. */
package thunderheadeng.gui.tool;

import java.awt.Component;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;

import thunderheadeng.gui.SelectableAction;

/**
 * The current tool is added to the component as MouseListener, MouseMotionListener,
 * MouseWheelListener and KeyListener (and removed when another tool becomes current), so the
 * component's input reaches it. A temporary tool ({@code setCurrentTool(t, true)}) gives way to the
 * previous tool on {@link #cancelCurrentTool()}.
 */
public class ToolManager {
    public interface ToolChangeListener {
        /** Called before current is replaced by next (either may be null). */
        void toolWillChanged(Tool current, Tool next);
    }

    /** What was registered with a tool. */
    public static class ToolProps {
        public final Tool tool;
        public final String text;
        public final String tooltip;
        public final Icon icon;
        public final boolean modal;
        public Object meta;
        ToolAction action;

        ToolProps(Tool tool, String text, String tooltip, Icon icon, boolean modal, Object meta) {
            this.tool = tool;
            this.text = text;
            this.tooltip = tooltip;
            this.icon = icon;
            this.modal = modal;
            this.meta = meta;
        }
    }

    /**
     * Selected while its tool is current; selecting it makes the tool current. Deselecting the current
     * tool's action returns from a temporary tool to the one it replaced and from a modal tool to the
     * last non-modal tool; otherwise the action stays selected.
     */
    public class ToolAction extends SelectableAction {
        private static final long serialVersionUID = 1L;

        private final Tool d_tool;

        ToolAction(Tool tool, String text, String tooltip, Icon icon) {
            super(text, false, icon);
            d_tool = tool;
            putValue(Action.SHORT_DESCRIPTION, tooltip);
        }

        public Tool getTool() {
            return d_tool;
        }

        @Override
        protected void stateChanged() {
            if (d_syncing) {
                return;
            }
            if (isSelected()) {
                if (d_current != d_tool) {
                    setCurrentTool(d_tool);
                }
            }
            else if (d_current == d_tool) {
                ToolProps p = d_props.get(d_tool);
                Tool fallback = d_temporary ? d_beforeTemp : p != null && p.modal ? d_lastNonModal : null;
                if (fallback != null && fallback != d_tool) {
                    setCurrentTool(fallback);
                }
                else {
                    syncActions();
                }
            }
        }
    }

    private final Component d_comp;
    private final Map<Tool, ToolProps> d_props = new IdentityHashMap<>();
    private final List<Tool> d_order = new ArrayList<>();
    private final List<ToolChangeListener> d_listeners = new CopyOnWriteArrayList<>();
    private Tool d_current;
    private boolean d_temporary;
    private Tool d_beforeTemp;
    private Tool d_lastNonModal;
    private boolean d_syncing;

    public ToolManager(Component comp) {
        d_comp = comp;
    }

    public Component getComponent() {
        return d_comp;
    }

    public void addTool(Tool tool, String text, String tooltip, Icon icon) {
        addTool(tool, text, tooltip, icon, false, null);
    }

    public void addTool(Tool tool, String text, String tooltip, Icon icon, boolean modal, Object meta) {
        ToolProps p = new ToolProps(tool, text, tooltip, icon, modal, meta);
        p.action = new ToolAction(tool, text, tooltip, icon);
        if (!d_props.containsKey(tool)) {
            d_order.add(tool);
        }
        d_props.put(tool, p);
        tool.d_mgr = this;
    }

    public List<Tool> getTools() {
        return new ArrayList<>(d_order);
    }

    public ToolProps getProps(Tool tool) {
        return d_props.get(tool);
    }

    public ToolAction getToolAction(Tool tool) {
        ToolProps p = d_props.get(tool);
        return p == null ? null : p.action;
    }

    /** A new tool-bar toggle button for the tool (icon only when there is one). */
    public JToggleButton getToolbarButton(Tool tool) {
        ToolAction a = getToolAction(tool);
        JToggleButton b = new JToggleButton(a);
        if (a.getValue(Action.SMALL_ICON) != null) {
            b.setHideActionText(true);
        }
        b.setFocusable(false);
        b.addItemListener(a);
        return b;
    }

    public void addToolChangeListener(ToolChangeListener l) {
        d_listeners.add(l);
    }

    public void removeToolChangeListener(ToolChangeListener l) {
        d_listeners.remove(l);
    }

    public Tool getCurrentTool() {
        return d_current;
    }

    public boolean isTemporary() {
        return d_temporary;
    }

    public void setCurrentTool(Tool tool) {
        setCurrentTool(tool, false);
    }

    /** Makes tool current (deactivating the old one); a temporary tool remembers the tool it replaced. */
    public void setCurrentTool(Tool tool, boolean temporary) {
        Tool old = d_current;
        if (tool == old) {
            if (!temporary && d_temporary) {
                d_temporary = false;
                d_beforeTemp = null;
            }
            syncActions();
            return;
        }
        for (ToolChangeListener l : d_listeners) {
            l.toolWillChanged(old, tool);
        }
        if (old != null) {
            detach(old);
            old.deactivate();
            ToolProps op = d_props.get(old);
            if (!d_temporary && (op == null || !op.modal)) {
                d_lastNonModal = old;
            }
        }
        if (temporary) {
            if (!d_temporary) {
                d_beforeTemp = old;
            }
            d_temporary = true;
        }
        else {
            d_temporary = false;
            d_beforeTemp = null;
        }
        d_current = tool;
        if (tool != null) {
            if (tool.d_mgr == null) {
                tool.d_mgr = this;
            }
            attach(tool);
            tool.activate();
        }
        syncActions();
    }

    /** Cancels the current tool's operation; a temporary tool then gives way to the tool it replaced. */
    public void cancelCurrentTool() {
        Tool t = d_current;
        if (t == null) {
            return;
        }
        t.cancel();
        if (d_temporary && d_current == t) {
            setCurrentTool(d_beforeTemp, false);
        }
    }

    private void attach(Tool t) {
        if (d_comp != null) {
            d_comp.addMouseListener(t);
            d_comp.addMouseMotionListener(t);
            d_comp.addMouseWheelListener(t);
            d_comp.addKeyListener(t);
        }
    }

    private void detach(Tool t) {
        if (d_comp != null) {
            d_comp.removeMouseListener(t);
            d_comp.removeMouseMotionListener(t);
            d_comp.removeMouseWheelListener(t);
            d_comp.removeKeyListener(t);
        }
    }

    private void syncActions() {
        boolean was = d_syncing;
        d_syncing = true;
        try {
            for (ToolProps p : d_props.values()) {
                p.action.setSelected(p.tool == d_current);
            }
        }
        finally {
            d_syncing = was;
        }
    }
}
