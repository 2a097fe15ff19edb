/*
 * Plain holder grouping two check boxes, two radio buttons and a button as public fields, with no
 * behaviour of its own.
 */
package com.mirazo.BackupRestoreCommon;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

public class RestoreFileDialogViewHolder {
	public CheckBox MmsCheckBox;
	public CheckBox DuplicatesCheckBox;
	public RadioButton RestoreAllRadioButton;
	public RadioButton RestoreSinceDateRadioButton;
	public Button MinimumDateButton;
}
