/*
 * Shows programs as cards in a RecyclerView. Each card is filled in onBindViewHolder from a
 * Program and, when one is known, the user's enrollment record for that program. Binding depends
 * on two pieces of state. The first is the program list, which setPrograms refills in place after
 * a DiffUtil pass. The second is the map of enrollment records keyed by program id, which
 * setUserPrograms swaps before asking for a full rebind. Taps on a card or on the open-chat button
 * go to the OnProgramClickListener given at construction.
 */
package org.calladex.messenger2.ui.explore.community.programs;

import android.app.Activity;
import android.content.Context;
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
import org.calladex.messenger2.ui.home.programs.OnProgramClickListener;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.ProgramDiffUtil;

public class ProgramsRecyclerAdapter extends RecyclerView.Adapter<ProgramsRecyclerAdapter.ProgramViewHolder> {
    private Context context;
    private User applicationUser;
    /**
     * Kept by reference, not copied. Because setPrograms clears and refills this same list, the
     * list passed to the constructor changes with it and must be mutable.
     */
    private List<Program> programsList;
    /**
     * Enrollment records keyed by program id. This stays null until setUserPrograms is called, and
     * binding treats null the same as having no records.
     */
    private HashMap<String, UserProgram> userProgramsList;
    private OnProgramClickListener listener;
    private Activity activity;

    /**
     * Caches a card's child views so each reuse of the holder skips the lookups by id.
     */
    public static class ProgramViewHolder extends RecyclerView.ViewHolder{
        public ConstraintLayout programContainer;
        public TextView txtTitle;
        public ImageView imgLogo;
        public TextView txtSubtitle;
        public TextView txtUserName;
        public TextView txtMembersCount;
        public TextView txtRating;
        public TextView txtOffer;
        public TextView btnCTA1;
        public TextView btnCtaEnrolled;
        public TextView btnOpenChat;
        public TextView txtCommunityName;
        public TextView mCalendarText;
        public TextView mOriginalPrice;
        public TextView mDiscountedPrice;

        /**
         * Looks up the card's views by id once, when the holder is created.
         */
        public ProgramViewHolder(View itemBinding){
            super(itemBinding);
            programContainer = itemBinding.findViewById(R.id.programContainer);
            txtTitle = itemBinding.findViewById(R.id.txtTitle);
            imgLogo = itemBinding.findViewById(R.id.imgLogo);
            txtSubtitle = itemBinding.findViewById(R.id.txtSubtitle);
            txtUserName = itemBinding.findViewById(R.id.txtUserName);
            txtMembersCount = itemBinding.findViewById(R.id.txtMembersCount);
            txtRating = itemBinding.findViewById(R.id.txtRating);
            txtOffer = itemBinding.findViewById(R.id.txtOffer);
            btnCTA1 = itemBinding.findViewById(R.id.btnCTA1);
            btnCtaEnrolled = itemBinding.findViewById(R.id.btnCTAEnrolled);
            btnOpenChat = itemBinding.findViewById(R.id.btnOpenChat);
            txtCommunityName = itemBinding.findViewById(R.id.program_community_name);
            mCalendarText = itemBinding.findViewById(R.id.txtCalendar);
        }
    }

    public ProgramsRecyclerAdapter(Activity activity, Context context, User user, List<Program> programs, OnProgramClickListener listener) {
        this.context = context;
        applicationUser = user;
        this.programsList = programs;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public ProgramViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_single_layout, parent, false);
        ProgramViewHolder programViewHolder = new ProgramViewHolder(v);
        return programViewHolder;
    }

    @Override
    public void onBindViewHolder(ProgramViewHolder holder, int position) {
        Program program = programsList.get(position);
        // Null when no map has been set yet or the program has no record; in both cases the
        // not-enrolled buttons are shown below.
        UserProgram userProgram = (userProgramsList != null && userProgramsList.containsKey(program.getId())) ? userProgramsList.get(program.getId()): null;
        User user = program.getUser();
        String logoObjId = program.getMediaObjectId();
        holder.txtTitle.setText(program.getTitle());
        holder.txtSubtitle.setText(program.getSubTitle());

        String statusText = program.getOfferText();
        // The offer text goes into the calendar label. When it is null or empty the label is
        // hidden, so a recycled holder does not keep a previous program's text.
        if(statusText == null || statusText.isEmpty()) {
            holder.mCalendarText.setVisibility(View.GONE);
        } else {
            holder.mCalendarText.setVisibility(View.VISIBLE);
            holder.mCalendarText.setText(statusText);
        }

        // A count of zero or less hides the label; a count of 12 shows "12 members".
        if(program.getMembersCount() > 0){
            holder.txtMembersCount.setVisibility(View.VISIBLE);
            holder.txtMembersCount.setText(program.getMembersCount() + " members");
        }
        else{
            holder.txtMembersCount.setVisibility(View.GONE);
        }
        // The rating is printed with Double.toString, so 4.5 shows as "4.5" and 4.0 as "4.0"; zero
        // or less hides the label.
        if(program.getRating() > 0) {
            holder.txtRating.setVisibility(View.VISIBLE);
            holder.txtRating.setText(Double.toString(program.getRating()));
        }
        else
        {
            holder.txtRating.setVisibility(View.GONE);
        }

        // For a paid enrollment the enroll button is hidden. A "communityPage" entry in the chat
        // config then picks the open-chat button over the enrolled view. Each branch sets the
        // visibility of all three buttons, so a recycled holder never keeps the state of another
        // program.
        if(userProgram != null && userProgram.isRzpPaymentSuccess()) {
                holder.btnCTA1.setVisibility(View.GONE);
                if (program.getChatConfig().get("communityPage") != null) {
                    holder.btnCtaEnrolled.setVisibility(View.GONE);
                    holder.btnOpenChat.setVisibility(View.VISIBLE);
                } else {
                    holder.btnOpenChat.setVisibility(View.GONE);
                    holder.btnCtaEnrolled.setVisibility(View.VISIBLE);
                }

        } else {
            holder.btnOpenChat.setVisibility(View.GONE);
            holder.btnCTA1.setVisibility(View.VISIBLE);
            holder.btnCtaEnrolled.setVisibility(View.GONE);
            // Custom CTA text is upper-cased, so "Join" becomes "JOIN"; null or empty text falls
            // back to ENROLL NOW.
            if (program.getCtaText() != null && program.getCtaText().length() > 0) {
                holder.btnCTA1.setText(program.getCtaText().toUpperCase());
            } else {
                holder.btnCTA1.setText("ENROLL NOW");
            }
        }
        // A non-empty media object id is turned into a URL by AppUtils.getFileUri; otherwise the
        // default program image is loaded. Both images are cropped to a circle.
        if(logoObjId.length() > 0) {
            String url = AppUtils.getFileUri(logoObjId);
            Glide.with(context).load(url).apply(RequestOptions.circleCropTransform()).into(holder.imgLogo);
        }
        else {
            Glide.with(context).load(Constants.PROGRAM_DEFAULT_IMAGE).apply(RequestOptions.circleCropTransform()).into(holder.imgLogo);
        }

        if(user != null) {
            String userName = user.getFirstName();
            if (!TextUtils.isEmpty(userName)) {
                holder.txtUserName.setVisibility(View.VISIBLE);
                // The span starts at index 3 to skip the "by " prefix, so only the name takes the
                // primary colour. For a five-letter name the string has length 8 and the span
                // covers indexes 3 to 8.
                SpannableString str = new SpannableString("by " + userName);
                str.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorPrimary)), 3, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.txtUserName.setText(str);
            } else {
                holder.txtUserName.setVisibility(View.GONE);
            }
        } else {
            holder.txtUserName.setVisibility(View.GONE);
        }

        // Listeners are set again on every bind so they capture the program now at this position;
        // a card tap passes null as the second argument.
        holder.programContainer.setOnClickListener(v -> {
            Log.e("sampleapp/log", "Handle onclick on constraint layout");
            listener.onProgramClicked(program, null);
        });

        // The open-chat button reports onCTAClicked with the bound program.
        holder.btnOpenChat.setOnClickListener(v -> {
            listener.onCTAClicked(program);
        });
    }

    @Override
    public int getItemCount() {
        return programsList.size();
    }

    /**
     * The diff is computed before the list is cleared, since clearing first would compare the new
     * list against an empty one. dispatchUpdatesTo then sends item-level insert, remove, move and
     * change notifications instead of a full refresh.
     */
    public void setPrograms(List<Program> allPrograms) {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ProgramDiffUtil(this.programsList, allPrograms));
        this.programsList.clear();
        this.programsList.addAll(allPrograms);
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * A new map can change the enrollment state of any row, so every row is rebound.
     */
    public void setUserPrograms(HashMap<String, UserProgram> userPrograms) {
        this.userProgramsList = userPrograms;
        notifyDataSetChanged();
    }
}
