// Stand-in for the MarkdownIt view (com.github.imcloudfloating.markdown), which no package registry here
// serves: a WebView that renders the markdown to HTML with the commonmark package and shows it.
package com.github.imcloudfloating.markdown;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class MarkdownIt extends WebView {
    public MarkdownIt(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(false);
    }

    public void setMarkdownString(String markdown) {
        String body = HtmlRenderer.builder().escapeHtml(true).build()
                .render(Parser.builder().build().parse(markdown == null ? "" : markdown));
        loadDataWithBaseURL(null, "<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body>"
                + body + "</body></html>", "text/html", "utf-8", null);
    }
}
