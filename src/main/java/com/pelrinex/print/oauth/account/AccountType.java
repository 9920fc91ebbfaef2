/*
 * Pairs each account type with an int code so the type can be saved as a number and restored.
 */
package com.pelrinex.print.oauth.account;

/**
 * Allowed account type supported by app
 */
public enum AccountType {
    BREEZY(0),
    AZURE_AD(1),
    OKTA(2);

    private int accountTypeValue;

    AccountType(int value) {
        this.accountTypeValue = value;
    }

    public int getAccountTypeValue() {
        return accountTypeValue;
    }

    public static AccountType getAccountType(int typeValue) {
        // Looks up by array position, which works because each code equals its declaration order;
        // a code outside 0 to 2 throws.
        return values()[typeValue];
    }
}
