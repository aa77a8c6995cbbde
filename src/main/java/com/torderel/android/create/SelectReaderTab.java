/*
 * Enumerates the tabs of a reader-selection pager, pairing each tab's title string with the layout
 * inflated for its page; declaration order fixes each tab's position.
 */
package com.torderel.android.create;

import com.equiis.collaborator.R;

public enum SelectReaderTab {

  CONTACTS(R.string.professionals, R.layout.select_reader_contacts_list),
  TEAMS(R.string.teams_header, R.layout.select_reader_team_list);

  private int titleRes;
  private int layoutRes;

  SelectReaderTab(int titleRes, int layoutRes) {
    this.titleRes = titleRes;
    this.layoutRes = layoutRes;
  }

  public int getTitleRes() {
    return titleRes;
  }

  public int getLayoutRes() {
    return layoutRes;
  }

}
