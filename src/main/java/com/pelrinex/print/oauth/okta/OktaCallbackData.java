package com.pelrinex.print.oauth.okta;

/**
 * Data class to Store Token and Email parsed from {@link OktaAuthenticationActivity}
 */
public class OktaCallbackData {
    String email;
    String token;
}
