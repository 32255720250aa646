/*
 * Builds a single-row input out of two children created in code: an EditText that takes all spare
 * width, and a "×" TextView after it. Code defaults for size and colours are set first, and any
 * matching attributes from the layout then replace them. A TextWatcher on the EditText switches
 * the button's visibility after every change. That includes the change caused by tapping the
 * button, which empties the text and returns focus to the field.
 */
package com.sydenix.ubreath.doctor.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 带清除按钮的输入框
 * An EditText with a "×" button at its right end; the button shows while there is text and
 * clears it. The layout may give android:inputType (e.g. textPassword), android:hint,
 * android:maxLength, android:textSize, android:textColor and android:textColorHint.
 */
public class DeleteEditText extends LinearLayout {

    /**
     * Framework attributes read from the layout, in ascending id order as obtainStyledAttributes
     * requires.
     */
    private static final int[] ATTRS = {
            android.R.attr.textSize,
            android.R.attr.textColor,
            android.R.attr.textColorHint,
            android.R.attr.hint,
            android.R.attr.maxLength,
            android.R.attr.inputType
    };
    /**
     * Indexes into ATTRS; each must match the position of its attribute in that array, or the
     * TypedArray lookups below read the wrong value.
     */
    private static final int ATTR_TEXT_SIZE = 0;
    private static final int ATTR_TEXT_COLOR = 1;
    private static final int ATTR_TEXT_COLOR_HINT = 2;
    private static final int ATTR_HINT = 3;
    private static final int ATTR_MAX_LENGTH = 4;
    private static final int ATTR_INPUT_TYPE = 5;

    /**
     * Created in init and never replaced; every public method forwards to this field.
     */
    private EditText mEditText;
    private TextView mDeleteTextView;

    public DeleteEditText(Context context) {
        super(context);
        init(null);
    }

    public DeleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DeleteEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mEditText = new EditText(getContext());
        // With no background or padding, the outer layout supplies the field's look; weight 1 with
        // zero width below gives the field whatever width the button leaves.
        mEditText.setBackground(null);
        mEditText.setPadding(0, 0, 0, 0);
        mEditText.setSingleLine(true);
        mEditText.setGravity(Gravity.CENTER_VERTICAL);
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mEditText.setTextColor(0xFF333333);
        mEditText.setHintTextColor(0xFFBBBBBB);
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // 清除按钮
        mDeleteTextView = new TextView(getContext());
        mDeleteTextView.setText("\u00d7");
        mDeleteTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        mDeleteTextView.setTextColor(0xFFBBBBBB);
        mDeleteTextView.setGravity(Gravity.CENTER);
        int padding = dp2Px(8);
        mDeleteTextView.setPadding(padding, 0, padding, 0);
        // INVISIBLE rather than GONE keeps the button's width reserved, so the text field does not
        // change width when the button appears or disappears.
        mDeleteTextView.setVisibility(View.INVISIBLE);
        addView(mDeleteTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, ATTRS);
            if (a.hasValue(ATTR_TEXT_SIZE)) {
                // getDimensionPixelSize has already converted the layout value to pixels, so the
                // unit here is PX to avoid scaling it a second time.
                mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(ATTR_TEXT_SIZE, 0));
            }
            ColorStateList textColor = a.getColorStateList(ATTR_TEXT_COLOR);
            if (textColor != null) {
                mEditText.setTextColor(textColor);
            }
            ColorStateList hintColor = a.getColorStateList(ATTR_TEXT_COLOR_HINT);
            if (hintColor != null) {
                mEditText.setHintTextColor(hintColor);
            }
            CharSequence hint = a.getText(ATTR_HINT);
            if (hint != null) {
                mEditText.setHint(hint);
            }
            if (a.hasValue(ATTR_INPUT_TYPE)) {
                mEditText.setInputType(a.getInt(ATTR_INPUT_TYPE, 0));
            }
            if (a.hasValue(ATTR_MAX_LENGTH)) {
                // Goes through setMaxLength, which replaces the EditText's whole filter array with
                // a single length filter.
                setMaxLength(a.getInt(ATTR_MAX_LENGTH, 0));
            }
            a.recycle();
        }

        // Registered after the attributes are applied; from here on the button is visible exactly
        // while the text is non-empty.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateDeleteButton();
            }
        });
        mDeleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, which hides the button, so no
                // visibility change is needed here.
                mEditText.setText("");
                mEditText.requestFocus();
            }
        });
    }

    /**
     * Returns the text as a String (never null), so callers can trim it directly.
     */
    public String getText() {
        return mEditText.getText().toString();
    }

    /**
     * Null clears the field. The cursor goes to the end of the new text.
     */
    public void setText(String text) {
        mEditText.setText(text);
        // Uses the length after setText rather than the argument's length: the length filter may
        // have shortened the text, and null leaves an empty field, so the index stays in range.
        mEditText.setSelection(mEditText.getText().length());
    }

    public void setHint(String hint) {
        mEditText.setHint(hint);
    }

    /**
     * Takes InputType flags, e.g. InputType.TYPE_CLASS_PHONE.
     */
    public void setInputType(int type) {
        mEditText.setInputType(type);
    }

    /**
     * Longer input is cut to maxLength characters, typed or set.
     */
    public void setMaxLength(int maxLength) {
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    private void updateDeleteButton() {
        mDeleteTextView.setVisibility(mEditText.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private int dp2Px(float dp) {
        // Rounds to the nearest pixel: 8dp at density 1.33 gives 10.64 + 0.5 = 11.14, cast to 11.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
