package com.pelrinex.android.view.settings;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.R;
import com.pelrinex.print.oauth.ClientSettingsStore;
import com.pelrinex.print.util.FileSizeUtils;
import com.pelrinex.print.view.custom.MaterialEditText;

/**
 * Loads and saves the file size warning and cloud rendering preferences. Views are looked up once
 * in the constructor, so the fragment's view must already exist.
 */
public class PreferencesSettings {

    private CheckBox fileSizeWarningCheckbox;
    private MaterialEditText fileSizeInput;
    private CheckBox cloudRenderingCheckbox;

    public PreferencesSettings(BaseFragment fragment) {
        View fragmentView = fragment.getView();

        this.fileSizeWarningCheckbox = (CheckBox) fragmentView.findViewById(R.id.enable_file_size_warning);
        this.fileSizeInput = (MaterialEditText) fragmentView.findViewById(R.id.fragment_settings_preferences_file_size_input);
        this.cloudRenderingCheckbox = (CheckBox) fragmentView.findViewById(R.id.enable_cloud_rendering);
    }

    /**
     * Saves the values input in user settings to shared preferences
     */
    public void savePreferences() {
        // File size is saved first, then the cloud rendering choice.
        saveFileSizePreferences();
        saveCloudRenderingSetting();
    }

    /**
     * Load all user preference values from settings
     */
    public void loadPreferences() {

        // File Size Warning Limit
        this.fileSizeInput.setText(FileSizeUtils.getWarningLimitInMb());
        this.fileSizeWarningCheckbox.setChecked(FileSizeUtils.isFileSizeWarningEnabled());
        // The listener is attached after setChecked, so loading the stored value does not call
        // onFileSizeWarningToggled.
        this.fileSizeWarningCheckbox.setOnCheckedChangeListener((checkBox, isChecked) -> onFileSizeWarningToggled(checkBox, isChecked));

        // Cloud rendering
        this.cloudRenderingCheckbox.setChecked(ClientSettingsStore.isCloudRenderingEnabled());

        // Can the user set this value themselves?
        if (ClientSettingsStore.canForceCloudRendering()) {

            // Enable the checkbox for user interaction
            this.cloudRenderingCheckbox.setEnabled(true);
            this.cloudRenderingCheckbox.setTextColor(Color.WHITE);
        } else {
            // Disable user interaction with the checkbox
            this.cloudRenderingCheckbox.setEnabled(false);
            this.cloudRenderingCheckbox.setTextColor(Color.LTGRAY);
        }
    }

    /**
     * Allow the file size field to be edited when the warning is enabled.
     *
     * @param checkBox The checkbox view.
     * @param isChecked Whether or not the box is now checked.
     */
    private void onFileSizeWarningToggled(CompoundButton checkBox, boolean isChecked) {
        this.fileSizeInput.setEnabled(isChecked);
    }

    /**
     * Saves the values entered in the file size field and checkbox.
     */
    private void saveFileSizePreferences() {

        String infoString = this.fileSizeInput.getText().toString();
        // Commas become dots, so "2,5" is read as 2.5.
        infoString = infoString.replaceAll(",", ".");
        String[] infoArray = infoString.split("\\.", -1);

        String fileSizeText;

        // Keep at most the integer part and the first fractional part
        if (infoArray.length > 1) {
            // Examples: "1.234.5" keeps "1.234". "5." gives "5" and "", parsed as 5. ".5" gives ""
            // and "5", parsed as 0.5. "." alone gives two empty parts and keeps the stored limit.
            fileSizeText = infoArray[0] + "." + infoArray[1];
        } else {
            fileSizeText = infoArray[0];
        }

        // An empty or non-numeric field keeps the stored limit.
        try {
            FileSizeUtils.setFileSizeWarningLimit(Double.parseDouble(fileSizeText));
        } catch (NumberFormatException e) {
            // Nothing to save for the limit.
        }
        FileSizeUtils.setFileSizeWarningEnabled(this.fileSizeWarningCheckbox.isChecked());
    }

    /**
     * Save the user selection if allowed.
     */
    private void saveCloudRenderingSetting() {

        // Mirrors loadPreferences: when the checkbox is disabled, its state is not written back.
        if (!ClientSettingsStore.canForceCloudRendering()) {
            // User cannot make change
            return;
        }

        ClientSettingsStore.setCloudRenderingEnabled(cloudRenderingCheckbox.isChecked());
    }
}
