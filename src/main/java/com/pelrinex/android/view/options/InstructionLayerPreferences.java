/*
 * Keeps a single flag, in its own shared-preferences file, that records that the instruction layer
 * was shown; nothing here clears it.
 */
package com.pelrinex.android.view.options;

import com.pelrinex.print.util.PreferenceUtils;

public class InstructionLayerPreferences
{
    private static final String INSTRUCTION_LAYER_SHARED_PREFERENCES = "BREEZY_INSTRUCTION_LAYER_SHARED_PREFERENCES";
    private static final String INSTRUCTION_LAYER_SHARED_PREFERENCES_KEY = "BREEZY_INSTRUCTION_LAYER_SHARED_PREFERENCES_KEY";

    public static void markInstructionLayerShown()
    {
        PreferenceUtils.putPreference(INSTRUCTION_LAYER_SHARED_PREFERENCES, INSTRUCTION_LAYER_SHARED_PREFERENCES_KEY, true);
    }

    public static boolean isInstructionLayerShown()
    {
        // Returns false until markInstructionLayerShown has been called, because false is the
        // default.
        return PreferenceUtils.getPreference(INSTRUCTION_LAYER_SHARED_PREFERENCES, INSTRUCTION_LAYER_SHARED_PREFERENCES_KEY, false);
    }
}
