package com.pelrinex.print.oauth.okta;

/**
 * Status callback for Okta Authentication
 */
public interface OktaCallback {

    void onSuccess();

    void onError(Exception e);

    void onCancel();
}
