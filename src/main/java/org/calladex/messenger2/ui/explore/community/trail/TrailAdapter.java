/*
 * Displays trail cards in a RecyclerView. Each item is inflated from one layout, and its holder
 * fills in the title and subtitle and loads the image with Glide. Taps on a card are forwarded
 * with that item's Trail to the OnTrailItemClickListener. The list and the listener both come from
 * the constructor and are not changed afterwards by this class.
 */
package org.calladex.messenger2.ui.explore.community.trail;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.stfalcon.chatkit.utils.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.calladex.messenger2.R;

public class TrailAdapter extends RecyclerView.Adapter<TrailAdapter.TrailViewHolder> {

    /**
     * The constructor replaces this empty list with its argument, which is kept by reference.
     */
    private List<Trail> itemList = new ArrayList<>();
    private OnTrailItemClickListener itemClickListener;

    public static class TrailViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout root;
        public TextView title;
        public TextView subtitle;
        public RoundedImageView imageView;

        public TrailViewHolder(View v) {
            super(v);

            root = v.findViewById(R.id.trail_item_root);
            title = v.findViewById(R.id.trail_item_title);
            subtitle = v.findViewById(R.id.trail_item_sub_title);
            imageView = v.findViewById(R.id.trail_item_image);
        }

        /**
         * Runs on every bind, so the click listener is reset to capture the current trail rather
         * than one bound earlier to this holder.
         */
        public void onBind(Trail trail, OnTrailItemClickListener itemClickListener) {
            title.setText(trail.getTitle());
            subtitle.setText(trail.getSubtitle());

            Glide.with(itemView.getContext()).load(trail.getImage()).into(imageView);

            if(imageView instanceof  RoundedImageView) {
                // Corner sizes are passed as dimension resource ids, with the same value for all
                // four corners.
                imageView.setCorners(R.dimen.image_rounded_corner, R.dimen.image_rounded_corner, R.dimen.image_rounded_corner, R.dimen.image_rounded_corner);
            }

            root.setOnClickListener(view -> {
                itemClickListener.onTrailItemCLick(trail);
            });
        }
    }

    public TrailAdapter(List<Trail> itemList, OnTrailItemClickListener itemClickListener) {
        this.itemList = itemList;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public TrailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.trail_item_layout, parent, false);

        TrailViewHolder trailViewHolder = new TrailViewHolder(v);
        return trailViewHolder;
    }

    @Override
    public void onBindViewHolder(TrailViewHolder holder, int position) {
        // Binding is delegated to the holder, which is handed the listener shared by all rows.
        holder.onBind(itemList.get(position), itemClickListener);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Receives the Trail whose card was tapped.
     */
    public interface OnTrailItemClickListener {
        public void onTrailItemCLick(Trail trail);
    }
}
