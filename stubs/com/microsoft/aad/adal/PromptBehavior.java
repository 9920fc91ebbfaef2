// Stand-in for ADAL's PromptBehavior (see AuthenticationContext in stubs/): Auto may answer a
// cached token, Always makes a new one.
package com.microsoft.aad.adal;

public enum PromptBehavior {
    Auto, Always
}
