package com.lorrolor.twitter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinkEnabledTextViewTest {

    @Test
    public void eachTappedTagNameAndLinkReachesTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinkEnabledTextView view = new LinkEnabledTextView(activity, null);
        final List<String> tapped = new ArrayList<String>();
        view.setOnTextLinkClickListener(new LinkEnabledTextView.TextLinkClickListener() {
            public void onTextLinkClick(View textView, String clickedString) { tapped.add(clickedString); }
        });
        view.gatherLinksForText("Thanks @studiolights #NightDrive https://www.musicsite.example/keianna#top ");

        Spanned text = (Spanned) view.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        for (ClickableSpan link : links) link.onClick(view);
        assertEquals(3, links.length);
        assertEquals("[https://www.musicsite.example/keianna#top, #NightDrive, @studiolights]", tapped.toString());
    }
}
