/*
 * Supplies the three onboarding slides to a ViewPager. Each slide is built from the same layout
 * and filled by position from three parallel arrays. getCount takes its size from slide_headings
 * alone, so all three arrays must keep the same length and order, or instantiateItem would index
 * past the end of a shorter one.
 */
package org.calladex.messenger2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

public class OnBoardingSliderAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater layoutInflater;

    public OnBoardingSliderAdapter(Context context) {
        this.context = context;
    }

    public int[] slide_images = {
            R.drawable.onborading_1,
            R.drawable.onboarding_2,
            R.drawable.onboarding_3
    };

    public String[] slide_headings = {
            "Discover learning communities",
            "Meet like-minded people",
            "Showcase your work. Get noticed"
    };


    public String[] slide_desc = {
            "Discover learning communities run by professionals working in top companies.",
            "Find people who are interested in learning topics of your interest. Learn and work with them.",
            "Share your knowledge & work and get noticed by mentors, peers and companies"
    };


    @Override
    public int getCount() {
        return slide_headings.length;
    }

    /**
     * The page key returned by instantiateItem is the inflated view itself, so an identity check
     * is enough. The cast requires the layout's root to be a RelativeLayout, and destroyItem
     * assumes the same.
     */
    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == (RelativeLayout) o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // The view is inflated with attachToRoot false and then added explicitly, because the
        // pager expects instantiateItem to add the page to container itself. It also expects the
        // returned object as the key it later hands to destroyItem.
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.onboarding_slider_layout, container, false);

        ImageView sliderImage = (ImageView) view.findViewById(R.id.onboarding_image);
        TextView sliderHeading = (TextView) view.findViewById(R.id.onboarding_title_txt);
        TextView sliderDesc = (TextView) view.findViewById(R.id.onboarding_description_txt);

        sliderImage.setImageResource(slide_images[position]);
        sliderHeading.setText(slide_headings[position]);
        sliderDesc.setText(slide_desc[position]);

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);

    }
}
