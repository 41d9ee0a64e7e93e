/*
 * Shows the choices of a BranchPage as a single-choice list and checks the stored choice. A click
 * stores the picked choice under CHOICE_DATA_KEY and notifies the page.
 * BranchPage.notifyDataChanged first reports a page tree change, so the pages after it follow the
 * new branch.
 */
package com.galneto.avi.hce.cardemulator.wizard.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galneto.avi.hce.cardemulator.R;
import com.galneto.avi.hce.cardemulator.wizard.pages.BranchPage;

import java.util.List;

/**
 * The page of a {@link BranchPage}: a list of its choices, of which the user picks one.
 */
public class SingleChoiceFragment extends PageFragment {

    public static SingleChoiceFragment create(String key) {
        return withKey(new SingleChoiceFragment(), key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_page_branch, container, false);
        showTitle(rootView);

        // The cast needs the page found by this fragment's key to be a BranchPage, which holds
        // because BranchPage.createFragment creates this fragment with its own key.
        final List<String> choices = ((BranchPage) mPage).getChoices();
        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, choices));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // indexOf gives -1 when no choice is stored yet or the stored value is not among the
        // choices.
        listView.setItemChecked(choices.indexOf(mPage.getData().getString(BranchPage.CHOICE_DATA_KEY)), true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The choice text is stored, not its position, because BranchPage finds the chosen
                // branch by matching this text with indexOf.
                mPage.getData().putString(BranchPage.CHOICE_DATA_KEY, choices.get(position));
                mPage.notifyDataChanged();
            }
        });
        return rootView;
    }
}
