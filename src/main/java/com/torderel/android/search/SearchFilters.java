/*
 * Turns the text of a search box into filter criteria and suggests filter keys while the user
 * types. search tokenizes the old and new query and picks the token that changed. It then merges
 * tokens that belong together, rebuilds pendingFilters from scratch, and returns up to five keys
 * from a static pool ranked by longest-common-subsequence similarity. All state is static and
 * shared between calls: each criterion object is reused by every alias and every query, lastQuery
 * and currentTerm carry over, and allKeys is reordered in place.
 */
package com.torderel.android.search;

import android.text.TextUtils;

import com.torderel.android.model.DateSearchCriteria;
import com.torderel.android.model.NameCriterion;
import com.torderel.android.model.OperatorCriterion;
import com.torderel.android.model.PriorityCriterion;
import com.torderel.android.model.SearchCriterion;
import com.torderel.android.model.SearchTerm;
import com.torderel.android.model.SizeSearchCriteria;
import com.torderel.android.model.StringListCriterion;
import com.torderel.android.util.SearchResultListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SearchFilters {

	/**
	 * A second separator character besides ';'. Through separatorPattern, either one ends a term
	 * in tokenize and is typed as a separator by classifyTerm.
	 */
	public static String separator = "Ω";

	/**
	 * Maps canonical filter keys to the single criterion instance each key owns. Every alias added
	 * below points at one of these same objects.
	 */
	public static HashMap<String, SearchCriterion> filtersByKey = new HashMap<String, SearchCriterion>();
	/**
	 * Every lookup key: all canonical keys plus value-specific forms such as "status_type:done",
	 * each mapped to its canonical criterion. This lets suggestions offer complete filters while
	 * parsing still lands on one object.
	 */
	public static HashMap<String, SearchCriterion> filterAliases = new HashMap<String, SearchCriterion>();

	/**
	 * applyFilters passes bool together with true for flag-only criteria, and str together with
	 * the text after the colon.
	 */
	public static enum ValueType {
		bool, str
	}

	/**
	 * Category given to each criterion. In applyFilters, ad hoc hash-tag criteria get action and
	 * unrecognised words get others.
	 */
	public static enum FilterCategory {
		others, professional, action, file, team, company
	}
	
	public static String separatorPattern = ";" + separator;

	/**
	 * Raw text of the previous search call. search compares against it to skip repeated queries
	 * and to find the edited token.
	 */
	public static String lastQuery = "";
	/**
	 * The token being edited. It is kept across calls until another token changes, and its text
	 * drives the suggestions.
	 */
	public static SearchTerm currentTerm = null;
	/**
	 * Filters parsed from the current query, keyed by criterion key or term text, in the order
	 * first seen. clearFilters and applyFilters rebuild it on every search.
	 */
	public static LinkedHashMap<String, SearchCriterion> pendingFilters = new LinkedHashMap<String, SearchCriterion>();
	/**
	 * Suggestion pool holding every alias key. search sorts it in place, so its order reflects the
	 * last query.
	 */
	public static ArrayList<String> allKeys = new ArrayList<String>();

	/**
	 * Listener from the most recent search call. applyFilters hands it to date criteria.
	 */
	private static SearchResultListener resultSource;

	static {
		
		// professional has_xxx tags
		filtersByKey.put("has:appreciated", new SearchCriterion("has:appreciated", FilterCategory.professional, false));
		filtersByKey.put("has:direct_rapport", new SearchCriterion("has:direct_rapport", FilterCategory.professional, false));
		filtersByKey.put("has:extended_rapport",new SearchCriterion("has:extended_rapport", FilterCategory.professional, false));
		filtersByKey.put("has:confidential_rapport",new SearchCriterion("has:confidential_rapport", FilterCategory.professional, false));
		filtersByKey.put("has:staff_members",new SearchCriterion("has:staff_members", FilterCategory.professional, false));
		filtersByKey.put("interests:", new StringListCriterion("interests:", FilterCategory.professional, true));		
		filtersByKey.put("has:no_rapport",new SearchCriterion("has:no_rapport", FilterCategory.professional, false));
		filtersByKey.put("in:common_team", new SearchCriterion("in:common_team", FilterCategory.professional, false));
		filtersByKey.put("skills:", new StringListCriterion("skills:", FilterCategory.professional, true));
		filtersByKey.put("universities:", new StringListCriterion("universities:", FilterCategory.professional, true));
		filtersByKey.put("degrees:", new StringListCriterion("degrees:", FilterCategory.professional, true));
		filtersByKey.put("major:", new StringListCriterion("major:", FilterCategory.professional, true));
		
		//Action
		filtersByKey.put("is:read", new SearchCriterion("is:read", FilterCategory.action, false));
		filtersByKey.put("is:appreciated", new SearchCriterion("is:appreciated", FilterCategory.action, false));
		filtersByKey.put("is:unread", new SearchCriterion("is:unread", FilterCategory.action, false));
		filtersByKey.put("has:attachments", new SearchCriterion("has:attachments", FilterCategory.action, false));
		filtersByKey.put("in:trash", new SearchCriterion("in:trash", FilterCategory.file, false));
		filtersByKey.put("is:received", new SearchCriterion("is:received", FilterCategory.action, false));
		filtersByKey.put("is:posted", new SearchCriterion("is:posted", FilterCategory.action, false));		
		filtersByKey.put("is:task", new SearchCriterion("is:task", FilterCategory.action, false));
		filtersByKey.put("is:chat", new SearchCriterion("is:chat", FilterCategory.action, false));
		filtersByKey.put("is:comment", new SearchCriterion("is:comment", FilterCategory.action, false));
		filtersByKey.put("is:event", new SearchCriterion("is:event", FilterCategory.action, false));
		filtersByKey.put("doer:", new NameCriterion("doer:", FilterCategory.action, true));
		filtersByKey.put("reader:", new NameCriterion("reader:",FilterCategory.action, true));
		filtersByKey.put("poster:", new NameCriterion("poster:",FilterCategory.action, true));
		filtersByKey.put("posted_date:", new DateSearchCriteria("posted_date:",FilterCategory.action, true));	
		filtersByKey.put("due_date:", new DateSearchCriteria("due_date:",
				FilterCategory.action, true));
		

		// Files
		filtersByKey.put("modified_date:", new DateSearchCriteria("modified_date:", FilterCategory.file, true));
		filtersByKey.put("is:attached", new SearchCriterion("is:attached", FilterCategory.file, false));
		filtersByKey.put("is:readonly", new SearchCriterion("is:readonly", FilterCategory.file, false));
		filtersByKey.put("is:user_folder", new SearchCriterion("is:user_folder", FilterCategory.file, false));
		filtersByKey.put("is:history",  new SearchCriterion("is:history", FilterCategory.file, false));
		filtersByKey.put("size:", new SizeSearchCriteria("size:", FilterCategory.file, true));

		// Teams
		filtersByKey.put("is:creator", new SearchCriterion("is:creator", FilterCategory.team, false));
		filtersByKey.put("is:member", new SearchCriterion("is:member", FilterCategory.team, false));
		filtersByKey.put("is:muted", new SearchCriterion("is:muted", FilterCategory.team, false));
		filtersByKey.put("is:admin", new SearchCriterion("is:admin", FilterCategory.team, false));
		filtersByKey.put("is:guest", new SearchCriterion("is:guest", FilterCategory.team, false));
		filtersByKey.put("is:profile_appreciator", new SearchCriterion(
				"is:profile_appreciator", FilterCategory.team, false));
		filtersByKey.put("team_type:", new StringListCriterion("team_type:", FilterCategory.team, true));
		
		// Company
		filtersByKey.put("company_name:", new StringListCriterion("company_name:", FilterCategory.company, true));
		
		filtersByKey.put("location:", new StringListCriterion("location:", FilterCategory.others, true));
		filtersByKey.put("team:", new NameCriterion("team:", FilterCategory.others, true));
		filtersByKey.put("exclude_team:", new NameCriterion("exclude_team:", FilterCategory.others, true));
		filtersByKey.put("industries:", new StringListCriterion("industries:", FilterCategory.others, true));
		filtersByKey.put("is:uploaded", new SearchCriterion("is:uploaded", FilterCategory.file, false));
		filtersByKey.put("is:recent",new SearchCriterion("is:recent", FilterCategory.file, false));
		
		filtersByKey.put("status_type:", new StringListCriterion("status_type:", FilterCategory.action, true));
		filtersByKey.put("is:announcement", new SearchCriterion("is:announcement", FilterCategory.action, false));
		filtersByKey.put("importance:", new PriorityCriterion("importance:", FilterCategory.action,true));
		filtersByKey.put("favorite_type:", new StringListCriterion(
				"favorite_type:", FilterCategory.action, true));
		filtersByKey.put("ordering:", new OperatorCriterion(
				"ordering:", FilterCategory.action, true));
		filtersByKey.put("unique_id:", new StringListCriterion("unique_id:",FilterCategory.action, true));
		
		
		// Copying the canonical keys into filterAliases lets one map serve both exact lookups and
		// suggestions.
		for (String key : filtersByKey.keySet()) {
			filterAliases.put(key, filtersByKey.get(key));
		}

		// Aliases		
		filterAliases.put("ordering:date~ASC", filtersByKey.get("ordering:"));
		filterAliases.put("ordering:reader~ASC", filtersByKey.get("ordering:"));
		filterAliases.put("ordering:poster~ASC", filtersByKey.get("ordering:"));
		filterAliases.put("ordering:doer~ASC", filtersByKey.get("ordering:"));
		filterAliases.put("ordering:importance~ASC", filtersByKey.get("ordering:"));
		filterAliases.put("ordering:unreadcount~ASC", filtersByKey.get("ordering:"));
		
		filterAliases.put("ordering:date~DESC", filtersByKey.get("ordering:"));
		filterAliases.put("ordering:reader~DESC", filtersByKey.get("ordering:"));
		filterAliases.put("ordering:poster~DESC", filtersByKey.get("ordering:"));
		filterAliases.put("ordering:doer~DESC", filtersByKey.get("ordering:"));
		filterAliases.put("ordering:importance~DESC", filtersByKey.get("ordering:"));
		filterAliases.put("ordering:unreadcount~DESC", filtersByKey.get("ordering:"));
		
		filterAliases.put("posted_date:after", filtersByKey.get("posted_date:"));
		filterAliases.put("posted_date:before", filtersByKey.get("posted_date:"));
		filterAliases.put("posted_date:between", filtersByKey.get("posted_date:"));

		filterAliases.put("due_date:after", filtersByKey.get("due_date:"));
		filterAliases.put("due_date:before", filtersByKey.get("due_date:"));
		filterAliases.put("due_date:between", filtersByKey.get("due_date:"));
		
		filterAliases.put("file_modified_date:", filtersByKey.get("modified_date:"));
		filterAliases.put("file_modified_date:after", filtersByKey.get("modified_date:"));
		filterAliases.put("file_modified_date:before", filtersByKey.get("modified_date:"));
		filterAliases.put("file_modified_date:between", filtersByKey.get("modified_date:"));

		filterAliases.put("size:less_than", filtersByKey.get("size:"));
		filterAliases.put("size:more_than", filtersByKey.get("size:"));
		filterAliases.put("size:between", filtersByKey.get("size:"));
		
		filterAliases.put("status_type:", filtersByKey.get("status_type:"));
		filterAliases.put("status_type:created", filtersByKey.get("status_type:"));
		filterAliases.put("status_type:started", filtersByKey.get("status_type:"));
		filterAliases.put("status_type:done", filtersByKey.get("status_type:"));
		filterAliases.put("status_type:reviewed",  filtersByKey.get("status_type:"));
		filterAliases.put("status_type:cancelled", filtersByKey.get("status_type:"));
		filterAliases.put("status_type:over_due", filtersByKey.get("status_type:"));
		filterAliases.put("status_type:done_on_time",  filtersByKey.get("status_type:"));
		filterAliases.put("status_type:done_liberally",  filtersByKey.get("status_type:"));
		filterAliases.put("status_type:doer_without_date",  filtersByKey.get("status_type:"));
		filterAliases.put("status_type:doer_to_be_decided", filtersByKey.get("status_type:"));
		filterAliases.put("status_type:passed",  filtersByKey.get("status_type:"));
		filterAliases.put("status_type:did_not_show_up",  filtersByKey.get("status_type:"));
		
		
		filterAliases.put("team_type:Customer_support", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Discussions", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Issue_support", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Class", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Department", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Project", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Group", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Committee", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Announcement", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Software_development", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Bug_shooting", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Management", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Engineering", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Sales", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Marketing", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Purchase", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:M&A", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Legal", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Accounting", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Finance", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Public_relations", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Board", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Advisory_committee", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Facility_management", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Recruiting", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:General_support", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:IT_support", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:HR_support", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:HR_suggestions", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Delivery", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Event_management", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Sports", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Teachers_group", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:Alumni", filtersByKey.get("team_type:"));
		filterAliases.put("team_type:General_team", filtersByKey.get("team_type:"));		
		
		filterAliases.put("importance:normal", filtersByKey.get("importance:"));
		filterAliases.put("importance:important",filtersByKey.get("importance:"));
		filterAliases.put("importance:quite", filtersByKey.get("importance:"));
		filterAliases.put("importance:high",  filtersByKey.get("importance:"));
		filterAliases.put("importance:super",filtersByKey.get("importance:"));
		
		filterAliases.put("favorite_type:useful",filtersByKey.get("favorite_type:"));
		filterAliases.put("favorite_type:todo", filtersByKey.get("favorite_type:"));
		filterAliases.put("favorite_type:toread", filtersByKey.get("favorite_type:"));
		filterAliases.put("favorite_type:tofollow", filtersByKey.get("favorite_type:"));
		filterAliases.put("favorite_type:toreply", filtersByKey.get("favorite_type:"));



		// Prepare keys
		for (String key : filterAliases.keySet()) {
			// The pool is filled in HashMap iteration order, so its order is arbitrary until the
			// first search sorts it.
			allKeys.add(key);
		}
	}

	/**
	 * Bottom-up dynamic programming: num[i][j] is the LCS length of the suffixes starting at i and
	 * j, filled from the ends backward, so num[0][0] is the answer. For example, "is:read" and
	 * "is:r" give 4 (i, s, :, r), and an empty string gives 0. The comparison is case-sensitive,
	 * so callers lowercase first. It allocates (n+1) x (m+1) ints.
	 */
	public static int longestCommonSubsequence(final String string1,	final String string2) {
		int str1Length = string1.length();
		int str2Length = string2.length();
		int[][] num = new int[str1Length + 1][str2Length + 1];
		int i, j;
		for (i = str1Length - 1; i >= 0; i--) {
			for (j = str2Length - 1; j >= 0; j--) {
				if (string1.charAt(i) == string2.charAt(j)) {
					num[i][j] = num[i + 1][j + 1] + 1;
				} else {
					num[i][j] = Math.max(num[i + 1][j], num[i][j + 1]);
				}
			}
		}
		return num[0][0];
	}

	/**
	 * Returns null when the text equals lastQuery, so callers must tell "nothing to do" apart from
	 * an empty list. Otherwise currentTerm is replaced only if some token changed, so a pure
	 * deletion keeps the previous term. With no current term the result is an empty list.
	 */
	public static ArrayList<String> search(String term, SearchResultListener l) {
		SearchFilters.resultSource = l;
		// The listener is stored before the early return, so the next applyFilters hands date
		// criteria the newest caller's listener.
		if (SearchFilters.lastQuery.equals(term))
			return null;

		ArrayList<SearchTerm> oldTerms = SearchFilters.tokenize(SearchFilters.lastQuery);
		ArrayList<SearchTerm> newterms = SearchFilters.tokenize(term);
		SearchFilters.lastQuery = term;
		SearchTerm changed = SearchFilters.findChangedTerm(oldTerms, newterms);
		if (changed != null) {
			SearchFilters.currentTerm = changed;
		}
		// Order matters here. Merging comes first so multi-word values become one term, then the
		// previous query's criteria are reset, and only then are they set from the new terms.
		SearchFilters.mergeAdjacentTerms(newterms);
		SearchFilters.clearFilters();
		SearchFilters.applyFilters(newterms);
		if (SearchFilters.currentTerm == null) {
			return new ArrayList<String>();
		}

		SearchFilters.sortByRelevance(SearchFilters.allKeys,	SearchFilters.currentTerm.text);

		ArrayList<String> allResults = new ArrayList<String>();
		int count = 0;
		// Because allKeys was just sorted, the five kept are the most similar keys that start with
		// the term text, ignoring case.
		for (String key : SearchFilters.allKeys) {
			if (key.toLowerCase().startsWith(SearchFilters.currentTerm.text.toLowerCase())) {
				allResults.add(key);
				count++;
				if (count == 5) {
					break;
				}
			}
		}
		return allResults;
	}

	/**
	 * Sorts the list in place, descending by LCS with the query, with ties broken by the shorter
	 * key first. Equal LCS and equal length compare as 0. Each comparison recomputes up to four
	 * LCS tables.
	 */
	private static void sortByRelevance(ArrayList allKeys2, final String query) {
		Collections.sort(allKeys2, new Comparator() {
			@Override
			public int compare(Object object1, Object object2) {
				return compareTerms((String) object1, (String) object2);
			}

			public int compareTerms(String term1, String term2) {
				int factor = -1;
				term1 = term1.toLowerCase();
				term2 = term2.toLowerCase();
				String q = query.toLowerCase();
				// Example with query "is:r": "is:read" (LCS 4, length 7) against "is:recent" (LCS
				// 4, length 9). The LCS values are equal and term1 is shorter, so factor stays -1
				// and "is:read" sorts first.
				if (SearchFilters.longestCommonSubsequence(term1, q) <= SearchFilters.longestCommonSubsequence(term2, q)) {
					if (SearchFilters.longestCommonSubsequence(term1, q) < SearchFilters.longestCommonSubsequence(term2, q)) {
						factor = 1;
					} else if (term1.length() > term2.length()) {
						factor = 1;
					} else if (term1.length() >= term2.length()) {
						factor = 0;
					}
				}

				return factor;
			}
		});
	}

	/**
	 * Scans from the highest index down. It returns the first new token whose text differs from
	 * the old token at the same position, ignoring case, or that has text where the old list had
	 * none. For example, old "is:read doe" and new "is:read doer:" return the "doer:" token. It
	 * returns null when all new tokens match, including when tokens were only removed from the
	 * end. An insertion in the middle shifts later positions, so the highest differing index wins.
	 */
	private static SearchTerm findChangedTerm(ArrayList<SearchTerm> oldTerms,	ArrayList<SearchTerm> newTerms) {
		int max = Math.max(oldTerms.size(), newTerms.size());
		for (int i = max - 1; i >= 0; i--) {
			boolean oldTerm = i >= 0 && i < oldTerms.size();
			boolean newTerm = i >= 0 && i < newTerms.size();
			boolean hasOldText = oldTerm && oldTerms.get(i) != null && !TextUtils.isEmpty(oldTerms.get(i).text);
			boolean hasNewText = newTerm && newTerms.get(i) != null && !TextUtils.isEmpty(newTerms.get(i).text);
			if (hasOldText && hasNewText) {
				if (!(oldTerms.get(i).text.toLowerCase().equals(newTerms.get(i).text.toLowerCase()))) {
					return newTerms.get(i);
				}
			} else if (!hasOldText && hasNewText) {
				return newTerms.get(i);
			}
		}
		return null;
	}

	/**
	 * Expects merged terms already typed by classifyTerm. A known filter's type is its criterion
	 * key, so findFilter finds the criterion directly, while the "hash", "attribute", "unknown"
	 * and "seperator" types find none.
	 */
	public static void applyFilters(ArrayList<SearchTerm> terms) {
		SearchCriterion criterion;
		for (int i = 0; i < terms.size(); i++) {
			SearchTerm searchTerm = terms.get(i);
			criterion = SearchFilters.findFilter(searchTerm.type);
			
			String currentValue = searchTerm.text;
			if (criterion != null) {
				String key = criterion.key;
				if (criterion.enabled) {
					// When enabled is set, the value is the text after the first colon: "doer:
					// John" gives " John" with its leading space. A bare "doer:" gives an empty
					// value, and nothing is recorded for it.
					int indexofValue = currentValue.indexOf(":");
					String value = currentValue.substring( indexofValue + 1,currentValue.length());
					if (!TextUtils.isEmpty(value)) {
						if(criterion instanceof DateSearchCriteria){
							((DateSearchCriteria)criterion).setCallback(resultSource);
						}
						criterion.setValue(value, SearchFilters.ValueType.str);
						SearchFilters.pendingFilters.put(key, criterion);
					} 
				} else {
					// Criteria without enabled, such as "is:read", take Boolean true and are
					// always recorded.
					criterion.setValue(true, SearchFilters.ValueType.bool);
					SearchFilters.pendingFilters.put(key, criterion);
				}
				// Positions are copied even when no value was recorded. Since aliases share one
				// object, a later term of the same filter overwrites these positions, and the map
				// keeps one entry per key.
				criterion.startIndex = searchTerm.startIndex;
				criterion.endIndex = searchTerm.endIndex;
			} else if(!searchTerm.type.equals("seperator")){
				if(searchTerm.type.equals("hash")){
					SearchFilters.pendingFilters.put(currentValue.substring(1,currentValue.length()), new SearchCriterion("hash", FilterCategory.action,false));
				} else {
					SearchFilters.pendingFilters.put(currentValue, new SearchCriterion(currentValue, FilterCategory.others,false));
				}
			}
		}
	}

	/**
	 * The pending criteria are the shared static objects, so each one goes through reset before
	 * the next applyFilters sets it again. An exception from one reset is printed and the loop
	 * continues.
	 */
	public static void clearFilters() {
		SearchCriterion filter;
		for(String key : pendingFilters.keySet()){
			try {
				filter = pendingFilters.get(key);
				filter.reset();
			} catch (Exception e){
				e.printStackTrace();
			}		
		}
		SearchFilters.pendingFilters.clear();
	}

	/**
	 * Edits the list in place and restarts the scan from index 0 after every single change, until
	 * a full pass changes nothing. A pair that is willing to join on both sides is replaced by
	 * mergeTerms' result. A separator after a term is removed and stops that term from joining,
	 * and a separator at position i is removed. Lists of fewer than two terms are left untouched,
	 * so a lone separator survives.
	 */
	public static void mergeAdjacentTerms(ArrayList<SearchTerm> terms) {
		if (terms.size() > 1) {
			while (true) {
				boolean skip = false;
				for (int i = 0; i < terms.size() - 1; i++) {
					if (terms.get(i) != null && terms.get(i + 1) != null
							&& terms.get(i).joinNext
							&& terms.get(i + 1).joinPrevious) {

							terms.set(
									i,
									SearchFilters.mergeTerms(terms.get(i),
											terms.get(i + 1)));
							terms.remove(i + 1);
							skip = true;
					} else if ("seperator".equals(terms.get(i + 1).type)) {
						terms.get(i).joinNext = false;
						terms.remove(i + 1);
						skip = true;
					} else if ("seperator".equals(terms.get(i).type)) {
						terms.remove(i);
						skip = true;
					} else {
						continue;
					}
					if (skip) {
						break;
					}
				}
				if (!skip) {
					break;
				}
			}
		}
	}

	/**
	 * Restores the gap between two terms as spaces, computed from their positions. "doer:" at 0..4
	 * and "John" at 6..9 give indexDiff 6-4-1 = 1 and "doer: John" spanning 0..9, while a gap of
	 * zero or less adds no spaces. The merged term keeps term1's type, so a filter key type
	 * survives the merge.
	 */
	public static SearchTerm mergeTerms(SearchTerm term1, SearchTerm term2) {
		int indexDiff = term2.startIndex - term1.endIndex - 1;
		String spaces = "";
		for (int i =0; i < indexDiff; i++) {
			spaces = spaces + " ";
		}
		SearchTerm mergedTerm = new SearchTerm(term1.text + spaces	+ term2.text, term1.startIndex, term2.endIndex, false,term2.joinNext);
		 if (!TextUtils.isEmpty(term1.type)) {
			mergedTerm.type = term1.type;
		}
		return mergedTerm;
	}

	/**
	 * A single-pass state machine: state 0 skips spaces and waits for a term, and state 1 collects
	 * characters. A space ends a term. A comma ends it and stays in its text. ';' or the separator
	 * character ends it and also emits a separator term. For example, "is:read doer:a,b" yields
	 * "is:read", "doer:a," and "b".
	 */
	public static ArrayList<SearchTerm> tokenize(String newText) {
		// Terms are emitted only when a delimiter is read, so the appended space flushes the last
		// chunk.
		newText = newText + " ";
		ArrayList<SearchTerm> retVal = new ArrayList<SearchTerm>();
		String currChunk = "";
		int start = 0;
		int state = 0;
		for (int i = 0; i < newText.length(); i++) {
			String currentChar = "" + newText.charAt(i);
			// parsing Chunk
			if (state == 0) {
				if (currentChar.equals(" "))
					continue;
				if (separatorPattern.contains(currentChar)) {
					SearchTerm term = createTerm(currentChar, start, i-1, false,false);
					retVal.add(term);
					currChunk = "";
					continue;
				}
				if (!currentChar.equals(" ")
						&& !separatorPattern.contains(currentChar)) {
					start = i;
					state = 1;
					currChunk = currentChar;
					continue;
				}

			} else {
				// The comma stays in the text and its index is the term's end, unlike the space
				// case, where the end is i-1.
				if (currentChar.equals(",")) {
					SearchTerm term = createTerm(currChunk + ",", start, i, true, true);
					retVal.add(term);
					currChunk = "";
					state = 0;
					continue;
				}
				if (currentChar.equals(" ")) {
					SearchTerm term = createTerm(currChunk, start, i-1, true, true);
					retVal.add(term);
					currChunk = "";
					state = 0;
					continue;
				}
				if (separatorPattern.contains(currentChar)) {
					SearchTerm term1 = createTerm(currChunk, start, i-1, true,false);
					retVal.add(term1);
					SearchTerm term2 = createTerm(currentChar, i-1, i, false,false);
					retVal.add(term2);
					currChunk = "";
					state = 0;
					continue;
				}
				if (!currentChar.equals(" ")
						&& !separatorPattern.contains(currentChar)) {
					currChunk = currChunk + currentChar;
				}
			}

		}

		return retVal;
	}

		
	/**
	 * classifyTerm decides the type and, for every type except unknown, overwrites the two flags
	 * passed here.
	 */
	private static SearchTerm createTerm(String currChunk, int start, int end,
			boolean i, boolean b) {
		SearchTerm newTerm = new SearchTerm(currChunk, start, end, i, b);
		SearchFilters.classifyTerm(newTerm);
		return newTerm;
	}

	/**
	 * Checks in a fixed order: a known filter key (exact, or by prefix up to the last colon), then
	 * a '#' hash tag, then a leading '?' attribute, then a separator, and otherwise unknown. A
	 * filter joins the next term only when its criterion is enabled, which lets a value-taking key
	 * absorb the words typed after it. Hash tags, attributes and separators never join.
	 */
	private static void classifyTerm(SearchTerm newTerm) {
		SearchCriterion criterion = findFilter(newTerm.text);
		if(criterion != null){
			newTerm.type = criterion.key;
			newTerm.joinNext = criterion.enabled;
			newTerm.joinPrevious = false;
		} else if (isHashTag(newTerm.text)) {
			newTerm.type = "hash";
			newTerm.joinNext = false;
			newTerm.joinPrevious = false;
		} else if (isAttribute(newTerm.text) || (newTerm.text.indexOf("?") == 0)) {
			newTerm.type = "attribute";
			newTerm.joinNext = false;
			newTerm.joinPrevious = false;
		} else if (separatorPattern.contains(newTerm.text)) {
			newTerm.type = "seperator";
			newTerm.joinNext = false;
			newTerm.joinPrevious = false;
		} else {
			newTerm.type =  "unknown";
		}
	}

	/**
	 * Tries an exact alias lookup first. Otherwise the text is cut just after its last colon and
	 * that prefix is looked up, so "size:10MB" finds "size:" and "ordering:foo" finds "ordering:".
	 * Null, empty text or text without a colon gives null.
	 */
	private static SearchCriterion findFilter(String key) {
		SearchCriterion result = null;
		if (!TextUtils.isEmpty(key)) {
			if (filterAliases.containsKey(key) ) {
				result = filterAliases.get(key);
			} else {
				if(key.contains(":")){
					int lastIndexofValue = key.lastIndexOf(":");
					key = key.substring(0, lastIndexofValue + 1);
					result = filterAliases.get(key);
				}
			}
		}
		return result;
	}

	private static boolean isHashTag(String term) {
		return term.indexOf("#") == 0;
	}

	/**
	 * True for "?ab:cd" (colon at 3, length 6 > 5). False for "?a:cd" (colon at 2) and for "?ab:c"
	 * (length 5 is not > 5).
	 */
	private static boolean isAttribute(String term) {
		return term.indexOf("?") == 0 && term.indexOf(":") > 2
				&& term.length() > (term.indexOf(":") + 2);
	}

	/**
	 * Each replace is a single pass over non-overlapping matches, so ";;;" becomes ";;". For
	 * example, " ;x ;y" trims to ";x ;y", becomes ";x;y", and loses its leading ';' to give "x;y".
	 */
	public static String normalize(String output) {
		 output = output.trim().replace(" ;", ";").replace(";;", ";").replace("; ;", ";").replace(separator + ";", ";");
		 return stripPrefix(output,";");
	}

	/**
	 * Trims, then drops one leading character when the text starts with the pattern. This removes
	 * the whole pattern only when the pattern is a single character such as ';'.
	 */
	public static String stripPrefix(String output, String pattern) {
		output = output.trim();
		if (output.indexOf(pattern) == 0) {
			output = output.substring(1, output.length());
		}
		return output;
	}
	
	/**
	 * The next search then diffs against an empty query, so it runs even for identical text and
	 * takes the last non-empty token as current.
	 */
	public static void resetLastQuery(){
		lastQuery = "";
	}
}
