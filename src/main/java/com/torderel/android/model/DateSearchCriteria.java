/*
 * Turns a date filter string into an operator and up to two yyyy-MM-dd dates for a search request.
 * setValue reads a before, after or between prefix. When the value holds no usable date, it marks
 * the criterion pending and hands it to the callback; onDates later fills the dates and drops the
 * trailing "~" from the operator. toJson then wraps the operator and dates under the key without
 * its trailing colon. setCallback must be called before setValue, because with no callback nothing
 * is parsed.
 */
package com.torderel.android.model;

import com.torderel.android.search.SearchActivity;
import com.torderel.android.search.SearchFilters;
import com.torderel.android.util.SearchResultListener;
import com.torderel.android.util.UtilityFunctions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DateSearchCriteria extends SearchCriterion implements SearchActivity.DatesListener {

	/**
	 * True while the operator still ends in "~" and the dates are awaited from onDates.
	 */
	private boolean
		pending
	;
	
	private String
		date1,
		date2,
		operator,
		dateFormat = "yyyy-MM-dd",
		datePattern = "^\\d{4}-\\d{2}-\\d{2}$"
	;
	
	private SearchResultListener
		callback
	;
	
	public void setCallback (SearchResultListener callback) {
		this.callback = callback;
	}

	@Override
	public boolean setValue (Object paramValue, SearchFilters.ValueType vType) {
		searchType = vType;
		value = "";
		
		boolean
			result = true
		;
		// Every call starts from blank dates, so values from an earlier call never carry into this
		// one.
		pending = false;
		date1 = "";
		date2 = null;
		
		if (paramValue != null) {
			if (callback != null) {
				String
					paramValue2 = paramValue.toString()
				;
				
				operator = "";
				
				if (paramValue2.indexOf("before") == 0) {
					// With "~", only the text after the first "~" is kept, and it becomes date1
					// only if it matches datePattern exactly; date2 then becomes "", so toJson
					// writes it.
					if (paramValue2.indexOf("~") != -1) {
						paramValue2 = paramValue2.substring(paramValue2.indexOf("~") + 1, paramValue2.length());
						
						if (paramValue2 != null && paramValue2.matches(datePattern)) {
							date1 = paramValue2.trim();
							date2 = "";
						}
					} else if (paramValue2.indexOf("~") == -1) {
						// Without "~", the six letters of "before" are cut off and the rest goes
						// to the callback.
						paramValue2 = paramValue2.substring (6, paramValue2.length());
						pending = true;
					} else {
						paramValue2 = "";
					}
					
					operator = (pending) ? "before~" : "before";
					
				} else if (paramValue2.indexOf("after") == 0) {
					if (paramValue2.indexOf("~") != -1) {
						paramValue2 = paramValue2.substring(paramValue2.indexOf("~") + 1, paramValue2.length());
						
						if (paramValue2 != null && paramValue2.matches(datePattern)) {
							date1 = paramValue2.trim();
							date2 = "";
						}
					} else if (paramValue2.indexOf("~") == -1) {
						paramValue2 = paramValue2.substring(5, paramValue2.length());
						pending = true;
					} else {
						paramValue2 = "";
					}
					
					operator = (pending) ? "after~" : "after";
					
				} else if (paramValue2.indexOf("between") == 0) {
					if (paramValue2.indexOf("~") != -1) {
						paramValue2 = paramValue2.substring(paramValue2.indexOf("~") + 1, paramValue2.length());
						
					} else if (paramValue2.indexOf("~") == -1) {
						paramValue2 = paramValue2.substring(7, paramValue2.length());
						pending = true;
					} else {
						paramValue2 = "";
					}
					
					if (!pending) {
						operator = "between";
						
						String[]
							dateParts = new String[2]
						;
						
						// Parts are split on "&", else on "to"; e.g. "between~D1&D2" gives date1
						// D1 and date2 D2 when both match yyyy-MM-dd, and a part that doesn't
						// match leaves that date as set above.
						if (paramValue2.indexOf("&") != -1) {
							dateParts = paramValue2.split("&");
							
						} else if (paramValue2.indexOf("to") != -1){
							dateParts = paramValue2.split("to");
							
						} else {
							// Invalid formatted date value
							date1 = paramValue2.trim();
						}
						
						if (dateParts.length > 0) {
							if (dateParts[0] != null && dateParts[0].trim().matches(datePattern)) {
								date1 = dateParts[0].trim();
								
							}
							
							if (dateParts.length == 2 && dateParts[1] != null && dateParts[1].trim().matches(datePattern)) {
								date2 = dateParts[1].trim();
							}
						}
						
					} else {
						operator = "between~";
					}
					
				} else {
					// Any other value is sent whole to the callback.
					operator = "is~";
					pending = true;
				}
				
				if (pending) {
					callback.onSearchResult(paramValue2, this);
				}
			}
		} else {
			reset ();
			result = false;
		}
		
		return result;
	}

	@Override
	public JSONObject toJson () throws JSONException {
		JSONObject
			valueObj = new JSONObject (),
			pairObj = new JSONObject (),
			root = new JSONObject ();
		
		valueObj.put ("operator", operator);
		valueObj.put ("date1", date1);
		
		if (date2 != null) {
			valueObj.put ("date2", date2);
		}
		
		pairObj.put ("0", valueObj);
		root.put (UtilityFunctions.removeTrailingChar(key, ":"), pairObj);
		
		return root;
	}

	public DateSearchCriteria (String keyword, SearchFilters.FilterCategory filterCategory, boolean multiValued) {
		super (keyword, filterCategory, multiValued);
	}
	
	private String formatDate (Date d) {
		SimpleDateFormat
			formatter = new SimpleDateFormat (dateFormat)
		;
		return formatter.format (d);
	}

	/**
	 * An empty selection changes nothing. For between, the first and last picks bound the range,
	 * so picks D1, D2, D3 give D1 to D3; other operators keep only the first pick.
	 */
	@Override
	public void onDates (ArrayList<Date> selections) {
		if (selections.size() > 0) {
			operator = UtilityFunctions.removeTrailingChar(operator, "~");

			if (!operator.equals("between")) {
				date1 = formatDate(selections.get(0));
				date2 = null;
			} else {
				date1 = formatDate(selections.get(0));
				date2 = formatDate(selections.get(selections.size() - 1));
			}
		}
	}
}
