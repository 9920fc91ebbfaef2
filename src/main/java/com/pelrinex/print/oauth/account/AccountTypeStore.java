/*
 * Saves the chosen account type as its int code in one preference entry and reads it back, falling
 * back to BREEZY when nothing has been saved.
 */
package com.pelrinex.print.oauth.account;

import com.pelrinex.print.util.PreferenceUtils;

/**
 * Stores current/last account type in shared preferences
 */
public class AccountTypeStore extends PreferenceUtils {

    public static void saveAccountType(AccountType accountType) {

        putPreference(
                "Account_Type_Shared_Preferences_Name",
                "Account_Type_Shared_Preferences_Key",
                accountType.getAccountTypeValue());
    }

    public static AccountType loadAccountType() {

        int type = getPreference(
                "Account_Type_Shared_Preferences_Name",
                "Account_Type_Shared_Preferences_Key",
                AccountType.BREEZY.getAccountTypeValue());

        // A saved code with no matching constant makes this throw, since the lookup is by array
        // index.
        return AccountType.getAccountType(type);
    }
}
