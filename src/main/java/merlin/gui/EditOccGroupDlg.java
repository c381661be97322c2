/*
 * Lets the user change the profile and behavior mix of occupant groups through two
 * DistributionEditor rows. load counts the agents in the groups to seed both editors with their
 * current fractions. validateData turns a changed profile mix into a concrete agent-to-profile
 * assignment and keeps it in d_savedProfiles. save then applies that assignment with an undo entry
 * and redistributes behaviors if that mix changed. load must come before validateData and save,
 * and when the profile mix changed, save relies on validateData having run.
 */
package merlin.gui;

import java.awt.Window;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.OccGenerator;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;

/**
 * Dialog box for editing settings of an occupant group.
 */
public class EditOccGroupDlg extends guiDialog {

	private final MerlinData d_data;

	private final DistributionEditor<Behavior> d_behaviorDist;
	private final DistributionEditor<OccProfile> d_profileDist;
	private final guiLabel d_customWarningLbl;
	private Collection<? extends EgressAgentComp> d_groups;
	/**
	 * Agent-to-profile assignment computed in validateData; it stays null until a changed profile
	 * mix passes validation, and save applies it.
	 */
	private Map<EgressAgent, OccProfile> d_savedProfiles = null;

	public EditOccGroupDlg(Window parent, MerlinData data) {
		super(parent, Intl.intl("Edit Group Distributions"), 9);
		d_data = data;

		// Both editors draw from the whole behavior and profile collections, with no filter.
		d_behaviorDist = new DistributionEditor<>(data, Intl.intl("Behavior"), data.behaviors, Behavior.class, null);
		d_profileDist = new DistributionEditor<>(data, Intl.intl("Profile"), data.profiles, OccProfile.class, null);
		d_customWarningLbl = new guiLabel("<html>"
				+ Intl.intl("NOTE: Custom occupant parameters will not be affected<br>by changing the profile distribution.")
				+ "</html>");

		setResizable(true);

		GridBagHelper gbh = new GridBagHelper(getDialogPane());
		gbh.addRow(Intl.intl("Profile:"), d_profileDist, 0, 1d);
		gbh.addRow(Intl.intl("Behavior:"), d_behaviorDist, 0, 1d);
		gbh.addFilledRow(d_customWarningLbl);
		gbh.finalizeRows();
	}

	private static <T> void incCount(Map<T, Integer> map, T obj) {
		Integer count = map.get(obj);
		if (count == null) {
			map.put(obj, 1);
		}
		else {
			map.put(obj, count + 1);
		}
	}

	/**
	 * Turns counts into fractions of totalCount, e.g. counts of 2 and 1 out of 3 agents give 0.667
	 * and 0.333.
	 */
	private static <T> Map<T, Double> convertToDist(Map<T, Integer> countMap, int totalCount) {
		Map<T, Double> distMap = new IdentityHashMap<>();
		for (Map.Entry<T, Integer> me : countMap.entrySet()) {
			double weight = (double) me.getValue() / (double) totalCount;
			distMap.put(me.getKey(), weight);
		}
		return distMap;
	}

	public void load(Collection<? extends EgressAgentComp> groups) {
		d_groups = groups;

		// Identity maps count each profile or behavior instance separately, even when two
		// instances are equal.
		Map<OccProfile, Integer> profileMap = new IdentityHashMap<>();
		Map<Behavior, Integer> behaviorMap = new IdentityHashMap<>();
		Collection<EgressAgent> agents = MerlinUtil.flatten(groups, EgressAgent.class);
		int numAgents = agents.size();
		for (EgressAgent ag : agents) {
			// Agents are counted under getProfParent() of their profile, not under the profile
			// object itself.
			OccProfile profile = ag.getProfile().getProfParent();
			Behavior behavior = ag.getBehavior();
			incCount(profileMap, profile);
			incCount(behaviorMap, behavior);
		}
		// With no agents the loop adds nothing, so both maps stay empty and no division by zero
		// occurs.
		Map<OccProfile, Double> profileDist = convertToDist(profileMap, numAgents);
		Map<Behavior, Double> behaviorDist = convertToDist(behaviorMap, numAgents);
		d_profileDist.setDistribution(profileDist);
		d_behaviorDist.setDistribution(behaviorDist);
		// setDistribution already clears the editors' own flags; these calls also reset the
		// panels' base modified state.
		d_profileDist.setModified(false);
		d_behaviorDist.setModified(false);

		boolean isCustom = false;
		// The warning only matters when there is more than one profile to switch between.
		if (d_data.profiles.getDeepMembers().size() > 1) {
			for (EgressAgent agent : agents) {
				if (agent.getProfile().getNumLocal() > 0) {
					// agent has locally customized parameters
					isCustom = true;
					break;
				}
			}
		}
		d_customWarningLbl.setVisible(isCustom);
	}

	@Override
	public boolean validateData(boolean doShowMsg, boolean quiet) {
		if (!super.validateData(doShowMsg, quiet)) {
			return false;
		}
		if (d_profileDist.isModified()) {
			Collection<EgressAgent> agents = MerlinUtil.flatten(d_groups, EgressAgent.class);
			// With false, the call returns null when the mix would put occupants in invalid rooms;
			// after the user confirms, the second call with true produces an assignment anyway.
			d_savedProfiles = OccGenerator.calcProfileDistribution(d_data, agents, d_profileDist.getDistribution(), false);
			if (d_savedProfiles == null) {
				// A check that may not show messages cannot ask the user, so it simply fails.
				if (!doShowMsg) {
					return false;
				}
				String msg = Intl.intl("The specified distribution of profiles will cause some occupants\nto be placed in invalid rooms. Would you like to continue?");
				int ans = JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(), msg, Intl.intl("Invalid Profile Distribution"), JOptionPane.YES_NO_OPTION);
				if (ans != JOptionPane.YES_OPTION) {
					return false;
				}
				d_savedProfiles = OccGenerator.calcProfileDistribution(d_data, agents, d_profileDist.getDistribution(), true);
			}
		}
		return true;
	}

	public void save() {
		Collection<EgressAgent> agents = MerlinUtil.flatten(d_groups, EgressAgent.class);

		if (d_profileDist.isModified()) {
			assert d_savedProfiles != null;
			// Records the old profile parents for undo before any of them are changed.
			Undo.insertUndoEntry_propRestore(d_data, agents, OccProfile.PROP_PROF_PARENT);
			for (Map.Entry<EgressAgent, OccProfile> me : d_savedProfiles.entrySet()) {
				me.getKey().setProfileParent(me.getValue());
			}
		}

		if (d_behaviorDist.isModified()) {
			// Behaviors are assigned straight from the new mix, with no validation step.
			OccGenerator.distributeBehavior(d_data, agents, d_behaviorDist.getDistribution(), true);
		}
	}

}
