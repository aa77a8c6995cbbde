package com.torderel.android.filterpanel;

import android.os.Bundle;
import android.support.v4.app.l;
import android.support.v4.app.q;
import android.support.v4.app.u;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.equiis.collaborator.R;
import com.torderel.android.ui.activity.MoreTabActivity;

/**
 * Hosts the filter panels and team lists in one frame. Which of them exist depends on whether the
 * host activity is a MoreTabActivity.
 */
public class DrawerFragment extends l {

  private FilterPanelFragment workFilter;
  private FilterPanelFragment eventsFilter;
  private TeamFilterFragment newsList;
  private TeamFilterFragment workList;
  private TeamFilterFragment eventsList;
  private View rootView;
  private q fragmentManager;
  private u transaction;
  /**
   * Must equal "Work", "Events" or "What's new?" for selectFilter and toggleExpansion to act on
   * it.
   */
  private String currentFilter = "What's new?";
  private Boolean workExpanded = false;
  private Boolean eventsExpanded = false;
  private boolean inMoreTab;

  public DrawerFragment() {

  }

  @Override
  public void a_(Bundle savedInstanceState) {
    super.a_(savedInstanceState);
  }

  @Override
  public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Decided once here. Outside MoreTabActivity eventsList stays null; inside it, workList and
    // newsList stay null.
    inMoreTab = m() instanceof MoreTabActivity;

    workFilter = FilterPanelFragment.newInstance("Work");
    eventsFilter = FilterPanelFragment.newInstance("Events");

    if (inMoreTab) {
      currentFilter = "Events";
      eventsList = TeamFilterFragment.newInstance("Events");

    }
    else {

      workList = TeamFilterFragment.newInstance("Work");
      newsList = TeamFilterFragment.newInstance("What's new?");

    }
    // The last two arguments ensure LayoutParams are inflated
    // properly.
    rootView = inflater.inflate(R.layout.fragment_blank2, container, false);

    // fragmentManager is set only here, so selectFilter and toggleExpansion must not run before
    // this method.
    fragmentManager = m().e();
    transaction = fragmentManager.a();
    if (inMoreTab) {

      transaction.a(R.id.nav_fragment_frame, eventsList, TeamFilterFragment.class.getSimpleName());
      transaction.a(R.id.nav_fragment_frame, eventsFilter, FilterPanelFragment.class.getSimpleName());

    }
    else {
      transaction.a(R.id.nav_fragment_frame, workFilter, FilterPanelFragment.class.getSimpleName());
      transaction.a(R.id.nav_fragment_frame, workList, TeamFilterFragment.class.getSimpleName());
      transaction.a(R.id.nav_fragment_frame, newsList, TeamFilterFragment.class.getSimpleName());
      transaction.b(workList);
    }
    transaction.b();

    return rootView;
  }

  public void selectFilter(String filter) {

    this.currentFilter = filter;
    transaction = fragmentManager.a();
    if (inMoreTab) {
      transaction.b(eventsList);
      transaction.b(eventsFilter);

    }
    else {
      transaction.b(workList);
      transaction.b(newsList);
      transaction.b(workFilter);

    }
    // A filter matching none of these strings still replaces currentFilter and runs the calls
    // above.
    if (filter.equals("Events")) {
      transaction.c(eventsFilter);

    }
    else if (filter.equals("Work")) {
      transaction.c(workFilter);

    }
    else if (filter.equals("What's new?")) {
      transaction.c(newsList);

    }
    transaction.b();
  }

  public void toggleExpansion() {
    transaction = fragmentManager.a();
    // Each filter keeps its own expanded flag, so switching filters does not reset the other one.
    // Any other filter leaves both flags unchanged.
    if (currentFilter.equals("Work")) {
      if (workExpanded) {
        transaction.b(workList);
        transaction.c(workFilter);
        workExpanded = false;
      }
      else {
        workExpanded = true;
        transaction.c(workList);
        workList.reloadTeams();

      }
    }
    else if (currentFilter.equals("Events")) {
      if (eventsExpanded) {
        transaction.b(eventsList);
        transaction.c(eventsFilter);
        eventsExpanded = false;

      }
      else {
        eventsExpanded = true;
        transaction.b(eventsFilter);
        transaction.c(eventsList);
        eventsList.reloadTeams();

      }

    }

    transaction.b();
  }

  /**
   * newsList is created only outside MoreTabActivity.
   */
  public void showNews() {
    newsList.reloadTeams();

  }
}
