/*
 * Builds a trail lesson screen: reads a video flag and a link from the fragment arguments, picks
 * the lesson content for that case, and hands it to a ViewPager through TrailPlayPagerAdapter,
 * which turns each string into one swipeable page. init has to run before the content list is
 * built, because the branch reads hasYtVideo, and only init sets it from the arguments. The link
 * read in init passes unchanged to the adapter, which cues it in the video player of each page
 * when the flag is set. The ViewModel is fetched separately in onActivityCreated, and onCreateView
 * does not touch it.
 */
package org.calladex.messenger2.ui.explore.community.trail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.calladex.messenger2.R;

/**
 * Both argument-derived fields are refilled by init on each onCreateView, so a recreated view
 * reads the arguments bundle again.
 */
public class TrailPlayFragment extends Fragment {
    /**
     * Stays false when the fragment has no arguments or the bundle lacks the "hasVideo" key,
     * because getBoolean defaults to false; false selects the two-page text branch.
     */
    private boolean hasYtVideo = false;
    /**
     * Starts as an empty string, but init overwrites it with getString, which yields null when
     * arguments exist without a "ytLink" key.
     */
    private String ytLink = "";

    /**
     * Scoped to this fragment by ViewModelProvider(this), so it survives configuration changes
     * along with the fragment.
     */
    private TrailPlayViewModel mViewModel;

    /**
     * Shows one page per entry of the content list; its adapter is set once per onCreateView.
     */
    private ViewPager viewPager;
    /**
     * Looked up from the fragment layout in init; the adapter separately finds views with the same
     * ids inside each page it inflates and writes the page number and progress there.
     */
    private TextView pageNumber;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // to the container itself.
        View root = inflater.inflate(R.layout.fragment_trail_play, container, false);
        // Must come before the branch below so the flags reflect the arguments rather than the
        // field defaults.
        init(root);

        // Each entry becomes one pager page, so the list size is also the total shown as "Page
        // n/total": 1 with a video and 2 without.
        List<String> wordsArray = new ArrayList<>();

        // With a video there is one page. Without one there are two pages of HTML, which the
        // adapter parses using entities such as &rsquo;.
        if (hasYtVideo) {
            // Plain text rather than markup; the adapter still runs it through Html.fromHtml and
            // shows it beneath the video player card.
            wordsArray.add("To understand the PM interview structure, watch this video\nYou can also read the following books:\n-How to crack a PM interview\n-Decode & Conquer");
        } else {
            // First page covers the opening steps, memorizing basic facts and scoping the problem,
            // as HTML headings, paragraphs and a bullet list; the headings and paragraphs that
            // hold only <br> act as vertical spacers.
            wordsArray.add("<h2>2) <span>How to Answer PM Interview Estimation Questions</span></h2>\n" +
                    "<p><br></p>\n" +
                    "<h3><strong>A guide on how to answer Estimation Questions</strong></h3>\n" +
                    "<p><br></p>\n" +
                    "<p>How many ping pong balls fit into a helicopter? How much laundry detergent is used in the US per year? What&rsquo;s the weight of the empire state building?</p>\n" +
                    "<p>Google and many other tech companies are infamous for asking seemingly ridiculous &ldquo;estimation questions,&rdquo; also known as <strong><a href=\"http://en.wikipedia.org/wiki/Fermi_problem\">Fermi Problems</a></strong>. These questions are common in case interviews, software engineering interviews, and especially, <strong>product management interviews</strong>.</p>\n" +
                    "<p>So, how is a PM interviewee supposed to answer this question? Are you expected to come up with a reasonable final number? Is there a particular strategy the interviewer is seeking? Below is a common structure that applies to most great estimation interview responses, as well as our three estimation question lessons.</p>\n" +
                    "<h2><br></h2>\n" +
                    "<h2><strong>1. Memorize Basic Facts</strong></h2>\n" +
                    "<p>Before you even go to the interview, take time to memorize a few basic numbers. It&rsquo;s helpful to have these numbers in mind to bound your answer with reasonable estimates, and most of the time, these basic facts will help in your solution. Start with the basic facts in the <strong><a href=\"https://www.tryexponent.com/course/lesson/product-management-estimation\">Estimation Fact Sheet</a></strong></p>\n" +
                    "<p>Don&rsquo;t over-memorize. You&rsquo;ll just need to know a few basics to ground your answer. It&rsquo;s not impressive for you to memorize the answers to all possible interview questions. This interview question tests <strong>how you think</strong>, not the final answer.</p>\n" +
                    "<p><br></p>\n" +
                    "<h2><strong>2. Scope the Problem</strong></h2>\n" +
                    "<p><br></p>\n" +
                    "<p>Ask questions to clarify the scope of the problem in question.</p>\n" +
                    "<p>Let&rsquo;s say the interviewer asks you to estimate the weight of a schoolbus.</p>\n" +
                    "<ul>\n" +
                    "    <li>Does the weight estimate include a full tank of gas?</li>\n" +
                    "    <li>Does the weight estimate include humans inside the schoolbus?</li>\n" +
                    "    <li>How many people is the schoolbus expected to seat in total?</li>\n" +
                    "</ul>\n" +
                    "<p>Your interviewer may respond by telling you to make assumptions as needed. That&rsquo;s okay &mdash; asking these questions will ensure you and your interviewer are on the same page.</p>\n" +
                    "<h2><br></h2>");
            // Second page carries on with breaking the problem down, estimating, giving the final
            // number and explaining the answer's error; the adapter labels it "Page 2/2".
            wordsArray.add("<h2><strong>3. Break Down The Problem</strong></h2>\n" +
                    "<p><br></p>\n" +
                    "<p>For estimation questions, it&rsquo;s critical to explain your structure prior to answering. Specifically, how will you go about <strong>breaking down the problem</strong> into component pieces so that the problem becomes more tractable?</p>\n" +
                    "<p>Let&rsquo;s take a few examples to clarify:</p>\n" +
                    "<p><br></p>\n" +
                    "<h3><strong>Estimate the weight of a schoolbus</strong></h3>\n" +
                    "<p><br></p>\n" +
                    "<p><em>For this question, we isolate each component of a schoolbus and estimate its contribution to the overall weight.</em></p>\n" +
                    "<ul>\n" +
                    "    <li>Metal Exterior</li>\n" +
                    "    <li>Engine</li>\n" +
                    "    <li>Gas Tank (especially if full)</li>\n" +
                    "    <li>Tires</li>\n" +
                    "    <li>Interior (seats, driving wheel, etc.)</li>\n" +
                    "    <li>External accessories (mirrors, lights, etc.)</li>\n" +
                    "</ul>\n" +
                    "<p>Now that we&rsquo;ve broken down the problem (and the schoolbus), we can estimate the individual weight of each piece.</p>\n" +
                    "<h3><br></h3>\n" +
                    "<h3><strong>Estimate the number of miles of road in the continental US</strong></h3>\n" +
                    "<p><br></p>\n" +
                    "<p>We already memorized that there are 3M square miles of land in the continental US. Our approach here will be to estimate the road density for a square mile of the US. Specifically, given a square mile of the US, how much road is in it? We can break down this problem into rural and urban square miles, as we&rsquo;d expect the road density to be substantially different.</p>\n" +
                    "<p>Generally, with these estimation questions, there are a variety of great approaches. Think about the problem critically and explain to the interviewer beforehand how you&rsquo;re planning to go about answering the question.</p>\n" +
                    "<h2><br></h2>\n" +
                    "<h2><strong>4. Estimate!</strong></h2>\n" +
                    "<p><br></p>\n" +
                    "<p>This is the fun (and scary) part. You&rsquo;ve broken down the problem, considered exceptions, and explained your approach. Now, you actually have to come up with some numbers!</p>\n" +
                    "<p>Before freaking out, just remember: the interviewer <strong>does not care</strong> what your actual numbers are. Be confident and make assumptions as best as you can. Explain why you&rsquo;ve decided to choose a particular number!</p>\n" +
                    "<p>Let&rsquo;s take a couple examples to demonstrate:</p>\n" +
                    "<p><br></p>\n" +
                    "<h3><strong>Estimate the weight of a schoolbus</strong></h3>\n" +
                    "<p>How would you go about estimating the weight of elements like tires, if you have absolutely no idea?</p>\n" +
                    "<p>Let&rsquo;s think logically based on what we know. Most humans can pick up a tire, so it can&rsquo;t be more than 50lbs. It&rsquo;s also definitely not an item that can be easily tossed around, so let&rsquo;s lower bound it by 15lbs. The average in-between estimate is 30lbs, so we can assume a tire might weigh about 30lbs.</p>\n" +
                    "<p>We can then apply this logic to other elements of the car, by breaking down the problem and estimating smaller quantities. Explain your methodology and try to reason through the problem with logic.</p>\n" +
                    "<p><br></p>\n" +
                    "<h3><strong>Estimate the number of miles of road in the continental US</strong></h3>\n" +
                    "<p>We need to calculate the road density of a square mile. Let&rsquo;s imagine a square mile of the US, and, on average, across cities and rural environments, we can guess that there might be around 2 miles of road per square mile. Why is this?</p>\n" +
                    "<p>It&rsquo;s reasonable to imagine that there&rsquo;s a road crossing across both the length and height of the square mile. Of course, in rural environments there may be no roads at all, but in cities and even small towns, there will be much more road. On average, this could be a fair estimate.</p>\n" +
                    "<p><br></p>\n" +
                    "<h2><strong>5. The Final Answer</strong></h2>\n" +
                    "<p><br></p>\n" +
                    "<p>After estimating the various components, we&apos;ll need to provide a final number. Usually, this requires plugging all our mini-estimates into our larger equation and summing the total. For instance, in the schoolbus weight question, we can sum each component&rsquo;s weight for the final number.</p>\n" +
                    "<p>Remember, there&rsquo;s no right answer. Be confident. Summarize your approach.</p>\n" +
                    "<p><br></p>\n" +
                    "<h2><strong>6. Now, Tell Your Interviewer Why You&rsquo;re Wrong</strong></h2>\n" +
                    "<p><br></p>\n" +
                    "<p>There&rsquo;s one last crucial piece to mention before finishing your answer.</p>\n" +
                    "<p>Unless you&rsquo;re the next Stephen Hawking, your answer is wrong. Tell your interviewer if, based on a quick gut check, you think your answer is an overestimate or an underestimate.</p>\n" +
                    "<p>Explain to your interviewer what factors you would consider if you had more time. What elements did you ignore because you didn&rsquo;t foresee them to factor significantly in the calculation? This helps anticipate your interviewer&rsquo;s qualms with your answer.</p>");

        }
        // Passes the list size as the total page count, which must match the list, because the
        // adapter's getCount uses the list while its labels and progress bar use this number;
        // getActivity supplies the inflater for the page views.
        TrailPlayPagerAdapter trailPlayPagerAdapter = new TrailPlayPagerAdapter(getActivity(), wordsArray, wordsArray.size(), this.hasYtVideo, this.ytLink);
        // Setting the adapter makes the pager call instantiateItem for the current page and its
        // neighbour, so with two text pages both are built at once.
        viewPager.setAdapter(trailPlayPagerAdapter);

        return root;
    }

    /**
     * Reads the arguments and binds views; it runs on every onCreateView, so the fields are
     * refreshed whenever the view is recreated.
     */
    private void init(View root) {
        // Without arguments both fields keep their defaults, false and the empty string, and the
        // screen shows the text pages with the player card hidden.
        if (getArguments() != null) {
            this.hasYtVideo = getArguments().getBoolean("hasVideo");
            this.ytLink = getArguments().getString("ytLink");
        }

        // The layout must contain these ids; findViewById returns null for a missing one, and
        // viewPager is dereferenced right after init returns.
        viewPager = (ViewPager) root.findViewById(R.id.trail_play_view_pager);
        pageNumber = (TextView) root.findViewById(R.id.trail_play_page_number);
        progressBar = (ProgressBar) root.findViewById(R.id.trail_play_progress_bar);
    }

    /**
     * Runs after onCreateView, so the ViewModel is not yet available while the pager content is
     * built.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The same instance is returned for this fragment across configuration changes until the
        // fragment is finally destroyed.
        mViewModel = new ViewModelProvider(this).get(TrailPlayViewModel.class);
    }

}
