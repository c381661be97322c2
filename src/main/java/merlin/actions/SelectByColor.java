/*
 * Selects every imported geometry in the scene whose color and opacity value match those of any
 * currently selected imported geometry, as one undoable selection change. The action is enabled
 * only while the selection holds at least one imported geometry. A selection observer registered
 * in the constructor calls update to recompute this.
 */
package merlin.actions;

import java.awt.Color;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IOpacity;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;

public class SelectByColor extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(
		new SelectByColor(),
		Intl.intl("Select All by Color"));
	
	/**
	 * Registering here and calling update(null) gives the action a correct enabled state before
	 * the first selection change.
	 */
	public SelectByColor()
	{
		SelectionObserver.add(this, ImportedGeom.class);
		update(null);
	}
	
	protected Collection<ImportedGeom> getObjs(MerlinData data)
	{
		return data.selection.getDeepSelected(ImportedGeom.class);
	}

	@Override public void update(Events events)
	{
		setEnabled(!getObjs(MerlinApp.getApp().getData()).isEmpty());
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		// A match needs both the color and the opacity value to equal those of some selected
		// geometry.
		Set<Pair<Color, Float>> colors = new HashSet<>();
		Set<ImportedGeom> dstSel = new LinkedHashSet<>();

		data.beginRead();
		for (ImportedGeom ig : getObjs(data))
		{
			colors.add(getColor(ig));
		}
		for (ImportedGeom ig : data.sceneGeom.getDeepMembers(ImportedGeom.class))
		{
			if (colors.contains(getColor(ig)))
			{
				dstSel.add(ig);
			}
		}
		data.endRead();
		
		if (dstSel.isEmpty())
		{
			assert false;
			return;
		}

		// The new selection is set under the write lock and wrapped in an undo step, so one undo
		// restores the previous selection.
		data.beginWrite();
		try
		{
			Undo.begin(Intl.intl("Select All by Color"));
			data.selection.set(dstSel);
			Undo.end(data);
		}
		finally
		{
			data.endWrite();
		}
	}
	
	private static Pair<Color, Float> getColor(ImportedGeom ig)
	{
		return new Pair<Color, Float>(
			(Color)ig.getProperty(MerlinData.COLOR),
			((IOpacity)ig.getProperty(MerlinData.OPACITY)).getValue());
	}
}
