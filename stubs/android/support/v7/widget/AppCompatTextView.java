// Stands in for android.support.v7.widget.AppCompatTextView (support library appcompat-v7), whose AAR
// Maven can't put on a class path: the plain platform TextView with the inflater's constructor.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AppCompatTextView extends TextView {
    /**
     * Only the two-argument constructor, with no background tint or compat text styling, unlike
     * appcompat-v7's AppCompatTextView.
     */
    public AppCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
