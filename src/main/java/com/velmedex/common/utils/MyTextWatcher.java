/*
 * Caps an EditText at mLimit characters and shows the count as "n/limit" after every change.
 */
package com.velmedex.common.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 限制输入框的字数，并在 TextView 中显示已输入的字数
 */
public class MyTextWatcher implements TextWatcher {

    private final EditText mEditText;
    private final int mLimit;
    private final TextView mNum;

    public MyTextWatcher(EditText editText, int limit, Context context, TextView num) {
        mEditText = editText;
        mLimit = limit;
        mNum = num;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The delete inside afterTextChanged calls this watcher again; that nested call finds the
        // length equal to the limit and only updates the count. Example: with limit 10, pasting up
        // to 13 characters trims the text to 10, moves the cursor to the end and shows 10/10.
        if (s.length() > mLimit) {
            s.delete(mLimit, s.length());
            mEditText.setSelection(mLimit);
        }
        mNum.setText(s.length() + "/" + mLimit);
    }
}
