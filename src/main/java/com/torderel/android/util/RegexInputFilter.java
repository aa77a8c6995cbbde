package com.torderel.android.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An {@link InputFilter} that allows user to define an regular expression for
 * filtering. If source does not match the regex then it's filtered out since we
 * only allow matching source in the input.
 */
public class RegexInputFilter implements InputFilter {

	private static final String TAG = RegexInputFilter.class.getSimpleName();

	/**
	 * A {@link Pattern} that contains the exact regular expression that should
	 * be used for filtering in the {@link #filter(CharSequence, int, int, Spanned,
	 * int, int)} method.
	 */
	private Pattern pattern;

	/**
	 * Creates a new {@link RegexInputFilter} that allows source that match the
	 * supplied regular expression.
	 * 
	 * @param regex
	 *            - The regular expression that will be used for filtering the
	 *            source. Source will only pass the filter if it matches the
	 *            regex.
	 */
	public RegexInputFilter(String regex) {
		this(Pattern.compile(regex));
	}

	/**
	 * Creates a new {@link RegexInputFilter} that allows source that match the
	 * supplied regular expression.
	 * 
	 * @param regex
	 *            - The compiled regular expression that will be used for
	 *            filtering the source. A source will only pass the filter if it
	 *            matches the regex. Cannot be null otherwise
	 *            {@link IllegalArgumentException} will be thrown
	 */
	public RegexInputFilter(Pattern regex) {
		if (regex == null) {
			throw new IllegalArgumentException(TAG + " requires a regex.");
		}

		this.pattern = regex;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		// matches() must cover the whole source, not just start..end, so a pasted chunk passes
		// only if all of it matches the pattern.
		Matcher matcher = pattern.matcher(source);
		// Entered source does not match regex, filter them out by returning empty
		// string.
		if (!matcher.matches()) {
			// The whole inserted chunk is rejected, not only the characters that fail the pattern.
			return "";
		}
		
		// Null tells the framework to keep the source unchanged.
		return null;
	}
}
