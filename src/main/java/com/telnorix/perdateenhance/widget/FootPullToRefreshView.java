/*
 * Builds the base layout without a header and wraps footer listeners so they receive this subclass
 * type.
 */
package com.telnorix.perdateenhance.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * PullToRefreshView without the header: only pulling up at the bottom of the content refreshes.
 */
public class FootPullToRefreshView extends PullToRefreshView {

    public FootPullToRefreshView(Context context, AttributeSet attrs) {
        // With no header, a downward pull never starts; only the footer pull remains.
        super(context, attrs, false);
    }

    public void setOnFooterRefreshListener(final OnFooterRefreshListener listener) {
        super.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                // This is the same object the base passes in, typed as the subclass.
                listener.onFooterRefresh(FootPullToRefreshView.this);
            }
        });
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(FootPullToRefreshView view);
    }
}
