/*
 * Gives a and span nodes their spans, chosen from a videocall-id attribute, an href or the class.
 * The class is reduced to one keyword and switched on. It can yield a monospace font, a highlight
 * background, a clickable hashtag that opens SearchActivity with the element text, coloured tag
 * text, or clickable regions set directly on builder. Most styling is wrapped in a SpanCallback
 * pushed onto the SpanStack and applied later over the captured start and end. A link URL replaces
 * any such callback with underline, black text and a URLSpan.
 */
package com.torderel.android.ui.module;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.model.Logger;
import com.torderel.android.search.SearchActivity;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.util.UtilityFunctions;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.SpanCallback;
import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;

import org.htmlcleaner.TagNode;

public class LinkHandler extends TagNodeHandler {

    private final String logTag = this.getClass().toString();
    Context context = null;
    public LinkHandler(Context context)  {
        super();
        this.context = context;
    }

    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder builder,
                                 final int start, final int end, SpanStack spanner) {
        String url = null;
        // A videocall-id attribute wins over href; its value is turned into a URL by
        // UtilityFunctions.buildAppearInUrl.
        if(node.hasAttribute("videocall-id")) {
            url = UtilityFunctions.buildAppearInUrl(node.getAttributeByName("videocall-id"));
        } else {
            url = node.getAttributeByName("href");
        }

        String title = "";
        if(node.hasAttribute("class"))
            title = node.getAttributeByName("class");

        SpanCallback spanAction = null;
        String text = "";

        // Matching is by substring, so class "big wb-font-2" reduces to wb-font-2; a class
        // containing both keywords ends as highlighter, since that check runs second.
        if(title.contains("wb-font-2"))
            title = "wb-font-2";

        if(title.contains("highlighter"))
            title = "highlighter";

        // The other cases, such as hs, hsl or tag, must equal the whole class attribute to match.
        switch (title) {
            case "wb-font-2":
                spanAction = new SpanCallback() {

                    @Override
                    public void applySpan(HtmlSpanner htmlSpanner, SpannableStringBuilder ssb) {
                        final TypefaceSpan monospaceSpan = new TypefaceSpan("monospace");

                        ssb.setSpan(monospaceSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                };
                break;
            case "highlighter":
                spanAction = new SpanCallback() {
                    @Override
                    public void applySpan(HtmlSpanner htmlSpanner, SpannableStringBuilder ssb) {
                        ssb.setSpan(new BackgroundColorSpan(0xFFFFE600), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                };
                break;
            case "hsl":
            case "hs":
                {
                    // A trailing space keeps the hashtag spans from running into the following text
                    builder.insert(end," ");
                    // The whole element text becomes the search_string extra passed on click.
                    text = node.getText().toString();
                    final String hashtag = text;
                    final ClickableSpan hashtagClick = new ClickableSpan() {
                        @Override
                        public void updateDrawState(TextPaint paint) {
                            super.updateDrawState(paint);
                            paint.setUnderlineText(false);
                        }

                        @Override
                        public void onClick(View view) {
                            Logger.logInfo(logTag, "onclick hashtag : " + hashtag);
                            Intent intent = new Intent(context, SearchActivity.class);
                            intent.putExtra("search_string", hashtag);
                            context.startActivity(intent);
                        }
                    };
                    spanAction = new SpanCallback() {
                        @Override
                        public void applySpan(HtmlSpanner htmlSpanner, SpannableStringBuilder ssb) {
                            // Spans run to end + 1 so they also cover the space inserted at end.
                            ssb.setSpan(new AbsoluteSizeSpan(context.getResources()
                                    .getDimensionPixelSize(R.dimen.dv_normal_font), false), start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ssb.setSpan(hashtagClick, start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ssb.setSpan(new ForegroundColorSpan(0xFFC30091), start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    };
                    break;
                }
            case "tag":
                {
                    // The same trailing space as for hashtags, inserted even when no data
                    // attribute follows.
                    builder.insert(end," ");
                    if (node.getAttributeByName("data") != null) {
                        String[] parts = node.getAttributeByName("data").split(":");
                        // "abc:def" gives "abcdef"; with no colon the whole value is kept, and
                        // with three or more parts, e.g. "a:b:c", only "a" is kept.
                        text = parts.length == 2 ? parts[0] + parts[1] : parts[0];
                        spanAction = new SpanCallback() {
                            @Override
                            public void applySpan(HtmlSpanner htmlSpanner, SpannableStringBuilder ssb) {
                                ssb.setSpan(new AbsoluteSizeSpan(context.getResources()
                                        .getDimensionPixelSize(R.dimen.dv_normal_font), false), start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                ssb.setSpan(new ForegroundColorSpan(0xFF2875A7), start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        };
                    }
                    break;
                }
            case "wbSideBarAddSmartPic":
                // Set on builder at once rather than through the SpanStack, so a later href does
                // not remove it; the click opens the current user's own profile for editing the
                // picture.
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, UserProfileActivity.class);
                        intent.putExtra("isFriendProfile", false);
                        intent.putExtra("profile_option", UserProfileActivity.UserProfileOption.EDIT_PROFILE_PIC);
                        intent.putExtra("user_alias", AppSettings.getCurrentUser().getAlias());
                        context.startActivity(intent);
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case "wbWittyDownloadFrmMsg":
            case "wbWelcomeMessageInviteUser":
                // Makes the text clickable without any further action
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {}
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            default:
                break;
        }

        // A URL from href or videocall-id overrides any class-based callback chosen above, so
        // highlighter or hashtag styling is dropped on links.
        if(url != null) {
            final String link = url;
            spanAction = new SpanCallback() {

                @Override
                public void applySpan(HtmlSpanner htmlSpanner, SpannableStringBuilder ssb) {
                    ssb.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new URLSpan(link), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            };
        } else {
            // Without a link, the text derived from a hs, hsl or tag node becomes the fallback
            // URL.
            url = text;
        }

        if (spanAction != null) {
            spanner.pushSpan(spanAction);
        } else if(!TextUtils.isEmpty(url)){
            spanner.pushSpan(new URLSpan(url), start, end);
        }
    }
}
