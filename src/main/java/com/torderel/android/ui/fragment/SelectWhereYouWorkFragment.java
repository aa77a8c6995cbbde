/*
 * Shows a list of work suggestions passed in the fragment arguments, lets the user pick one, and
 * hands the pick to the hosting activity when Next is clicked. onCreateView inflates and binds the
 * views, reads the SignupSettings from the arguments, builds a WorkAdapter over its users and
 * disables Next. onResume restores a selection remembered by WBSignupActivity. The adapter's
 * selected position is the shared selection state, written by row clicks and onResume and read
 * back by Next().
 */
package com.torderel.android.ui.fragment;

import android.support.v4.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.equiis.collaborator.R;
import com.torderel.android.adapter.WorkAdapter;
import com.torderel.android.model.UserAccount;
import com.torderel.android.model.SignupSettings;
import com.torderel.android.ui.activity.WBSignupActivity;

public class SelectWhereYouWorkFragment extends Fragment {

    @BindView(R.id.lv_whereyouwork)
    ListView lvWhereyouwork;
    @BindView(R.id.btn_next)
    Button btnNext;
    /**
     * Filled by loadSuggestions from the arguments; setupList and Next both read it, so it must be
     * loaded first.
     */
    SignupSettings workSuggestions;

    private OnWorkSelectedListener listener;
    private View rootView;
    private WorkAdapter workAdapter;
    private Unbinder unbinder;

    /**
     * The index is the adapter position, which can lie past the user list, in which case work is
     * null.
     */
    public interface OnWorkSelectedListener {
        public void onWorkSelected(UserAccount work, int index);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {

            // If the activity does not implement the interface, the ClassCastException is caught
            // and printed, and listener stays null.
            listener = (OnWorkSelectedListener) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.select_work_fragment, container, false);
        getActivity().setTitle(getResources().getString(R.string.signup_actionbar_title));
        // Binding has to come before setupList, which uses lvWhereyouwork and btnNext; the
        // Unbinder is kept so onDestroyView can release the views.
        unbinder = ButterKnife.bind(this, rootView);
        // Must run before setupList, because the adapter is built from workSuggestions.
        loadSuggestions();
        setupList();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes getActivity() returns a WBSignupActivity; -1 means no earlier selection, so Next
        // stays disabled.
        if (((WBSignupActivity) getActivity()).getSelectedWorkIndex() != -1) {
            workAdapter.setSelectedPosition(((WBSignupActivity) getActivity()).getSelectedWorkIndex());
            setNextEnabled(true);
        }
    }

    private void loadSuggestions() {
        // Expects a SignupSettings stored as a Serializable under this key; the cast fails on any
        // other type.
        workSuggestions = (SignupSettings) getArguments().getSerializable("user_work_suggestion_list");
    }

    private void setupList() {
        // The adapter gets the suggested users plus the individual-signup flag from the same
        // settings object.
        workAdapter = new WorkAdapter(getActivity(), workSuggestions.getUsers(),workSuggestions.isIndividualSignupAllowed());
        lvWhereyouwork.setAdapter(workAdapter);
        lvWhereyouwork.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position is stored first, then notifyDataSetChanged redraws the rows against
                // the new selection.
                workAdapter.setSelectedPosition(position);
                workAdapter.notifyDataSetChanged();
                setNextEnabled(true);
            }
        });
        // set it false while starting
        setNextEnabled(false);
    }

    private void setNextEnabled(boolean isEnabled) {
        btnNext.setEnabled(isEnabled);
        // The alpha of 0.5 dims the button while it is disabled and 1.0 restores it.
        btnNext.setAlpha(isEnabled ? 1.0f : 0.5f);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the bound fields are null until onCreateView binds them again.
        unbinder.unbind();
    }

    //NEXT BUTTON USED TO CATCH THE CLICK, EVENTS OF THE BUTTON


    @OnClick(R.id.btn_next)
    public void Next() {
        // With 3 users, positions 0 to 2 pass that user; position 3 or higher passes null along
        // with the position.
        if(workAdapter.getSelectedPosition() <= workSuggestions.getUsers().size()-1) {
            listener.onWorkSelected(workSuggestions.getUsers().get(workAdapter.getSelectedPosition()), workAdapter.getSelectedPosition());
        }else{
            listener.onWorkSelected(null,workAdapter.getSelectedPosition());
        }
    }

}
