/*
 * Binds program rows from its own program list and a map from program id to UserProgram.
 * setPrograms diffs incoming programs against the current contents and copies them in, while
 * setUserPrograms swaps the map. onBindViewHolder fills each row, including offer, members,
 * rating, a three-way price display, community name, creator name and logo. The map's payment
 * state chooses which one of three buttons the row shows. Click listeners are attached once per
 * holder and look up the row's current position at click time before calling
 * OnProgramClickListener.
 */
package org.calladex.messenger2.ui.home.programs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;
import java.util.List;

import org.calladex.messenger2.R;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.models.Program;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserProgram;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.ProgramDiffUtil;

public class HomeProgramsRecyclerAdapter extends RecyclerView.Adapter<HomeProgramsRecyclerAdapter.HomeFeedViewHolder> {

    /**
     * Used for Glide loads and for the colour resource in the creator line.
     */
    private Context context;
    private User applicationUser;
    /**
     * The list object passed to the constructor; setPrograms clears and refills it in place, so
     * the caller's list object changes too.
     */
    private List<Program> programsList;
    /**
     * Keyed by program id; a program with no entry is shown as not paid.
     */
    private HashMap<String, UserProgram> userProgramsList = new HashMap<>();
    private OnProgramClickListener listener;
    private Activity activity;

    public HomeProgramsRecyclerAdapter(Activity activity, Context context, User applicationUser, List<Program> programsList, OnProgramClickListener listener) {
        this.context = context;
        this.applicationUser = applicationUser;
        this.programsList = programsList;
        this.listener = listener;
        this.activity = activity;
    }

    @NonNull
    @Override
    public HomeFeedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View programItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.programs_list_item, parent, false);
        HomeFeedViewHolder holder = new HomeFeedViewHolder(programItem);
        // The position is read at click time because holders are reused; NO_POSITION means the row
        // is no longer bound to an item, and the tap is ignored.
        holder.programContainer.setOnClickListener(view -> {
            Log.e("messenger/chat", "Handle onclick on constraint layout");
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            Program program = programsList.get(position);
            // Null when the map has no entry for this program.
            UserProgram userProgram = userProgramsList.containsKey(program.getId()) ? userProgramsList.get(program.getId()) : null;
            listener.onProgramClicked(program, userProgram);
        });

        // Passes only the program; the fragment fetches the chat dialog itself.
        holder.btnOpenChat.setOnClickListener(view -> {
            Program program = programsList.get(holder.getAdapterPosition());
            listener.onCTAClicked(program);
        });

        holder.mCommunityName.setOnClickListener(view -> {
            Program program = programsList.get(holder.getAdapterPosition());
            listener.onCommunityClick(program);
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull HomeFeedViewHolder holder, int position) {

        Program program = programsList.get(position);
        UserProgram userProgram = userProgramsList.containsKey(program.getId()) ? userProgramsList.get(program.getId()) : null;
        holder.txtTitle.setText(program.getTitle());
        holder.txtSubtitle.setText(program.getSubTitle());
        // A null or empty offer text hides the offer line.
        if (program.getOfferText() != null && !program.getOfferText().isEmpty()) {
            holder.txtOffer.setVisibility(View.VISIBLE);
            holder.txtOffer.setText(program.getOfferText());
        } else {
            holder.txtOffer.setVisibility(View.GONE);
        }

        // A count of zero or less hides the line; a count of 12 shows "12 members".
        if (program.getMembersCount() > 0) {
            holder.txtMembersCount.setVisibility(View.VISIBLE);
            holder.txtMembersCount.setText(program.getMembersCount() + " members");
        } else {
            holder.txtMembersCount.setVisibility(View.GONE);
        }
        // A rating of zero or less hides the line; 4.5 shows as "4.5".
        if (program.getRating() > 0) {
            holder.txtRating.setVisibility(View.VISIBLE);
            holder.txtRating.setText(Double.toString(program.getRating()));
        } else {
            holder.txtRating.setVisibility(View.GONE);
        }

        // There are three cases: both prices 0 hides both views; a non-zero discount below the
        // original shows both; anything else shows only the original. For example, original 999.5
        // and discount 499 show a struck-through "₹ 1000" next to "₹ 499", since Math.round rounds
        // the .5 up.
        if (program.getDiscountPrice() == 0 && program.getOriginalPrice() == 0) {
            holder.mOriginalPrice.setVisibility(View.GONE);
            holder.mDiscountedPrice.setVisibility(View.GONE);
        } else if (program.getDiscountPrice() < program.getOriginalPrice() && program.getDiscountPrice() != 0) {
            holder.mOriginalPrice.setVisibility(View.VISIBLE);
            holder.mDiscountedPrice.setVisibility(View.VISIBLE);
            holder.mOriginalPrice.setText("₹ " + Math.round(program.getOriginalPrice()));
            holder.mOriginalPrice.setPaintFlags(holder.mOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.mDiscountedPrice.setText("₹ " + Math.round(program.getDiscountPrice()));
        } else {
            holder.mOriginalPrice.setVisibility(View.VISIBLE);
            holder.mDiscountedPrice.setVisibility(View.GONE);
            // The strike-through flag is cleared because a reused view may still carry it from a
            // discounted row.
            holder.mOriginalPrice.setPaintFlags(holder.mOriginalPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.mOriginalPrice.setText("₹ " + Math.round(program.getOriginalPrice()));
        }

        // Expects every program to have a community.
        holder.mCommunityName.setVisibility(View.VISIBLE);
        holder.mCommunityName.setText(program.getCommunity().getName());

        // A paid entry hides the enroll button; a non-null "communityPage" value in the chat
        // config then shows the open-chat button, and otherwise the enrolled label appears.
        if (userProgram != null && userProgram.isRzpPaymentSuccess()) {
            //  user has paid for this program
            holder.btnCTA1.setVisibility(View.GONE);
            if (program.getChatConfig().get("communityPage") != null) {
                holder.btnCtaEnrolled.setVisibility(View.GONE);
                holder.btnOpenChat.setVisibility(View.VISIBLE);
            } else {
                holder.btnOpenChat.setVisibility(View.GONE);
                holder.btnCtaEnrolled.setVisibility(View.VISIBLE);
            }
        } else {
            // user has not paid for this program or maybe not enrolled
            holder.btnOpenChat.setVisibility(View.GONE);
            holder.btnCTA1.setVisibility(View.VISIBLE);
            holder.btnCtaEnrolled.setVisibility(View.GONE);
            // A null or empty CTA text falls back to "ENROLL NOW"; any other text is shown in
            // upper case.
            if (program.getCtaText() != null && program.getCtaText().length() > 0) {
                holder.btnCTA1.setText(program.getCtaText().toUpperCase());
            } else holder.btnCTA1.setText("ENROLL NOW");
        }

        // An empty media id loads the default image instead; both images are circle-cropped.
        String programLogo = program.getMediaObjectId();
        if (programLogo.length() > 0) {
            String logoimageUri = AppUtils.getFileUri(programLogo);
            Glide.with(context).load(logoimageUri).apply(RequestOptions.circleCropTransform()).into(holder.imgLogo);
        } else {
            Glide.with(context).load(Constants.PROGRAM_DEFAULT_IMAGE).apply(RequestOptions.circleCropTransform()).into(holder.imgLogo);
        }

        User program_creator = program.getUser();
        // A missing creator or an empty first name hides the creator line.
        if (program_creator != null) {
            String userFirstName = program_creator.getFirstName();
            if (TextUtils.isEmpty(userFirstName)) {
                holder.txtUserName.setVisibility(View.GONE);
            } else {
                holder.txtUserName.setVisibility(View.VISIBLE);
                SpannableString ss = new SpannableString("by " + userFirstName);
                ForegroundColorSpan fcs = new ForegroundColorSpan(context.getResources().getColor(R.color.colorPrimary));
                // "by " is three characters long, so the span from index 3 to the end colours only
                // the name.
                ss.setSpan(fcs, 3, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.txtUserName.setText(ss);
            }
        } else {
            holder.txtUserName.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return programsList.size();
    }

    /**
     * The diff is computed against the old contents before they are cleared, and it is then
     * dispatched so the RecyclerView animates only the rows that changed.
     */
    public void setPrograms(List<Program> newProgramsList) {
        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ProgramDiffUtil(programsList, newProgramsList));
        programsList.clear();
        programsList.addAll(newProgramsList);
        result.dispatchUpdatesTo(this);
    }
    /**
     * Keeps the given map object rather than a copy, so later changes the caller makes to it
     * appear the next time a row is bound.
     */
    public void setUserPrograms(HashMap<String, UserProgram> newUserProgramsList) {
        userProgramsList = newUserProgramsList;
        notifyDataSetChanged();
    }

    /**
     * The map starts empty until setUserPrograms is first called. Clearing it empties the shared
     * instance, which may be the ViewModel's own map.
     */
    public void clear() {
        if (programsList != null)
            programsList.clear();
        if (userProgramsList != null)
            userProgramsList.clear();
    }


    /**
     * Caches each row's view lookups once; the three button fields are TextViews.
     */
    public class HomeFeedViewHolder extends RecyclerView.ViewHolder {

        public ConstraintLayout programContainer;
        public ImageView imgLogo;
        public TextView mCommunityName;
        public TextView txtTitle;
        public TextView txtSubtitle;
        public TextView txtUserName;
        public TextView txtMembersCount;
        public TextView txtRating;
        public TextView txtOffer;
        public TextView btnCTA1;
        public TextView btnCtaEnrolled;
        public TextView btnOpenChat;
        public TextView mOriginalPrice;
        public TextView mDiscountedPrice;

        public HomeFeedViewHolder(@NonNull View itemView) {
            super(itemView);

            programContainer = itemView.findViewById(R.id.programContainer);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            imgLogo = itemView.findViewById(R.id.imgLogo);
            txtSubtitle = itemView.findViewById(R.id.txtSubtitle);
            txtUserName = itemView.findViewById(R.id.txtUserName);
            txtMembersCount = itemView.findViewById(R.id.txtMembersCount);
            txtRating = itemView.findViewById(R.id.txtRating);
            txtOffer = itemView.findViewById(R.id.txtOffer);
            btnCTA1 = itemView.findViewById(R.id.btnCTA1);
            btnCtaEnrolled = itemView.findViewById(R.id.btnCTAEnrolled);
            btnOpenChat = itemView.findViewById(R.id.btnOpenChat);
            mCommunityName = itemView.findViewById(R.id.program_community_name);
            mOriginalPrice = itemView.findViewById(R.id.program_original_price);
            mDiscountedPrice = itemView.findViewById(R.id.program_discount_price);
        }
    }
}
