/*
 * Shows an email field and two consent checks, one for terms and one for privacy, and enables the
 * email field and the start button only while both are accepted. Acceptance arrives from outside
 * through setTermsAccepted and setPrivacyAccepted. Each setter stores its flag, redraws the
 * matching check and then recomputes the button state. Tapping a check or its label does not
 * toggle it; it asks the host, cast to MainActivity2, to show the terms or privacy dialog.
 * getEmail hands the entered address back in normalized form.
 */
package com.pelrelio.teacher.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.MainActivity2;
import com.google.android.material.textfield.TextInputEditText;

public class RegisterFragment extends Fragment {

    /**
     * Assigned in onCreateView, so it is null before the view exists.
     */
    public TextInputEditText emailField = null;

    /**
     * Both flags start false, and updateStartButton needs both to be true before it enables the
     * start button and the email field.
     */
    private boolean termsAccepted = false;
    private boolean privacyAccepted = false;
    private CheckedTextView termsCheck, privacyCheck;
    private Button startButton;
    private AccountViewModel viewModel;

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    public RegisterFragment() {
    }

    /**
     * With both accepted, enables the button and the email field and clears the hint. Otherwise it
     * disables them, wipes any typed email and shows the errormail hint in its place. It reads
     * startButton and emailField, so it throws if called before onCreateView.
     */
    private void updateStartButton(){
        if(privacyAccepted && termsAccepted){
            startButton.setBackgroundResource(R.drawable.change_color_item_inicio);
            startButton.setEnabled(true);
            emailField.setEnabled(true);
            emailField.setHint("");
        }else{
            startButton.setBackgroundResource(R.drawable.change_color_item_inicio_disabled);
            startButton.setEnabled(false);
            emailField.setEnabled(false);
            emailField.setText("");
            emailField.setHint(R.string.errormail);
        }
    }
    public String getEmail(){
        return emailField.getText().toString().trim().toLowerCase();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ViewModelProviders.of(this) scopes the AccountViewModel to this fragment, not to the
        // activity.
        viewModel = ViewModelProviders.of(this).get(AccountViewModel.class);
    }

    public void setTermsAccepted(boolean t){
        // The flag is stored first, so it survives when the catch below swallows an exception. An
        // example is the NullPointerException that updateStartButton throws before the view
        // exists.
        try {
            termsAccepted = t;
            // The check is null until onCreateView has run, or if the layout has no chTerms view.
            if(termsCheck != null) {
                termsCheck.setChecked(t);
                if(t)
                    termsCheck.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.round_checked,0,0,0);
                else
                    termsCheck.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.round_unchecked,0,0,0);

            }
            updateStartButton();
        }catch(Exception ex){
        }
    }

    public void setPrivacyAccepted(boolean t){
        try {
            privacyAccepted = t;
            if(privacyCheck != null) {
                privacyCheck.setChecked(t);
                if(t)
                    privacyCheck.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.round_checked,0,0,0);
                else
                    privacyCheck.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.round_unchecked,0,0,0);
            }
            updateStartButton();
        }catch(Exception ex){
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout v = (FrameLayout) inflater.inflate(R.layout.register_fragment, container, false);
        emailField = (TextInputEditText) v.findViewById(R.id.teacherlogin);
        startButton = (Button)v.findViewById(R.id.btnStart);

        // Until a setter runs, the field's enabled state comes from the layout, and the errormail
        // hint is shown only if the field starts disabled.
        if(!emailField.isEnabled())
            emailField.setHint(R.string.errormail);

        // The label and check listeners all open their dialog with true. A failing cast or a
        // missing activity is swallowed by the catch, so the tap then does nothing.
        final TextView terms = (TextView)v.findViewById(R.id.labelTerms);
        if(terms != null){
            terms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ((MainActivity2) getActivity()).showTermsDialog(true);
                    } catch (Exception ex) {
                    }
                }
            });
        }

        final TextView privacy = (TextView)v.findViewById(R.id.labelPrivacy);
        if(privacy != null){
            privacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ((MainActivity2) getActivity()).showPrivacyDialog(true);
                    } catch (Exception ex) {
                    }
                }
            });
        }

        termsCheck = (CheckedTextView)v.findViewById(R.id.chTerms);
        if(termsCheck != null){
            // Clicking the check does not toggle it here; its checked state changes only through
            // setTermsAccepted.
            termsCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ((MainActivity2) getActivity()).showTermsDialog(true);
                    } catch (Exception ex) {
                    }
                }
            });
        }
        // Same pattern as the terms check: a click opens the privacy dialog, and only
        // setPrivacyAccepted changes the checked state.
        privacyCheck = (CheckedTextView)v.findViewById(R.id.chPrivacy);
        if(privacyCheck != null){
            privacyCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ((MainActivity2) getActivity()).showPrivacyDialog(true);
                    } catch (Exception ex) {
                    }
                }
            });
        }

        return v;
    }


}
