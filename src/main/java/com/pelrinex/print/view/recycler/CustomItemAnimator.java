package com.pelrinex.print.view.recycler;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * The default item animations, with a row that changes in place kept as it is (no cross-fade),
 * so a selection highlight doesn't flicker.
 */
public class CustomItemAnimator extends DefaultItemAnimator {

    public CustomItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
