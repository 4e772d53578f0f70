/*
 * Builds the text a screen reader speaks for a row: the PIN from the pin_value view, spelled
 * character by character, followed by the current_user view's text. It fills the event itself and
 * returns true without calling super, so the child views add no text of their own.
 */
package com.brarifen.mfa.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarifen.mfa.R;

/**
 * UserRowView is a LinearLayout with a custom accessibility event.
 */
public class UserRowView extends LinearLayout {

    public UserRowView(Context context) {
        super(context);
    }

    public UserRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // This adds the custom accessibility event: the PIN read digit by digit, followed by the user
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        Context context = getContext();
        TextView pinView = findViewById(R.id.pin_value);
        CharSequence pin = pinView.getText();

        String text;
        // A PIN equal to the empty_pin string is announced as the counter_pin string instead of
        // being spelled out.
        if (context.getString(R.string.empty_pin).equals(pin)) {
            text = context.getString(R.string.counter_pin);
        } else {
            StringBuilder sb = new StringBuilder();
            // A space follows each character, so "123456" becomes "1 2 3 4 5 6 " and is read digit
            // by digit.
            for (int i = 0; i < pin.length(); i++) {
                sb.append(pin.charAt(i));
                sb.append(" ");
            }
            text = sb.toString();
        }

        text += " " + ((TextView) findViewById(R.id.current_user)).getText();

        event.setClassName(getClass().getName());
        event.setPackageName(context.getPackageName());
        event.getText().add(text);

        return true;
    }
}
