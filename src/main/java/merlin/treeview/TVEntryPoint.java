/*
 * Gathers the callbacks the project tree needs for one kind of data object, covering errors, name
 * reading and writing, rename permission, icon, base font, visibility, enabled state, forced
 * auto-expand, the leaf test, children and parent. Each callback receives the MerlinData and the
 * object. Most methods pass straight through to the matching EntryPoint getter or setter. getIcons
 * and getFont build on the raw callbacks to add a disabled icon and a struck-through font. Model
 * reads isLeaf, getChildren and getParent to shape the tree and calls setName when a node is
 * renamed in place.
 */
package merlin.treeview;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;

import merlin.EntryPoint;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.gui.guiUtil;

public class TVEntryPoint<T>
{
    /**
     * Shared by all entry points, this maps each enabled icon to its disabled version. Because the
     * keys are weak, an entry goes away once the enabled icon is no longer strongly held
     * elsewhere.
     */
    private static final Map<Icon, Icon> s_disabledIcons = new WeakHashMap<>();

    private final EntryPoint.Getter<T, Collection<? extends SimError>> getErrors;
    private final EntryPoint.Getter<T, String> getName;
    private final EntryPoint.Setter<T, String> setName;
    private final EntryPoint.Getter<T, Boolean> canRename;
    private final EntryPoint.Getter<T, Icon> getIcon;
    private final EntryPoint.Getter<T, Font> getBaseFont;
    private final EntryPoint.Getter<T, Boolean> isVisible;
    private final EntryPoint.Getter<T, Boolean> isEnabled;
    private final EntryPoint.Getter<T, Boolean> getForcedAutoexpand;
    private final EntryPoint.Getter<T, Boolean> isLeaf;
    private final EntryPoint.Getter<T, Collection<?>> getChildren;
    private final EntryPoint.Getter<T, Object> getParent;

    public TVEntryPoint(EntryPoint.Getter<T, Collection<? extends SimError>> getErrors,
                        EntryPoint.Getter<T, String> getName,
                        EntryPoint.Setter<T, String> setName,
                        EntryPoint.Getter<T, Boolean> canRename,
                        EntryPoint.Getter<T, Icon> getIcon,
                        EntryPoint.Getter<T, Font> getOverrideBaseFont,
                        EntryPoint.Getter<T, Boolean> isVisible,
                        EntryPoint.Getter<T, Boolean> isEnabled,
                        EntryPoint.Getter<T, Boolean> getForcedAutoexpand,
                        EntryPoint.Getter<T, Boolean> isLeaf,
                        EntryPoint.Getter<T, Collection<?>> getChildren,
                        EntryPoint.Getter<T, Object> getParent)
    {
        this.getErrors = getErrors;
        this.getName = getName;
        this.setName = setName;
        this.canRename = canRename;
        this.getIcon = getIcon;
        // The constructor's override-font getter is stored as the base-font source.
        this.getBaseFont = getOverrideBaseFont;
        this.isVisible = isVisible;
        this.isEnabled = isEnabled;
        this.getForcedAutoexpand = getForcedAutoexpand;
        this.isLeaf = isLeaf;
        this.getChildren = getChildren;
        this.getParent = getParent;
    }

    public Collection<? extends SimError> getErrors(MerlinData data, T obj)
    {
        return getErrors.get(data, obj);
    }

    public String getName(MerlinData data, T obj)
    {
        return getName.get(data, obj);
    }

    public void setName(MerlinData data, T obj, String name)
    {
        setName.set(data, obj, name);
    }

    /**
     * The Boolean result is unboxed on return, so a getter that yields null throws
     * NullPointerException here, and the same holds for the other boolean methods.
     */
    public boolean canRename(MerlinData data, T obj)
    {
        return canRename.get(data, obj);
    }

    /**
     * @param data  the data
     * @param obj   the data object to query for its icon
     *
     * @return      the data object's icon
     */
    protected Icon getIcon(MerlinData data, T obj)
    {
        return getIcon.get(data, obj);
    }

    /**
     * Returns the (enabled icon, disabled icon) for the given data object.
     *
     * @param data  the data
     * @param obj   the data object to query for its icon
     *
     * @return      the icon(s) for the data object
     */
    public Icon[] getIcons(MerlinData data, T obj)
    {
        // Each distinct enabled icon gets its disabled version made only once. Two objects that
        // return the same icon therefore share one cached disabled icon, and later calls skip
        // createDisabledIcon.
        Icon icon = getIcon(data, obj);

        Icon disIcon = s_disabledIcons.get(icon);
        if (disIcon == null)
        {
            disIcon = guiUtil.createDisabledIcon(icon);
            s_disabledIcons.put(icon, disIcon);
        }

        return new Icon[] {icon, disIcon};
    }

    public Font getBaseFont(MerlinData data, T obj)
    {
        return getBaseFont.get(data, obj);
    }

    /**
     * Disabled objects get the base font with strikethrough added, while enabled ones get the base
     * font unchanged. The attribute map is copied first, so the base font's own attributes are
     * left as they were.
     */
    public Font getFont(MerlinData data, T obj)
    {
        Font font = getBaseFont(data, obj);
        if (!isEnabled(data, obj))
        {
            Map<TextAttribute, Object> attribs = new HashMap<>(font.getAttributes());
            attribs.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
            font = font.deriveFont(attribs);
        }
        return font;
    }

    public boolean isVisible(MerlinData data, T obj)
    {
        return isVisible.get(data, obj);
    }

    public boolean isEnabled(MerlinData data, T obj)
    {
        return isEnabled.get(data, obj);
    }

    public boolean getForcedAutoexpand(MerlinData data, T obj)
    {
        return getForcedAutoexpand.get(data, obj);
    }

    public boolean isLeaf(MerlinData data, T obj)
    {
        return isLeaf.get(data, obj);
    }

    public Collection<?> getChildren(MerlinData data, T obj)
    {
        return getChildren.get(data, obj);
    }

    public Object getParent(MerlinData data, T obj)
    {
        return getParent.get(data, obj);
    }
}
