// Stand-in for MikeOrtiz's TouchImageView (com.ortiz.touchview, served by no registry): a plain ImageView. It does not
// zoom, so resetZoom has nothing to undo.
package com.ortiz.touchview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView {

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void resetZoom() {
    }
}
