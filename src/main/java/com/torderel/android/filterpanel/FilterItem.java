/*
 * Describes one entry of the filter panel and builds the query it stands for. The constructor
 * picks that query from resource ids. A top-level item (category 0) is matched on its label id
 * against the generic Work and Events filters, and an item with a positive category is matched on
 * its label id against status filters. A match either writes event_state into query directly or
 * calls TaskFilter setters through the apply helpers, and the adapter and callers then read the
 * children, the selection flag and query.
 */
package com.torderel.android.filterpanel;

import com.equiis.collaborator.R;
import com.torderel.android.model.TaskFilter;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterItem {

  private int labelId; // Filter name resource id. Ex: "Done", or Event Filter Name, etc
  private boolean selected;
  private int category; // 0 for top Level Filter. Ex: "Future Events"
  private JSONObject query;
  private ArrayList<FilterItem> children = new ArrayList<FilterItem>();
  private int filterId;
  /**
   * Source of query; the apply helpers change filters only through this builder.
   */
  private TaskFilter builder;
  private String timeKey;

  /**
   * Delegates with a time of 0.
   */
  public FilterItem(int id, int category, ArrayList<FilterItem> children, int spefFilterId) {
    this(id, category, children, spefFilterId, 0);
  }

  /*
   * If Filter is Top Level, set category = 0;
   */
  public FilterItem(int labelId, int category, ArrayList<FilterItem> children, int filterId, long time) {

    this.category = category;
    this.labelId = labelId;
    this.filterId = filterId;
    this.builder = new TaskFilter();
    query = builder.getFilters();
    // Compact text form of the given time.
    timeKey = UtilityFunctions.formatCompactNumber(time);

    try {

      // Keeps the caller's list by reference.
      this.children = children;
      // Changes only the parameter, so the switch below keys on labelId for top-level items while
      // the filterId field keeps the value passed in.
      if (this.category == 0) filterId = labelId;

      // -1 skips the generic filters.
      if (filterId != -1) {
        switch (filterId) {
          // Generic Filters...

          case R.string.filter_pending_your_work:
            applyPendingYours();
            break;

          case R.string.filter_done_your_work:
            applyDoneYours();
            break;

          case R.string.filter_pending_assigned_work:
            applyPendingAssigned();
            break;

          case R.string.filter_done_assigned_work:
            applyDoneAssigned();
            break;

          case R.string.filter_events_past:
            // The event time range goes straight into query, not through the builder.
            query.put("event_state", "past");
            break;

          case R.string.filter_events_future:
            query.put("event_state", "future");
            break;

          default:
            ;
        }
      }

      // Chosen by label id, and several labels share one status: both due-date labels map to
      // doer_without_date, and all three cancelled labels map to cancelled.
      if (this.category > 0) {

        switch (labelId) {
          case R.string.filter_work_status_reviewed:
            applyStatus("reviewed");
            break;

          case R.string.filter_work_status_completed:
            applyStatus("done");
            break;

          case R.string.filter_work_status_created:
            applyStatus("created");
            break;

          case R.string.filter_work_status_overdue:
            applyStatus("over_due");
            break;

          case R.string.filter_work_status_started:
            applyStatus("started");
            break;

          case R.string.filter_work_status_need_to_supply_due_date:
            applyStatus("doer_without_date");
            break;

          case R.string.filter_work_status_cancelled:
            applyStatus("cancelled");
            break;

          case R.string.filter_work_status_due_date_not_supplied:
            applyStatus("doer_without_date");
            break;

          case R.string.filter_work_status_doer_to_be_decided:
            applyStatus("doer_to_be_decided");
            break;

          // Event related filters....

          case R.string.filter_event_agreed_to_attend:
            applyStatus("done");
            break;

          case R.string.filter_event_future_you_attend:
            applyStatus("done");
            break;

          case R.string.filter_event_future_you_cancelled:
            applyStatus("cancelled");
            break;

          case R.string.filter_event_future_you_pass:
            applyStatus("passed");
            break;

          case R.string.filter_event_future_you_scheduled:
            applyScheduled();
            break;

          case R.string.filter_event_future_you_unconfimred:
            applyStatus("created");
            break;

          case R.string.filter_event_past_you_all:
            applyAllEvents();
            break;

          case R.string.filter_event_past_you_attend:
            applyStatus("reviewed");
            break;

          case R.string.filter_event_past_you_cancelled:
            applyStatus("cancelled");
            break;

          case R.string.filter_event_past_you_dint_show_up:
            applyStatus("did_not_show_up");
            break;

          case R.string.filter_event_past_you_pass:
            applyStatus("passed");
            break;

          case R.string.filter_event_past_you_scheduled:
            applyScheduled();
            break;

          case R.string.filter_event_past_you_unconfimred:
            applyStatus("created");
            break;

          default:
            ;

        }

      }
    }
    catch (JSONException e) {
      // A JSON error stops at the failing step, and the item keeps whatever was applied before it.
      e.printStackTrace();
    }

  }

  /**
   * Both scheduled labels reduce to the poster setting alone, with no status.
   */
  private void applyScheduled() throws JSONException {

    builder.setPosterToMe();
  }

  /**
   * The past "all" label sets only the doer, with no status.
   */
  private void applyAllEvents() throws JSONException {

    builder.setDoerToMe();
  }

  /**
   * The assigned filters pair the poster setting with a status, and the "yours" filters below pair
   * the doer setting with one.
   */
  private void applyPendingAssigned() throws JSONException {
    builder.setPosterToMe();
    builder.setStatusPending();
  }

  private void applyPendingYours() throws JSONException {
    builder.setDoerToMe();
    builder.setStatusOpen();
  }

  private void applyDoneAssigned() throws JSONException {
    builder.setPosterToMe();
    builder.setStatusFinished();
  }

  private void applyDoneYours() throws JSONException {
    builder.setDoerToMe();
    builder.setStatusClosed();
  }

  public int getLabelId() {
    return labelId;
  }

  public int getFilterId() {
    return filterId;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public ArrayList<FilterItem> getChildren() {
    return children;
  }

  public JSONObject getQuery() {
    return query;
  }
  /**
   * Reads key "0" of the status_type object in query, and returns null when either is absent.
   */
  public String getStatusType(){
    String statusType  = null;
    
    JSONObject statusObj = query.optJSONObject("status_type");
    if(statusObj!= null)  statusType = statusObj.optString("0",null);
    
    return statusType;
  }

  /**
   * Every status case goes through here, so the status type is set only on the builder.
   */
  private void applyStatus(String status) throws JSONException {
    builder.setStatusType(status);

  }

}
