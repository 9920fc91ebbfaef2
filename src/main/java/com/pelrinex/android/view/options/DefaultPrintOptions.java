/*
 * Builds a new PrintOptions with color and number of copies both set to 0.
 */
package com.pelrinex.android.view.options;

import com.pelrinex.print.models.PrintOptions;

public class DefaultPrintOptions
{
    public static PrintOptions createDefaultPrintOptions()
    {
        PrintOptions options = new PrintOptions();
        options.setColor(0);
        options.setNumberOfCopies(0);

        return options;
    }
}
