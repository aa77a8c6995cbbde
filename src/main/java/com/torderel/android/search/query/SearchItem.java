/*
 * Holds one search entry that is either a keyword (type 0, with only query set) or a stored User2
 * record (type 1, with only the record set).
 */
package com.torderel.android.search.query;

import com.torderel.android.db.User2;

public class SearchItem {
  private int type;
  private String query;
  private User2 entry;

  public SearchItem(String keyword) {
    query = keyword;
    type = 0;
  }

  public SearchItem(User2 entry) {
    this.entry = entry;
    type = 1;
  }

  public String getQuery() {
    return query;
  }

  public User2 getRecord() {
    return entry;
  }

  public int getType() {
    return type;
  }
}
