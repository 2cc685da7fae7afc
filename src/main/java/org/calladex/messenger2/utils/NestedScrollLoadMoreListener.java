package org.calladex.messenger2.utils;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

/**
 * Paging listener for a list inside a NestedScrollView: asks for the next page when the scroll
 * view reaches the bottom of its content (unless loading or on the last page), and tells the
 * scroll direction (onScrollUp while the content moves up, OnScrollDown while it moves down).
 */
public abstract class NestedScrollLoadMoreListener implements NestedScrollView.OnScrollChangeListener {

    @Override
    public void onScrollChange(@NonNull NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (scrollY > oldScrollY) {
            onScrollUp();
        } else if (scrollY < oldScrollY) {
            OnScrollDown();
        }

        View content = v.getChildAt(v.getChildCount() - 1);
        if (content == null || scrollY <= oldScrollY) return;
        if (scrollY >= content.getMeasuredHeight() - v.getMeasuredHeight() && !isLoading() && !isLastPage()) {
            loadMoreItems();
        }
    }

    protected abstract void loadMoreItems();

    public abstract boolean isLastPage();

    public abstract boolean isLoading();

    public abstract void OnScrollDown();

    public abstract void onScrollUp();
}
