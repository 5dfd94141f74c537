/*
 * Provides a Button that applies MyApplication.EN_FONT unless MyApplication.APP_LANG is "hi_IN".
 * Each constructor calls setButton after super, so XML inflation and code creation both get the
 * same font.
 */
package eltetor.smartsilent;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {
    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setButton();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButton();
    }

    public CustomButton(Context context) {
        super(context);
        setButton();
    }

    private void setButton(){
        String l_lang = MyApplication.APP_LANG;
        // Treating null as "" means an unset language takes the English-font path instead of
        // failing on equals.
        l_lang = l_lang == null ? "" : l_lang;
        // The language is read only once, at construction, so changing APP_LANG later leaves
        // existing buttons as they are.
        if (!l_lang.equals("hi_IN")) {
            Typeface l_tf;
            l_tf = MyApplication.EN_FONT;
            setTypeface(l_tf);
        }
    }
}
