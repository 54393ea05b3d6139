// Stand-in for kexanie's MathView (io.github.kexanie.library, served by no registry): a WebView that shows the text
// it is given as HTML, without rendering TeX. Touches go to the parent, so a tap on an answer option reaches the
// option's layout.
package io.github.kexanie.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class MathView extends WebView {

    private String text;

    public MathView(Context context) {
        super(context);
    }

    public MathView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text) {
        this.text = text;
        loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
