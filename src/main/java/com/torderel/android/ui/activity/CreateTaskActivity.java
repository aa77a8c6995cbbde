/*
 * Hosts the creation screens for tasks, events and messages, plus the add-doer and add-readers
 * screens, swapping fragments in one container. The starting CreateMode comes from the launch
 * intent, and later mode changes arrive in onModeChanged, which routes them to showView. Reader
 * and doer pickers are added on the back stack. Their return callbacks pop them, resume the form
 * beneath and, on a posted Runnable, hand back the alias, position and reader uids stored here
 * when the picker opened. When moving between task or event mode and message mode, the chosen
 * readers are flattened into the WBApplication singleton's selected member page and team.
 * Event-type and team-type choices go to CreateEventActivity under request code 123, and that
 * result is forwarded to this activity's caller before it finishes.
 */
package com.torderel.android.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.model.Contact;
import com.torderel.android.model.DateConflict;
import com.torderel.android.model.PersonPage;
import com.torderel.android.model.Rapport;
import com.torderel.android.model.WBTeam;
import com.torderel.android.ui.fragment.AddDoerFragment;
import com.torderel.android.ui.fragment.AddTeamMembersFragment;
import com.torderel.android.ui.fragment.CreateMessageFragment;
import com.torderel.android.ui.fragment.CreateTaskFragment;
import com.torderel.android.ui.fragment.ShareTaskFragment;
import com.torderel.android.ui.fragment.TimeDialogFragment;
import com.torderel.android.ui.fragment.WBDateConflictFragment;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CreateTaskActivity extends SwitchActivity implements AddTeamMembersFragment.TaskCallback,
        TimeDialogFragment.TimeDialogListener,
        CreateTaskFragment.TaskPostListener, CreateTaskFragment.DueDateConflictListener {
    private static final String TAG5 = CreateTaskActivity.class.getSimpleName();
    /**
     * Holds the last transaction built by newTransaction; every fragment change in this class
     * starts a fresh one through it.
     */
    FragmentTransaction transaction;
    /**
     * Set only by the two pickers, and compared with teamMembersFragment to tell whether the
     * member picker is the fragment in front.
     */
    Fragment currentFragment;
    AddTeamMembersFragment teamMembersFragment;
    AddDoerFragment addDoerFragment;
    ShareTaskFragment shareTaskFragment;
    CreateMessageFragment createMessageFragment;
    WBDateConflictFragment dateConflictFragment;
    private CreateTaskFragment taskFormFragment;
    private CreateMode createView;
    private String alias;
    /**
     * Latest date conflicts, read back by the delayed Runnable in showDueDateConflicts rather than
     * captured when it is posted.
     */
    private ArrayList<DateConflict> conflictItems;
    /**
     * Picker context (row position, alias, reader uids, doer-save flag) saved when a picker opens
     * and replayed into the form or add-doer screen when the picker reports back.
     */
    private int position;
    private String eventType;
    private boolean isSubtask;
    private ArrayList<String> readerUids;
    private boolean isDoerSave;

    @Override
    public void onBackPressed() {
        // With the member picker in front, back is delegated to the picker's goBack instead of the
        // default pop.
        if (currentFragment != null && currentFragment == teamMembersFragment && teamMembersFragment.isVisible()) {
            teamMembersFragment.goBack();
        } else if (createMessageFragment != null && createMessageFragment.isVisible()) {
            UtilityFunctions.hideKeyboard(CreateTaskActivity.this);
            // Leaving from the message form cancels the activity's result and finishes outright,
            // after saving the chosen readers to the app singleton.
            setResult(RESULT_CANCELED, new Intent());
            List<Contact> selectList = createMessageFragment.getReadersView().getObjects();
            ArrayList<Rapport> selectMembers = new ArrayList<>();
            WBTeam selectTeam = new WBTeam();

            // Users with a non-null user id become Rapport entries, while a contact with only an
            // alias2 replaces the team, so the last such one wins. Example: [user A, team T1, user
            // B, team T2] yields members [A, B] and team T2.
            for (int index = 0; index < selectList.size(); index++) {
                Contact contact = selectList.get(index);
                if (contact.getUserId() != null) {
                    selectMembers.add(new Rapport(contact));
                } else if (contact.getAlias2() != null) {
                    selectTeam = new WBTeam(contact);
                }
            }

            PersonPage personSelected = new PersonPage();
            personSelected.setItems(selectMembers);
            personSelected.setMore(false);

            WBApplication.getInstance().setSelectedMember(personSelected);
            WBApplication.getInstance().setSelectedTeam(selectTeam);

            finish();
        } else if (taskFormFragment != null && taskFormFragment.isVisible() &&
                taskFormFragment.hasUnsavedChanges()) {
            // Readers are saved to the singleton before the dialog appears, so they are kept
            // whether the user confirms or cancels.
            List<Contact> selectList = taskFormFragment.getReadersInput().getObjects();
            ArrayList<Rapport> selectMembers = new ArrayList<>();
            WBTeam selectTeam = new WBTeam();

            for (int index = 0; index < selectList.size(); index++) {
                Contact contact = selectList.get(index);
                if (contact.getUserId() != null) {
                    selectMembers.add(new Rapport(contact));
                } else if (contact.getAlias2() != null) {
                    selectTeam = new WBTeam(contact);
                }
            }

            PersonPage personSelected = new PersonPage();
            personSelected.setItems(selectMembers);
            personSelected.setMore(false);

            WBApplication.getInstance().setSelectedMember(personSelected);
            WBApplication.getInstance().setSelectedTeam(selectTeam);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string
                    .createtask_back_message)).setCancelable(false).setPositiveButton(getString(R.string.ok), new
                    DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    UtilityFunctions.hideKeyboard(CreateTaskActivity.this);
                    dialog.cancel();
                    // Calls the base back handling directly, because this class's onBackPressed
                    // would find the same unsaved form and show the dialog again.
                    CreateTaskActivity.super.onBackPressed();
                }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        } else {
            UtilityFunctions.hideKeyboard(CreateTaskActivity.this);
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_task);
        // The event type may be absent; showView then asks for one before building an event form.
        eventType = getIntent().getStringExtra("event-type");
        createView = (CreateMode) getIntent().getSerializableExtra("create_view");
        isSubtask = getIntent().getBooleanExtra("is_subtask", false);
        setMode(createView);
    }

    private void showView(CreateMode mode) {
        if (mode == CreateMode.CREATE_TASK || mode == CreateMode.CREATE_EVENT) {
            eventType = getIntent().getStringExtra("event-type");
            // An event needs a type. Without one from the intent, the type list opens and no form
            // is built, and onActivityResult ends this activity when that list returns.
            if (TextUtils.isEmpty(eventType) && mode == CreateMode.CREATE_EVENT) {
                Intent intent = new Intent(this, CreateEventActivity.class);
                intent.putExtra("create_option", CreateEventActivity.CreateOption.EDIT_TYPE);
                intent.putExtra("listType", "EventType");
                startActivityForResult(intent, 123);
            } else {
                // Before the old form is dropped, it is told the current mode, restores its
                // members and saves its draft state, in that order.
                if (taskFormFragment != null) {
                    taskFormFragment.onModeChanged(getCurrentMode());
                    taskFormFragment.restoreMembers(getCurrentMode());
                }
                if (taskFormFragment != null) {
                    taskFormFragment.saveDraftState();
                }
                // A fresh form is built on every task or event switch and replaces whatever the
                // container holds.
                taskFormFragment = new CreateTaskFragment();
                Bundle bundle = new Bundle();
                if (mode == CreateMode.CREATE_EVENT) {
                    bundle.putString("event-type", eventType);
                }

                // Subtasks carry their parent message and team ids from the intent, while
                // top-level items carry only the initReaders flag.
                if (isSubtask) {
                    bundle.putBoolean("is_subtask", true);
                    bundle.putString("parent_msg_uid", getIntent().getStringExtra("parent_msg_uid"));
                    bundle.putString("team_uid", getIntent().getStringExtra("team_uid"));
                } else {
                    bundle.putBoolean("initReaders", getIntent().getBooleanExtra("initReaders", false));
                }

                taskFormFragment.setArguments(bundle);

                // Readers picked on the message form are carried over when arriving from message
                // mode, using the same flattening as onBackPressed.
                if (getPreviousMode() == CreateMode.CREATE_MESSAGE && createMessageFragment !=
                        null && createMessageFragment.getReadersView() != null) {
                    List<Contact> selectedReaders = createMessageFragment.getReadersView().getObjects();
                    ArrayList<Rapport> selectedPeople = new ArrayList<>();
                    WBTeam selectedTeam = new WBTeam();
                    for (int index = 0; index < selectedReaders.size(); index++) {
                        Contact selectedContact = selectedReaders.get(index);
                        if (selectedContact.getUserId() != null) {
                            selectedPeople.add(new Rapport(selectedContact));
                        } else if (selectedContact.getAlias2() != null) {
                            selectedTeam = new WBTeam(selectedContact);
                        }
                    }

                    PersonPage personSelected = new PersonPage();
                    personSelected.setItems(selectedPeople);
                    personSelected.setMore(false);

                    WBApplication.getInstance().setSelectedMember(personSelected);
                    WBApplication.getInstance().setSelectedTeam(selectedTeam);
                }

                newTransaction().replace(R.id.container, taskFormFragment).commit();
            }
        } else if (mode == CreateMode.CREATE_MESSAGE) {
            // The message form is added on top rather than replacing, so an earlier task or event
            // form stays in the fragment manager, where popTaskFragment can find it.
            createMessageFragment = new CreateMessageFragment();
            if ((getPreviousMode() == CreateMode.CREATE_TASK || getPreviousMode() == CreateMode
                    .CREATE_EVENT) && (taskFormFragment != null && taskFormFragment.getReadersInput() != null)) {
                List<Contact> selectList = taskFormFragment.getReadersInput().getObjects();
                ArrayList<Rapport> selectMembers = new ArrayList<>();
                WBTeam selectTeam = new WBTeam();
                for (int index = 0; index < selectList.size(); index++) {
                    Contact contact = selectList.get(index);
                    if (contact.getUserId() != null) {
                        selectMembers.add(new Rapport(contact));
                    } else if (contact.getAlias2() != null) {
                        selectTeam = new WBTeam(contact);
                    }
                }

                PersonPage personSelected = new PersonPage();
                personSelected.setItems(selectMembers);
                personSelected.setMore(false);

                WBApplication.getInstance().setSelectedMember(personSelected);
                WBApplication.getInstance().setSelectedTeam(selectTeam);
            }
            newTransaction().add(R.id.container, createMessageFragment).commit();
        } else if (mode == CreateMode.ADD_DOER) {
            // The add-doer and add-readers screens take their ids and aliases straight from the
            // launch intent.
            addDoerFragment = new AddDoerFragment();
            Bundle bundle = new Bundle();
            bundle.putString("event-type", eventType);
            bundle.putString("team_id", getIntent().getStringExtra("team_id"));
            bundle.putString("message_uid", getIntent().getStringExtra("message_uid"));
            bundle.putString("doer_alias", getIntent().getStringExtra("doer_alias"));
            addDoerFragment.setArguments(bundle);
            newTransaction().add(R.id.container, addDoerFragment).commit();
        } else if (mode == CreateMode.ADD_READERS) {
            shareTaskFragment = new ShareTaskFragment();
            Bundle bundle = new Bundle();
            bundle.putString("task_uid", getIntent().getStringExtra("task_uid"));
            bundle.putString("alias", getIntent().getStringExtra("alias"));
            bundle.putString("guest_alias", getIntent().getStringExtra("guest_alias"));
            // The subtask uid is passed only when the intent flags a subtask; otherwise is_subtask
            // is set to false explicitly.
            if (getIntent().getBooleanExtra("is_subtask", false)) {
                bundle.putBoolean("is_subtask", true);
                bundle.putString("subtask_uid", getIntent().getStringExtra("subtask_uid"));
            } else {
                bundle.putBoolean("is_subtask", false);
            }
            shareTaskFragment.setArguments(bundle);
            newTransaction().add(R.id.container, shareTaskFragment).commit();
        }
    }

    public FragmentTransaction newTransaction() {
        transaction = getSupportFragmentManager().beginTransaction();
        // The same fade pair is used for enter, exit, pop-enter and pop-exit.
        transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
        return transaction;
    }

    public ArrayList<DateConflict> getConflictItems() {
        return this.conflictItems;
    }

    public void setConflictItems(ArrayList<DateConflict> items) {
        this.conflictItems = items;
    }

    /**
     * Replaces the container with the conflict list on a back-stack entry named by unique, so back
     * returns to the form. The request JSON travels as its string form.
     */
    @Override
    public void showDueDateConflicts(ArrayList<DateConflict> conflictItems, JSONObject json, String
            unique, String alias, boolean isDoerSave) {
        setConflictItems(conflictItems);
        dateConflictFragment = new WBDateConflictFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("addTaskJson", json.toString());
        bundle.putBoolean("isDoerSave", isDoerSave);
        bundle.putString("alias", alias);
        dateConflictFragment.setArguments(bundle);
        transaction = newTransaction();
        transaction.replace(R.id.container, dateConflictFragment, dateConflictFragment.toString());
        transaction.addToBackStack(unique);
        transaction.commit();
        // The conflicts are pushed 500 ms later, once the committed transaction has had time to
        // create the fragment. The Runnable reads getConflictItems at that moment, so a list set
        // in between wins.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dateConflictFragment.setConflicts(getConflictItems());
            }
        }, 500);
    }

    /**
     * Importance goes to the task form whenever it is visible, otherwise to the conflict list if
     * that is visible; with neither visible, nothing changes.
     */
    public void updateSelectedPosition(int selected) {
        if (taskFormFragment.isVisible()) {
            taskFormFragment.setImportance(selected);
        } else if (dateConflictFragment.isVisible()) {
            dateConflictFragment.setImportance(selected);
        }
    }

    @Override
    public void onTimeCancelled(Bundle args) {
        // The task form takes the time callbacks whenever it exists, even if hidden. The add-doer
        // screen gets them only when no task form has been built.
        if (taskFormFragment != null) {
            taskFormFragment.onTimeCancelled(args);
        } else if (addDoerFragment != null) {
            addDoerFragment.onTimeCancelled(args);
        }
    }

    @Override
    public void onTimeSaved(Bundle args) {
        if (taskFormFragment != null) {
            taskFormFragment.onTimeSaved(args);
        } else if (addDoerFragment != null) {
            addDoerFragment.onTimeSaved(args);
        }
    }

    @Override
    public void onTimeRemoved(Bundle args) {
        if (taskFormFragment != null) {
            taskFormFragment.onTimeRemoved(args);
        } else if (addDoerFragment != null) {
            addDoerFragment.onTimeRemoved(args);
        }
    }

    /**
     * Always builds a new member picker in reader mode, added over the form on a back-stack entry
     * named by unique.
     */
    @Override
    public void openReaderPicker(boolean isTeamSelected, String unique, int position, String
            alias, ArrayList<String> readerUids) {
        this.position = position;
        currentFragment = new AddTeamMembersFragment();
        teamMembersFragment = (AddTeamMembersFragment) currentFragment;
        setAlias(alias);
        Bundle bundle = new Bundle();
        bundle.putString("create_object", "Task");
        bundle.putString("UserType", "Readers");
        // The flag is inverted, so the picker receives true when no team is selected.
        bundle.putBoolean("isTeamSelected", !isTeamSelected);
        currentFragment.setArguments(bundle);

        // A null list keeps the reader uids left by an earlier picker.
        if (readerUids != null) {
            setReaderUids(readerUids);
        }

        transaction = newTransaction();
        transaction.add(R.id.container, currentFragment, currentFragment.toString());
        transaction.addToBackStack(unique);
        transaction.commit();
    }

    @Override
    public void openDoerPicker(String unique, String alias, boolean isEvent, String
            doerAlias, int position, ArrayList<String> readerUids, boolean isDoerSave) {
        this.position = position;
        // The doer picker reuses an existing member picker object with fresh doer arguments, and
        // creates one only when none exists yet.
        if (teamMembersFragment == null) {
            currentFragment = new AddTeamMembersFragment();
            teamMembersFragment = (AddTeamMembersFragment) currentFragment;
        } else {
            currentFragment = teamMembersFragment;
        }

        setAlias(alias);
        Bundle bundle = new Bundle();
        bundle.putString("create_object", "Task");
        bundle.putBoolean("is_event", isEvent);
        bundle.putString("UserType", "Doers");
        bundle.putString("doer_alias", doerAlias);

        currentFragment.setArguments(bundle);

        if (readerUids != null) {
            setReaderUids(readerUids);
        }

        setDoerSave(isDoerSave);

        transaction = newTransaction();
        transaction.add(R.id.container, currentFragment, currentFragment.toString());
        transaction.addToBackStack(unique);
        transaction.commit();
    }

    /**
     * Return path from the reader picker, chosen by mode: the task or event form, the message
     * form, or the share screen. Each branch pops the picker first and applies the result in a
     * posted Runnable that runs after the back handling returns.
     */
    @Override
    public void onReadersSelected(final boolean isSelfOnly) {
        if (taskFormFragment != null && (getCurrentMode() == CreateMode.CREATE_EVENT || getCurrentMode() == CreateMode.CREATE_TASK)) {
            popTaskFragment();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // isSelfOnly is inverted into the form's default self-post flag.
                    taskFormFragment.setDefaultSelfPost(!isSelfOnly);
                    taskFormFragment.openFromNlp(getAlias(), position, getReaderUids());
                }
            });
        } else if (createMessageFragment != null && getCurrentMode() == CreateMode.CREATE_MESSAGE) {
            createMessageFragment.onResume();
            super.onBackPressed();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    createMessageFragment.setNoTeamSelected(!isSelfOnly);
                    createMessageFragment.restoreSelection();
                }
            });
        } else if (shareTaskFragment != null) {
            shareTaskFragment.onResume();
            super.onBackPressed();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    shareTaskFragment.restoreReaders();
                }
            });
        }
    }

    /**
     * Resumes the first CreateTaskFragment whose kind matches the current mode, then runs the base
     * back handling to pop the picker. Example: in CREATE_EVENT with a task form and an event form
     * present, only the event form (isTaskMode false) is resumed.
     */
    private void popTaskFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (!(fragment instanceof CreateTaskFragment)) {
                continue;
            }

            CreateTaskFragment taskFragment = (CreateTaskFragment) fragment;
            boolean isTaskMode = taskFragment.isTaskMode();

            // Only the form matching the current mode is brought back
            if (isTaskMode && getCurrentMode() == CreateMode.CREATE_TASK ||
                    !isTaskMode && getCurrentMode() == CreateMode.CREATE_EVENT) {
                taskFragment.onResume();

                break;
            }
        }

        // The pop runs even when no matching form was found.
        super.onBackPressed();
    }

    /**
     * Return path from the doer picker, which refills either the task form or the add-doer screen,
     * whichever exists, with the task form checked first.
     */
    @Override
    public void onFinished() {
        if (taskFormFragment != null) {
            popTaskFragment();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    taskFormFragment.setupFromParameters(getAlias(), position, getReaderUids(),
                            isDoerSave());
                }
            });
        } else if (addDoerFragment != null) {
            // Takes the fragment at index back-stack count minus one as the one showing; with one
            // back-stack entry, that is index 0.
            Fragment showing = getSupportFragmentManager().getFragments().get
                    (getSupportFragmentManager().getBackStackEntryCount() - 1);
            showing.onResume();
            super.onBackPressed();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    addDoerFragment.prefillDoers(getAlias(), isDoerSave());
                }
            });
        }
    }

    public String getAlias() {
        return this.alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's navigation click applies the same picker check as the first branch of
        // onBackPressed, then falls back to onBackPressed.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment != null && currentFragment == teamMembersFragment && teamMembersFragment.isVisible()) {
                    teamMembersFragment.goBack();
                } else {
                    onBackPressed();
                }
            }
        });
    }

    @Override
    protected void onModeChanged(CreateMode newMode) {
        // Team creation is not hosted here; it opens the team-type list in CreateEventActivity
        // under the same request code as the event-type list.
        if (newMode == CreateMode.CREATE_TEAM) {
            Intent intent = new Intent(this, CreateEventActivity.class);
            intent.putExtra("create_option", CreateEventActivity.CreateOption.EDIT_TYPE);
            intent.putExtra("listType", "TeamType");
            startActivityForResult(intent, 123);
        } else {
            showView(newMode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Either type list returning under request 123 ends this activity and passes its result
        // code and data on to the caller.
        if (requestCode == 123) {
            setResult(resultCode, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public ArrayList<String> getReaderUids() {
        // Never returns null. An unset list yields a new empty list that is not stored, so
        // additions to it are not kept.
        if (readerUids == null) {
            return new ArrayList<>();
        }
        return readerUids;
    }

    public void setReaderUids(ArrayList<String> readerUids) {
        this.readerUids = readerUids;
    }

    public boolean isDoerSave() {
        return isDoerSave;
    }

    public void setDoerSave(boolean isDoerSave) {
        this.isDoerSave = isDoerSave;
    }

    /**
     * Modes associated with creation of entities.
     */
    public enum CreateMode {
        CREATE_TASK,
        CREATE_MESSAGE,
        CREATE_EVENT,
        /**
         * Never shown by this activity, because onModeChanged hands it to CreateEventActivity.
         */
        CREATE_TEAM,
        ADD_DOER,
        ADD_READERS
    }
}
