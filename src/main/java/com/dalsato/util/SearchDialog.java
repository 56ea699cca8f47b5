/*
 * The button handler casts the host activity to Communicator, dismisses the dialog and only then
 * passes on the trimmed text, which is an empty string when the field is blank.
 */
package com.dalsato.util;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalsato.activities.R;

/**
 * Asks for an exam number and hands it to the activity that shows this dialog, which implements
 * Communicator.
 */
public class SearchDialog extends DialogFragment {

	public interface Communicator {
		void onDialogMessage(String examnumber);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle("Search by Exam Number");
		View view = inflater.inflate(R.layout.dialog_search, container, false);
		final EditText txtExamNo = (EditText) view.findViewById(R.id.txtSearchExamNo);
		view.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast happens at click time, so a host that does not implement Communicator
				// fails with ClassCastException only when the button is pressed.
				Communicator communicator = (Communicator) getActivity();
				dismiss();
				communicator.onDialogMessage(txtExamNo.getText().toString().trim());
			}
		});
		return view;
	}
}
