package org.calladex.messenger2.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import io.noties.markwon.Markwon;

/**
 * Post text in the feeds: the markdown is rendered, and text longer than COLLAPSED_LINES lines is
 * cut after them with a "... Read more" marker. A tap goes to the view's click listener, which
 * opens the full post.
 */
public class ReadMoreTextView extends AppCompatTextView {

    private static final int COLLAPSED_LINES = 4;
    private static final String READ_MORE = "... Read more";

    private Markwon markwon;
    private Spanned content;

    public ReadMoreTextView(Context context) {
        super(context);
    }

    public ReadMoreTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadMoreTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setContent(String text) {
        if (markwon == null) {
            markwon = Markwon.create(getContext());
        }
        content = markwon.toMarkdown(text != null ? text : "");
        setText(content);
        // The line count is known only after layout; a recycled row may already have a new
        // content by then, which is why the runnable checks it.
        final Spanned shown = content;
        post(() -> {
            if (shown == content) collapse();
        });
    }

    private void collapse() {
        Layout layout = getLayout();
        if (layout == null || layout.getLineCount() <= COLLAPSED_LINES) return;
        int end = layout.getLineEnd(COLLAPSED_LINES - 1);
        // Room for the marker on the last kept line.
        end = Math.max(0, Math.min(end, content.length()) - READ_MORE.length());
        while (end > 0 && Character.isWhitespace(content.charAt(end - 1))) {
            end--;
        }
        SpannableStringBuilder collapsed = new SpannableStringBuilder(content.subSequence(0, end));
        int start = collapsed.length();
        collapsed.append(READ_MORE);
        collapsed.setSpan(new StyleSpan(Typeface.BOLD), start + 4, collapsed.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(collapsed);
    }
}
