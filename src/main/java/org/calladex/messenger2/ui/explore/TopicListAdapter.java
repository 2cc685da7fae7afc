/*
 * Shows communities in a RecyclerView as rows with a name and a circle-cropped picture, and hands
 * the tapped community to a TopicClick callback. The list given at construction can be swapped
 * whole through setCommunities, which redraws every row.
 */
package org.calladex.messenger2.ui.explore;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import org.calladex.messenger2.R;
import org.calladex.messenger2.models.Community;

public class TopicListAdapter extends RecyclerView.Adapter<TopicListAdapter.TopicViewHolder> {

  /**
   * Used both to inflate rows and to start Glide image loads.
   */
  private Context context;
  private List<Community> topics;
  TopicClick topicClick;

  public TopicListAdapter(Context context, List<Community> topics, TopicClick topicClick) {
    this.context = context;
    this.topics = topics;
    this.topicClick = topicClick;
  }

  @NonNull
  @Override
  public TopicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(context).inflate(R.layout.choose_topic_list_item, parent, false);
    return new TopicViewHolder(v);
  }

  @Override
  public void onBindViewHolder(@NonNull TopicViewHolder holder, int position) {
    holder.mTopicTxt.setText(topics.get(position).getName());
    // Glide loads the picture from the community's URI in the background and crops it to a circle
    // before placing it in the row's image view.
    Glide.with(context).load(topics.get(position).getProfilePicUri()).apply(RequestOptions.circleCropTransform()).into(holder.mTopicImage);
    // Tapping anywhere on the row container, not just the text or the image, reports the community
    // at the bound position.
    holder.mTopicItem.setOnClickListener(view -> {
      Log.e("calladex/fhchat", "onClick: " + position);
      topicClick.onTopicClick(topics.get(position));
    });
  }

  @Override
  public int getItemCount() {
    return topics.size();
  }

  public class TopicViewHolder extends RecyclerView.ViewHolder {
    private ImageView mTopicImage;
    private TextView mTopicTxt;
    private ConstraintLayout mTopicItem;

    TopicViewHolder(@NonNull View itemView) {
      super(itemView);
      mTopicImage = itemView.findViewById(R.id.choose_topic_image);
      mTopicTxt = itemView.findViewById(R.id.choose_topic_text);
      mTopicItem = itemView.findViewById(R.id.topic_item_container);
    }
  }

  /**
   * Replaces the list reference instead of copying into it, then notifyDataSetChanged rebinds all
   * visible rows because no finer-grained change is reported.
   */
  public void setCommunities(List<Community> communities) {
    this.topics = communities;
    this.notifyDataSetChanged();
  }

  /**
   * Package-private callback fired with the community of the tapped row.
   */
  interface TopicClick {

    void onTopicClick(Community community);
  }
}
