/*
 * Builds the drawer's filter area by stacking panel and team-list fragments in one frame and
 * showing only one at a time. onCreateView picks the set from the host activity: inside
 * MoreTabActivity it uses the Events panel and Events team list, and elsewhere the Work panel, the
 * Work team list and the What's new? list. selectFilter and toggleExpansion then run hide and show
 * transactions against that same set, sharing currentFilter and the two expansion flags. Both need
 * fragmentManager, which is set only in onCreateView, so they must not be called before the view
 * is created.
 */
package com.torderel.android.filterpanel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.equiis.collaborator.R;
import com.torderel.android.ui.activity.MoreTabActivity;

public class DrawerFragment extends Fragment {

  private FilterPanelFragment workFilter;
  private FilterPanelFragment eventsFilter;
  private TeamFilterFragment newsList;
  private TeamFilterFragment workList;
  private TeamFilterFragment eventsList;
  private View rootView;
  private FragmentManager fragmentManager;
  private FragmentTransaction transaction;
  /**
   * Drives toggleExpansion, where only "Work" and "Events" have an expanded state; onCreateView
   * changes it to "Events" inside MoreTabActivity.
   */
  private String currentFilter = "What's new?";
  /**
   * True while the team list stands in for the filter panel; only toggleExpansion flips it.
   */
  private Boolean workExpanded = false;
  private Boolean eventsExpanded = false;
  private boolean inMoreTab;

  public DrawerFragment() {

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Everything below branches on this, and only the chosen branch's team lists are created, so
    // the other lists stay null.
    inMoreTab = getActivity() instanceof MoreTabActivity;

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

    // The activity's manager is used, not a child manager, so these fragments belong to the
    // activity and show up in its getFragments list.
    fragmentManager = getActivity().getSupportFragmentManager();
    transaction = fragmentManager.beginTransaction();
    // Panels that the manager restored when the screen was re-created give way to the new ones.
    for (Fragment restored : fragmentManager.getFragments()) {
      if (restored.getId() == R.id.nav_fragment_frame) {
        transaction.remove(restored);
      }
    }
    if (inMoreTab) {

      transaction.add(R.id.nav_fragment_frame, eventsList, TeamFilterFragment.class.getSimpleName());
      transaction.add(R.id.nav_fragment_frame, eventsFilter, FilterPanelFragment.class.getSimpleName());
      // Leaves the Events panel as the visible view.
      transaction.hide(eventsList);

    }
    else {
      transaction.add(R.id.nav_fragment_frame, workFilter, FilterPanelFragment.class.getSimpleName());
      transaction.add(R.id.nav_fragment_frame, workList, TeamFilterFragment.class.getSimpleName());
      transaction.add(R.id.nav_fragment_frame, newsList, TeamFilterFragment.class.getSimpleName());
      // Leaves the What's new? list as the only visible fragment.
      transaction.hide(workList);
      transaction.hide(workFilter);
    }
    transaction.commit();

    return rootView;
  }

  public void selectFilter(String filter) {

    // Hides every fragment of the current mode, then shows the one matching the name; a name
    // outside the three leaves everything hidden.
    this.currentFilter = filter;
    transaction = fragmentManager.beginTransaction();
    if (inMoreTab) {
      transaction.hide(eventsList);
      transaction.hide(eventsFilter);

    }
    else {
      transaction.hide(workList);
      transaction.hide(newsList);
      transaction.hide(workFilter);

    }
    if (filter.equals("Events")) {
      transaction.show(eventsFilter);

    }
    else if (filter.equals("Work")) {
      transaction.show(workFilter);

    }
    else if (filter.equals("What's new?")) {
      transaction.show(newsList);

    }
    transaction.commit();
  }

  /**
   * Swaps the panel and team list of the current filter and flips its flag, and expanding also
   * reloads the list. Example: with currentFilter "Work" and workExpanded false, workFilter is
   * hidden, workList is shown and reloaded, and the flag becomes true. For "What's new?" an empty
   * transaction is committed.
   */
  public void toggleExpansion() {
    transaction = fragmentManager.beginTransaction();
    if (currentFilter.equals("Work")) {
      if (workExpanded) {
        transaction.hide(workList);
        transaction.show(workFilter);
        workExpanded = false;
      }
      else {
        workExpanded = true;
        transaction.hide(workFilter);
        transaction.show(workList);
        workList.reloadTeams();

      }
    }
    else if (currentFilter.equals("Events")) {
      if (eventsExpanded) {
        transaction.hide(eventsList);
        transaction.show(eventsFilter);
        eventsExpanded = false;

      }
      else {
        eventsExpanded = true;
        transaction.hide(eventsFilter);
        transaction.show(eventsList);
        eventsList.reloadTeams();

      }

    }

    transaction.commit();
  }

  /**
   * newsList is created only outside MoreTabActivity.
   */
  public void showNews() {
    newsList.reloadTeams();

  }
}
