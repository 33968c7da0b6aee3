/*
 * Stand-in for the validating text field of an unserved library: an EditText that checks its own
 * content and shows the reason as its error. A field may not be empty; an e-mail field
 * (inputType textEmailAddress) must hold an address.
 */
package com.extend.wiget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Patterns;
import android.widget.EditText;

public class ExtEditText extends EditText {

    public ExtEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isValid() {
        String text = getText().toString().trim();
        if (text.isEmpty()) {
            setError("Required");
            return false;
        }
        int variation = getInputType() & InputType.TYPE_MASK_VARIATION;
        if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                && !Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
            setError("Not a valid e-mail address");
            return false;
        }
        setError(null);
        return true;
    }
}
