// Stand-in for ADAL's AuthenticationCancelError (see AuthenticationContext in stubs/): the user
// left the sign-in page.
package com.microsoft.aad.adal;

public class AuthenticationCancelError extends Exception {
    public AuthenticationCancelError() {
        super("User cancelled the flow");
    }
}
