package org.calladex.messenger2.utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Paging scroll listener for a RecyclerView with a LinearLayoutManager. It asks for the next page
 * when the last item comes into view (unless loading or on the last page), reports each item
 * that comes fully into view, tells the scroll direction (onScrollUp while the content moves up,
 * i.e. the user goes further down the list) and binds the motion layout only while the list
 * is at its top.
 */
public abstract class RVLoadMoreListener extends RecyclerView.OnScrollListener {

    private final LinearLayoutManager layoutManager;
    private int firstViewed = RecyclerView.NO_POSITION;
    private int lastViewed = RecyclerView.NO_POSITION;
    private Boolean motionLayoutBound = null;

    public RVLoadMoreListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        if (dy > 0) {
            onScrollUp();
        } else if (dy < 0) {
            onScrollDown();
        }

        boolean atTop = !recyclerView.canScrollVertically(-1);
        if (motionLayoutBound == null || motionLayoutBound != atTop) {
            motionLayoutBound = atTop;
            if (atTop) {
                bindMotionLayout();
            } else {
                releaseMotionLayout();
            }
        }

        reportViewedItems();

        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        if (!isLoading() && !isLastPage() && firstVisibleItemPosition >= 0
                && visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
            loadMoreItems();
        }
    }

    /**
     * Calls onItemViewed for every completely visible position that was not completely visible
     * at the previous scroll event.
     */
    private void reportViewedItems() {
        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        int last = layoutManager.findLastCompletelyVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return;
        for (int position = first; position <= last; position++) {
            if (firstViewed == RecyclerView.NO_POSITION || position < firstViewed || position > lastViewed) {
                onItemViewed(position);
            }
        }
        firstViewed = first;
        lastViewed = last;
    }

    protected abstract void loadMoreItems();

    public abstract boolean isLastPage();

    public abstract boolean isLoading();

    protected abstract void bindMotionLayout();

    protected abstract void releaseMotionLayout();

    public abstract void onItemViewed(int position);

    public abstract void onScrollUp();

    public abstract void onScrollDown();
}
