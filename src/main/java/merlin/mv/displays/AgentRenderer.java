/*
 * Drives a native agent renderer from Java. Each public call packs its arguments into an Object
 * array and passes it to Native.manager.execMethod with one of the private method indices, so this
 * object is a thin proxy for the native state created in the constructor. Calls that only send
 * data (add, remove, update, selection and the settings) return at once. Calls that need an answer
 * (bounding box and picking) take the write-buffer lock, flush, read the reply in a fixed order,
 * then unlock. Picking hands agents back to the scene's box and ray picking through IIsectFilter
 * and the collectors.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.scene3d.nativebuffered.IRenderable;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.Pair;

public class AgentRenderer extends Object3D implements IRenderable {

	// change flags
	public static final int CHANGE_GENERAL = 1 << 0;
	/**
	 * Bit flags for agentsUpdated, so both can be passed together: CHANGE_GENERAL |
	 * CHANGE_VISIBILITY is 3.
	 */
	public static final int CHANGE_VISIBILITY = 1 << 1;

	// agent types
	public static final int ET_MD5_GENERIC = 0;
	/**
	 * Values accepted by setAgentType, passed through unchanged to native code.
	 */
	public static final int ET_MD5_CASUAL = 1;
	public static final int ET_SIMPLE_DISKS = 2;
	public static final int ET_SIMPLE_SPHERES = 3;
	public static final int ET_SIMPLE_CYL = 4;

	// general methods
	private static final int method_addAgents = 0;
	/**
	 * Each index picks which native routine execMethod runs, so the values must stay distinct.
	 */
	private static final int method_removeAgents = 1;
	private static final int method_agentsUpdated = 2;
	private static final int method_updateAgentSelection = 3;

	// settings
	private static final int method_setAgentType = 4;
	private static final int method_forceImmediateMode = 5;
	private static final int method_enableHardwareSkinning = 6;
	private static final int method_setVBSize = 7;

	// picking
	private static final int method_pickAgent = 8;
	private static final int method_pickAgents = 9;
	private static final int method_pickAgentsBox = 10;

	// utility
	private static final int method_getAgentBoundingBox = 11;

	public AgentRenderer() {

		// Creates the native counterpart bound to this class; every later execMethod call targets
		// it through this.
		nativeConstructed(resolveNativeClass());

	}

	@Override
	public Class resolveNativeClass() { return AgentRenderer.class; }

	public AABox getBoundingBox(Collection<AgentDisplay> displays) {

		// An empty collection yields a default AABox without touching native code.
		if (displays.isEmpty()) return new AABox();

		AgentDisplay[] dArr = displays.toArray(new AgentDisplay[displays.size()]);

		// The lock is held from the call through the reads, keeping the request and its reply
		// together in the shared buffer.
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(AgentRenderer.class, this, method_getAgentBoundingBox, new Object[] { dArr.length, dArr });
		Native.manager.flush();
		// The reply is read as six floats in the order the AABox constructor takes them.
		AABox result = new AABox(Native.manager.readFloat(), Native.manager.readFloat(), Native.manager.readFloat(), Native.manager.readFloat(), Native.manager.readFloat(), Native.manager.readFloat());
		Native.manager.unlockWriteBuffer();

		return result;

	}

	public void addDisplays(Collection<? extends AAgentDisplay> displays) {

		Object[] dArr = displays.toArray(new Object[displays.size()]);
		// A count goes before each array so the receiver knows how many entries follow; the other
		// calls here use the same layout.
		Native.manager.execMethod(AgentRenderer.class, this, method_addAgents, new Object[] { displays.size(), dArr });

	}

	public void removeDisplays(Collection<? extends AAgentDisplay> displays) {

		Object[] dArr = displays.toArray(new Object[displays.size()]);
		Native.manager.execMethod(AgentRenderer.class, this, method_removeAgents, new Object[] { displays.size(), dArr });

	}

	public void agentsUpdated(Collection<? extends AAgentDisplay> displays, int flags) {

		Object[] dArr = displays.toArray(new Object[displays.size()]);
		Native.manager.execMethod(AgentRenderer.class, this, method_agentsUpdated, new Object[] { flags, dArr.length, dArr });

	}

	/**
	 * selected is parallel to the collection's iteration order, so selected[i] applies to the i-th
	 * display; this is why the sizes must match.
	 */
	public void updateAgentSelection(Collection<? extends AAgentDisplay> displays, boolean[] selected) {

		assert displays.size() == selected.length;

		Object[] dArr = displays.toArray(new Object[displays.size()]);
		Native.manager.execMethod(AgentRenderer.class, this, method_updateAgentSelection, new Object[] { dArr.length, dArr, selected.length, selected });

	}

	public void setAgentType(int type) {

		Native.manager.execMethod(AgentRenderer.class, this, method_setAgentType, new Object[] { type });

	}

	public void forceImmediate(boolean force) {

		Native.manager.execMethod(AgentRenderer.class, this, method_forceImmediateMode, new Object[] { force });

	}

	public void enableHardwareSkinning(boolean enableAll, boolean enableBest) {

		Native.manager.execMethod(AgentRenderer.class, this, method_enableHardwareSkinning, new Object[] { enableAll, enableBest });

	}

	public void setMaxVBSize(long size) {

		Native.manager.execMethod(AgentRenderer.class, this, method_setVBSize, new Object[] { size });

	}

	@Override
	public void pickBox(IBoxCollector collector, IIsectFilter filter, ConvexHull convexhull) {

		// Agents are reported only when the filter accepts EgressAgent picks, and the collector
		// receives each display's agent, not the display.
		if (!filter.acceptPickObjType(EgressAgent.class)) return;

		for (AgentDisplay display : pickAgents(convexhull)) {
			if (!filter.acceptGeomType(display.getAgent(), GeomType.FACE)) continue;
			if (!filter.acceptPickObject(display.getAgent())) continue;
			collector.add(display.getAgent());
		}

	}

	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Point3d startPt, Point3d endPt, Vector3d normVector, ITest<AABox> terminator) {

		if (!filter.acceptPickObjType(EgressAgent.class)) return;

		// find isect in native
		Pair<AgentDisplay, Double> hit = pickAgent(startPt, endPt);
		// No hit, or a hit rejected as a face or as an object, adds nothing.
		if (hit == null || !filter.acceptGeomType(hit.v1.getAgent(), GeomType.FACE) || !filter.acceptPickObject(hit.v1.getAgent())) return;

		// The native distance scales normVector from startPt: with start (1,0,0), normVector
		// (0,0,1) and distance 2.5, the hit point is (1,0,2.5).
		Point3d hitPoint = Util3D.add(startPt, Util3D.scale(normVector, hit.v2));
		collector.add(hit.v1.getAgent(), hitPoint, GeomType.FACE, null);

	}

	private Pair<AgentDisplay, Double> pickAgent(Point3d startPt, Point3d endPt) {

		// find isect in native
		Native.manager.lockWriteBuffer();
		// The segment endpoints go across as six separate doubles; the reply is the hit display
		// followed by its distance as a double.
		Native.manager.execMethod(AgentRenderer.class, this, method_pickAgent, new Object[] { startPt.x, startPt.y, startPt.z, endPt.x, endPt.y, endPt.z });
		Native.manager.flush();
		AAgentDisplay isectObject = (AAgentDisplay) Native.manager.read();
		double isectDist = Native.manager.readDouble();
		Native.manager.unlockWriteBuffer();

		// A missing result, or one that is not an AgentDisplay, counts as no hit.
		if (!(isectObject instanceof AgentDisplay)) return null;

		// use found object to load agent
		return isectObject != null ? new Pair<AgentDisplay, Double>((AgentDisplay) isectObject, isectDist) : null;

	}

	private List<Pair<AgentDisplay, Float>> pickAgents(Point3d startPt, Point3d endPt) {

		// find isects in native
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(AgentRenderer.class, this, method_pickAgents, new Object[] { startPt.x, startPt.y, startPt.z, endPt.x, endPt.y, endPt.z });
		Native.manager.flush();
		int rCount = Native.manager.readInt();
		List<Pair<AgentDisplay, Float>> result = new ArrayList<Pair<AgentDisplay, Float>>(rCount);
		for (int i = 0; i < rCount; ++i) {
			AAgentDisplay isectObject = (AAgentDisplay) Native.manager.read();
			float isectDist = Native.manager.readFloat();
			if (isectObject instanceof AgentDisplay)
				result.add(new Pair<AgentDisplay, Float>((AgentDisplay) isectObject, isectDist));
		}
		Native.manager.unlockWriteBuffer();

		return result;

	}

	/**
	 * Returns the agent displays the native side finds inside the convex hull; pickBox uses this.
	 */
	private List<AgentDisplay> pickAgents(ConvexHull ch) {

		// find isects in native
		Native.manager.lockWriteBuffer();
		// Each clipping plane becomes four doubles x, y, z, w, so a six-plane box sends 24 values.
		double[] chData = new double[ch.getPlanes().length * 4];
		int i = 0;
		for (Plane3d plane : ch.getPlanes()) {
			chData[i++] = plane.x;
			chData[i++] = plane.y;
			chData[i++] = plane.z;
			chData[i++] = plane.w;
		}
		Native.manager.execMethod(AgentRenderer.class, this, method_pickAgentsBox, new Object[] { chData.length, chData });
		Native.manager.flush();
		// The reply is a count followed by that many displays. Entries that are not AgentDisplay
		// are skipped, so the list can be shorter than rCount.
		int rCount = Native.manager.readInt();
		List<AgentDisplay> result = new ArrayList<AgentDisplay>(rCount);
		for (int j = 0; j < rCount; ++j) {
			AAgentDisplay isectObject = (AAgentDisplay) Native.manager.read();
			if (isectObject instanceof AgentDisplay)
				result.add((AgentDisplay) isectObject);
		}
		Native.manager.unlockWriteBuffer();

		return result;

	}

}
