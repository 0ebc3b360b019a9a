// Stand-in for the CodeView library (thereisnospon.codeview), which no package registry here serves:
// a scrollable monospace view that shows the code in the chosen theme's colours.
package thereisnospon.codeview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

public class CodeView extends HorizontalScrollView {
    private final TextView text;
    private CodeViewTheme theme = CodeViewTheme.ANDROIDSTUDIO;

    public CodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = new TextView(context);
        text.setTypeface(Typeface.MONOSPACE);
        text.setPadding(16, 16, 16, 16);
        addView(text);
    }

    public CodeView setTheme(CodeViewTheme theme) {
        this.theme = theme;
        text.setTextColor(theme.text);
        return this;
    }

    /** Fills the view with the theme's background colour. */
    public CodeView fillColor() {
        setBackgroundColor(theme.background);
        return this;
    }

    /**
     * The text shows in one colour, while the CodeView library highlights syntax with highlight.js
     * in a WebView.
     */
    public void showCode(String code) {
        text.setText(code);
    }
}
