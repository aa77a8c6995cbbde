/*
 * Turns a size filter string into an operator and one or two size strings. setValue strips a
 * less_than, more_than or between prefix, together with any "~" separator, then drops the trailing
 * "~" from the operator. toJson writes the operator and sizes under the key without its trailing
 * colon, or an empty object when no size is set.
 */
package com.torderel.android.model;

import android.text.TextUtils;

import com.torderel.android.search.SearchFilters;
import com.torderel.android.util.UtilityFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class SizeSearchCriteria extends SearchCriterion {

	private String
		size1,
		size2,
		operator
	;
	
	public SizeSearchCriteria (String keyword, SearchFilters.FilterCategory filterCategory, boolean multiValued) {
		super (keyword, filterCategory, multiValued);
	}
	
	@Override
	public boolean setValue (Object paramValue, SearchFilters.ValueType vType) {	
		searchType = vType;
		boolean
			result = true
		;
		value = "";
		if (paramValue != null) {
			String
				paramValue2 = paramValue.toString()
			;
			
			operator = "";
			
			if (paramValue2.indexOf("less_than") == 0) {
				if (paramValue2.indexOf("~") != -1) {
					// With "~", the text after the first "~" is the size, so "less_than~5" gives
					// "5"; without it, the nine letters of the prefix are cut off.
					paramValue2 = paramValue2.substring(paramValue2.indexOf("~") + 1, paramValue2.length());
				} else if (paramValue2.indexOf("~") == -1) {
					paramValue2 = paramValue2.substring(9, paramValue2.length());
				} else {
					paramValue2 = "";
				}
				
				operator = "less_than~";
				
			} else if (paramValue2.indexOf("more_than") == 0) {
				if (paramValue2.indexOf("~") != -1) {
					paramValue2 = paramValue2.substring(paramValue2.indexOf("~") + 1, paramValue2.length());
				} else if (paramValue2.indexOf("~") == -1) {
					paramValue2 = paramValue2.substring(9, paramValue2.length());
				} else {
					paramValue2 = "";
				}
				
				operator = "more_than~";
				
			} else if (paramValue2.indexOf("between") == 0) {
				if (paramValue2.indexOf("~") != -1) {
					paramValue2 = paramValue2.substring(paramValue2.indexOf("~") + 1, paramValue2.length());
					
				} else if (paramValue2.indexOf("~") == -1) {
					paramValue2 = paramValue2.substring(7, paramValue2.length());
				} else {
					paramValue2 = "";
				}
					
				operator = "between~";
			} else {
				// Any other value is kept whole as the size with operator "is", so "15" gives
				// size1 "15".
				operator = "is~";
			}
			
			operator = UtilityFunctions.removeTrailingChar (operator, "~");
			
			// An empty remainder, as from a bare "between", clears the criterion and reports
			// failure.
			if (TextUtils.isEmpty(paramValue2)) {
				reset ();
				result = false;
			} else {
				if (operator.equals("between")) {
					// E.g. "between~10&20" gives size1 "10" and size2 "20"; any count of parts
					// other than two leaves size2 null.
					String[]
						valArray = paramValue2.split("&")
					;
					
					size1 = valArray[0];
					
					if (valArray.length == 2) {
						size2 = valArray[1];
					} else {
						size2 = null;
					}
				} else {
					size1 = paramValue2;
					size2 = null;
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
			pairObj,
			root = new JSONObject ();
		
		valueObj.put ("operator", operator);
		valueObj.put ("size1", size1);
		
		if (size2 != null) {
			valueObj.put ("size2", size2);
		}
		
		// With no first size, the key maps to an empty object instead of an object holding the
		// value under "0".
		if (size1 != null) {
			pairObj = new JSONObject ();
			pairObj.put("0", valueObj);
			
			root.put (UtilityFunctions.removeTrailingChar(key, ":"), pairObj);
		} else {
			root.put (UtilityFunctions.removeTrailingChar(key, ":"), new JSONObject());
		}
		
		
		return root;
	}
}
