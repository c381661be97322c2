package merlin.actions;

import java.util.ArrayDeque;
import java.util.Iterator;

import merlin.data.MerlinSelectionModel;

/**
 Compound undo operation consisting of an ordered sequence of UndoOp instances.
 */
public class CompositeUndo implements Undo.UndoOp
{
	private ArrayDeque<Undo.UndoOp> d_undoStack = new ArrayDeque<Undo.UndoOp>();
	private final String d_name;

	public CompositeUndo(String name)
	{
		d_name = name;
	}

	public String getName()
	{
		return d_name;
	}

	// Must be used in conjunction with cancel, in the context of nesting undo groups
	// within one another.  If an outer group can be cancelled, while an inner group is active,
	// the marker position, at the time of entry to the inner group, must be passed to cancel,
	// upon the inner group's completion, so that the outer group remains cancellable.
	public int marker()
	{
		return d_undoStack.size();
	}

	public boolean isEmpty()
	{
		return d_undoStack.isEmpty();
	}

	public void clear()
	{
		d_undoStack.clear();
	}

	public void insertEntry(Undo.UndoOp op)
	{
		d_undoStack.push(op);
	}

	public void cancelEntry()
	{
		d_undoStack.pop();
	}

	public void complete()
	{
		d_undoStack = new ArrayDeque<Undo.UndoOp>(d_undoStack);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer(getClass().getName());
		sb.append("[");
		for(Iterator<Undo.UndoOp> itr=d_undoStack.descendingIterator(); itr.hasNext(); )
		{
			Undo.UndoOp op = itr.next();
			sb.append(op.toString());
			sb.append(",");
		}
		sb.append("]");
		return sb.toString();
	}

	@Override
	public Undo.UndoOp perform(MerlinSelectionModel context)
	{
		CompositeUndo result = new CompositeUndo(d_name);
		for(Undo.UndoOp op : d_undoStack)
		{
			Undo.UndoOp inverse = op.perform(context);
			result.insertEntry(inverse);
		}
		return result;
	}

	public void cancel(int marker, MerlinSelectionModel context)
	{
		while(d_undoStack.size() > marker)
		{
			CompositeUndo.this.d_undoStack.pop().perform(context);
		}
	}
}
