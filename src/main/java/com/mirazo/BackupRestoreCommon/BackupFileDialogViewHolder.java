/*
 * Holds references to the controls of a backup file dialog in public fields, so one object can
 * carry them together; it has no logic of its own.
 */
package com.mirazo.BackupRestoreCommon;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

public class BackupFileDialogViewHolder {
	public EditText FileNameEditText;
	public CheckBox DriveCheckBox;
	public ImageButton DriveImageButton;
	public RadioButton LocalOnlyRadioButton;
	public RadioButton LocalPlusUploadRadioButton;
}
