package androidx.appcompat.widget;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Stand-in for appcompat's font callback of AppCompatTextHelper, which the library does not
 * expose: a retrieved font goes onto its text view.
 */
public class AppCompatTextHelper$1 {
    public final TextView mTextView;

    public AppCompatTextHelper$1(TextView textView) {
        this.mTextView = textView;
    }

    public void onFontRetrieved(Typeface typeface) {
        mTextView.setTypeface(typeface);
    }
}
