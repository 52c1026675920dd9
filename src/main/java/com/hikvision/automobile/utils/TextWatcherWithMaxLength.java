/*
 * Keeps an EditText at most maxLength characters by trimming after each change. afterTextChanged
 * deletes everything past the limit and moves the cursor to the new end; the other two callbacks
 * are empty.
 */
package com.hikvision.automobile.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Cuts the text of an EditText to at most maxLength characters.
 */
public class TextWatcherWithMaxLength implements TextWatcher {

    private final EditText mEditText;
    private final int mMaxLength;

    public TextWatcherWithMaxLength(EditText editText, int maxLength) {
        mEditText = editText;
        mMaxLength = maxLength;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > mMaxLength) {
            // The delete fires afterTextChanged again, but then the length equals the limit and
            // nothing happens; e.g. limit 5 and 8 pasted chars drops chars 5 to 7.
            s.delete(mMaxLength, s.length());
            mEditText.setSelection(s.length());
        }
    }
}
