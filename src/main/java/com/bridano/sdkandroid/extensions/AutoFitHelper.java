package com.bridano.sdkandroid.extensions;

import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Shrinks the text size of a TextView, from the size its layout gives, until its text fits the
 * view's width.
 */
public class AutoFitHelper {
	private final TextView mTextView;
	private final float mMaxTextSize;

	private AutoFitHelper(TextView textView) {
		mTextView = textView;
		mMaxTextSize = textView.getTextSize();
	}

	/**
	 * From then on the text of the view is fitted whenever it or the view's size changes.
	 */
	public static void create(TextView textView) {
		final AutoFitHelper helper = new AutoFitHelper(textView);
		textView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				helper.refit();
			}
		});
		textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				helper.refit();
			}
		});
	}

	private void refit() {
		int width = mTextView.getWidth() - mTextView.getPaddingLeft() - mTextView.getPaddingRight();
		if (width <= 0)
			return;

		String text = mTextView.getText().toString();
		TextPaint paint = new TextPaint(mTextView.getPaint());
		float size = mMaxTextSize;
		paint.setTextSize(size);
		while (size > 1 && paint.measureText(text) > width) {
			size--;
			paint.setTextSize(size);
		}
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
