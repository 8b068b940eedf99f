/*
 * Shows a login field and a PIN field and returns their raw text through getLogin and getPin.
 * After the activity is created, a login saved in AccountPrefs is written into the login field,
 * and each resume puts focus on that field.
 */
package com.pelrelio.teacher.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.AccountPrefs;
import com.google.android.material.textfield.TextInputEditText;

public class TeacherLoginFragment extends Fragment {

    TextInputEditText teacherLogin = null;
    TextInputEditText pinField = null;
    private AccountViewModel viewModel;

    public static TeacherLoginFragment newInstance() {
        return new TeacherLoginFragment();
    }

    public TeacherLoginFragment() {
    }

    /**
     * Returns the text exactly as typed, with no trimming or case change.
     */
    public String getPin(){
        return pinField.getText().toString();
    }
    public String getLogin(){
        return teacherLogin.getText().toString();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen puts focus back on the login field.
        teacherLogin.requestFocus();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(AccountViewModel.class);
        // onCreateView has already run by this point, so teacherLogin is set. An empty saved login
        // leaves the field as the layout left it.
        if (!AccountPrefs.getInstance(getActivity()).getTeacherLogin().isEmpty())
            teacherLogin.setText(AccountPrefs.getInstance(getActivity()).getTeacherLogin());
    }



    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        FrameLayout v = (FrameLayout) inflater.inflate(R.layout.main_activity2_fragment, container, false);
        teacherLogin = (TextInputEditText) v.findViewById(R.id.teacherlogin);
        pinField = (TextInputEditText) v.findViewById(R.id.enterpin);
        return v;
    }


}
