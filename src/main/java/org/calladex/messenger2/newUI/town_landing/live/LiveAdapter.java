/*
 * Renders Live items as rows of live_single_layout in a RecyclerView. Each LiveViewHolder finds
 * its text and image views once; onBind then fills title, subtitle, members, rating and time text,
 * loads a circle-cropped image through Glide, and builds a "by <name>" label whose name part takes
 * the primary colour. The adapter keeps the caller's list by reference and indexes it directly by
 * adapter position.
 */
package org.calladex.messenger2.newUI.town_landing.live;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import org.calladex.messenger2.R;
import org.calladex.messenger2.newUI.modals.Live;

public class LiveAdapter extends RecyclerView.Adapter<LiveAdapter.LiveViewHolder> {

    private List<Live> liveList;

    public LiveAdapter(List<Live> liveList) {
        this.liveList = liveList;
    }

    @NonNull
    @Override
    public LiveViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent's context is used so the row inflates with the theme of the RecyclerView it
        // goes into.
        Context c = parent.getContext();
        View v = LayoutInflater.from(c).inflate(R.layout.live_single_layout, parent, false);
        return new LiveViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull LiveViewHolder holder, int position) {
        // position indexes liveList directly, so the list must not shrink without RecyclerView
        // being told, or get throws IndexOutOfBoundsException.
        holder.onBind(liveList.get(position));
    }

    @Override
    public int getItemCount() {
        return liveList.size();
    }

    public static class LiveViewHolder extends  RecyclerView.ViewHolder {

        private TextView title;
        private TextView subtitle;
        private TextView username;
        private TextView members;
        private TextView rating;
        private TextView eventTimeTxt;
        private TextView enrollBtn;
        private ImageView mEventImage;

        public LiveViewHolder(@NonNull View itemView) {
            super(itemView);

            title = (TextView)itemView.findViewById(R.id.txtTitle);
            subtitle = (TextView) itemView.findViewById(R.id.txtSubtitle);
            username = (TextView) itemView.findViewById(R.id.txtUserName);
            members = (TextView) itemView.findViewById(R.id.txtMembersCount);
            rating = (TextView) itemView.findViewById(R.id.txtRating);
            eventTimeTxt = (TextView) itemView.findViewById(R.id.txtCalendar);
            mEventImage = (ImageView) itemView.findViewById(R.id.imgLogo);
        }

        public void onBind(Live live) {
            title.setText(live.getTitle());
            subtitle.setText(live.getSubtitle());
            members.setText(live.getMembers());
            rating.setText(live.getRating());
            eventTimeTxt.setText(live.getCalendarTxt());

            // Load the event image, cropped to a circle
            Glide.with(itemView.getContext())
                    .load(live.getImgUrl())
                    .apply(RequestOptions.circleCropTransform())
                    .into(mEventImage);

            // Colour the user name after the "by " prefix
            SpannableString str = new SpannableString("by " + live.getUsername());
            int color = itemView.getContext().getResources().getColor(R.color.colorPrimary);
            ForegroundColorSpan span = new ForegroundColorSpan(color);
            // Start index 3 is the length of "by ", so only the name is coloured: for "by Sam" the
            // span covers indices 3 to 6, that is "Sam". A null username gives the text "by null",
            // with "null" coloured.
            str.setSpan(span, 3, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            username.setText(str);
        }
    }
}
