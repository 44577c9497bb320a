/*
 * Shows plain text in which every web URL match becomes a clickable span that passes the matched
 * text to IntentUtils.startBrowser. setTextWithLinks runs gatherLinks over the text with the
 * platform WEB_URL pattern, attaches each resulting span at its match offsets, and installs
 * LinkMovementMethod so touches reach the spans.
 */
package com.wellavio.today.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;

import com.wellavio.today.util.IntentUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProxiLinkTextView extends ProxiTextView {

    public ProxiLinkTextView(Context context) {
        super(context);
    }

    public ProxiLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProxiLinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTextWithLinks(String text) {
        SpannableString spannableString = new SpannableString(text);

        // Matcher.find resumes after the previous match, so the spans never overlap; text with no
        // URL match is shown unchanged with no spans.
        for (HyperLink link : gatherLinks(text, Patterns.WEB_URL)){
            spannableString.setSpan(link.urlSpan, link.start, link.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // A ClickableSpan receives no clicks unless the view uses LinkMovementMethod.
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(spannableString);
    }

    private List<HyperLink> gatherLinks(String text, Pattern pattern){
        List<HyperLink> links = new ArrayList<HyperLink>();

        Matcher m = pattern.matcher(text);
        int matchStart;
        int matchEnd;

        while (m.find()){
            matchStart = m.start();
            matchEnd = m.end();

            HyperLink link = new HyperLink();
            link.text = text.subSequence(matchStart, matchEnd);
            // The span keeps the matched text itself as the address to open, so whatever WEB_URL
            // matched is passed on as is.
            link.urlSpan = new InternalURLSpan(link.text.toString());
            link.start = matchStart;
            link.end = matchEnd;

            links.add(link);
        }
        return links;
    }

    class HyperLink {
        CharSequence text;
        InternalURLSpan urlSpan;
        int start;
        int end;
    }

    public class InternalURLSpan extends ClickableSpan {
        private String mClickedSpan;

        public InternalURLSpan(String span) {
            mClickedSpan = span;
        }

        @Override
        public void onClick(View widget) {
            // getContext() here is the enclosing view's context, since this is an inner class.
            IntentUtils.startBrowser(getContext(), mClickedSpan);
        }
    }

}
