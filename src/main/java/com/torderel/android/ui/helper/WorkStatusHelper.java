/*
 * Turns a task's status into display text, colors and icons. The constructor has ButterKnife fill
 * the annotated color and drawable fields, then copies them into status-keyed maps and loads a map
 * from status names to string resource ids. buildWorkStatusText, buildStatusLine and
 * buildCapitalizedStatus each look up a placeholder sentence, fill or strip its @name@ token, and
 * shift its tense through adjustTense; buildWorkStatusText also appends a "•"-separated time part.
 * These methods store the task, the perspective and derived flags in fields, so adjustTense and
 * buildStatusSuffix read whatever the last build call left there.
 */
package com.torderel.android.ui.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import butterknife.BindColor;
import butterknife.BindDrawable;
import butterknife.ButterKnife;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.model.Assignment;
import com.torderel.android.model.TaskStatus;
import com.torderel.android.util.UtilityFunctions;

import java.util.HashMap;
import java.util.Map;

public class WorkStatusHelper
{
    /**
     * These fields are package-private rather than private because WorkStatusHelper_ViewBinding,
     * in the same package, assigns them directly.
     */
    @BindColor(R.color.created)
    int colorCreated;
    @BindColor(R.color.assigned)
    int colorAssigned;
    @BindColor(R.color.reviewed)
    int colorReviewed;
    @BindColor(R.color.cancelled)
    int colorCancelled;
    @BindColor(R.color.overdue)
    int colorOverdue;
    @BindColor(R.color.completed)
    int colorCompleted;
    /**
     * Bound to the same color resource as colorCreated.
     */
    @BindColor(R.color.created)
    int colorNoDueDates;

    @BindDrawable(R.drawable.created)
    Drawable imgCreated;
    @BindDrawable(R.drawable.assign)
    Drawable imgAssigned;
    @BindDrawable(R.drawable.reviewed)
    Drawable imgReviewed;
    @BindDrawable(R.drawable.cancelled)
    Drawable imgCancelled;
    @BindDrawable(R.drawable.created_overdue)
    Drawable imgCreatedOverdue;
    @BindDrawable(R.drawable.assign_overdue)
    Drawable imgOverDue;
    @BindDrawable(R.drawable.completed)
    Drawable imgCompleted;
    /**
     * Bound to the same drawable resource as imgCreated.
     */
    @BindDrawable(R.drawable.created)
    Drawable imgNoDueDates;


    /**
     * A boxed Boolean that stays null until a build method sets it. adjustTense unboxes it, so
     * adjustTense must not run before one of those methods.
     */
    private Boolean isViewerPerspective;
    private boolean isAssigned;
    private boolean isCreated;
    private boolean isClosed;
    private boolean isReviewPending;
    /**
     * Holds the task from the last build call. buildStatusSuffix, finishedAgoText and overdueText
     * read it, so buildWorkStatusText or buildStatusLine must have run first.
     */
    private TaskStatus currentTask;

    /**
     * Every getPlaceholderText call sets this flag. When it is true, adjustTense returns the text
     * unchanged.
     */
    private boolean isCancelledEvent;

    private Context context;
    /**
     * Both maps are filled once in the constructor and keyed by lowercase status codes, unlike the
     * capitalized names in textByStatus.
     */
    private HashMap<String, Integer> colorByStatus;
    private HashMap<String, Drawable> imageByStatus;
    private Map<String, Integer> textByStatus;

    public WorkStatusHelper(Context context)
    {
        this.context = context;
        // The View exists only to supply the context; ButterKnife finds
        // WorkStatusHelper_ViewBinding, which reads the colors and drawables. This call must come
        // before the maps below are filled, because put stores the field values as they stand at
        // that moment, and before binding they are 0 and null.
        ButterKnife.bind(this, new View(context));

        colorByStatus = new HashMap<>();
        imageByStatus = new HashMap<>();

        // Lookups match the exact lowercase code. "progressing" has a color entry but no image
        // entry, so getImageForStatus returns null for it.
        colorByStatus.put("created", colorCreated);
        colorByStatus.put("created", colorCreated);
        colorByStatus.put("created_overdue", colorOverdue);
        colorByStatus.put("started", colorAssigned);
        colorByStatus.put("assigned", colorAssigned);
        colorByStatus.put("progressing", colorAssigned);
        colorByStatus.put("cancelled", colorCancelled);
        colorByStatus.put("cancelled", colorCancelled);
        colorByStatus.put("completed", colorCompleted);
        colorByStatus.put("done", colorCompleted);
        colorByStatus.put("due_date_not_set", colorNoDueDates);
        colorByStatus.put("started_overdue", colorOverdue);
        colorByStatus.put("reviewed", colorReviewed);
        colorByStatus.put("reviewed", colorReviewed);

        imageByStatus.put("created", imgCreated);
        imageByStatus.put("created", imgCreated);
        imageByStatus.put("created_overdue", imgCreatedOverdue);
        imageByStatus.put("started", imgAssigned);
        imageByStatus.put("assigned", imgAssigned);
        imageByStatus.put("cancelled", imgCancelled);
        imageByStatus.put("cancelled", imgCancelled);
        imageByStatus.put("completed", imgCompleted);
        imageByStatus.put("done", imgCompleted);
        imageByStatus.put("due_date_not_set", imgNoDueDates);
        imageByStatus.put("started_overdue", imgOverDue);
        imageByStatus.put("reviewed", imgReviewed);
        imageByStatus.put("reviewed", imgReviewed);

        textByStatus = new HashMap<>();
        populateStatusPlaceholders();
    }

    /**
     * A status with no entry makes get return null, and unboxing that to int throws
     * NullPointerException, so only keys put in the constructor may be passed.
     */
    public int getColorForStatus(String status)
    {
        return colorByStatus.get(status);
    }

    /**
     * Returns null for any status missing from imageByStatus.
     */
    public Drawable getImageForStatus(String status)
    {
        return imageByStatus.get(status);
    }

    /**
     * Keys match exactly, including case and spaces, so "In progress" is found but "in progress"
     * is not. getPlaceholderText falls back to a generic sentence for any other name.
     */
    private void populateStatusPlaceholders()
    {
        textByStatus.put("Invited", R.string.work_status_txt_event_status_placeholder_invited);
        textByStatus.put("Attended", R.string.work_status_txt_event_status_placeholder_attended);
        textByStatus.put("Will attend", R.string.work_status_txt_event_status_placeholder_will_attend);
        textByStatus.put("Pass", R.string.work_status_txt_event_status_placeholder_will_pass);
        textByStatus.put("Did not show up", R.string.work_status_txt_event_status_placeholder_show_up);
        textByStatus.put("Cancelled_event", R.string.work_status_txt_event_status_placeholder_event_cancelled);
        textByStatus.put("Cancelled", R.string.work_status_txt_event_status_placeholder_cancelled);

        textByStatus.put("Assigned", R.string.work_status_txt_event_status_placeholder_assigned);
        textByStatus.put("Reviewed", R.string.work_status_txt_event_status_placeholder_reviewed);
        textByStatus.put("Completed", R.string.work_status_txt_event_status_placeholder_completed);
        textByStatus.put("Created", R.string.work_status_txt_event_status_placeholder_created);
        textByStatus.put("Done", R.string.work_status_txt_event_status_placeholder_done);
        textByStatus.put("Ongoing", R.string.work_status_txt_event_status_placeholder_ongoing);
        textByStatus.put("Allocated", R.string.work_status_txt_event_status_placeholder_allocated);
        textByStatus.put("Allotted", R.string.work_status_txt_event_status_placeholder_allotted);
        textByStatus.put("Given", R.string.work_status_txt_event_status_placeholder_given);
        textByStatus.put("Opened", R.string.work_status_txt_event_status_placeholder_opened);
        textByStatus.put("Reopened", R.string.work_status_txt_event_status_placeholder_reopened);
        textByStatus.put("Commissioned", R.string.work_status_txt_event_status_placeholder_commissioned);
        textByStatus.put("Delegated", R.string.work_status_txt_event_status_placeholder_delegated);
        textByStatus.put("Named", R.string.work_status_txt_event_status_placeholder_named);
        textByStatus.put("Designated", R.string.work_status_txt_event_status_placeholder_designated);
        textByStatus.put("Chosen", R.string.work_status_txt_event_status_placeholder_chosen);
        textByStatus.put("Ascribed", R.string.work_status_txt_event_status_placeholder_ascribed);
        textByStatus.put("Attributed", R.string.work_status_txt_event_status_placeholder_attributed);
        textByStatus.put("Set", R.string.work_status_txt_event_status_placeholder_set);
        textByStatus.put("Transferred", R.string.work_status_txt_event_status_placeholder_transferred);
        textByStatus.put("In progress", R.string.work_status_txt_event_status_placeholder_in_progress);
        textByStatus.put("Handed", R.string.work_status_txt_event_status_placeholder_handed);
        textByStatus.put("Advanced", R.string.work_status_txt_event_status_placeholder_advanced);
        textByStatus.put("Progression", R.string.work_status_txt_event_status_placeholder_progrssion);

        textByStatus.put("Finished", R.string.work_status_txt_event_status_placeholder_finished);
        textByStatus.put("Ended", R.string.work_status_txt_event_status_placeholder_ended);
        textByStatus.put("Concluded", R.string.work_status_txt_event_status_placeholder_concluded);
        textByStatus.put("Finalized", R.string.work_status_txt_event_status_placeholder_finalized);
        textByStatus.put("Fulfilled", R.string.work_status_txt_event_status_placeholder_fulfilled);
        textByStatus.put("Achieved", R.string.work_status_txt_event_status_placeholder_achieved);
        textByStatus.put("Checked", R.string.work_status_txt_event_status_placeholder_checked);

        textByStatus.put("Okayed", R.string.work_status_txt_event_status_placeholder_okayed);
        textByStatus.put("Analysed", R.string.work_status_txt_event_status_placeholder_analysed);
        textByStatus.put("Evaluated", R.string.work_status_txt_event_status_placeholder_evaluated);
        textByStatus.put("Assessed", R.string.work_status_txt_event_status_placeholder_assessed);
        textByStatus.put("Appraised", R.string.work_status_txt_event_status_placeholder_appraised);
        textByStatus.put("Scored", R.string.work_status_txt_event_status_placeholder_scored);
        textByStatus.put("Audited", R.string.work_status_txt_event_status_placeholder_audited);

        // cancelled cases
        textByStatus.put("Annulled", R.string.work_status_txt_event_status_placeholder_annulled);
        textByStatus.put("Called off", R.string.work_status_txt_event_status_placeholder_called_off);
        textByStatus.put("Voided", R.string.work_status_txt_event_status_placeholder_voided);
        textByStatus.put("Nullified", R.string.work_status_txt_event_status_placeholder_nullified);
        textByStatus.put("Revoked", R.string.work_status_txt_event_status_placeholder_revoked);
        textByStatus.put("Rescinded", R.string.work_status_txt_event_status_placeholder_rescinded);
        textByStatus.put("Retracted", R.string.work_status_txt_event_status_placeholder_retracted);
        textByStatus.put("Withdrawn", R.string.work_status_txt_event_status_placeholder_withdrawn);
        textByStatus.put("Recalled", R.string.work_status_txt_event_status_placeholder_recalled);
        textByStatus.put("Repealed", R.string.work_status_txt_event_status_placeholder_repealed);
        textByStatus.put("Quashed", R.string.work_status_txt_event_status_placeholder_quashed);
        textByStatus.put("Retired", R.string.work_status_txt_event_status_placeholder_retired);
        textByStatus.put("Negated", R.string.work_status_txt_event_status_placeholder_negated);
        textByStatus.put("Dismissed", R.string.work_status_txt_event_status_placeholder_dismissed);
        textByStatus.put("Scrapped", R.string.work_status_txt_event_status_placeholder_scrapped);

        // no-due-dates
        textByStatus.put("due_date_not_set", R.string.work_status_txt_due_date_yet_to_be);
        // getPlaceholderText switches to this key when the assignee's alias equals the current
        // user's.
        textByStatus.put("due_date_not_set_you", R.string.work_status_txt_due_date_yet_to_be_you);


    }

    public String buildWorkStatusText(String statusName, String originName, TaskStatus currentTask, Assignment assignment)
    {
        this.currentTask = currentTask;
        isViewerPerspective = originName.equals("e");
        isAssigned = currentTask.resolveDisplayStatus().equals("assigned");
        isCreated = currentTask.resolveDisplayStatus().equals("created") || currentTask.resolveDisplayStatus().equals("created_overdue");
        // isClosed comes from isPastDue(). Together with isReviewPending, it decides whether
        // adjustTense moves the sentence into past tense.
        isClosed = currentTask.isPastDue();
        // Unlike buildStatusLine, a "created_overdue" status counts as review pending even when
        // isStartedOverdue() is false.
        isReviewPending = currentTask.isStartedOverdue() || currentTask.resolveDisplayStatus().equals("created_overdue");
        boolean isUpdatedOverdue = currentTask.resolveDisplayStatus().equals("started_overdue");

        // This call also sets isCancelledEvent, which adjustTense depends on, so it must stay
        // before adjustTense.
        String taskInfoBuilder = getPlaceholderText(statusName, isViewerPerspective, assignment);

        // When the due date is unset and the assignee is the current user, the first name replaces
        // @name@; otherwise the display name does. Either name is passed through truncateName
        // first.
        if(statusName.equals("due_date_not_set") && TextUtils.equals(assignment.getAlias(), AppSettings.getCurrentUser().getAlias()))
            taskInfoBuilder = adjustTense(taskInfoBuilder.replaceAll("@name@", truncateName(assignment.getFirstName())));
        else
            taskInfoBuilder = adjustTense(taskInfoBuilder.replaceAll("@name@", truncateName(assignment.getDisplayName(context))));

        // Branch order decides the suffix. For the viewer, a started_overdue task or a closed
        // completed task gets the finished text first. The next branch covers assigned or
        // started_overdue tasks, or completed tasks the viewer sees before closing. Created tasks
        // come last, and any other status gets no suffix.
        if(isViewerPerspective && (isUpdatedOverdue || (isClosed && currentTask.resolveDisplayStatus().equals("completed")))) {
            taskInfoBuilder = taskInfoBuilder + " • " + finishedAgoText();
        } else if ((isAssigned || isUpdatedOverdue) || (isViewerPerspective && currentTask.resolveDisplayStatus().equals("completed"))) {
            // The viewer sees either progress or the start time; everyone else sees the end time.
            if(isViewerPerspective) {
                if(currentTask.isInProgress()) {
                    taskInfoBuilder = taskInfoBuilder + " • " + context.getString(R.string.work_status_txt_event_status_placeholder_progressing);
                } else {
                    taskInfoBuilder = taskInfoBuilder + " • " + currentTask.getStartDisplayText();
                }
            } else {
                taskInfoBuilder = taskInfoBuilder + " • " + currentTask.getEndDisplayText();
            }
        } else if(isCreated) {
            // A created task with review pending gives the finished text to the viewer and the
            // overdue text to everyone else.
            if(isReviewPending) {
                if(isViewerPerspective) {
                    taskInfoBuilder = taskInfoBuilder + " • " + finishedAgoText();
                } else {
                    taskInfoBuilder = taskInfoBuilder + " • " + overdueText();
                }
            }
            else {
                if(isViewerPerspective) {
                    if(currentTask.isInProgress()) {
                        taskInfoBuilder = taskInfoBuilder + " • " + context.getString(R.string.work_status_txt_event_status_placeholder_progressing);
                    } else {
                        taskInfoBuilder = taskInfoBuilder + " • " + currentTask.getStartDisplayText();
                    }
                } else {
                    taskInfoBuilder = taskInfoBuilder + " • " + currentTask.getEndDisplayText();
                }
            }
        }

        // Only text that starts with "you" goes through UtilityFunctions.capitalizeFirst; every
        // other sentence keeps its case.
        return taskInfoBuilder.startsWith("you") ? UtilityFunctions.capitalizeFirst(taskInfoBuilder) : taskInfoBuilder;
    }

    /**
     * Rewrites future and present phrasing into past tense using the flags left by the last build
     * call. Nothing changes when the viewer sees a cancelled event.
     */
    public String adjustTense(String taskInfoBuilder)
    {
        // adjust tenses
            if(!isCancelledEvent) {
                // Replacement order matters. "you will attend" and "will not attend" must be
                // rewritten before the shorter "will attend" and " will " patterns; otherwise they
                // become "you was to attend" and "was to not attend". For example, for the viewer
                // on a closed task, "x is assigned" becomes "x was assigned".
                if (isViewerPerspective && (isClosed || isReviewPending)) {
                    taskInfoBuilder = taskInfoBuilder.replaceAll("you will attend", "you were to attend")
                            .replaceAll("will not attend", "did not attend")
                            .replaceAll("will attend", "was to attend")
                            .replaceAll("will pass", "passed")
                            .replaceAll("you is", "you were")
                            .replaceAll(" is ", " was ")
                            .replaceAll("is ", "was ")
                            .replaceAll("are ", "were ")
                            .replaceAll(" will ", " was to ");
                }

                // Any remaining "you is" is fixed: it becomes "you were" when the task is closed
                // or review is pending, and "you are" otherwise.
                if (isClosed || isReviewPending) {
                    taskInfoBuilder = taskInfoBuilder.replaceAll("you is", "you were");
                } else {
                    taskInfoBuilder = taskInfoBuilder.replaceAll("you is", "you are");
                }
            }

        return taskInfoBuilder;
    }

    private String getPlaceholderText(String statusName, boolean isViewerPerspective, Assignment assignment)
    {
        // A null or empty name becomes "", which has no map entry and so yields " for @name@".
        statusName = TextUtils.isEmpty(statusName) ? "" : statusName;
        // For the viewer, "Cancelled" is read from the "Cancelled_event" key and marked so that
        // adjustTense keeps the text as it is. Every other call clears the mark.
        if(isViewerPerspective && statusName.equals("Cancelled")) {
            statusName = statusName + "_event";
            isCancelledEvent = true;
        } else {
            isCancelledEvent = false;
        }

        if(statusName.equals("due_date_not_set") && TextUtils.equals(assignment.getAlias(), AppSettings.getCurrentUser().getAlias())) {
            statusName ="due_date_not_set_you";
        }

        // An unknown name falls back to the name itself, so "Pending" gives "Pending for @name@".
        return textByStatus.containsKey(statusName) ? context.getString(textByStatus.get(statusName)) : statusName + " for @name@";
    }

    /**
     * Sets only the flags adjustTense needs and leaves isCreated untouched. A later
     * buildStatusSuffix uses this call's task, perspective and isAssigned.
     */
    public String buildStatusLine(String statusName, boolean isViewerPerspective, TaskStatus currentTask, Assignment assignment)
    {
        this.isViewerPerspective = isViewerPerspective;
        isAssigned = currentTask.resolveDisplayStatus().equals("assigned");
        isClosed = currentTask.isPastDue();
        // Only isStartedOverdue() counts here, so a "created_overdue" status alone does not make the text
        // past tense.
        isReviewPending = currentTask.isStartedOverdue();

        this.currentTask = currentTask;

        String taskInfoBuilder = getPlaceholderText(statusName, isViewerPerspective, assignment);

        // me: replace "is" with "are" for own tenses
        taskInfoBuilder = (assignment.getAlias().equals(AppSettings.getCurrentUser().getAlias()) && !currentTask.getDoerDateUid().equals("Cancelled")) ? taskInfoBuilder.replaceAll("is ", "are ") : taskInfoBuilder;

        // The @name@ token is removed rather than filled, the ends are trimmed, and a trailing
        // comma goes to UtilityFunctions.removeTrailingChar, so "Pending for @name@" becomes
        // "Pending for".
        taskInfoBuilder = UtilityFunctions.removeTrailingChar(taskInfoBuilder.replaceAll("@name@", "").trim(), ",");
        return taskInfoBuilder;
    }

    /**
     * For the viewer with the unknown status "Pending", buildStatusLine gives "Pending for",
     * adjustTense leaves it unchanged, the word "for" is removed, and the result is "Pending".
     */
    public String buildCapitalizedStatus(String statusName, boolean isViewerPerspective, TaskStatus currentTask, Assignment assignment)
    {
        this.isViewerPerspective = isViewerPerspective;
        String strWorkStatus = adjustTense(buildStatusLine(statusName, isViewerPerspective, currentTask, assignment));

        String finalWorkStatus;
        if(isViewerPerspective) {
            // The word-boundary patterns remove whole words only. The non-viewer also loses "will"
            // and "is", which can leave double spaces inside the text, because only the ends are
            // trimmed.
            finalWorkStatus = strWorkStatus.replaceAll("\\bfor\\b", "").replaceAll("\\bby\\b", "").trim();
        } else {
            finalWorkStatus =  strWorkStatus.replaceAll("\\bwill\\b", "").replaceAll("\\bfor\\b", "").replaceAll("\\bby\\b", "").replaceAll("\\bis\\b", "").trim();
        }
        // The text must be non-empty here, since substring(0, 1) throws on an empty string.
        return finalWorkStatus.substring(0, 1).toUpperCase() + finalWorkStatus.substring(1, finalWorkStatus.length());
    }

    /**
     * Reads currentTask, isViewerPerspective and isAssigned from the last build call, so one of
     * those calls must run first. A null assignment leaves out both the name and its separator.
     */
    public String buildStatusSuffix(Assignment assignment)
    {
        String name = assignment != null ? assignment.getDisplayName(context) : "";
        String taskInfoBuilder = truncateName(name) + (TextUtils.isEmpty(name) ? "" : " • ");
        isCreated = currentTask.resolveDisplayStatus().equals("created") || currentTask.resolveDisplayStatus().equals("created_overdue");
        isClosed = currentTask.isPastDue();
        boolean isUpdatedOverdue = currentTask.resolveDisplayStatus().equals("started_overdue");
        boolean isCreatedOverdue = currentTask.resolveDisplayStatus().equals("created_overdue");

        if(isViewerPerspective && (isUpdatedOverdue || (isClosed && currentTask.resolveDisplayStatus().equals("completed")))) {
            taskInfoBuilder = taskInfoBuilder + finishedAgoText();
        } else if ((isAssigned || isUpdatedOverdue) || (isViewerPerspective && currentTask.resolveDisplayStatus().equals("completed"))) {
            if(isViewerPerspective) {
                if(currentTask.isInProgress()) {
                    taskInfoBuilder = taskInfoBuilder + context.getString(R.string.work_status_txt_event_status_placeholder_progressing);
                } else {
                    taskInfoBuilder = taskInfoBuilder + currentTask.getStartDisplayText() + " ";
                }
            } else {
                taskInfoBuilder = taskInfoBuilder + currentTask.getEndDisplayText() + " ";
            }
        } else if(isCreated) {
            // Uses the status code only. A created task that reports isStartedOverdue() but is not
            // "created_overdue" gets time text here rather than overdue text, unlike
            // buildWorkStatusText.
            if(isCreatedOverdue) {
                    if(isViewerPerspective) {
                        taskInfoBuilder = taskInfoBuilder + finishedAgoText();
                    } else {
                        taskInfoBuilder = taskInfoBuilder + overdueText();
                    }
            }
            else {
                if(isViewerPerspective) {
                    if(currentTask.isInProgress()) {
                        taskInfoBuilder = taskInfoBuilder + context.getString(R.string.work_status_txt_event_status_placeholder_progressing);
                    } else {
                        taskInfoBuilder = taskInfoBuilder + currentTask.getStartDisplayText() + " ";
                    }
                } else {
                    taskInfoBuilder = taskInfoBuilder + currentTask.getEndDisplayText() + " ";
                }
            }
        }

        // When nothing followed the name, the dangling separator is stripped, so "abc • " becomes
        // "abc ". replace removes every "• " in the string, not only the last one.
        return taskInfoBuilder.endsWith("• ") ? taskInfoBuilder.replace("• ", "") : taskInfoBuilder  ;
    }

    /**
     * Returns the assignment it is given, unchanged.
     */
    public Assignment asUser(Assignment assignment)
    {
        return assignment;
    }

    private String truncateName(String name)
    {
        // A name longer than eight characters is cut to eight plus an ellipsis, so "abcdefghij"
        // becomes "abcdefgh…". Null and shorter names pass through unchanged.
        return name != null && name.length() > 8 ? name.substring(0, 8) + "…" : name;
    }

    /**
     * getDisplayText(true) output is joined straight to "ago " with no space added, and the result
     * ends with a space.
     */
    private String finishedAgoText() {
        return "Event finished " + currentTask.getDisplayText(true) + "ago ";
    }

    /**
     * getDisplayText(true) is joined to "overdue" with nothing between them.
     */
    private String overdueText() {
        return currentTask.getDisplayText(true) + "overdue";
    }
}
