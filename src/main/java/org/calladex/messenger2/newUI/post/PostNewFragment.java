/*
 * Shows a single feed post in full. init reads the FeedItem from the arguments and binds it to the
 * avatar, text, time, name, counts, vote icons and tag chips. onCreateView inflates the layout,
 * runs init and then attaches the click handlers. onActivityCreated hides the host's bottom bar.
 * Both share controls open a NewCustomShareFragment built from this fragment and the post text.
 */
package org.calladex.messenger2.newUI.post;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.R;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.Permalink;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.newUI.NewCustomShareFragment;
import org.calladex.messenger2.newUI.listeners.HomeFeedClickListener;
import org.calladex.messenger2.newUI.modals.FeedItem;
import org.calladex.messenger2.ui.OnShareSheetClickListener;

public class PostNewFragment extends Fragment implements HomeFeedClickListener, OnShareSheetClickListener {

    private FeedItem feedItem;
    private NewCustomShareFragment customShareSheetFragment;
    private ImageView mUserImg, mUpvoteBtn, mDownvoteBtn, mShareBtn;
    private ChipGroup mTagsChipGrp;
    private Toolbar mToolbar;
    private Button mOptionBtn;
    private TextView mPostText, mTime, mUsername, mVoteCount, mCommentCount, mShareCount;
    private ImageButton mBackBtn;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast assumes the host activity is MainActivity and would throw ClassCastException
        // otherwise. The null check only skips the call when the fragment has no activity.
        if (getActivity() != null) {
            ((MainActivity)getActivity()).hideBottomBar();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post_new, container, false);
        // init must run before any listener is attached, because it is what looks up mBackBtn,
        // mShareBtn and mShareCount; those fields are null until then.
        init(view);
        mBackBtn.setOnClickListener(v -> {
            // Back navigation goes through the parent fragment's NavController; without a parent
            // fragment the tap does nothing.
            if (getParentFragment() != null)
                NavHostFragment.findNavController(getParentFragment()).popBackStack();
        });
        mOptionBtn.setOnClickListener(v -> {

        });
        mShareBtn.setOnClickListener(v -> {
            // A new sheet is created on every tap and replaces the previous reference. It receives
            // this fragment, which implements OnShareSheetClickListener, and the post's text.
            customShareSheetFragment = new NewCustomShareFragment(this, feedItem.getPostText());
            // The sheet is shown on the child fragment manager, so it belongs to this fragment
            // rather than to the activity.
            customShareSheetFragment.show(getChildFragmentManager(), customShareSheetFragment.getTag());
        });
        mShareCount.setOnClickListener(v -> {
            // Tapping the share count opens the same sheet as the share icon.
            customShareSheetFragment = new NewCustomShareFragment(this, feedItem.getPostText());
            customShareSheetFragment.show(getChildFragmentManager(), customShareSheetFragment.getTag());
        });
        return view;
    }

    private void init(View view) {
        if (getArguments() != null) {
            // Callers must put a FeedItem under the key "feed_item". Without one, feedItem stays
            // null and the binding below dereferences it without a check.
            feedItem = (FeedItem) getArguments().getSerializable("feed_item");
        }
        mToolbar = view.findViewById(R.id.post_new_toolbar);
        TextView mTitle = view.findViewById(R.id.ttitle_with_back);
        mBackBtn = view.findViewById(R.id.toolbar_back_btn);
        mTitle.setText("Post");
        if (getActivity() != null) {
            ((MainActivity)getActivity()).setSupportActionBar(mToolbar);
        }
        mUserImg = view.findViewById(R.id.feed_user_img);
        mPostText = view.findViewById(R.id.feed_post_txt);
        mTime = view.findViewById(R.id.feed_post_time);
        mUsername = view.findViewById(R.id.feed_user_name);
        mOptionBtn = view.findViewById(R.id.feed_option_btn);
        mVoteCount = view.findViewById(R.id.feed_like_count);
        mCommentCount = view.findViewById(R.id.feed_comment_count);
        mShareCount = view.findViewById(R.id.feed_share_count);
        mTagsChipGrp = view.findViewById(R.id.feed_txt_chip_grp);
        mUpvoteBtn = view.findViewById(R.id.feed_img_upvote);
        mDownvoteBtn = view.findViewById(R.id.feed_img_downvote);
        mShareBtn = view.findViewById(R.id.feed_share_img);

        // bind data
        // loading profile image
        Glide.with(getContext()).load(feedItem.getUserImg()).apply(RequestOptions.circleCropTransform()).into(mUserImg);

        // Text fields are copied from the FeedItem as stored; for example, the creation time gets
        // no formatting here.
        mPostText.setText(feedItem.getPostText());
        mTime.setText(feedItem.getCreatedAt());
        mUsername.setText(feedItem.getUserName());
        // Each count is narrowed with an int cast before conversion to text, so any fractional
        // part is dropped. For example, a stored 12.0 would display as "12" rather than "12.0".
        mVoteCount.setText(String.valueOf((int) feedItem.getLikeCount()));
        mCommentCount.setText(String.valueOf((int) feedItem.getCommentCount()));
        mShareCount.setText(String.valueOf((int) feedItem.getShareCount()));
        // Only the filled icons are set here; when a flag is false, the layout's own icon stays.
        // The two flags are checked independently of each other.
        if (feedItem.isLiked() && getActivity() != null) {
            mUpvoteBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_upvote_filled));
        }
        if (feedItem.isDisLiked() && getActivity() != null) {
            mDownvoteBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_downvote_filled));
        }
        // getTags must return a non-null array. Each tag becomes its own chip, and a chip's id is
        // the tag's index, so three tags give ids 0, 1 and 2.
        String[] tags = feedItem.getTags();
        for (int i = 0; i < tags.length; i++) {
            // The chip is inflated without a parent and then added to the chip group by hand.
            Chip chip = (Chip) getLayoutInflater().inflate(R.layout.home_feed_chips,null,false);
            chip.setText(tags[i]);
            chip.setId(i);
            mTagsChipGrp.addView(chip);
            // Every chip navigates to the same tag destination and passes no arguments, so which
            // tag was tapped is not carried over.
            chip.setOnClickListener(v -> {
                if (getParentFragment() != null)
                    NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_post_new_to_navigation_tag);
            });
        }
    }

    @Override
    public void onItemClick(Post post, int position) {

    }

    @Override
    public void onProfileImgClick(Post post, int position) {

    }

    @Override
    public void onOptionClick(Post post, int position) {

    }

    @Override
    public void onDownVoteClick(Post post, int position) {

    }

    @Override
    public void onUpVoteClick(Post post, int position) {

    }

    @Override
    public void onCommentClick(Post post, int position) {

    }

    @Override
    public void onShareClick(Post post, int position) {

    }

    @Override
    public void onTagClick(Post post, int position) {

    }

    @Override
    public void onTownClick(Community community) {

    }

    @Override
    public void onHeaderClick() {

    }

    @Override
    public void onCopyClick() {

    }

    @Override
    public void onReportClick() {

    }

    @Override
    public void onTagClick() {

    }

    @Override
    public void onShareToPostClicked(Post post, String shareText) {

    }

    @Override
    public void onShareToChatsClicked(Post post, String shareText) {

    }

    @Override
    public void onAppClicked(String pkgName, String appName, Permalink permalink, String shareTxt, Post post) {

    }

    @Override
    public void onShareSheetCancel() {

    }
}
