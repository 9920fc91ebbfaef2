package com.pelrinex.print.view.custom;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable link in a text that reports its position tag to a listener.
 */
public class LinkSpan extends ClickableSpan {

    public interface LinkClickListener {
        void onLinkClicked(int position);
    }

    private final LinkClickListener listener;
    private final int position;

    public LinkSpan(LinkClickListener listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onLinkClicked(position);
        }
    }
}
