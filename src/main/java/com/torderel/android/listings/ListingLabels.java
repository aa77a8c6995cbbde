/*
 * Builds the title and body text pair for a filtered listing header. A static table maps filter
 * string resource ids to body phrases. Both public methods start from a base pair and, depending
 * on the filter panel, the selection and the last action, replace the body with a table phrase and
 * the title with the filter's text. appendInClause adds, replaces or strips an " in <team>" clause
 * on the title. getFilterLabelWithQuestion does the same work but removes a trailing "?" first and
 * puts it back on the result.
 */
package com.torderel.android.listings;

import android.content.Context;
import android.util.Pair;

import com.equiis.collaborator.R;
import com.torderel.android.model.TeamSelection;

import java.util.Hashtable;

public class ListingLabels {

    /**
     * Keyed by string resource id; a lookup of an id that has no entry returns null. Hashtable
     * does not accept null values, so the "all" entry holds an empty string.
     */
    private static final Hashtable<Integer, String> labels = new Hashtable<>();

    static {
        labels.put(R.string.filter_event_future_you_attend, "You will attend");
        labels.put(R.string.filter_event_future_you_cancelled, "Which you cancelled");
        labels.put(R.string.filter_event_future_you_pass, "You will pass");
        labels.put(R.string.filter_event_future_you_unconfimred, "Which you need to confirm if you'll attend");
        labels.put(R.string.filter_event_future_you_scheduled, "Scheduled by you");

        labels.put(R.string.filter_event_past_you_all, "");
        labels.put(R.string.filter_event_past_you_attend, "You attended");
        labels.put(R.string.filter_event_past_you_cancelled, "Which you cancelled");
        labels.put(R.string.filter_event_past_you_pass, "Which you passed");
        labels.put(R.string.filter_event_agreed_to_attend, "Which you agreed to attend");
        labels.put(R.string.filter_event_past_you_unconfimred, "Which you did not confirm if you would attend");
        labels.put(R.string.filter_event_past_you_scheduled, "Scheduled by you");
        labels.put(R.string.filter_event_past_you_dint_show_up, "Where you didn't show up");

        labels.put(R.string.filter_work_status_created, "Created");
        labels.put(R.string.filter_work_status_started, "Started");
        labels.put(R.string.filter_work_status_overdue, "Overdue");
        labels.put(R.string.filter_work_status_completed, "Completed");
        labels.put(R.string.filter_work_status_reviewed, "Reviewed");
        labels.put(R.string.filter_work_status_cancelled, "Cancelled");
        labels.put(R.string.filter_work_status_due_date_not_supplied, "Due date awaited");
        labels.put(R.string.filter_work_status_doer_to_be_decided, "No doer");
        labels.put(R.string.filter_work_status_need_to_supply_due_date, "Due date awaited");
        labels.put(R.string.filter_work_status_completed_on_time, "Completed on time");
        labels.put(R.string.filter_work_status_completed_liberally, "Completed liberally");
    }

    public static Pair<String, String> getFilterLabel(Context context, TeamSelection teamSelection,
                                                      Pair<String, String> base) {
        String titleLabel = base.first;
        String bodyLabel = base.second;
        if (teamSelection.getFilterPanel() != null) {
            // A filter id of -1 means there is no sub-filter, so the action text comes from the
            // label id and the body is set to null.
            boolean isSubLabel = teamSelection.getFilterPanel().getFilterId() != -1;
            String action = isSubLabel
                    ? context.getString(teamSelection.getFilterPanel().getFilterId())
                    : context.getString(teamSelection.getFilterPanel().getLabelId());
            // The body phrase is looked up by the label id, the resource key the table uses.
            bodyLabel = isSubLabel ? labels.get(teamSelection.getFilterPanel().getLabelId()) : null;
            // The team clause is applied only right after a team change; otherwise the title is
            // just the action text.
            if (teamSelection.getLastAction().equals(TeamSelection.ACTION_TEAM_SELECTION_CHANGED))
                titleLabel = appendInClause(teamSelection, Pair.create(action, bodyLabel));
            else
                titleLabel = action;
        } else if (teamSelection.getSelection() != null) {
            // The selection's position is used as the table key; when no entry matches, the body
            // becomes null and the title is left unchanged.
            bodyLabel = labels.get(teamSelection.getSelection().getPosition());
        } else if (teamSelection.getLastAction().equals(TeamSelection.ACTION_TEAM_SELECTION_CHANGED)) {
            // With no filter or selection, only the team clause on the existing title is updated.
            titleLabel = appendInClause(teamSelection, Pair.create(titleLabel, bodyLabel));
        }
        return Pair.create(titleLabel, bodyLabel);
    }

    public static Pair<String, String> getFilterLabelWithQuestion(Context context, TeamSelection teamSelection,
                                                      Pair<String, String> base) {
        String titleLabel = base.first;
        String bodyLabel = base.second;
        String appendix = "";
        // For example, "Who attended?" is handled as "Who attended", and the "?" is appended again
        // on return.
        if (titleLabel.endsWith("?")) {
            appendix = "?";
            titleLabel = titleLabel.substring(0, titleLabel.length() - 1);
        }
        if (teamSelection.getFilterPanel() != null) {
            boolean isSubLabel = teamSelection.getFilterPanel().getFilterId() != -1;
            String action = isSubLabel
                    ? context.getString(teamSelection.getFilterPanel().getFilterId())
                    : context.getString(teamSelection.getFilterPanel().getLabelId());
            bodyLabel = isSubLabel ? labels.get(teamSelection.getFilterPanel().getLabelId()) : null;
            if (teamSelection.getLastAction().equals(TeamSelection.ACTION_TEAM_SELECTION_CHANGED))
                titleLabel = appendInClause(teamSelection, Pair.create(action, bodyLabel));
            else
                titleLabel = action;
        } else if (teamSelection.getSelection() != null) {
            bodyLabel = labels.get(teamSelection.getSelection().getPosition());
        } else if (teamSelection.getLastAction().equals(TeamSelection.ACTION_TEAM_SELECTION_CHANGED)) {
            titleLabel = appendInClause(teamSelection, Pair.create(titleLabel, bodyLabel));
        }
        // The stripped "?" goes back after any team clause, as in "Who attended in Ops?".
        return Pair.create(titleLabel + appendix, bodyLabel);
    }

    /**
     * Only the first element of the returned pair matters, because callers use just the returned
     * title string.
     */
    private static String appendInClause(TeamSelection teamSelection, Pair<String, String> base) {
        if (teamSelection.getTeam() == null) {
            // With no team, everything from the first " in " onward is cut, for example "Overdue
            // in Sales" becomes "Overdue".
            String action = base.first.indexOf(" in ") != -1
                    ? base.first.substring(0, base.first.indexOf(" in ")) : base.first;
            base = Pair.create(action, null);
        } else {
            // With no clause yet, the team is appended, for example "Created" with team Ops
            // becomes "Created in Ops".
            if (base.first.indexOf(" in ") == -1)
                base = Pair.create(base.first + " in " + teamSelection.getTeam().getName(), base.second);
            else {
                // An existing clause is replaced, not doubled, for example "Created in Sales"
                // becomes "Created in Ops".
                base = Pair.create(base.first.substring(0, base.first.indexOf(" in ")), base.second);
                return base.first + " in " + teamSelection.getTeam().getName();
            }
        }
        return base.first;
    }
}
