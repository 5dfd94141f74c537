/*
 * Provides an EditText that takes MyApplication.EN_FONT for any language other than "hi_IN". Each
 * of the three constructors calls setEditText once the superclass is built.
 */
package eltetor.smartsilent;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditText extends EditText {

    public CustomEditText(Context context,AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setEditText();
    }

    public CustomEditText(Context context,AttributeSet attrs){
        super(context,attrs);
        setEditText();
    }

    public CustomEditText(Context context){
        super(context);
        setEditText();
    }

    private void setEditText(){
        String l_lang = MyApplication.APP_LANG;
        // A null language becomes "", so it gets the English font instead of causing a
        // NullPointerException.
        l_lang = l_lang == null ? "" : l_lang;
        // For "hi_IN" no typeface is set, so the one from the layout or theme stays in effect.
        if (!l_lang.equals("hi_IN")) {
            Typeface l_tf;
            l_tf = MyApplication.EN_FONT;
            setTypeface(l_tf);
        }
    }
}
