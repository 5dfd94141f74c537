/*
 * Provides a TextView that switches to MyApplication.EN_FONT unless MyApplication.APP_LANG equals
 * "hi_IN". Each constructor runs setTextView after super, so every instance checks the language.
 */
package eltetor.smartsilent;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {
    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTextView();
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextView();
    }

    public CustomTextView(Context context) {
        super(context);
        setTextView();
    }

    private void setTextView(){
        String l_lang = MyApplication.APP_LANG;
        // A null APP_LANG is mapped to "", so it is handled like any other non-Hindi value.
        l_lang = l_lang == null ? "" : l_lang;
        // APP_LANG is checked once, at construction, so views already built keep their font after
        // it changes.
        if (!l_lang.equals("hi_IN")) {
            Typeface l_tf;
            l_tf = MyApplication.EN_FONT;
            setTypeface(l_tf);
        }
    }
}
