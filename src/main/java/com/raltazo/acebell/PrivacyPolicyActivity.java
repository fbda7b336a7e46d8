/*
 * Reuses Product_Introduction's text page, swapping in the privacy policy's title and text through
 * its two resource hooks.
 */
package com.raltazo.acebell;

/**
 * Shows the privacy policy text (R.string.privacy_policy_content) with a back arrow.
 */
public class PrivacyPolicyActivity extends Product_Introduction {

    @Override
    protected int titleRes() {
        return R.string.privacy_policy;
    }

    @Override
    protected int contentRes() {
        return R.string.privacy_policy_content;
    }
}
