/*
 * A TextView for a tweet: gatherLinksForText finds the #tags, @names and web links in the text,
 * shows them as links, and hands the one tapped (with its '#' or '@') to the
 * TextLinkClickListener.
 */
package com.lorrolor.twitter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkEnabledTextView extends TextView {

    public interface TextLinkClickListener {
        void onTextLinkClick(View textView, String clickedString);
    }

    private static final Pattern[] LINK_PATTERNS = {
            Patterns.WEB_URL, Pattern.compile("#\\w+"), Pattern.compile("@\\w+") };

    private TextLinkClickListener mListener;

    public LinkEnabledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTextLinkClickListener(TextLinkClickListener listener) {
        mListener = listener;
    }

    public void gatherLinksForText(String text) {
        SpannableString linkableText = new SpannableString(text);
        for (Pattern pattern : LINK_PATTERNS) {
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                // a web link holding a '#' or '@' stays one link
                if (linkableText.getSpans(matcher.start(), matcher.end(), ClickableSpan.class).length > 0) {
                    continue;
                }
                final String clickedString = matcher.group();
                linkableText.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        if (mListener != null) {
                            mListener.onTextLinkClick(textView, clickedString);
                        }
                    }
                }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(linkableText);
    }
}
