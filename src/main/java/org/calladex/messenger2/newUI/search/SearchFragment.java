/*
 * Shows a search screen that pages through a combined result feed of tags, communities and posts
 * fetched from the socket server, and lets the user act on each post. A query enters through the
 * view model's search query LiveData; its observer resets paging and calls getFeed, which turns
 * each reply into SearchItem rows. Those rows go to the view model and are also kept in
 * searchItemList for audio seek updates. Scrolling to the end raises currentPage and fetches again
 * until a page yields no rows. Like, dislike, delete and report calls reach the server first and
 * update the view model only after it confirms. Sharing fetches a permalink, opens a share sheet,
 * then sends the chosen app's text, image or video, with videos downloaded by DownloadTask first.
 */
package org.calladex.messenger2.newUI.search;

import static android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.MediaObject;
import org.calladex.messenger2.models.Permalink;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.models.PostReaction;
import org.calladex.messenger2.models.Search;
import org.calladex.messenger2.models.SearchItem;
import org.calladex.messenger2.models.Tag;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.newUI.PostOptionBottomSheet;
import org.calladex.messenger2.newUI.listeners.SearchItemClickListener2;
import org.calladex.messenger2.newUI.modals.TagItem;
import org.calladex.messenger2.repository.SearchRepository;
import org.calladex.messenger2.ui.CustomShareSheetFragment;
import org.calladex.messenger2.ui.OnShareSheetClickListener;
import org.calladex.messenger2.ui.SearchItemClickListener;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.AudioStatus;
import org.calladex.messenger2.utils.JSONUtils;
import org.calladex.messenger2.utils.MediaPlayerUtils;
import org.calladex.messenger2.utils.NestedScrollLoadMoreListener;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for the audio player, the share sheet and both item-click
 * interfaces, so every row, sheet and player callback lands in a method of this class. Paging
 * state (query, currentPage, isScrollLoading, isLastPage) is shared between the query observer,
 * the scroll listener and getFeed's callbacks. customShareSheetFragment must be assigned before
 * any share handler runs, because each handler dismisses it.
 */
public class SearchFragment extends Fragment implements MediaPlayerUtils.Listener, OnShareSheetClickListener, SearchItemClickListener, SearchItemClickListener2 {
  /**
   * Bundle key under which the result list's LinearLayoutManager state is written in
   * onSaveInstanceState and read back in onViewStateRestored.
   */
  public static final String LIST_STATE_KEY = "home_feed_rv";
  public static final String CURRENT_PAGE_KEY = "current_page";
  /**
   * Maps a post id to that post's audio playback status. The audio status observer replaces it on
   * every emission, onAudioUpdate reads it by post id, and onAudioComplete clears it.
   */
  public HashMap<String, AudioStatus> audioStatusList;
  /**
   * Holds the most recent video download. Each share handler that downloads a video replaces it,
   * so the video progress dialog's cancel listener always cancels the latest one.
   */
  DownloadTask downloadTask;
  private SearchViewModel searchViewModel;
  /**
   * Query behind the current result set; "" means no query, which shows recent searches. getFeed
   * snapshots it so that a reply arriving after it has changed is ignored.
   */
  private String query = "";
  private RecyclerView recyclerView;
  private SearchRecyclerAdapter adapter;
  private RecyclerView recentRecyclerView;
  private TextView recentText;
  private NestedScrollView nestedScrollView;
  /**
   * Page number sent to suggestGlobal, starting at 1. Page 1 replaces every row and later pages
   * append. It is reset to 1 on each query change.
   */
  private int currentPage = 1;
  /**
   * Page size sent with every suggestGlobal request.
   */
  private int limit = Constants.PAGING_LIMIT;
  /**
   * True while a page-1 or scroll-triggered request is outstanding. The scroll listener reads it
   * through isLoading, so it does not request another page while one is in flight.
   */
  private boolean isScrollLoading = false;
  /**
   * Becomes true once a page produces no rows and is reset on each new query. It is reported to
   * the scroll listener through isLastPage to stop paging.
   */
  private boolean isLastPage = false;
  /**
   * Share sheet that is currently open. openShareSheet assigns it, and every share handler
   * dismisses it after starting, or failing to start, the target app.
   */
  private CustomShareSheetFragment customShareSheetFragment;
  /**
   * Every row fetched for the current query across all pages, in the same order the rows are
   * passed to the view model. It is cleared when page 1 arrives. onAudioUpdate uses its indexes as
   * adapter positions, and onAudioComplete rebuilds the audio statuses from it.
   */
  private List<SearchItem> searchItemList = new ArrayList<>();
  private SocketConnection socketConnection;
  private TextInputEditText searchEditTxt;
  private TextInputLayout searchTextInputLayout;
  private LinearLayoutManager linearLayoutManager;
  private ImageView mBackBtn;
  private TextView mLoadingContainer;
  /**
   * Saved layout manager state for the result list. onAudioComplete reapplies it so the list
   * returns to the same place after the statuses are rebuilt.
   */
  private Parcelable state;
  private SearchRepository searchRepository;
  private SearchRecentAdapter searchRecentAdapter;
  /**
   * Progress dialog for DownloadTask, built in init. It can be cancelled, and cancelling it
   * cancels downloadTask.
   */
  private ProgressDialog mVideoDownloadProgress;
  /**
   * Progress dialog shown while Glide fetches a photo and it is written to a local file before
   * sharing. It stays indeterminate and shows no number or percentage.
   */
  private ProgressDialog mImageDownloadProgress;
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The activity is cast to MainActivity here and in several other methods, so this fragment
    // only works when MainActivity hosts it.
    if(getActivity()!=null)
      ((MainActivity)getActivity()).hideBottomBar();
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // linearLayoutManager is only built in onCreateView, so a save that happens before the view
    // exists stores no list state.
    if(linearLayoutManager!=null){
      state = linearLayoutManager.onSaveInstanceState();
      outState.putParcelable(LIST_STATE_KEY,state);
    }

  }

  @Override
  public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    // On a fresh start the bundle is null, and state keeps whatever value it already had.
    if(savedInstanceState!=null){
      state = savedInstanceState.getParcelable(LIST_STATE_KEY);
    }
  }

  @Override
  public void onAttach(@NonNull Context requireContext) {
    super.onAttach(requireContext);
    // Fetches the SocketConnection that every request in this fragment uses. Doing it on attach
    // means it exists before onCreateView triggers the first getFeed.
    socketConnection = SocketConnection.getInstance();
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view model is scoped to this fragment, so its LiveData outlives the view and survives
    // recreation of the view.
    searchViewModel =
            new ViewModelProvider(this).get(SearchViewModel.class);
    View root = inflater.inflate(R.layout.fragment_search, container, false);
    // The back callback is bound to the view lifecycle owner, so it is removed when the view is
    // destroyed and later back presses go elsewhere.
    if(getActivity()!=null)
      getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
          ((MainActivity)getActivity()).navController.popBackStack();
        }
      });
    // init must run first. It binds every view and creates searchRepository, which
    // updateRecentSearches, the observers and the search action below all use.
    init(root);
    // The repository observer registered here only receives data once the view lifecycle is
    // started, and by then searchRecentAdapter has been created further down.
    updateRecentSearches();
    //recyclerview adapter
    adapter = new SearchRecyclerAdapter(searchItemList, ((MyApplication) getActivity().getApplication()).getUser_2(), getActivity(), getContext(),this, this);
    linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
    recyclerView.setLayoutManager(linearLayoutManager);
    DividerItemDecoration verticalDecoration = new DividerItemDecoration(recyclerView.getContext(),
            linearLayoutManager.getOrientation());
    recyclerView.addItemDecoration(verticalDecoration);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setAdapter(adapter);

    // Paging follows the NestedScrollView that wraps the result list. Only loadMoreItems,
    // isLastPage and isLoading carry behaviour; the scroll-direction hooks are empty.
    nestedScrollView.setOnScrollChangeListener(new NestedScrollLoadMoreListener() {

      @Override
      public void onScrollUp() {
      }

      @Override
      public void OnScrollDown() {
      }

      @Override
      protected void loadMoreItems() {
        // isScrollLoading is raised before the request, so isLoading reports true until a getFeed
        // callback clears it. Example: during page 2 this call raises currentPage to 3 and sends
        // suggestGlobal for page 3.
        isScrollLoading = true;
        currentPage = currentPage + 1;
        getFeed();
      }

      @Override
      public boolean isLastPage() {
        return isLastPage;
      }

      @Override
      public boolean isLoading() {
        return isScrollLoading;
      }
    });
    // The recent-search list starts empty; the repository observer from updateRecentSearches fills
    // it.
    searchRecentAdapter = new SearchRecentAdapter(new Vector<Search>(),this);
    LinearLayoutManager searchRecentLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
    recentRecyclerView.setLayoutManager(searchRecentLayoutManager);
    recentRecyclerView.setItemAnimator(new DefaultItemAnimator());
    recentRecyclerView.setAdapter(searchRecentAdapter);
    // On page-1 loads the result list is swapped for the loading text. getFeed only sets loading
    // to true for page 1, so the list stays visible while later pages load.
    searchViewModel.getLoading().observe(getViewLifecycleOwner(), isLoading -> {
      if(isLoading){
        mLoadingContainer.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
      }else{
        mLoadingContainer.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
      }

    });
    searchViewModel.getItems().observe(getViewLifecycleOwner(), items -> {
      // Each delivery of results hides the keyboard, including the empty list pushed while page 1
      // is being rebuilt.
      if(getActivity()!=null)
        MainActivity.KeyBoard.hideForced(getActivity());
      if(items!=null){
        Log.e("app/chat", "onCreateView: current page in observer " + currentPage + " size " + items.size() + " original size " );
        adapter.setItems(items);
      }
    });
    // Keeps the fragment's own reference to the map, so onAudioUpdate can look up statuses by post
    // id without reading the LiveData.
    searchViewModel.getAudioStatus().observe(getViewLifecycleOwner(), audioStatus -> {
      this.audioStatusList = audioStatus;
      adapter.setAudioStatus(audioStatus);
    });
    // Single entry point for a new query: the search key, the clear icon, recent-search taps and
    // onResume all call setSearchQuery. This observer resets paging before fetching. Example:
    // submitting "cats" sets query to "cats", currentPage to 1 and isLastPage to false, hides
    // recent searches and requests page 1.
    searchViewModel.getSearchQuery().observe(getViewLifecycleOwner(), search -> {
      currentPage=1;
      isLastPage=false;
      if(!TextUtils.isEmpty(search)){
        this.query = search;
        // Writing the text back keeps the field in step when the query came from a recent-search
        // tap rather than from typing.
        searchEditTxt.setText(search);
        hideRecent();
      }else{
        this.query = "";
        // An empty query still triggers a fetch below, with "" sent as the query.
        showRecent();
      }

      getFeed();
    });
    // The clear icon empties both the field and the query, which through the observer above shows
    // recent searches and fetches page 1 again.
    searchTextInputLayout.setEndIconOnClickListener(v -> {
      this.query = "";
      searchEditTxt.setText("");
      MainActivity.KeyBoard.hideForced(getActivity());
      searchViewModel.setSearchQuery(query);
    });
    searchViewModel.getUserReactions().observe(getViewLifecycleOwner(),map->{
      adapter.setUserReactions(map);
    });
    // Only the keyboard's search action is handled. Returning true consumes it, and any other
    // action returns false and keeps its default handling.
    searchEditTxt.setOnEditorActionListener((v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          if(getActivity()!=null){
            MainActivity.KeyBoard.hideForced(getActivity());
            if(!TextUtils.isEmpty(searchEditTxt.getText().toString())){
              searchViewModel.setSearchQuery(searchEditTxt.getText().toString());
              // Only non-empty submissions are stored as recent searches; an empty submit just
              // returns to the no-query state.
              Search search = new Search(searchEditTxt.getText().toString());
              searchRepository.insertSearchQuery(search);
            }else{
              searchViewModel.setSearchQuery("");
            }
          }
          return true;
        }
      return false;
    });
    updateRecentSearches();
    // Fetches page 1 for the query held when the view is created, which is "" unless it was set
    // earlier.
    getFeed();
    return root;
  }

  /**
   * Asks the server to create a tag named q and, once the server confirms, opens the tag screen
   * with the tag parsed from the reply. An empty q sends no request and only shows the error
   * toast.
   */
  private void createNewTag(String q) {
    if(!TextUtils.isEmpty(q)){
      socketConnection.createTag(q, new SocketResponseHandler(getActivity()) {
        @Override
        public void onFailed() {
          super.onFailed();
          AppUtils.showToast(getContext(),"Something went wrong. Try again",false);
        }

        @Override
        public void onSuccess() {
          super.onSuccess();
          try {
            JSONObject res = getResponse();
            Tag tag = JSONUtils.parseTag(res.getJSONObject("tag"));
           // Navigation goes through the parent fragment's NavController. Without a parent
           // fragment the tag is still created, but no screen opens.
           if(getParentFragment()!=null){
             Bundle bundle = new Bundle();
             bundle.putSerializable("tag",tag);
             NavHostFragment.findNavController(getParentFragment()).navigate(R.id.navigation_tag,bundle);
           }
          } catch (JSONException e) {
            // A reply without a parseable "tag" object is only logged, and the user stays on the
            // search screen.
            e.printStackTrace();
          }
        }
      });
    }else{
      AppUtils.showToast(getContext(),"Something went wrong. Try again",false);
    }
  }

  /**
   * Hides both the recent-search list and its heading. The query observer calls it whenever the
   * query is non-empty.
   */
  private void hideRecent() {
    recentRecyclerView.setVisibility(View.GONE);
    recentText.setVisibility(View.GONE);
  }
  public void showRecent(){
    recentRecyclerView.setVisibility(View.VISIBLE);
    recentText.setVisibility(View.VISIBLE);
  }
  /**
   * Registers an observer on the stored searches. A non-empty list only replaces the adapter's
   * contents and leaves visibility to showRecent and hideRecent. A null or empty list hides the
   * whole recent section.
   */
  private void updateRecentSearches() {
    searchRepository.getSearch().observe(getViewLifecycleOwner(),list->{
      if(list!=null && list.size()>0){
        for(Search s: list)
          Log.e("app/chat", "updateRecentSearches: "+s.getSearchString() );
        searchRecentAdapter.setSearchList(list);
      }else{
        recentRecyclerView.setVisibility(View.GONE);
        recentText.setVisibility(View.GONE);
      }
    });
  }

  @Override
  public void onResume() {
    // Resetting the query on every resume means returning to this screen, for example back from a
    // post, goes through the query observer. That shows recent searches and reloads the no-query
    // feed from page 1.
    super.onResume();
    //clear the search query when resuming
    searchViewModel.setSearchQuery("");
  }

  /**
   * Requests page currentPage for query and turns the reply into SearchItem rows. The reply must
   * hold posts, communities, people, tags and userReactions arrays. On page 1 a tag row, or a
   * create-tag row when no tag matches, and an optional community row sit above the posts; later
   * pages contain posts only. Page 1 replaces the view model's items, audio statuses and
   * reactions, and later pages append to them.
   */
  public void getFeed() {
    if (getActivity() != null) {
      // The loading flag is set on the UI thread. Only page 1 shows the loading text, and it also
      // raises isScrollLoading so scrolling cannot ask for page 2 while page 1 is outstanding.
      getActivity().runOnUiThread(() -> {
//        places loading animation/spinner
        if (currentPage == 1) {
          searchViewModel.setLoading(true);
          isScrollLoading = true;
        }
      });
    }
    // Both callbacks clear isScrollLoading, so the scroll listener can ask again after a failure
    // or a parse error. isLastPage is left unchanged on failure. A reply that arrives after the
    // query or page has changed is dropped.
    final String requestQuery = query;
    final int requestPage = currentPage;
    socketConnection.suggestGlobal(query, currentPage, limit, new SocketResponseHandler(getActivity()) {
      @Override
      public void onFailed() {
        super.onFailed();
        isScrollLoading = false;
        searchViewModel.setLoading(false);
      }

      @Override
      public void onSuccess() {
        super.onSuccess();
        if (!TextUtils.equals(requestQuery, query) || requestPage != currentPage) return;
        isScrollLoading = false;
        try {
          JSONObject response = getResponse();
          // If any of the five arrays is missing, a JSONException goes to the catch below, so a
          // partial reply adds no rows.
          List<Post> posts = JSONUtils.parsePosts(response.getJSONArray("posts"));
          List<Community> communities = JSONUtils.parseCommunities(response.getJSONArray("communities"));
          List users = JSONUtils.parseUsers(response.getJSONArray("people"));
          List<Tag> tags = JSONUtils.parseTags(response.getJSONArray("tags"));
          HashMap<String, HashMap<String, PostReaction>> userReactions = JSONUtils.parsePostReactions(response.getJSONArray("userReactions"));
          int postSize = posts.size();
          int communitiesSize = communities.size();
          int usersSize = users.size();
          int tagsSize = tags.size();

          int highestArraySize = Math.max(postSize, communitiesSize);
          highestArraySize = Math.max(highestArraySize,usersSize);
          // Page 1 starts from empty. searchItemList, the adapter and all three view model stores
          // are cleared before the new rows are added, so rows from an earlier query never mix in.
          if (currentPage == 1) {
            searchItemList.clear();
            if (getActivity() != null)
              getActivity().runOnUiThread(() -> adapter.clear());
            searchViewModel.setItems(new Vector<>());
            searchViewModel.setAudioStatus(new Vector<>());
            searchViewModel.setUserReactions(new HashMap<>());
          }
          Log.e("app/chat", "onSuccess: "+highestArraySize+" posts " + postSize + " communities " + communitiesSize+" users "+usersSize + " tags "+tags.size() );
          List<SearchItem> items  = new ArrayList<>();
          // There are three layouts. With no posts, page 1 gets only the tag or create-tag row
          // plus an optional community row. With one post, those rows come before it. With two or
          // more, the loop below places them between posts and a swap fixes the order. Pages after
          // the first hold only posts.
          if(postSize==0){
            if(currentPage==1){
//              Add Tags in a row
              if(tags!=null && !tags.isEmpty()){
                // The tag row carries the whole tag list. The create-tag row carries only the
                // query, which is the name used for a new tag.
                items.add(new SearchItem("tag",null,null,tags,query));
              }else{
                items.add(new SearchItem("createTag",null,null,null,query));
              }
              if(communities!=null && !communities.isEmpty()){
                items.add(new SearchItem("community",null,communities,null,query));
              }
            }
          } else if (postSize == 1) {
            if(currentPage==1){
//              Add Tags in a row
              if(tags!=null && !tags.isEmpty()){
                items.add(new SearchItem("tag",null,null,tags,query));
              }else{
                items.add(new SearchItem("createTag",null,null,null,query));
              }
              if(communities!=null && !communities.isEmpty()){
                items.add(new SearchItem("community",null,communities,null,query));
              }
            }
            // With exactly one post, it follows the tag and community rows. On later pages it is
            // the only row.
            items.add(new SearchItem("post", posts.get(0),null,null,query));
          } else {
            for (int i=0;i<postSize;i++){
              // Example for page 1 with three posts and matching tags and communities: this loop
              // builds [tag, post0, community, post1, post2].
              if(i==0){
                if(currentPage==1){
                if(tags!=null && !tags.isEmpty()){
                  items.add(new SearchItem("tag",null,null,tags,query));
                }else{
                  items.add(new SearchItem("createTag",null,null,null,query));
                }
//              Add Tags in a row

                }
              }
              // The community row is added only while handling the second post, so a page with
              // fewer than two posts never reaches this branch.
              if(i==1){
                if(currentPage==1){
                  if(communities!=null && !communities.isEmpty()){
                    items.add(new SearchItem("community",null,communities,null,query));
                  }
                }
              }
              items.add(new SearchItem("post", posts.get(i),null,null,query));
            }
            //move the communities row right after the tag row
            if(currentPage==1 && ((tags!=null && !tags.isEmpty()) || (communities!=null && !communities.isEmpty()))){
              if(communities!=null && !communities.isEmpty()){
                if (tags.isEmpty()){
                  Collections.swap(items,1,2);
                }else{
                  Collections.swap(items,1,2);
                }
              }
            }
          }
          // searchItemList receives the same rows in the same order as the view model, so its
          // indexes line up with adapter positions.
          searchItemList.addAll(items);
          // Page 1 replaces the view model's lists, because they were just reset above; later
          // pages append their rows, audio statuses and reactions.
          if(currentPage==1){
            searchViewModel.setItems(items);
            searchViewModel.setAudioStatus(items);
            searchViewModel.setUserReactions(userReactions);
          }else{
            searchViewModel.addItems(items);
            searchViewModel.addAudioStatus(items);
            searchViewModel.addUserReactions(userReactions);
          }
          // Page 1 always contains at least the tag or create-tag row, so only a later page with
          // zero posts sets isLastPage. Example: if successive pages return 10, 10, 5 and then 0
          // posts, the fourth reply stops paging.
          if(items.size()==0)
            isLastPage=true;
          searchViewModel.setLoading(false);
        } catch (JSONException e) {
          e.printStackTrace();
          isScrollLoading = false;
          searchViewModel.setLoading(false);
        }
      }
    });
  }



  /**
   * Binds the views, wires the back button and builds the search repository and both progress
   * dialogs. It is called once from onCreateView, before anything reads these fields.
   */
  private void init(View root) {
    nestedScrollView = root.findViewById(R.id.search_nested_scroll_view);
    recyclerView = root.findViewById(R.id.search_feed_rv);
    recentRecyclerView = root.findViewById(R.id.search_recent_rv);
    searchEditTxt = root.findViewById(R.id.home_toolbar_search);
    searchTextInputLayout = root.findViewById(R.id.search_text_input_layout);
    recentText = root.findViewById(R.id.search_recent_txt);
    mBackBtn = root.findViewById(R.id.search_back_btn);
    mLoadingContainer = root.findViewById(R.id.search_loading_container);
    mBackBtn.setOnClickListener(v -> {
      // The toolbar back button uses the parent fragment's NavController, while the system back
      // callback uses MainActivity's navController.
      if(getParentFragment()!=null)
        NavHostFragment.findNavController(getParentFragment()).popBackStack();
    });
    // searchRepository is created only when the fragment is attached to an activity; recent
    // searches and the search action depend on it.
    if(getActivity()!=null)
    searchRepository = new SearchRepository(getActivity().getApplication());

    mVideoDownloadProgress = new ProgressDialog(getContext());
    mVideoDownloadProgress.setMessage("Downloading...");
    // The dialog starts indeterminate. DownloadTask switches it to a 0 to 100 bar once the server
    // reports a content length.
    mVideoDownloadProgress.setIndeterminate(true);
    mVideoDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    mVideoDownloadProgress.setCancelable(true);
    // Cancelling the dialog cancels the running download. A share handler assigns downloadTask
    // before DownloadTask.onPreExecute shows this dialog.
    mVideoDownloadProgress.setOnCancelListener(dialog -> downloadTask.cancel(true));

    mImageDownloadProgress = new ProgressDialog(getContext());
    mImageDownloadProgress.setMessage("Downloading...");
    mImageDownloadProgress.setIndeterminate(true);
    mImageDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    // Clearing the number and percent formats leaves only the message and the bar on the image
    // dialog.
    mImageDownloadProgress.setProgressNumberFormat(null);
    mImageDownloadProgress.setProgressPercentFormat(null);
    mImageDownloadProgress.setCancelable(true);
  }

  @Override
  public void onPostClicked(SearchItem searchItem, int position) {
    Post post = searchItem.getPost();
    //analytics
    Bundle analyticsBundle = new Bundle();
    analyticsBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
    analyticsBundle.putString("postId", post.getId());
    AnalyticsUtils.log("home_feed_post_container_click", analyticsBundle);

    String postId = post.getId();
    // The outer key is the post id and the inner key the reaction type, "like" or "dislike", as
    // added by the send methods and removed by the delete methods.
    HashMap<String, HashMap<String, PostReaction>> userPostReactions = searchViewModel.getUserReactions().getValue();
    Bundle args = new Bundle();
    args.putSerializable("post", post);
    args.putSerializable("userPostReactions", (userPostReactions != null && userPostReactions.containsKey(postId)) ? userPostReactions.get(postId) : new HashMap<String, PostReaction>());
    if(getParentFragment()!=null)
      NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_search_to_navigation_post, args);
  }

  @Override
  public void onLikeClicked(SearchItem searchItem, int position) {
    //like and dislike logic
    Post post = searchItem.getPost();
    String postId = post.getId();
    // Checking if user have already liked or disliked a post, prevent making extra api request

    HashMap<String, HashMap<String, PostReaction>> userPostReactions = searchViewModel.getUserReactions().getValue();
    HashMap<String, PostReaction> postReactions = userPostReactions != null && userPostReactions.containsKey(postId) ? userPostReactions.get(postId) : new HashMap<>();
    boolean alreadyLiked = postReactions.containsKey("like") && postReactions.get("like") != null;
    boolean alreadyDisliked = postReactions.containsKey("dislike") && postReactions.get("dislike") != null;
    //perform post action based upon user already interacted
    Log.e("app/chat", "onLikeClicked: " + alreadyLiked + " alreayd disliked " + alreadyDisliked);

    Bundle bundle = new Bundle();
    bundle.putString("postId", post.getId());
    bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
    if (alreadyDisliked) {
      deleteDislikeAndAddLike(post);
    } else {
      if (alreadyLiked) {
        AnalyticsUtils.log("home_feed_post_unlike_click", bundle);
        deleteLikeReaction(post);
      } else {
        AnalyticsUtils.log("home_feed_post_like_click", bundle);
        sendLikeReaction(post);
      }
    }
  }

  /**
   * Removes the user's dislike on the server. Only after that succeeds does it drop the dislike
   * from the view model and send a like. If the removal fails, the toast shows the exception
   * message and no like is sent, so a like is never sent while the dislike is still recorded.
   */
  private void deleteDislikeAndAddLike(Post post) {

    socketConnection.deletePostReaction(post.getId(), "dislike", new SocketResponseHandler(getActivity()) {
      @Override
      public void onFailed() {
        super.onFailed();
        Log.e("app/chat", "Handle undo dis like post failed");
        AppUtils.showToast(getContext(), getException().getMessage(), false);
      }

      @Override
      public void onSuccess() {
        super.onSuccess();
        searchViewModel.deleteUserReaction(post.getId(), "dislike");
        sendLikeReaction(post);
        Log.e("app/chat", "Handle undo dis like post success");
      }
    });
  }

  @Override
  public void onDislikeClicked(SearchItem searchItem, int position) {
    Post post = searchItem.getPost();
    String postId = post.getId();
    HashMap<String, HashMap<String, PostReaction>> userPostReactions = searchViewModel.getUserReactions().getValue();
    HashMap<String, PostReaction> postReactions = userPostReactions != null && userPostReactions.containsKey(postId) ? userPostReactions.get(postId) : new HashMap<>();
    boolean alreadyLiked = postReactions.containsKey("like") && postReactions.get("like") != null;
    boolean alreadyDisliked = postReactions.containsKey("dislike") && postReactions.get("dislike") != null;
    //perform post action based upon user already interacted
    Log.e("app/chat", "onLikeClicked: " + alreadyLiked + " alreayd disliked " + alreadyDisliked);
    Bundle bundle = new Bundle();
    bundle.putString("postId", post.getId());
    bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
    if (alreadyLiked) {
      deleteLikeAndAddDislike(post);
    } else {
      if (alreadyDisliked) {
        AnalyticsUtils.log("home_feed_post_unlike_click", bundle);
        deleteDisLikeReaction(post);
      } else {
        AnalyticsUtils.log("home_feed_post_like_click", bundle);
        sendDisLikeReaction(post);
      }
    }


  }

  /**
   * Same chain as deleteDislikeAndAddLike with like and dislike swapped; the dislike is sent only
   * after the server confirms the like was removed.
   */
  private void deleteLikeAndAddDislike(Post post) {
    socketConnection.deletePostReaction(post.getId(), "like", new SocketResponseHandler(getActivity()) {
      @Override
      public void onFailed() {
        super.onFailed();
        Log.e("app/chat", "Handle undo like post failed");
        AppUtils.showToast(getContext(), getException().getMessage(), false);
      }

      @Override
      public void onSuccess() {
        super.onSuccess();
        searchViewModel.deleteUserReaction(post.getId(), "like");
        sendDisLikeReaction(post);
        Log.e("app/chat", "Handle undo like post success");
      }
    });
  }

  /**
   * Removes the like on the server, then from the view model. On failure the view model keeps the
   * like and the exception message is shown.
   */
  private void deleteLikeReaction(Post post) {
    socketConnection.deletePostReaction(post.getId(), "like", new SocketResponseHandler(getActivity()) {
      @Override
      public void onFailed() {
        super.onFailed();
        Log.e("app/chat", "Handle undo like post failed");
        AppUtils.showToast(getContext(), getException().getMessage(), false);
      }

      @Override
      public void onSuccess() {
        super.onSuccess();
        searchViewModel.deleteUserReaction(post.getId(), "like");
        Log.e("app/chat", "Handle undo like post success");
      }
    });
  }

  /**
   * Removes the dislike on the server, then from the view model. On failure the view model keeps
   * the dislike.
   */
  private void deleteDisLikeReaction(Post post) {
    socketConnection.deletePostReaction(post.getId(), "dislike", new SocketResponseHandler(getActivity()) {
      @Override
      public void onFailed() {
        super.onFailed();
        Log.e("app/chat", "Handle undo dis like post failed");
        AppUtils.showToast(getContext(), getException().getMessage(), false);
      }

      @Override
      public void onSuccess() {
        super.onSuccess();
        searchViewModel.deleteUserReaction(post.getId(), "dislike");
        Log.e("app/chat", "Handle undo dis like post success");
      }
    });
  }

  /**
   * Adds a like on the server and stores the reply's "reaction" object under the post id. A reply
   * without a parseable reaction leaves the view model unchanged.
   */
  private void sendLikeReaction(Post post) {
    socketConnection.addPostReaction(post.getId(), "like", new SocketResponseHandler(getActivity()) {
      @Override
      public void onFailed() {
        super.onFailed();
        Log.e("app/chat", "Handle like post failed");
        AppUtils.showToast(getContext(), getException().getMessage(), false);
      }

      @Override
      public void onSuccess() {
        super.onSuccess();
        JSONObject res = getResponse();
        try {
          PostReaction postReaction = JSONUtils.parsePostReaction(res.getJSONObject("reaction"));
          searchViewModel.addUserReaction(post.getId(), postReaction);
        } catch (JSONException e) {

        }
        Log.e("app/chat", "Handle like post success");
      }
    });
  }

  /**
   * Adds a dislike on the server and stores the returned reaction the same way as
   * sendLikeReaction.
   */
  private void sendDisLikeReaction(Post post) {
    socketConnection.addPostReaction(post.getId(), "dislike", new SocketResponseHandler(getActivity()) {
      @Override
      public void onFailed() {
        super.onFailed();
        Log.e("app/chat", "Handle dislike post failed");
        AppUtils.showToast(getContext(), getException().getMessage(), false);
      }

      @Override
      public void onSuccess() {
        super.onSuccess();
        JSONObject res = getResponse();
        try {
          PostReaction postReaction = JSONUtils.parsePostReaction(res.getJSONObject("reaction"));
          searchViewModel.addUserReaction(post.getId(), postReaction);
        } catch (JSONException e) {

        }
        Log.e("app/chat", "Handle dislike post success");
      }
    });
  }


  @Override
  public void onCommentClicked(SearchItem searchItem, int position) {
    Post post = searchItem.getPost();
    Bundle bundle = new Bundle();
    bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
    bundle.putString("postId", post.getId());
    AnalyticsUtils.log("home_feed_post_comment_click", bundle);
    String postId = post.getId();
    HashMap<String, HashMap<String, PostReaction>> userPostReactions = searchViewModel.getUserReactions().getValue();

    Bundle args = new Bundle();
    args.putSerializable("community", post.getCommunity());
    args.putSerializable("post", post);
    args.putSerializable("autoFocus", true);
    args.putSerializable("userPostReactions", (userPostReactions != null && userPostReactions.containsKey(postId)) ? userPostReactions.get(postId) : new HashMap<String, PostReaction>());

    // This navigation finds the NavController from this fragment's view rather than from the
    // parent fragment, so getView must be non-null here.
    Navigation.findNavController(getView()).navigate(R.id.action_navigation_search_to_navigation_post, args);
  }

  @Override
  public void onShareClicked(SearchItem searchItem, int position) {
    Post post = searchItem.getPost();
    Bundle bundle = new Bundle();
    bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
    bundle.putString("postId", post.getId());
    AnalyticsUtils.log("home_feed_post_share_click", bundle);
//    fetch link from server
    socketConnection.sharePost(post.getId(), new SocketResponseHandler(getActivity()) {
      @Override
      public void onFailed() {
        super.onFailed();
        Log.e("app/chat", "Handle get_post_permalink failed");
        AppUtils.showToast(getContext(), getException().getMessage(), false);
      }

      @Override
      public void onSuccess() {
        super.onSuccess();
        JSONObject res = getResponse();
        Log.e("app/chat", "onSuccess: " + res);
        try {
          Permalink permalink = JSONUtils.parsePermalink(res.getJSONObject("permalink"));
          String sharerTxt = JSONUtils.getStringFromJSON(res, "sharerText", "");
          openShareSheet(permalink, sharerTxt, post);
          // The local share count rises only after a permalink was parsed and the sheet opened,
          // whether or not the user then picks an app.
          post.incrementReactionCount("share");
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Keeps the sheet in customShareSheetFragment so that onAppClicked's handlers and
   * onShareSheetCancel can dismiss it. It is shown with the child fragment manager, so it belongs
   * to this fragment.
   */
  private void openShareSheet(Permalink permalink, String sharerTxt, Post post) {
    customShareSheetFragment = new CustomShareSheetFragment(this, permalink, sharerTxt, post);
    customShareSheetFragment.show(getChildFragmentManager(), customShareSheetFragment.getTag());
  }

  @Override
  public void onOptionsClicked(SearchItem searchItem, int position) {
    Post post = searchItem.getPost();
    Bundle bundle = new Bundle();
    bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
    bundle.putString("postId", post.getId());
    AnalyticsUtils.log("home_feed_post_options_click", bundle);
    Log.e("app/chat", "Handle click on options button post, ID: " + post.getId());
    PostOptionBottomSheet postOptionBottomSheet = new PostOptionBottomSheet(searchItem, null, null, ((MyApplication) getActivity().getApplication()).getUser_2(), null, this);
    postOptionBottomSheet.show(getChildFragmentManager(), postOptionBottomSheet.getTag());
  }

  @Override
  public void onCopyTextClicked(Post post) {
    Bundle bundle = new Bundle();
    bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
    bundle.putString("postId", post.getId());
    AnalyticsUtils.log("home_feed_post_copy_text_click", bundle);
    AppUtils.saveToClipboard(getContext(), "Post Text", post.getPostText());
    AppUtils.showToast(getContext(), "Copied", false);
  }

  @Override
  public void onDeleteClicked(SearchItem searchItem, Post post) {
    Post p = searchItem.getPost();
    Bundle bundle = new Bundle();
    bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
    bundle.putString("postId", p.getId());
    AnalyticsUtils.log("home_feed_post_delete_click", bundle);
    new AlertDialog.Builder(getActivity())
            .setTitle("Confirm Post Deletion")
            .setMessage("This post will be permanently inaccessible once it is deleted. Do you really want to proceed?")
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
              sendDeletePost(searchItem, p);
            })
            .setNegativeButton(android.R.string.no, null).show();


  }

  /**
   * Deletes the post on the server and removes the row from the view model only after success. On
   * failure the row stays and the exception message is shown.
   */
  private void sendDeletePost(SearchItem searchItem, Post p) {
    Bundle bundle = new Bundle();
    bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
    bundle.putString("postId", p.getId());
    AnalyticsUtils.log("home_feed_post_delete_confirm", bundle);
    socketConnection.deletePost(p.getId(), new SocketResponseHandler(getActivity()) {
      @Override
      public void onFailed() {
        super.onFailed();
        Log.e("app/chat", "Handle delete post failed");
        AppUtils.showToast(getContext(), getException().getMessage(), false);

      }

      @Override
      public void onSuccess() {
        super.onSuccess();
        searchViewModel.deletePost(searchItem);
        Log.e("app/chat", "Handle delete post success");
        AppUtils.showToast(getContext(), "Post deleted successfully", false);
      }
    });

  }


  @Override
  public void onReportClicked(Post post) {
    Bundle bundle = new Bundle();
    bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
    bundle.putString("postId", post.getId());
    AnalyticsUtils.log("home_feed_post_report_click", bundle);
    Log.e("app/chat", "Handle click on report button post, ID: " + post.getId());
    new AlertDialog.Builder(getActivity())
            .setTitle("Report Post")
            .setMessage("This post will be reported to the administrators for review.\n\nThe post will still be visible to you and other members until it is reviewed.\n\nDo you really want to proceed?")
            .setIcon(android.R.drawable.ic_dialog_info)
            .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
              sendReportPost(post);
            })
            .setNegativeButton(android.R.string.no, null).show();
  }

  /**
   * Reports the post. The list is left unchanged, and success only shows an acknowledgement
   * dialog.
   */
  private void sendReportPost(Post p) {
    Bundle bundle = new Bundle();
    bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
    bundle.putString("postId", p.getId());
    AnalyticsUtils.log("home_feed_post_report_confirm", bundle);
    socketConnection.reportPost(p.getId(), new SocketResponseHandler(getActivity()) {
      @Override
      public void onFailed() {
        super.onFailed();
        Log.e("app/chat", "Handle report post failed");
        AppUtils.showToast(getContext(), getException().getMessage(), false);

      }

      @Override
      public void onSuccess() {
        super.onSuccess();
        Log.e("app/chat", "Handle report post success");
        new AlertDialog.Builder(getActivity())
                .setTitle("Success")
                .setMessage("We have forwarded your report to the administrators for review.")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setNegativeButton(android.R.string.ok, null).show();
      }
    });
  }

  @Override
  public void onProfileClicked(SearchItem searchItem, int position) {
    Post post = searchItem.getPost();
    Bundle bundle = new Bundle();
    bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
    bundle.putString("postId", post.getId());
    AnalyticsUtils.log("home_feed_post_user_avatar_click", bundle);
    Bundle args = new Bundle();
    args.putSerializable("user", post.getUser());
    if (!post.getUser().getId().equals(((MyApplication) getActivity().getApplication()).getUser_2().getId()))
      Navigation.findNavController(getView()).navigate(R.id.action_navigation_search_to_profileFragment, args);

  }

  /**
   * Below Android 10, downloads need WRITE_EXTERNAL_STORAGE. Without it, the rationale dialog is
   * shown when the system asks for one; otherwise the permission is requested with code 101, which
   * onRequestPermissionsResult matches.
   */
  @Override
  public void onDocumentClicked(SearchItem searchItem, int position) {
    Post post = searchItem.getPost();
    //download the document to local storage
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(getContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      Log.d("app/chat", "checkStoragePermission: we have required permissions");
      // The download uses the media object's link and saves under its original file name.
      MediaObject mediaObject = post.getMediaObject();
      String mediaLink = mediaObject.getMediaLink();
      String originalFileName = mediaObject.getOriginalFileName();
      AppUtils.showToast(getContext(), "Download started...", false);
      AppUtils.downloadFile(getContext(), originalFileName, mediaLink);

    } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      showPermissionRationaleDialog();
    } else {
      // Request permission
      requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.STORAGE_PERMISSION_REQUEST_CODE);
    }
  }

  /**
   * "Yes" opens this app's details page in system settings, addressed by a package URI built from
   * the package name, where the storage permission can be turned on. "Cancel" only closes the
   * dialog.
   */
  private void showPermissionRationaleDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
            .setTitle("Permission Required")
            .setMessage("Give permission to access media");
    builder.setPositiveButton("Yes", (dialog, which) -> {
      Log.d("app/chat", "showPermissionRationaleDialog: YES Click");
      Intent intent = new Intent();
      intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
      intent.setData(uri);
      startActivity(intent);
    });
    builder.setNegativeButton("Cancel", (dialog, which) -> {
      // Dismiss dialog
      dialog.dismiss();
    });
    builder.show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == Constants.STORAGE_PERMISSION_REQUEST_CODE) {
      // An empty grantResults array, as delivered when the request is interrupted, is treated as a
      // denial.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        AppUtils.showToast(getContext(), "Click again to download", false);
      } else {
        Bundle bundle = new Bundle();
        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        AnalyticsUtils.log("home_feed_download_storage_permission_denied", bundle);
      }
    }
  }

  @Override
  public void onMediaImageClicked(SearchItem searchItem, int position) {
    Post post = searchItem.getPost();
    MediaObject mediaObject = post.getMediaObject();
    if (mediaObject != null) {
      String imageId = mediaObject.getId();
      String url = mediaObject.getMediaLink(imageId);
      showPopup(getActivity(), url);
    }
  }

  @Override
  public void onPostLinkClicked(SearchItem searchItem, int position) {
    Post post = searchItem.getPost();
    MediaObject mediaObject = post.getMediaObject();
    //fetch id of youtube vide from link url
    if (mediaObject != null && mediaObject.getMediaType().equals("link")) {
      final String youTubeId = AppUtils.getIdFromYTLink(mediaObject.getMediaLink(mediaObject.getLink()));
      // if no video id found open default app who can handle url
      if (youTubeId.contains("error")) {
        final String url = mediaObject.getLink();
        Log.d("app/chat", "onClick: " + url);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        getActivity().startActivity(intent);
      }
    }
  }

  @Override
  public void onVideoZoomClicked(SearchItem searchItem, int position) {
    Post post = searchItem.getPost();

    Bundle bundle = new Bundle();
    bundle.putSerializable("mediaObject", post.getMediaObject());
    bundle.putString("fromWhere", "");
    if(getParentFragment()!=null)
      NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_search_to_navigation_video_player, bundle);
  }

  @Override
  public void onCommunityClicked(Community community) {
    Bundle bundle = new Bundle();
    bundle.putSerializable("community", community);
    bundle.putSerializable("userCommunity", null);
    if(getParentFragment()!=null)
      NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_search_to_navigation_town_landing, bundle);
  }

  @Override
  public void onTagClicked(SearchItem searchItem, Tag tag, int position) {
    if(getParentFragment()!=null){
      Bundle bundle = new Bundle();
      bundle.putSerializable("tag",tag);
      NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_search_to_tagFragment,bundle);
    }
  }

  @Override
  public void onChipClicked(Tag tag) {
    if(getParentFragment()!=null){
      Bundle bundle = new Bundle();
      bundle.putSerializable("tag",tag);
      NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_search_to_tagFragment,bundle);
    }
  }

  @Override
  public void onAudioComplete() {
    audioStatusList.clear();
    searchViewModel.setAudioStatus(searchItemList);
    // state exists only after a save or a restore; without one the list position is left as it is.
    if (state != null)
      linearLayoutManager.onRestoreInstanceState(state);
  }

  /**
   * Finds the first post whose audio is PLAYING and moves that row's seek bar to currentPosition,
   * with the maximum set to the track's total duration. The list has no header row, so the holder
   * is looked up at the item index; -1 means nothing is playing.
   */
  @Override
  public void onAudioUpdate(int currentPosition) {
    int playingAudioPostPosition = -1;
    int totalDuration = 0;
    String postId;
    for (int i = 0; i < searchItemList.size(); i++) {
      if (searchItemList.get(i).getPost() == null) continue; // tag and town rows
      postId = searchItemList.get(i).getPost().getId();
      // Statuses are looked up by post id, and the loop stops at the first row whose state equals
      // PLAYING's ordinal. Example: rows [tag, community, postA, postB] with postB playing give
      // position 3.
      AudioStatus audioStatus = audioStatusList.get(postId);
      if (audioStatus.getAudioState() == AudioStatus.AUDIO_STATE.PLAYING.ordinal()) {
        playingAudioPostPosition = i;
        totalDuration = audioStatus.getTotalDuration();
        break;
      } else {
        playingAudioPostPosition = -1;
      }
    }
    if (playingAudioPostPosition != -1) {
      // findViewHolderForAdapterPosition returns null for rows that are not laid out, and
      // instanceof is false for null. So an off-screen row, or one with a different holder type,
      // only produces the log line.
      if (recyclerView.findViewHolderForAdapterPosition(playingAudioPostPosition) instanceof SearchRecyclerAdapter.AudioFeedViewHolder) {
        SearchRecyclerAdapter.AudioFeedViewHolder holder = (SearchRecyclerAdapter.AudioFeedViewHolder) recyclerView.findViewHolderForAdapterPosition(playingAudioPostPosition);
        if (holder != null) {
          holder.mAudioSeek.setMax(totalDuration);
          // Arrow keys move the seek bar by 1000 units per step.
          holder.mAudioSeek.setKeyProgressIncrement(1000);
          holder.mAudioSeek.setProgress(currentPosition);
        }
      } else {
        Log.d("app/chat", "onAudioUpdate: no adapter found");
      }
    }
  }

  /**
   * Shows the image full screen in a focusable popup. The preview layout is inflated against the
   * activity's image_preview container, Glide loads the URL into a zoomable PhotoView, and the
   * close button dismisses the popup.
   */
  private void showPopup(final Activity context, String imageUrl) {
    LinearLayout viewGroup = context.findViewById(R.id.image_preview);
    LayoutInflater layoutInflater
            = (LayoutInflater) getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View layout = layoutInflater.inflate(R.layout.popup_image_preview_custom_layout, viewGroup);
    PhotoView photoView = layout.findViewById(R.id.item_image_preview_view);
    Glide.with(getContext()).load(imageUrl).into(photoView);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

    // Creating the PopupWindow
    final PopupWindow popup = new PopupWindow(
            layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
    // A PopupWindow needs a background drawable to dismiss on outside touches on older platforms,
    // hence the empty BitmapDrawable.
    popup.setBackgroundDrawable(new BitmapDrawable());
    popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
    ImageButton closeButton = layout.findViewById(R.id.item_image_preview_close_btn);
    closeButton.setOnClickListener(v -> popup.dismiss());
  }

  @Override
  public void onAppClicked(String packageName, String name, Permalink permalink, String sharerText, Post post) {

    // Example: a post whose media type is "document" has withMedia false and is shared as its text
    // plus the sharer text.
    boolean withMedia = post.getMediaObject() != null && (post.getMediaObject().getMediaType().equals("photo") || post.getMediaObject().getMediaType().equals("video"));
    switch (name) {
      case "WhatsApp":
        if (!withMedia)
          HandleWhatsappTextPost(packageName, post, sharerText);
        else
          HandleWhatsappMediaPost(packageName, post, sharerText);
        break;

      case "Telegram":
        if (!withMedia)
          HandleTgTextPost(packageName, post, permalink, sharerText);
        else
          HandleTgMediaPost(packageName, post, sharerText);
        break;
      case "Twitter":
        if (!withMedia)
          handleTwitterTxtPost(packageName, post, sharerText);
        else
          handleTwitterMediaPost(packageName, post, sharerText);

        break;
      case "LinkedIn":
        if (!withMedia)
          handleLinkedInTxtPost(packageName, post, permalink, sharerText);
        else
          handleLinkedInMediaPost(packageName, post, sharerText);

        break;
      // The "Pinterest" case shares posts with photo media or no media at all. Any other media
      // type, including video, only gets a toast.
      case "Pinterest":
        if (post.getMediaObject() != null) {
          if (post.getMediaObject().getMediaType().equals("photo"))
            handlePinterestPost(post, permalink, sharerText);
          else
            AppUtils.showToast(getContext(), "Only image can be shared", false);
        } else
          handlePinterestPost(post, permalink, sharerText);
        break;
      case "Facebook":
        if (!withMedia)
          handleFbTxtPost(packageName, post, permalink, sharerText);
        else
          handleFbMediaPost(packageName, post, sharerText);

        break;
      case "Instagram":
        if (!withMedia)
          handleInstaTextPost(packageName, post, sharerText);
        else
          handleInstaMediaPost(packageName, post, sharerText);

        break;
      // "More" and every unmatched name share through the system chooser without a target package.
      case "More":
      default:
        if (!withMedia)
          handleMoreTxtPost(post, sharerText);
        else
          handleMoreMediaPost(post, sharerText);
        break;
    }
  }

  /**
   * Text pattern shared by the per-app text handlers. It sends ACTION_SEND aimed at packageName.
   * If startActivity throws, for instance because the app is missing, it shows a toast and falls
   * back to the system chooser with the same text. The text is the post text, a blank line, then
   * sharerText.
   */
  private void HandleWhatsappTextPost(String packageName, Post post, String sharerText) {
    Intent intent = new Intent();
    Intent i = new Intent();
    Intent chooser = Intent.createChooser(intent, null);
    String fullPostShare = post.getPostText() + "\n\n" + sharerText;
    try {
      i.setAction(Intent.ACTION_SEND);
      i.putExtra(Intent.EXTRA_TEXT, fullPostShare);
      i.setType("text/plain");
      i.setPackage(packageName);
      startActivity(i);
      customShareSheetFragment.dismiss();
    } catch (Exception e) {
      e.printStackTrace();
      AppUtils.showToast(getContext(), "You don't have WhatsApp app. Share via other apps", true);
      intent.setAction(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
      intent.setType("text/plain");
      startActivity(chooser);
      customShareSheetFragment.dismiss();
    }
  }

  private void HandleWhatsappMediaPost(String packageName, Post post, String sharerText) {
    Intent intent = new Intent();
    Intent i = new Intent();
    Intent chooser = Intent.createChooser(intent, null);

    String fullPostShare = post.getPostText() + "\n\n" + sharerText;
    if (post.getMediaObject().getMediaType().equals("photo")) {
      mImageDownloadProgress.setIndeterminate(true);
      mImageDownloadProgress.show();
      String imageUrl = AppUtils.getFileUri(post.getMediaObject().getId());
      Glide.with(this).asBitmap().load(imageUrl).into(new CustomTarget<Bitmap>() {
        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
          // Writing the bitmap to a file runs on a separate thread instead of the UI thread.
          // Toasts from the failure path are therefore posted back with runOnUiThread.
          new Thread() {
            @Override
            public void run() {
              super.run();
              Uri filePath = AppUtils.getLocalBitmapUri(resource, getContext());
              mImageDownloadProgress.dismiss();

              try {
                i.setAction(Intent.ACTION_SEND);
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content at
                // filePath.
                i.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                i.setType("image/*");
                i.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                i.putExtra(Intent.EXTRA_STREAM, filePath);
                i.setPackage(packageName);
                startActivity(i);
                customShareSheetFragment.dismiss();
              } catch (Exception e) {
                e.printStackTrace();
                getActivity().runOnUiThread(() ->
                        AppUtils.showToast(getContext(), "You don't have WhatsApp app. Share via other apps", true));
                intent.setAction(Intent.ACTION_SEND);
                intent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                intent.putExtra(Intent.EXTRA_STREAM, filePath);
                startActivity(chooser);
                customShareSheetFragment.dismiss();
              }
            }
          }.start();

        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
          super.onLoadFailed(errorDrawable);
          mImageDownloadProgress.dismiss();
          AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {

        }
      });
    } else if (post.getMediaObject().getMediaType().equals("video")) {
      //get new object of async method
      downloadTask = new DownloadTask(packageName, fullPostShare);
      // The download, and the share that follows it, continue after this method returns; progress
      // shows in mVideoDownloadProgress.
      downloadTask.execute(post.getMediaObject().getMediaLink());
      customShareSheetFragment.dismiss();
    } else {
      AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
      // The fallback text chooser only opens when the post has text; an empty post only gets the
      // toast.
      if (!post.getPostText().isEmpty()) {
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
        startActivity(chooser);
      }
    }
  }

  /**
   * Sends the text directly to the package. If that fails, it falls back to a web share link built
   * from the permalink short code and the URL-encoded text, opened with ACTION_VIEW. A second
   * failure shows a generic toast.
   */
  private void HandleTgTextPost(String packageName, Post post, Permalink permalink, String sharerText) {
    Intent intent = new Intent();
    String fullPostShare = post.getPostText() + "\n\n" + sharerText;
    try {
      intent.setAction(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
      intent.setType("text/plain");
      intent.setPackage(packageName);
      startActivity(intent);
      customShareSheetFragment.dismiss();
    } catch (Exception e) {
      e.printStackTrace();
      try {
        String html = "https://telegram.me/share/url?url=<url>&text=<postTxt>";
        String htmlupdate = html.replaceAll("<url>", permalink.getShortCode());
        // URLEncoder output never contains '$' or '\', the two characters replaceAll treats
        // specially in a replacement string.
        String finalA = htmlupdate.replaceAll("<postTxt>",URLEncoder.encode(fullPostShare, "UTF-8"));
        final Intent intents = new Intent(Intent.ACTION_VIEW);
        intents.setData(Uri.parse(finalA));
        startActivity(intents);
        customShareSheetFragment.dismiss();
      } catch (Exception ex) {
        ex.printStackTrace();
        AppUtils.showToast(getContext(), "Something went wrong", false);
      }
    }
  }

  /**
   * Same photo, video and other branching as HandleWhatsappMediaPost, with Telegram's wording in
   * the failure toast.
   */
  private void HandleTgMediaPost(String packageName, Post post, String sharerText) {
    Intent intent = new Intent();
    Intent i = new Intent();
    Intent chooser = Intent.createChooser(intent, null);

    String fullPostShare = post.getPostText() + "\n\n" + sharerText;
    if (post.getMediaObject().getMediaType().equals("photo")) {
      mImageDownloadProgress.setIndeterminate(true);
      mImageDownloadProgress.show();
      String imageUrl = AppUtils.getFileUri(post.getMediaObject().getId());
      Glide.with(this).asBitmap().load(imageUrl).into(new CustomTarget<Bitmap>() {
        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
          new Thread() {
            @Override
            public void run() {
              super.run();
              Uri filePath = AppUtils.getLocalBitmapUri(resource, getContext());
              mImageDownloadProgress.dismiss();

              try {
                i.setAction(Intent.ACTION_SEND);
                i.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                i.setType("image/*");
                i.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                i.putExtra(Intent.EXTRA_STREAM, filePath);
                i.setPackage(packageName);
                startActivity(i);
                customShareSheetFragment.dismiss();
              } catch (Exception e) {
                e.printStackTrace();
                getActivity().runOnUiThread(() ->
                        AppUtils.showToast(getContext(), "You don't have Telegram app. Share via other apps", true));
                intent.setAction(Intent.ACTION_SEND);
                intent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                intent.putExtra(Intent.EXTRA_STREAM, filePath);
                startActivity(chooser);
                customShareSheetFragment.dismiss();
              }
            }
          }.start();

        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
          super.onLoadFailed(errorDrawable);
          mImageDownloadProgress.dismiss();
          AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {

        }
      });
    } else if (post.getMediaObject().getMediaType().equals("video")) {
      //get new object of async method
      downloadTask = new DownloadTask(packageName, fullPostShare);
      downloadTask.execute(post.getMediaObject().getMediaLink());
      customShareSheetFragment.dismiss();
    } else {
      AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
      if (!post.getPostText().isEmpty()) {
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
        startActivity(chooser);
      }
    }
  }

  /**
   * Cuts the post text to fit a length limit read from Firebase Remote Config under
   * "twitterTxtLimitNew", leaving room for the sharer text and "...". The config value must parse
   * as an int, or Integer.parseInt throws before any share starts.
   */
  private void handleTwitterTxtPost(String packageName, Post post, String sharerText) {
    Intent intent = new Intent();
    FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    String twitterText = "";
    // The cutoff is limit minus sharerText length minus 3. Example: a limit of 280 with 40 sharer
    // characters gives 237, so a 300-character post becomes its first 237 characters, "...", a
    // blank line and the sharer text. A post of exactly 237 characters is also cut, since the test
    // is >=. substring needs a cutoff that is not negative.
    if ((post.getPostText().length() >= (Integer.parseInt(firebaseRemoteConfig.getString("twitterTxtLimitNew")) - sharerText.length()) - 3)) {

      String substring = post.getPostText().substring(0, ((Integer.parseInt(firebaseRemoteConfig.getString("twitterTxtLimitNew")) - sharerText.length()) - 3));
      twitterText = substring + "..." + "\n\n" + sharerText;
    } else {
      twitterText = post.getPostText() + "\n\n" + sharerText;
    }
    try {
      intent.setAction(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_TEXT, twitterText);
      intent.setType("text/plain");
      intent.setPackage(packageName);
      startActivity(intent);
      customShareSheetFragment.dismiss();
    } catch (Exception e) {
      e.printStackTrace();
      try {
        // The fallback opens the web tweet intent with the whole text encoded into its url
        // parameter. A failure there is only logged, and the sheet stays open.
        String htmlupdate = "https://twitter.com/intent/tweet?url=<url>";
        String html = URLEncoder.encode(twitterText, "UTF-8");
        String finalA = htmlupdate.replace("<url>", html);
        final Intent intents = new Intent(Intent.ACTION_VIEW);
        intents.setData(Uri.parse(finalA));
        startActivity(intents);
        customShareSheetFragment.dismiss();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }


  }

  /**
   * Applies the same truncation as handleTwitterTxtPost. The truncated text goes to the app, and
   * to DownloadTask for videos, while the chooser fallback for photos receives the full
   * untruncated text.
   */
  private void handleTwitterMediaPost(String packageName, Post post, String sharerText) {
    Intent intent = new Intent();
    Intent i = new Intent();
    Intent chooser = Intent.createChooser(intent, null);
    String fullPostShare = post.getPostText() + "\n\n" + sharerText;
    FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    String twitterText = "";
    if ((post.getPostText().length() >= (Integer.parseInt(firebaseRemoteConfig.getString("twitterTxtLimitNew")) - sharerText.length()) - 3)) {

      String substring = post.getPostText().substring(0, ((Integer.parseInt(firebaseRemoteConfig.getString("twitterTxtLimitNew")) - sharerText.length()) - 3));
      twitterText = substring + "..." + "\n\n" + sharerText;
    } else {
      twitterText = post.getPostText() + "\n\n" + sharerText;
    }
    // Copied into an effectively final local so the anonymous Glide target and thread can capture
    // it.
    String finalTwitterText = twitterText;
    if (post.getMediaObject().getMediaType().equals("photo")) {
      mImageDownloadProgress.setIndeterminate(true);
      mImageDownloadProgress.show();
      String imageUrl = AppUtils.getFileUri(post.getMediaObject().getId());
      Glide.with(this).asBitmap().load(imageUrl).into(new CustomTarget<Bitmap>() {
        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
          new Thread() {
            @Override
            public void run() {
              super.run();
              Uri filePath = AppUtils.getLocalBitmapUri(resource, getContext());
              mImageDownloadProgress.dismiss();

              try {
                i.setAction(Intent.ACTION_SEND);
                i.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                i.setType("image/*");
                i.putExtra(Intent.EXTRA_TEXT, finalTwitterText);
                i.putExtra(Intent.EXTRA_STREAM, filePath);
                i.setPackage(packageName);
                startActivity(i);
                customShareSheetFragment.dismiss();
              } catch (Exception e) {
                e.printStackTrace();
                getActivity().runOnUiThread(() ->
                        AppUtils.showToast(getContext(), "You don't have Twitter app. Share via other apps", true));
                intent.setAction(Intent.ACTION_SEND);
                intent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                intent.putExtra(Intent.EXTRA_STREAM, filePath);
                startActivity(chooser);
                customShareSheetFragment.dismiss();
              }
            }
          }.start();

        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
          super.onLoadFailed(errorDrawable);
          mImageDownloadProgress.dismiss();
          AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {

        }
      });
    } else if (post.getMediaObject().getMediaType().equals("video")) {
      //get new object of async method
      downloadTask = new DownloadTask(packageName, finalTwitterText);
      downloadTask.execute(post.getMediaObject().getMediaLink());

      customShareSheetFragment.dismiss();
    } else {
      AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
      if (!post.getPostText().isEmpty()) {
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
        startActivity(chooser);
      }
    }
  }

  /**
   * Applies the same truncation under the Remote Config key "linkedInTxtLimitNew". If the app is
   * missing, the truncated text is copied to the clipboard and the web share page opens with the
   * permalink link appended to it.
   */
  private void handleLinkedInTxtPost(String packageName, Post post, Permalink permalink, String sharerText) {
    Intent intent = new Intent();
    FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    String linkedInText = "";
    if ((post.getPostText().length() >= (Integer.parseInt(firebaseRemoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length()) - 3)) {

      String substring = post.getPostText().substring(0, ((Integer.parseInt(firebaseRemoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length()) - 3));
      linkedInText = substring + "..." + "\n\n" + sharerText;
    } else {
      linkedInText = post.getPostText() + "\n\n" + sharerText;
    }
    try {
      intent.setAction(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_TEXT, linkedInText);
      intent.setType("text/plain");
      intent.setPackage(packageName);
      startActivity(intent);

      customShareSheetFragment.dismiss();
    } catch (Exception e) {
      e.printStackTrace();
      try {
        AppUtils.saveToClipboard(getContext(), "Post text", linkedInText);
        AppUtils.showToast(getContext(), "Post copied to clipboard", true);
        // The permalink link is appended without URL encoding, unlike the encoded parameters in
        // the other web fallbacks.
        String htmlupdate = "https://www.linkedin.com/sharing/share-offsite/?url=" + permalink.getLink();
        final Intent intents = new Intent(Intent.ACTION_VIEW);
        intents.setData(Uri.parse(htmlupdate));

        startActivity(intents);
        customShareSheetFragment.dismiss();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Truncates like handleLinkedInTxtPost and also copies that text to the clipboard. For photos
   * the copy happens on the UI thread just before sending; for videos it happens immediately. The
   * chooser fallback gets the full text.
   */
  private void handleLinkedInMediaPost(String packageName, Post post, String sharerText) {

    Intent intent = new Intent();
    Intent i = new Intent();
    Intent chooser = Intent.createChooser(intent, null);
    String fullPostShare = post.getPostText() + "\n\n" + sharerText;
    FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    String linkedInText = "";
    if ((post.getPostText().length() >= (Integer.parseInt(firebaseRemoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length()) - 3)) {

      String substring = post.getPostText().substring(0, ((Integer.parseInt(firebaseRemoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length()) - 3));
      linkedInText = substring + "..." + "\n\n" + sharerText;
    } else {
      linkedInText = post.getPostText() + "\n\n" + sharerText;
    }
    String finalLinkedInText = linkedInText;
    if (post.getMediaObject().getMediaType().equals("photo")) {
      mImageDownloadProgress.setIndeterminate(true);
      mImageDownloadProgress.show();
      String imageUrl = AppUtils.getFileUri(post.getMediaObject().getId());
      Glide.with(this).asBitmap().load(imageUrl).into(new CustomTarget<Bitmap>() {
        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
          new Thread() {
            @Override
            public void run() {
              super.run();
              Uri filePath = AppUtils.getLocalBitmapUri(resource, getContext());
              mImageDownloadProgress.dismiss();

              try {
                getActivity().runOnUiThread(() -> {
                  AppUtils.saveToClipboard(getContext(), "Post text", finalLinkedInText);
                  AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                });
                i.setAction(Intent.ACTION_SEND);
                i.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                i.setType("image/*");
                i.putExtra(Intent.EXTRA_TEXT, finalLinkedInText);
                i.putExtra(Intent.EXTRA_STREAM, filePath);
                i.setPackage(packageName);
                startActivity(i);
                customShareSheetFragment.dismiss();
              } catch (Exception e) {
                getActivity().runOnUiThread(() ->
                        AppUtils.showToast(getContext(), "You don't have Linkedin app. Share via other apps", true));
                e.printStackTrace();
                intent.setAction(Intent.ACTION_SEND);
                intent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                intent.putExtra(Intent.EXTRA_STREAM, filePath);
                startActivity(chooser);
                customShareSheetFragment.dismiss();
              }
            }
          }.start();

        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
          super.onLoadFailed(errorDrawable);
          mImageDownloadProgress.dismiss();
          AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {

        }
      });
    } else if (post.getMediaObject().getMediaType().equals("video")) {
      //get new object of async method
      downloadTask = new DownloadTask(packageName, finalLinkedInText);
      downloadTask.execute(post.getMediaObject().getMediaLink());
      AppUtils.saveToClipboard(getContext(), "Post text", finalLinkedInText);
      AppUtils.showToast(getContext(), "Post copied to clipboard", true);
      customShareSheetFragment.dismiss();
    } else {
      AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
      if (!post.getPostText().isEmpty()) {
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
        startActivity(chooser);
      }
    }
  }

  /**
   * Copies the post text to the clipboard and sends only sharerText as EXTRA_TEXT. If the app is
   * missing, it builds a web share dialog URL by replacing the <url>, <postTxt> and <postId>
   * placeholders with the permalink link, the URL-encoded post text and the post id.
   */
  private void handleFbTxtPost(String packageName, Post post, Permalink permalink, String sharerText) {
    Intent intent = new Intent();
    try {
      AppUtils.saveToClipboard(getContext(), "Post text", post.getPostText());
      AppUtils.showToast(getContext(), "Post copied to clipboard", true);
      intent.setAction(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_TEXT, sharerText);
      intent.setType("text/plain");
      intent.setPackage(packageName);
      startActivity(intent);
      customShareSheetFragment.dismiss();
    } catch (
            Exception e) {
      e.printStackTrace();
      try {
        String html = "https://www.facebook.com/dialog/share?href=<url>&app_id=YOUR_FACEBOOK_APP_ID&quote=<postTxt>&redirect_uri=https://app.example/posts/<postId>";
        String urlupdate = html.replaceAll("<url>", permalink.getLink());
        String postTxtupdate = urlupdate.replaceAll("<postTxt>", URLEncoder.encode(post.getPostText(), "UTF-8"));
        String finalA = postTxtupdate.replaceAll("<postId>", post.getId());
        final Intent intent2s = new Intent(Intent.ACTION_VIEW);
        intent2s.setData(Uri.parse(finalA));
        startActivity(intent2s);

        customShareSheetFragment.dismiss();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * The clipboard receives the full text, and the app receives the image with only sharerText.
   * Videos go to DownloadTask with sharerText alone as their accompanying text.
   */
  private void handleFbMediaPost(String packageName, Post post, String sharerText) {
    Intent intent = new Intent();
    Intent i = new Intent();
    Intent chooser = Intent.createChooser(intent, null);

    String fullPostShare = post.getPostText() + "\n\n" + sharerText;
    if (post.getMediaObject().getMediaType().equals("photo")) {
      mImageDownloadProgress.setIndeterminate(true);
      mImageDownloadProgress.show();
      String imageUrl = AppUtils.getFileUri(post.getMediaObject().getId());
      Glide.with(this).asBitmap().load(imageUrl).into(new CustomTarget<Bitmap>() {
        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
          new Thread() {
            @Override
            public void run() {
              super.run();
              Uri filePath = AppUtils.getLocalBitmapUri(resource, getContext());
              mImageDownloadProgress.dismiss();

              try {
                getActivity().runOnUiThread(() -> {
                  AppUtils.saveToClipboard(getContext(), "Post text", fullPostShare);
                  AppUtils.showToast(getContext(), "Post copied to clipboard", false);
                });
                i.setAction(Intent.ACTION_SEND);
                i.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                i.setType("image/*");
                i.putExtra(Intent.EXTRA_TEXT, sharerText);
                i.putExtra(Intent.EXTRA_STREAM, filePath);
                i.setPackage(packageName);
                startActivity(i);
                customShareSheetFragment.dismiss();
              } catch (Exception e) {
                e.printStackTrace();
                getActivity().runOnUiThread(() ->
                        AppUtils.showToast(getContext(), "You don't have Facebook app. Share via other apps", true));

                intent.setAction(Intent.ACTION_SEND);
                intent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                intent.putExtra(Intent.EXTRA_STREAM, filePath);
                startActivity(chooser);
                customShareSheetFragment.dismiss();
              }
            }
          }.start();

        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
          super.onLoadFailed(errorDrawable);
          mImageDownloadProgress.dismiss();
          AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {

        }
      });
    } else if (post.getMediaObject().getMediaType().equals("video")) {
      //get new object of async method
      downloadTask = new DownloadTask(packageName, sharerText);
      downloadTask.execute(post.getMediaObject().getMediaLink());
      AppUtils.saveToClipboard(getContext(), "Post text", fullPostShare);
      AppUtils.showToast(getContext(), "Post copied to clipboard", true);
      customShareSheetFragment.dismiss();
    } else {
      AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
      if (!post.getPostText().isEmpty()) {
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
        startActivity(chooser);
      }
    }
  }

  /**
   * Text posts still share an image: the one at Constants.POST_SHARE_IMAGE_URI with <postId>
   * replaced by the post id. The clipboard gets the full text with a fixed handle appended, and
   * sharerText goes in EXTRA_TITLE. There is no non-image branch, so every share waits for this
   * image to load.
   */
  private void handleInstaTextPost(String packageName, Post post, String sharerText) {
    Intent intent = new Intent();
    Intent i = new Intent();
    Intent chooser = Intent.createChooser(intent, null);
    String fullPostShare = post.getPostText() + "\n\n" + sharerText;
    String imageUrl = Constants.POST_SHARE_IMAGE_URI;
    // replaceAll replaces every <postId> occurrence; a post id containing '$' or '\' would be read
    // as replacement syntax.
    String withPostId = imageUrl.replaceAll("<postId>", post.getId());
    mImageDownloadProgress.setIndeterminate(true);
    mImageDownloadProgress.show();
    Glide.with(this).asBitmap().load(withPostId).into(new CustomTarget<Bitmap>() {
      @Override
      public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        new Thread() {
          @Override
          public void run() {
            super.run();
            Uri filePath = AppUtils.getLocalBitmapUri(resource, getContext());
            mImageDownloadProgress.dismiss();

            try {
              getActivity().runOnUiThread(() -> {
                AppUtils.saveToClipboard(getContext(), "Share", fullPostShare + " @exampleapp");
                AppUtils.showToast(getContext(), "Post copied to clipboard", true);
              });
              i.setAction(Intent.ACTION_SEND);
              i.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
              i.setType("image/*");
              i.putExtra(Intent.EXTRA_TITLE, sharerText);
              i.putExtra(Intent.EXTRA_STREAM, filePath);
              i.setPackage(packageName);

              startActivity(i);
              customShareSheetFragment.dismiss();
            } catch (Exception e) {
              e.printStackTrace();
              getActivity().runOnUiThread(() ->
                      AppUtils.showToast(getContext(), "You don't have Instagram app. Share via other apps", true));
              intent.setAction(Intent.ACTION_SEND);
              intent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
              intent.setType("image/*");
              intent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
              intent.putExtra(Intent.EXTRA_STREAM, filePath);
              startActivity(chooser);
              customShareSheetFragment.dismiss();
            }
          }
        }.start();

      }

      @Override
      public void onLoadFailed(Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        mImageDownloadProgress.dismiss();
        AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
      }

      @Override
      public void onLoadCleared(@Nullable Drawable placeholder) {

      }
    });
  }

  /**
   * Same clipboard text with the handle as handleInstaTextPost. Photos are sent with sharerText as
   * EXTRA_TITLE, and videos go to DownloadTask with the full text.
   */
  private void handleInstaMediaPost(String packageName, Post post, String sharerText) {
    Intent intent = new Intent();
    Intent i = new Intent();
    Intent chooser = Intent.createChooser(intent, null);

    String fullPostShare = post.getPostText() + "\n\n" + sharerText;
    if (post.getMediaObject().getMediaType().equals("photo")) {
      mImageDownloadProgress.setIndeterminate(true);
      mImageDownloadProgress.show();
      String imageUrl = AppUtils.getFileUri(post.getMediaObject().getId());
      Glide.with(this).asBitmap().load(imageUrl).into(new CustomTarget<Bitmap>() {
        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
          new Thread() {
            @Override
            public void run() {
              super.run();
              Uri filePath = AppUtils.getLocalBitmapUri(resource, getContext());
              mImageDownloadProgress.dismiss();

              try {
                getActivity().runOnUiThread(() -> {
                  AppUtils.saveToClipboard(getContext(), "Share", fullPostShare + " @exampleapp");
                  AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                });
                i.setAction(Intent.ACTION_SEND);
                i.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                i.setType("image/*");
                i.putExtra(Intent.EXTRA_TITLE, sharerText);
                i.putExtra(Intent.EXTRA_STREAM, filePath);
                i.setPackage(packageName);

                startActivity(i);
                customShareSheetFragment.dismiss();
              } catch (Exception e) {
                e.printStackTrace();
                getActivity().runOnUiThread(() ->
                        AppUtils.showToast(getContext(), "You don't have Instagram app. Share via other apps", true));
                intent.setAction(Intent.ACTION_SEND);
                intent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                intent.putExtra(Intent.EXTRA_STREAM, filePath);
                startActivity(chooser);
                customShareSheetFragment.dismiss();
              }
            }
          }.start();
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
          super.onLoadFailed(errorDrawable);
          mImageDownloadProgress.dismiss();
          AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {

        }
      });
    } else if (post.getMediaObject().getMediaType().equals("video")) {
      //get new object of async method
      downloadTask = new DownloadTask(packageName, fullPostShare);
      downloadTask.execute(post.getMediaObject().getMediaLink());
      AppUtils.saveToClipboard(getContext(), "Post text", fullPostShare + " @exampleapp");
      AppUtils.showToast(getContext(), "Post copied to clipboard", true);

      customShareSheetFragment.dismiss();
    } else {
      AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
      if (!post.getPostText().isEmpty()) {
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
        startActivity(chooser);
      }
    }
  }

  /**
   * Opens a create-pin web link through ACTION_VIEW with three URL-encoded parameters: the
   * permalink link, "display name : post text" followed by the sharer text, and an image URL. The
   * image is the media file, or the post's share image when there is no media. Any failure is only
   * logged, and the sheet stays open.
   */
  private void handlePinterestPost(Post post, Permalink permalink, String sharerText) {
    String postTxt = post.getUser().getDisplayName() + " : " + post.getPostText() + "\n\n" + sharerText;
    String imageUrl = post.getMediaObject() != null ? AppUtils.getFileUri(post.getMediaObject().getId()) : Constants.POST_SHARE_IMAGE_URI.replaceAll("<postId>", post.getId());
    try {
      String html = "https://in.pinterest.com/pin/create/button/?url=<permalink>&description=<postTxt>&media=<imageUrl>";
      String htmlPermalink = html.replaceAll("<permalink>", URLEncoder.encode(permalink.getLink(), "UTF-8"));
      String htmupdatePostTxt = htmlPermalink.replaceAll("<postTxt>", URLEncoder.encode(postTxt, "UTF-8"));
      String finalA = htmupdatePostTxt.replaceAll("<imageUrl>", URLEncoder.encode(imageUrl, "UTF-8"));
      Log.d("app/chat", "onResourceReady: URL " + finalA);
      final Intent intents = new Intent(Intent.ACTION_VIEW);
      intents.setData(Uri.parse(finalA));
      startActivity(intents);
      customShareSheetFragment.dismiss();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Hands the full text to the system chooser with no target package; no failure handling is
   * needed because the chooser always has a target.
   */
  private void handleMoreTxtPost(Post post, String sharerText) {
    Intent intent = new Intent();
    Intent chooser = Intent.createChooser(intent, null);
    String fullPostShare = post.getPostText() + "\n\n" + sharerText;
    intent.setAction(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
    intent.setType("text/plain");
    startActivity(chooser);
    customShareSheetFragment.dismiss();
  }

  /**
   * Photos go straight to the chooser with image and text, with no try/catch. Videos use
   * DownloadTask with a null package, so the finished file is sent without a target app.
   */
  private void handleMoreMediaPost(Post post, String sharerText) {
    Intent intent = new Intent();
    Intent chooser = Intent.createChooser(intent, null);
    String fullPostShare = post.getPostText() + "\n\n" + sharerText;

    if (post.getMediaObject().getMediaType().equals("photo")) {
      mImageDownloadProgress.setIndeterminate(true);
      mImageDownloadProgress.show();
      String imageUrl = AppUtils.getFileUri(post.getMediaObject().getId());
      Glide.with(this).asBitmap().load(imageUrl).into(new CustomTarget<Bitmap>() {
        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
          new Thread() {
            @Override
            public void run() {
              super.run();
              Uri filePath = AppUtils.getLocalBitmapUri(resource, getContext());
              mImageDownloadProgress.dismiss();
              intent.setAction(Intent.ACTION_SEND);
              intent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
              intent.setType("image/*");
              intent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
              intent.putExtra(Intent.EXTRA_STREAM, filePath);
              startActivity(chooser);
              customShareSheetFragment.dismiss();
            }
          }.start();
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
          super.onLoadFailed(errorDrawable);
          mImageDownloadProgress.dismiss();
          AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {

        }
      });
    } else if (post.getMediaObject().getMediaType().equals("video")) {
      //get new object of async method
      downloadTask = new DownloadTask(null, fullPostShare);
      downloadTask.execute(post.getMediaObject().getMediaLink());
      customShareSheetFragment.dismiss();
    } else {
      AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
      if (!post.getPostText().isEmpty()) {
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
        startActivity(chooser);
      }
    }
  }

  @Override
  public void onShareToPostClicked(Post post, String shareText) {
    Bundle bundle = new Bundle();
    bundle.putString("text", post.getPostText() + "\n" + shareText);
    NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_search_to_navigation_create_post_new, bundle);
  }

  @Override
  public void onShareToChatsClicked(Post post, String shareText) {
    Bundle bundle = new Bundle();
    bundle.putString("text", post.getPostText() + "\n" + shareText);
    bundle.putBoolean("showHeader", false);
    NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_search_to_navigation_intent, bundle);
  }

  @Override
  public void onShareSheetCancel() {
    customShareSheetFragment.dismiss();
  }

  @Override
  public void onSearchItemClick(Search search) {
    searchViewModel.setSearchQuery(search.getSearchString());
  }

  @Override
  public void onPostTagClicked(SearchItem searchItem, int position) {
  }

  @Override
  public void onCommunityNameClicked(SearchItem searchItem, int position) {

  }

  @Override
  public void onEditClicked(SearchItem searchItem, int position) {

  }

  @Override
  public void onHeaderClicked() {

  }

  @Override
  public void onSeeAllClicked() {

  }

  @Override
  public void onDeleteClicked(TagItem tagItem, Post post) {

  }

  @Override
  public void onCreateTagClicked(String q) {
    createNewTag(q);
  }

  /**
   * Downloads a video on a background thread into app-specific external storage, then sends it
   * with ACTION_SEND as video/mp4. The result string is null on success or cancel, otherwise an
   * error text that onPostExecute turns into a failure toast.
   */
  private class DownloadTask extends AsyncTask<String, Integer, String> {

    /**
     * Partial wake lock taken in onPreExecute and released in onPostExecute or onCancelled.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * A null pkgName sends the video with no target package. fullPostText becomes EXTRA_TEXT on
     * the direct send.
     */
    private String pkgName, fullPostText;

    public DownloadTask(String packageName, String postText) {
      pkgName = packageName;
      fullPostText = postText;
    }

    /**
     * Streams sUrl[0] to a new file, sharing the file before returning. Only the first URL is
     * used.
     */
    @Override
    protected String doInBackground(String... sUrl) {
      InputStream input = null;
      OutputStream output = null;
      HttpURLConnection connection = null;
      try {
        URL url = new URL(sUrl[0]);
        connection = (HttpURLConnection) url.openConnection();
        connection.connect();

        // expect HTTP 200 OK, so we don't mistakenly save error report
        // instead of the file
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          return "Server returned HTTP " + connection.getResponseCode()
                  + " " + connection.getResponseMessage();
        }

        // this will be useful to display download percentage
        // might be -1: server did not report the length
        int fileLength = connection.getContentLength();

        // download the file
        input = connection.getInputStream();
        // The file name is the current time in milliseconds plus ".mp4". getExternalFilesDir is
        // app-specific, so writing there needs no storage permission.
        File destination = new File(getContext().getExternalFilesDir(""), System.currentTimeMillis() + ".mp4");
        output = new FileOutputStream(destination);

        // Reads in 4096-byte chunks and writes only the count bytes each read returned.
        byte data[] = new byte[4096];
        long total = 0;
        int count;
        while ((count = input.read(data)) != -1) {
          // allow canceling with back button
          if (isCancelled()) {
            // Cancellation is checked once per chunk. Returning here skips the share, and the
            // finally block still closes the streams and disconnects.
            input.close();
            return null;
          }
          // total is a long, so total * 100 cannot overflow. Example: 2,000,000 of 8,000,000 bytes
          // publishes 25. With an unknown length (-1) nothing is published and the dialog stays
          // indeterminate.
          total += count;
          // publishing the progress....
          if (fileLength > 0) // only if total length is known
            publishProgress((int) (total * 100 / fileLength));
          output.write(data, 0, count);


        }
        Uri outUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          outUri = FileProvider.getUriForFile(getContext(), "org.calladex.messenger2.provider", destination);
        } else {
          outUri = Uri.fromFile(destination);
        }
        Uri finalOutUri = outUri;
        //for sending it directly to any app present in phone
        try {
          // Sharing runs here, on the background thread, before onPostExecute. If the direct send
          // throws, the chooser fallback sends the video without any text.
          Intent i = new Intent();
          i.setAction(Intent.ACTION_SEND);
          i.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
          i.setType("video/mp4");
          i.putExtra(Intent.EXTRA_TEXT, fullPostText);
          i.putExtra(Intent.EXTRA_STREAM, finalOutUri);
          if (pkgName != null)
            i.setPackage(pkgName);
          startActivity(i);
        } catch (Exception e) {
          e.printStackTrace();
          Intent intent = new Intent();
          intent.setAction(Intent.ACTION_SEND);
          intent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
          intent.setType("video/mp4");
          intent.putExtra(Intent.EXTRA_STREAM, finalOutUri);
          Intent chooser = Intent.createChooser(intent, null);
          startActivity(chooser);
        }
      } catch (Exception e) {
        // Any exception from connecting, reading, writing or the chooser fallback becomes the
        // returned error text, which onPostExecute reports as a failed download.
        e.printStackTrace();
        return e.toString();
      } finally {
        try {
          if (output != null)
            output.close();
          if (input != null)
            input.close();
        } catch (IOException ignored) {
        }

        if (connection != null)
          connection.disconnect();
      }
      // null signals success to onPostExecute.
      return null;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // take CPU lock to prevent CPU from going off if the user
      // presses the power button during download
      PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
      // The partial wake lock keeps the CPU running during the download even if the screen goes
      // off. The 600000 ms timeout frees it after 10 minutes at the latest; otherwise
      // onPostExecute, or onCancelled after a cancel, releases it.
      mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
              getClass().getName());
      mWakeLock.acquire(600000);
      // Shows the video progress dialog, which stays indeterminate until the first progress
      // update.
      mVideoDownloadProgress.show();
    }

    /**
     * Only called when the content length is known. The first update switches the dialog to a
     * determinate 0 to 100 bar showing the published percentage.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
      super.onProgressUpdate(progress);
      // if we get here, length is known, now set indeterminate to false
      mVideoDownloadProgress.setIndeterminate(false);
      mVideoDownloadProgress.setMax(100);
      mVideoDownloadProgress.setProgress(progress[0]);
    }

    /**
     * After cancel(true) this runs instead of onPostExecute. It releases the wake lock; the dialog
     * was already closed by its own cancel.
     */
    @Override
    protected void onCancelled(String result) {
      mWakeLock.release();
    }

    /**
     * Releases the wake lock and closes the dialog, then toasts based on the result. By this point
     * the share activity has already been started from doInBackground.
     */
    @Override
    protected void onPostExecute(String result) {
      mWakeLock.release();
      mVideoDownloadProgress.dismiss();
      if (result != null) {
        AppUtils.showToast(getContext(), "Video failed to download. Try again", false);
      } else {
        AppUtils.showToast(getContext(), "Download Completed", false);
      }
    }
  }
}
