/*
 * Adapts a list of Track entries to a RecyclerView with separate layouts for text and video rows.
 * getItemViewType turns each track's type string into a view-type constant, onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder fills that holder from the track
 * at the same position. Video rows load a thumbnail with Glide and, when tapped, open the track's
 * video link through the given activity. The list is held by reference, so the adapter shows
 * whatever the caller keeps in it.
 */
package org.calladex.messenger2.newUI.town_landing.track;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import org.calladex.messenger2.R;
import org.calladex.messenger2.newUI.modals.Track;
import org.calladex.messenger2.utils.AppUtils;

public class TrackAdapter extends RecyclerView.Adapter {

    /**
     * View-type codes accepted by onCreateViewHolder; any other code makes it throw.
     */
    public static final int ITEM_HEADER = 3011;
    public static final int ITEM_TEXT = 3012;
    public static final int ITEM_VIDEO = 3013;

    private List<Track> tracks;
    private Activity activity;

    public TrackAdapter(List<Track> tracks, Activity activity) {
        this.tracks = tracks;
        this.activity = activity;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == ITEM_HEADER) {
            View textView = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_header_single_layout, parent, false);
            holder = new TrackHeaderViewHolder(textView);
        } else if (viewType == ITEM_TEXT) {
            View textView = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_single_layout, parent, false);
            holder = new TrackTextViewHolder(textView);
        } else if (viewType == ITEM_VIDEO) {
            View textView = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_video_single_layout, parent, false);
            holder = new TrackVideoViewHolder(textView);
        } else {
            // Reached for any other type, including the value super.getItemViewType gives for a
            // track whose type is neither "text" nor "video".
            throw new IllegalArgumentException("Type not accepted");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatch is on the holder's class, which onCreateViewHolder chose from the view type;
        // the video holder also needs the activity to start the viewer intent.
        if (holder instanceof TrackTextViewHolder) {
            TrackTextViewHolder h = ((TrackTextViewHolder) holder);
            h.onBind(tracks.get(position));
        } else if (holder instanceof TrackVideoViewHolder) {
            ((TrackVideoViewHolder) holder).onBind(tracks.get(position), activity);
        }
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: the fragment's second entry has type "video", so position 1 returns ITEM_VIDEO,
        // onCreateViewHolder inflates track_video_single_layout and a TrackVideoViewHolder binds
        // it. The comparison is case-sensitive.
        if (tracks.get(position).getType().equals("text")) {
            return ITEM_TEXT;
        } else if (tracks.get(position).getType().equals("video")) {
            return ITEM_VIDEO;
        }
        return super.getItemViewType(position);
    }

    public static class TrackHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView text;
        private TextView time;

        public TrackHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_item_header_title);
            time = itemView.findViewById(R.id.track_item_header_time);
            text = itemView.findViewById(R.id.track_item_header_text);
        }

        /**
         * Same binding as the text holder, but against the header layout's views.
         */
        public void onBind(Track track) {
            title.setText(track.getTitle());
            text.setText(track.getText());
            time.setText(track.getTime());
        }
    }

    public static class TrackTextViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView text;
        private TextView time;

        public TrackTextViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_item_title);
            time = itemView.findViewById(R.id.track_item_time);
            text = itemView.findViewById(R.id.track_item_text);
        }


        public void onBind(Track track) {
            title.setText(track.getTitle());
            text.setText(track.getText());
            time.setText(track.getTime());
        }
    }

    public static class TrackVideoViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView text;
        private TextView time;
        private ImageFilterView thumbnailImg;

        public TrackVideoViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_item_video_title);
            time = itemView.findViewById(R.id.track_item_video_time);
            thumbnailImg = itemView.findViewById(R.id.track_item_video_thumbnail);
        }

        public void onBind(Track track, Activity activity) {
            title.setText(track.getTitle());
            time.setText(track.getTime());
            // The thumbnail address is built from the id that AppUtils.getIdFromYTLink extracts
            // from the video link, and Glide loads it asynchronously into the image view.
            Glide.with(itemView.getContext()).load("https://img.youtube.com/vi/" + AppUtils.getIdFromYTLink(track.getVideoLink()) + "/0.jpg").into(thumbnailImg);
            // Setting the listener on every bind replaces the one left by an earlier track when
            // this holder is recycled, so a tap opens the track now shown.
            thumbnailImg.setOnClickListener(view -> {
                // ACTION_VIEW with the link as data lets the system choose an app that can open
                // it; it is started from the adapter's activity.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(track.getVideoLink()));
                activity.startActivity(intent);
            });
        }
    }
}
