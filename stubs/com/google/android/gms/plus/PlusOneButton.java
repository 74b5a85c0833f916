// Stand-in for the Google+ PlusOneButton (not available here): a plain button showing "+1".
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * A click hands the listener an ACTION_VIEW intent for the url given to initialize; the listener
 * starts it with its own request code.
 */
public class PlusOneButton extends Button {
    private String url;
    private OnPlusOneClickListener listener;

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+1");
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPlusOneClick(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });
    }

    /**
     * requestCode is ignored; without a listener a click does nothing, unlike the SDK.
     */
    public void initialize(String url, int requestCode) {
        this.url = url;
    }

    public void setOnPlusOneClickListener(OnPlusOneClickListener listener) {
        this.listener = listener;
    }

    public interface OnPlusOneClickListener {
        void onPlusOneClick(Intent intent);
    }
}
