/*
 * Shows the three-slide onboarding pager with a dot indicator and Next and Skip buttons. When the
 * user finishes, it records completion in preferences and goes to home or login, depending on
 * whether the application reports a signed-in user. The page-change listener keeps mCurrentPage,
 * the dots and the button states in step with the pager, and Next relies on mCurrentPage to tell
 * when the last slide is showing. Finishing with either button stores isDone = 1 in
 * onboarding_pref before navigating.
 */
package org.calladex.messenger2;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.viewpager.widget.ViewPager;

import org.calladex.messenger2.utils.AppUtils;

public class OnboardingFragment extends Fragment {

    private OnBoardingSliderAdapter sliderAdapter;
    private ViewPager viewPager;
    private LinearLayout mWalkDotLayout;
    private TextView[] mDots;
    private TextView mSkipBtn;
    private TextView mNextBtn;
    private int mCurrentPage;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Casting the host to MainActivity means this fragment works only inside that activity;
        // the bottom navigation is hidden while onboarding runs.
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).hideNavView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_onboarding, container, false);

        mWalkDotLayout = (LinearLayout) root.findViewById(R.id.onboarding_dot_layout);

        viewPager = (ViewPager) root.findViewById(R.id.onboarding_pager);

        mSkipBtn = (TextView) root.findViewById(R.id.skip_button);
        mNextBtn = (TextView) root.findViewById(R.id.next_button);

        sliderAdapter = new OnBoardingSliderAdapter(getContext());
        viewPager.setAdapter(sliderAdapter);

        // The first dots are drawn by hand because onPageSelected does not fire for the page shown
        // when the adapter is first set.
        addDotIndicator(0);

        viewPager.addOnPageChangeListener(viewListener);

        mNextBtn.setOnClickListener(v -> {

            // Index 2 is the last of the adapter's three slides. On pages 0 and 1 a click only
            // advances the pager, for example from 1 to 2, and mCurrentPage follows through
            // onPageSelected. On page 2 the later setCurrentItem asks for page 3, which ViewPager
            // clamps to the last page.
            if (mCurrentPage == 2) {
                AppUtils.saveToCustomIntPreferences(getContext(), "onboarding_pref", "isDone", 1);
                if (getActivity() != null) {
                    boolean isLoggedIn = ((MyApplication) getActivity().getApplication()).isUserLoggedIn();
                    if(isLoggedIn) {
                        Navigation.findNavController(v).navigate(R.id.action_navigation_onboarding_to_navigation_home);
                    } else {
                        Navigation.findNavController(v).navigate(R.id.action_navigation_onboarding_to_navigation_login);
                    }
                }
            }
            viewPager.setCurrentItem(mCurrentPage + 1);
        });

        mSkipBtn.setOnClickListener(v -> {
            // Skip marks onboarding as done from any page and makes the same route choice as Next
            // does on the last page.
            AppUtils.saveToCustomIntPreferences(getContext(), "onboarding_pref", "isDone", 1);
            if (getActivity() != null) {
                boolean isLoggedIn = ((MyApplication) getActivity().getApplication()).isUserLoggedIn();
                if(isLoggedIn) {
                    Navigation.findNavController(v).navigate(R.id.action_navigation_onboarding_to_navigation_home);
                } else {
                    Navigation.findNavController(v).navigate(R.id.action_navigation_onboarding_to_navigation_login);
                }
            }
        });

        return root;
    }

    /**
     * Rebuilds all three dots on every call and highlights only the one at position, so position
     * must be 0 to 2. The dot count is fixed at three to match the adapter rather than read from
     * it.
     */
    public void addDotIndicator(int position) {

        mDots = new TextView[3];
        mWalkDotLayout.removeAllViews();

        for (int i = 0; i < mDots.length; i++) {
            mDots[i] = new TextView(getContext());
            mDots[i].setText(Html.fromHtml("&#8226"));
            mDots[i].setTextSize(35);
            mDots[i].setTextColor(getResources().getColor(R.color.veryLightGray));

            mWalkDotLayout.addView(mDots[i]);
        }

        if (mDots.length > 0) {
            mDots[position].setTextColor(getResources().getColor(R.color.onboarding_header_color));
        }
    }

    ViewPager.OnPageChangeListener viewListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // Runs for each page the pager settles on, whether by swipe or by setCurrentItem. Skip is
        // disabled only on the first page. Every branch sets the same labels, so the branches
        // differ only in the enabled and visibility states.
        @Override
        public void onPageSelected(int position) {

            addDotIndicator(position);

            mCurrentPage = position;

            if(position == 0){
                mNextBtn.setEnabled(true);
                mSkipBtn.setEnabled(false);

                mNextBtn.setText("Next");
                mSkipBtn.setText("Skip");

            } else if (position == mDots.length - 1){

                mNextBtn.setEnabled(true);
                mSkipBtn.setEnabled(true);
                mSkipBtn.setVisibility(View.VISIBLE);

                mNextBtn.setText("Next");
                mSkipBtn.setText("Skip");

            } else {

                mNextBtn.setEnabled(true);
                mSkipBtn.setEnabled(true);
                mSkipBtn.setVisibility(View.VISIBLE);

                mNextBtn.setText("Next");
                mSkipBtn.setText("Skip");
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
}
