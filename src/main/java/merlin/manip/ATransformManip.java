package merlin.manip;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Matrix4d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.TransformAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;

/**
 * The ATransformManip class is an abstract base class for managing various scene transforms.
 * It handles the generation of those transforms as well as the applying them to the scene elements.
 * Subclasses are responsible for generating a transform that is passed off for actually transforming the objects.
 * Additionally, the subclasses must provide some common bookkeeping hooks.
 */
public abstract class ATransformManip extends MerlinProps {
	/**Property indicating that the selection has changed*/ public static final Object SEL_CHANGED = "ATransformManip.SEL_CHANGED";
	/**Property indicating that the objects in the scene have been transformed and the geometry needs to be redrawn*/ public static final Object OBJS_TRANSFORMED = "ATransformManip.OBJS_TRANSFORMED";
	/**Property indicating that a drag operation has been cancelled*/ public static final Object CANCELLED = "ATransformManip.CANCELLED";
	/**Property indicating that a transform, i.e. rotation or translation has changed*/ public static final Object TRANSFORM_CHANGED = "ATransformManip.TRANSFORM_CHANGED";
	/**Property indicating that the number of copies value has changed*/ public static final Object COPY_MODE_CHANGED = "ATransformManip.COPY_MODE_CHANGED";

	/**Property indicating the whether to randomize the egress profile of copied agents*/ public final static Object RANDOMIZE_AGENT_COPIES = "RANDOMIZE_AGENT_COPIES";

	/**The current selection being manipulated*/ private Collection<? extends IMerlinObj> d_selection = Collections.EMPTY_SET;
	/**Number of copies*/ private int d_copies = 0;
	/**Whether to randomize the egress profile of copied agents*/ private boolean d_randomizeAgentCopies = true;

	/**Set the current selection*/
	public void setSelection(final Collection<? extends IMerlinObj> sel){
		// If lock() returns false the selection stays as it was and no event fires; release() is
		// only reached after a successful lock().
		if (!lock()) return;
		d_selection = sel;
		firePropChanged(SEL_CHANGED);
		release();
	}
	/**Get the current selection*/
	public Collection<? extends IMerlinObj> getSelection(){ return d_selection; }

	/**Set the number of copies resultant of the transformation*/
	public void setNumCopies(final int numCopies){
		// An unchanged count returns before lock(), so no lock is taken and no COPY_MODE_CHANGED
		// event fires.
		if (d_copies == numCopies || !lock()) return;
		d_copies = numCopies;
		firePropChanged(COPY_MODE_CHANGED);
		release();
	}
	/**Get the number of copies*/
	public int getNumCopies(){ return d_copies; }
	/**Should the egress profile of copied agents be randomized*/
	public void setRandomizeAgentCopies(final boolean randomize){
		// An unchanged value returns before lock(), so no lock is taken and no event fires.
		if (d_randomizeAgentCopies == randomize || !lock()) return;
		d_randomizeAgentCopies = randomize;
		firePropChanged(RANDOMIZE_AGENT_COPIES);
		release();
	}
	/**Should the egress profile of copied agents be randomized*/
	public boolean getRandomizeAgentCopies(){ return d_randomizeAgentCopies; }


	/**Get whether the transform currently has enough data to perform the transform.*/
	public abstract boolean canTransform();
	/**Cancel the current drag transform operation*/
	public void cancel(){ reset(); firePropChanged(CANCELLED); }
	/**Transform the current selection based on the current state of this manipulator.*/
	public void transform(Component c){
		// With nothing selected, the state is reset, nothing is transformed and OBJS_TRANSFORMED
		// is not fired.
		if (d_selection.isEmpty()) { reset(); return; }

		// Zero copies still needs one transform. With 3 copies, getXform is asked for indices 0, 1
		// and 2.
		final Matrix4d[] xforms = new Matrix4d[(d_copies>0)?d_copies:1];
		for (int i=0; i<xforms.length; i++)
			xforms[i] = getXform(i);

		// Everything the operation uses is captured before reset(), so the operation does not read
		// this manipulator's fields afterwards.
		final String actionName = getActionName();

		// The selection is copied, so a later setSelection does not change which objects this
		// operation transforms.
		final List<IMerlinObj> objs = new ArrayList<IMerlinObj>(d_selection);
		final int numCopies = d_copies;
		final boolean randomizeAgentCopies = d_randomizeAgentCopies;
		reset();

		UIHook.run(c, "ATransformManip.transform", new AMerlinOp() {
			public void run(MerlinApp app, MerlinData data) {
				data.beginWrite();
				try{
					// When copies are made, the undo label gets the localized "Copy" and a slash
					// in front of the action name.
					Undo.begin((numCopies>0)?(Intl.intl("Copy")+"/"+actionName):actionName);
					List<List<IMerlinObj>> xformedObjs = TransformAction.transform(MerlinApp.getApp(), data, objs, numCopies, xforms);

					// Egress agents in the results get new profile seeds only when copies were
					// requested and randomizing is on.
					if( (numCopies>0) && randomizeAgentCopies ){
						for (Iterator<List<IMerlinObj>> iter=xformedObjs.iterator(); iter.hasNext(); ){
							Collection<EgressAgent> agents = MerlinUtil.flatten(iter.next(), EgressAgent.class);
							for( Iterator<EgressAgent> agentIter = agents.iterator(); agentIter.hasNext(); )
								agentIter.next().newProfileSeed();
						}
					}

					// Undo.end is skipped if the transform throws, but endWrite always runs.
					Undo.end(data);
				}finally{ data.endWrite(); }
			}
		}, UIHook.RETAIN_MODELESS_OPS);

		firePropChanged(OBJS_TRANSFORMED);
	}

	/**Get the i'th transform in the series of transforms*/
	protected abstract Matrix4d getXform(int i);
	/**Get the name for this type of transform*/
	protected abstract String getActionName();
	/**Reset any internal state that should not be saved beyond an operation*/
	protected abstract void reset();
}
