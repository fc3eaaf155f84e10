package com.brareno.ui.internal;

import android.text.InputFilter;
import android.text.Spanned;

/** Keeps whitespace out of a field (e-mail addresses, nicknames). */
public class NonSpaceInputFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder kept = null;
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (Character.isWhitespace(c)) {
				if (kept == null) {
					kept = new StringBuilder(source.subSequence(start, i));
				}
			} else if (kept != null) {
				kept.append(c);
			}
		}
		// null keeps the input as it is.
		return kept;
	}
}
