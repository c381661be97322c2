/*
 * A scroll pane with both scrollbars disabled that shows one property editor at a time, using a
 * card-layout panel as its view. Editors get generated numeric card names on registration, and
 * setEditor switches the visible card, registering the editor first if needed. A null editor is
 * swapped for an empty placeholder. commit and validateData are forwarded to whichever editor was
 * last selected.
 */
package merlin.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Map;

import javax.swing.JScrollPane;

import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * The PropPanel class provides a basic view container for whatever editor is being used.
 */
public class PropPanel extends JScrollPane implements Validateable
{
    //
    // CONSTANTS
    //
    public static final int BORDER_SIZE = 3;
    
    //
    // private fields
    //
    private final CardLayout        d_cards;
    private final guiPanel                 d_holder;
    /**
     * Maps each registered editor to its card name; findEditor does the reverse lookup by scanning
     * these entries.
     */
    private final Map<IPropEditor, String> d_panelNames;
    private IPropEditor             d_editor;
    /**
     * Tallest preferred size seen so far; its width stays fixed at the first measurement.
     */
    private Dimension               d_maxPreferredSize;
    private final IPropEditor       d_nullEditor;
    
    //
    // Ctor
    //
    public PropPanel()
    {
        super(VERTICAL_SCROLLBAR_NEVER, HORIZONTAL_SCROLLBAR_NEVER);
        setBorder(null);
        d_cards = new CardLayout();
        d_holder = new guiPanel(d_cards);
        d_panelNames = new LinkedIdentityHashMap<>();
        d_nullEditor = new NullEditor();
        setViewportView(d_holder);
    }
    
    //
    // Methods
    //
    
    /**
     * Adds a panel to the list of available page views.
     */
    public void addEditor(IPropEditor editor)
    {
        // The placeholder stands in for null, so every card name maps to a real component.
        if (editor == null)
            editor = d_nullEditor;
        if (d_panelNames.containsKey(editor))
            return;
        // Tries "0", "1", "2"… and takes the first name no editor holds; if "0" and "1" are taken,
        // the editor gets "2".
        int i = 0;
        for (String key = Integer.toString(i); ; i++, key = Integer.toString(i))
        {
            if (findEditor(key) == null)
            {
                d_panelNames.put(editor, key);
                Component comp = editor.getComponent();
                d_holder.add(comp, key);
                d_cards.addLayoutComponent(comp, key);
                break;
            }
        }
    }

    /**
     * Returns the editor registered under the given card name, or null if there is none.
     */
    private IPropEditor findEditor(String key)
    {
        // Linear scan, so each name probe in addEditor costs one pass over all registered editors.
        for (Map.Entry<IPropEditor, String> e : d_panelNames.entrySet())
            if (e.getValue().equals(key))
                return e.getKey();
        return null;
    }

    public void setEditor(IPropEditor editor)
    {
        if (editor == null)
            editor = d_nullEditor;
        // Reference comparison, so selecting the current editor again does nothing.
        if (d_editor != editor)
        {
            String key = d_panelNames.get(editor);
            if (key == null)
            {
                addEditor(editor);
                // The key is read back because addEditor is what chooses it.
                key = d_panelNames.get(editor);
            }
            d_cards.show(d_holder, key);
            d_editor = editor;
        }
    }
    public IPropEditor getEditor()
    {
        return d_editor;
    }
    
    //
    // JScrollPane overrides
    //
    
    @Override
    public Dimension getPreferredSize()
    {
        Dimension preferred = super.getPreferredSize();
        // Example: a first measurement of 200x100 is stored; a later 250x150 returns 200x150; a
        // later 180x80 still returns 200x150, so the pane never shrinks when a shorter editor is
        // shown.
        if (d_maxPreferredSize == null)
            d_maxPreferredSize = preferred;
        else if (preferred.height > d_maxPreferredSize.height)
            d_maxPreferredSize = new Dimension(d_maxPreferredSize.width, preferred.height);
        return d_maxPreferredSize;
    }
    
    //
    // Delegated to the current editor
    //
    
    public void commit()
    {
        final IPropEditor editor = getEditor();
        // d_editor stays null until the first setEditor, so commit does nothing and validateData
        // returns true.
        if (editor == null)
            return;
        editor.commit();
    }
    
    public boolean validateData(boolean saving, boolean ask)
    {
        final IPropEditor editor = getEditor();
        if (editor == null)
            return true;
        return editor.validateData(saving, ask);
    }

    //
    // Helper classes
    //
    private static class NullEditor extends guiPanel implements IPropEditor
    {
        public void commit()
        {
        }
        public Component getComponent()
        {
            // The placeholder panel is itself the card that is shown.
            return this;
        }
    }
}
