/*
 * A preferences dialog that lays out checkboxes, radio buttons and number fields under three
 * titled sections and keeps them in step with MerlinPrefs. init copies the stored values into the
 * widgets and then calls setModified(false). commit writes the widgets back, but the skinning mode
 * and buffer size only when their widgets report a change; the other settings are written on every
 * commit.
 */
package merlin.gui;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/**
 * Each field is one editable setting; the final fields are built in the constructor because their
 * setup needs extra arguments or linking.
 */
public class EditPreferencesDlg extends guiDialog {
	private guiCheckBox d_cols2ln = new guiCheckBox(Intl.intl("Annotate Object Paths"));
	private guiCheckBox d_useVertBuffs = new guiCheckBox(Intl.intl("Use Vertex Buffers"));
	private guiRadioButton d_animateInSoftware = new guiRadioButton(Intl.intl("Animate Characters in Software"));
	private guiRadioButton d_animateInHardware = new guiRadioButton(Intl.intl("Animate Characters in Hardware"));
	private ValueField<Integer> d_maxVBSizeFld = ValueFields.intFld();
	private final guiCheckBox d_autosaveCB;
	private final ValueField<UnitDouble> d_autosaveIntervalFld;
	private final guiCheckBox d_backupCB;
	
	public EditPreferencesDlg(JFrame owner) {
		super(owner, Intl.intl("Preferences"), 9);
		
		d_animateInHardware.setToolTipText(Intl.intl("Requires graphic driver support for GLSL 1.40 or higher"));
		new guiButtonGroup(new AbstractButton[]{ d_animateInHardware, d_animateInSoftware});
		
		d_autosaveCB = new guiCheckBox(Intl.intl("Autosave:"));
		// Autosave interval in minutes, starting at 10, with a range bounded below by zero.
		d_autosaveIntervalFld = ValueFields.udFld(10d, DoubleVR.above(0d, false), NonSI.MINUTE);
		LinkStatus.link(d_autosaveCB, new Component[]{ d_autosaveIntervalFld});
		d_backupCB = new guiCheckBox(Intl.intl("Create Backup on Open"));
		
		GridBagHelper helper = new GridBagHelper(this.getDialogPane());
		
		helper.addFilledRow( new TitleSeparator(Intl.intl("File Backup")));

		helper.indent();
		helper.addRow(new Object[]{ d_autosaveCB, d_autosaveIntervalFld, 0});
		helper.addRow(new Object[]{ d_backupCB, 0});
		helper.unindent();
		


		helper.addFilledRow( new TitleSeparator(Intl.intl("Results")));

		helper.indent();
		helper.addRow(new Object[]{ d_cols2ln, 0});
		helper.unindent();
		
		
		helper.addFilledRow( new TitleSeparator(Intl.intl("Graphics")));

		helper.indent();
		helper.addRow(new Object[]{ d_animateInHardware, 0});
		helper.addRow(new Object[]{ d_animateInSoftware, 0});
		helper.addRow(new Object[]{ d_useVertBuffs, 0});
		helper.addRow(new Object[]{ Intl.intl("Max. Grahics Buffer Size (KB):"), 5, d_maxVBSizeFld});
		helper.unindent();
		
		
		helper.finalizeRows();
	}
	
	public void init(MerlinApp app) {
		d_cols2ln.setSelected( MerlinPrefs.getBoolean( MerlinPrefs.KEY_ANNOTATE));
		d_useVertBuffs.setSelected( MerlinPrefs.getBoolean( MerlinPrefs.KEY_USEVERTEXBUFFERS));
		
		
		// Software animation is selected whenever the GLSL 1.40 flag is false, so after init
		// exactly one of the two radio buttons is on.
		if( MerlinPrefs.getBoolean( MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140))
			d_animateInHardware.setSelected(true);
		else
			d_animateInSoftware.setSelected(true);
		
		// stored in bytes, shown in KB
		d_maxVBSizeFld.setValue( (int)(MerlinPrefs.getLong( MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE) / 1024));

		
		d_autosaveCB.setSelected( MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_AUTOSAVE));
		d_autosaveIntervalFld.setValue( MerlinPrefs.getUnitDouble(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, NonSI.MINUTE));
		d_backupCB.setSelected( MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_BACKUPONOPEN));
		
		// Done last so that filling the widgets above does not count as a user change in commit.
		setModified(false);
	}
	
	/**
	 * Reverses init: each widget value is written to the same key it was read from, in the same
	 * units.
	 */
	public void commit(MerlinApp app) {
		MerlinPrefs.set( MerlinPrefs.KEY_ANNOTATE, d_cols2ln.isSelected());
		MerlinPrefs.set( MerlinPrefs.KEY_USEVERTEXBUFFERS, d_useVertBuffs.isSelected());
		
		// A change to either button writes both flags, with the VP10 flag always cleared, so the
		// GLSL 1.40 flag alone picks the hardware path.
		if( d_animateInHardware.isModified() || d_animateInSoftware.isModified()) {
			MerlinPrefs.set( MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false);
			MerlinPrefs.set( MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, d_animateInHardware.isSelected());
		}
		
		// Skipped when untouched so an exact byte count such as 1500 is not rounded down to 1024.
		// The long literal makes the product a long, so 512 KB becomes 524288 bytes without int
		// overflow.
		if( d_maxVBSizeFld.isModified())
			MerlinPrefs.set( MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE, d_maxVBSizeFld.getValue() * 1024l);

		MerlinPrefs.set(MerlinPrefs.BACKUP_AUTOSAVE, d_autosaveCB.isSelected());
		// Stored in minutes, the same unit init reads it back in.
		MerlinPrefs.set(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, d_autosaveIntervalFld.getValue(), NonSI.MINUTE);
		MerlinPrefs.set(MerlinPrefs.BACKUP_BACKUPONOPEN, d_backupCB.isSelected());
		
	}


}
