package com.torderel.android.ui.fragment;

import android.text.Editable;
import android.util.Log;

import com.torderel.android.ui.scroll.AutoCompleteWatcher;
import com.torderel.android.ui.view.WBAutoCompleteTextView;

/**
 * Watches the description input. After each edit it refreshes the suggestions and, while the input
 * has focus, requests mention or hashtag suggestions from the server.
 */
class CreateTaskFragment$1
    extends AutoCompleteWatcher
{

    final CreateTaskFragment this$0;

    @Override
    public void afterTextChanged(Editable editable)
    {
        if (editable.length() > 0)
        {
            this$0.updateNlpSuggestions(editable.toString(), this$0.descriptionInput.getSelectionStart());
        } else
        {
            // -1: no cursor position
            this$0.updateNlpSuggestions(editable.toString(), -1);
        }
        if (this$0.isTagDetected() && this$0.descriptionInput.hasFocus())
        {
            Log.w("autocomplete", "fetching suggestion from server...");
            String s = CreateTaskFragment.tags[this$0.tagIndex];
            // The query is the text after the first '@'. If there is no '@', indexOf returns -1,
            // substring(0) applies, and the whole word is sent.
            CreateTaskFragment.suggestionClient.fetchMentionSuggestions(this$0.hostActivity, s.substring(s.indexOf('@') + 1), this$0.new SuggestionCallback());
        }
        // This check is separate from the mention check, so one edit can start both requests.
        if (this$0.isHashtagDetected() && this$0.descriptionInput.hasFocus())
        {
            Log.w("autocomplete", "fetching suggestion from server...");
            String s1 = CreateTaskFragment.words[this$0.hashtagIndex];
            CreateTaskFragment.suggestionClient.fetchHashtagSuggestions(this$0.getActivity(), s1.substring(s1.indexOf('#') + 1), this$0.new HashtagSuggestionCallback());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
    {
        super.beforeTextChanged(charsequence, i, j, k);
    }

    @Override
    public void onTextChanged(CharSequence charsequence, int i, int j, int k)
    {
        super.onTextChanged(charsequence, i, j, k);
    }

    CreateTaskFragment$1(CreateTaskFragment createtaskfragment, WBAutoCompleteTextView wbautocompletetextview)
    {
        super(wbautocompletetextview);
        this$0 = createtaskfragment;
    }
}
