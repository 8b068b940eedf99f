/*
 * Hosts a list of groups, filled through a GroupAdapter, under a title, with two image buttons
 * that are hidden when the view is built. Attaching requires the host activity to implement
 * SelectGroupListener, otherwise a RuntimeException is thrown. The host is held until onDetach
 * clears it. All view fields are assigned in onCreateView, so the public accessors and setters
 * need that call to have happened first.
 */
package com.pelrelio.teacher.control;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.GroupAdapter;

public class SelectGroupFragment extends Fragment  {

    /**
     * Has no methods; implementing it is the only condition onAttach checks on the host.
     */
    public interface SelectGroupListener{}
    private SelectGroupListener listener;
    private ListView groupList;
    private TextView title;
    private ImageButton udpButton;
    private ImageButton cloudButton;

    public SelectGroupFragment() {
        // Required empty public constructor
    }


    /**
     * The empty Bundle set here makes getArguments non-null in onCreate.
     */
    public static SelectGroupFragment newInstance() {
        SelectGroupFragment fragment = new SelectGroupFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ListView getList(){
        return groupList;
    }
    public void setAdapter(GroupAdapter adapter){
        groupList.setAdapter(adapter);
    }

    /**
     * 0 selects the UDP button with a white background and resets the cloud button to btn_inicio.
     * 1 swaps the two, and any other index leaves both as they are.
     */
    public void setButtonSelected(int i){
        switch (i){
            case 0:
                udpButton.setBackgroundColor(getResources().getColor(R.color.white));
                cloudButton.setBackgroundResource(R.drawable.btn_inicio);
                break;
            case 1:
                cloudButton.setBackgroundColor(getResources().getColor(R.color.white));
                udpButton.setBackgroundResource(R.drawable.btn_inicio);
                break;
            default:
                break;
        }
    }
    public void setTitle(String t){
        title.setText(t);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SelectGroupListener) {
            listener = (SelectGroupListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_group, container, false);
        groupList = (ListView) v.findViewById(R.id.list);
        title = (TextView) v.findViewById(R.id.title);
        udpButton = (ImageButton) v.findViewById(R.id.buttonUdp);
        cloudButton = (ImageButton) v.findViewById(R.id.buttonCloud);
        // Hidden from the start; nothing in this class makes them visible again.
        udpButton.setVisibility(View.GONE);
        cloudButton.setVisibility(View.GONE);
        return v;
    }



    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

}
