/*
 * Lists the students of AppState's current group, toggles their selection on tap, and, from a
 * context menu on the select button, bulk-selects or sorts them. Every change is made on the
 * Student objects and array held in AppState, so it persists after the activity closes. The
 * intent's "flag" sets an open mode that decides which buttons show and what the done button does,
 * and AppState's selection mode can turn selection off. While resumed, a background thread asks
 * the adapter to redraw every five seconds so rows follow student state changed elsewhere.
 */
package com.pelrelio.teacher;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.model.DeviceGroup;
import com.pelrelio.teacher.model.Student;
import com.pelrelio.teacher.state.AppState;

import java.util.Arrays;
import java.util.Comparator;

public class StudentsActivity extends Activity{

    private ListView listView;

    private StudentAdapter adapter;

    /**
     * Created in onResume and interrupted in onPause, so a new thread runs for each resumed
     * period.
     */
    private Thread refreshThread;

    /**
     * Scroll state captured before selection changes and refreshes.
     */
    private Parcelable listState = null;

    /**
     * False when AppState's selection mode is 0; it gates tap toggling and hides the select,
     * deselect and invert menu items.
     */
    private boolean selectionEnabled = true;

    /**
     * Taken from the intent's "flag" extra; stays 0 when the flag is negative or absent.
     */
    private int openMode = 0;

    /**
     * Flips each student's flag in the current group; if the group or its array is null the
     * exception is swallowed and nothing is redrawn.
     */
    private void invertSelection(){
        try{
            DeviceGroup grp = AppState.getCurrentGroup();
            for (int i = 0;i<grp.students.length;i++){
                grp.students[i].selected = !grp.students[i].selected;

            }
            adapter.notifyDataSetChanged();
        }
        catch (Exception ignore){

        }
    }

    private void setAllSelected(boolean state){
        try{
            DeviceGroup grp = AppState.getCurrentGroup();
            for (int i = 0;i<grp.students.length;i++){
                grp.students[i].selected = state;
            }
            adapter.notifyDataSetChanged();
        }
        catch (Exception ignore){

        }
    }

    /**
     * Sorts the current group's array in place by alias, ignoring case, and records sort mode 1; a
     * null alias makes the comparator treat the pair as equal.
     */
    private void sortByTitle(){
        try{
            AppState.setSortMode(1);
            Arrays.sort(AppState.getCurrentGroup().students, new Comparator<Student>() {
                @Override
                public int compare(Student student, Student t1) {
                    try{
                        return  (student.alias.toLowerCase().compareTo(t1.alias.toLowerCase()));

                    }
                    catch (Exception ignored){

                    }
                    return 0;
                }
            });
            adapter.notifyDataSetChanged();
        }
        catch (Exception IGNORED){

        }
    }

    /**
     * Puts online students first by name, then offline active ones by name, then offline inactive
     * ones by name, and records sort mode 0; for example online "Bo", offline active "Al" and
     * offline inactive "Cy" sort as Bo, Al, Cy.
     */
    private void sortByFamily(){
        try{
            DeviceGroup grp = AppState.getCurrentGroup();

            AppState.setSortMode(0);
            Arrays.sort(grp.students, new Comparator<Student>() {
                @Override
                public int compare(Student device, Student t1) {
                    try{
                        if (device.online == t1.online){
                            if (device.online == false){

                                if (device.active == t1.active)
                                    return (device.name.toLowerCase().compareTo(t1.name.toLowerCase()));
                                if (device.active == false)
                                    return 1;
                                return -1;
                            }
                            return (device.name.toLowerCase().compareTo(t1.name.toLowerCase()));
                        }

                        if (device.online == false)
                            return 1;
                        return -1;

                        }
                    catch (Exception ignored){

                    }
                    return 0;
                }
            });

            adapter.notifyDataSetChanged();

        }
        catch (Exception ignore){
        }
    }

        /**
         * Uses the same ordering and sort mode as sortByFamily, so both menu options give the same
         * order.
         */
        private void sortByState(){
            try{
                AppState.setSortMode(0);
                Arrays.sort(AppState.getCurrentGroup().students, new Comparator<Student>() {
                    @Override
                    public int compare(Student s1, Student s2) {
                        try{
                            if (s1.online == s2.online){
                                if (s1.online == false){
                                    if (s1.active == s2.active)
                                        return (s1.name.toLowerCase().compareTo(s2.name.toLowerCase()));

                                    if (s1.active == false)
                                        return 1;

                                    return -1;
                                }
                                return (s1.name.toLowerCase().compareTo(s2.name.toLowerCase()));
                            }
                            if (s1.online == false)
                                return 1;
                            return -1;

                        }
                        catch (Exception ignored){

                        }
                        return 0;
                    }
                });
                adapter.notifyDataSetChanged();
            }
            catch (Exception ignored){

            }
        }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each handled option returns true so the event stops here; other ids go to the base
        // class.
        switch (item.getItemId()){
            case R.id.optSelectAll:
                setAllSelected(true);
                return true;
            case R.id.optDeselectAll:
                setAllSelected(false);
                return true;
            case R.id.optInvert:
                invertSelection();
                return true;
            case R.id.optOrderTitle:
                sortByTitle();
                return true;
            case R.id.optOrderFamily:
                sortByFamily();
                return true;
            case R.id.optOrderState:
                sortByState();
                return true;

        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_students);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Runs outside any try, so AppState must have a current group before this activity starts.
        setTitle(AppState.getCurrentGroup().title);
        // The intent must carry extras; getInt gives 0 for a missing "flag", and negative values
        // keep the default mode 0.
        if (getIntent().getExtras().getInt("flag")>=0)
            openMode = getIntent().getExtras().getInt("flag");


        adapter = new StudentAdapter(this,new String[0],openMode);
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The tapped position is used directly as an index into the current group's
                // student array, so list order must match array order.
                if (selectionEnabled){
                    Student[] students = AppState.getCurrentGroup().students;
                    students[i].selected = !students[i].selected;
                    listState = listView.onSaveInstanceState();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        final ImageView selectButton = (ImageView) findViewById(R.id.imSelect);
        registerForContextMenu(selectButton);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A short tap triggers a long click so the context menu registered on this button
                // opens right away.
                selectButton.performLongClick();
            }
        });

        ImageView presenceButton = (ImageView) findViewById(R.id.imPresence);
        presenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // Only with a running service instance are run groups updated, the selection
                    // cleared and the screen closed; otherwise the tap does nothing.
                    LocalService srv = LocalService.getInstance();
                    if (srv != null){
                        srv.updateRunGroups();
                        setAllSelected(false);
                        finish();

                    }

                }
                catch (Exception ignore){

                }
            }
        });

        // Mode 2 hides both the select and presence buttons.
        if (openMode == 2)
        {
            selectButton.setVisibility(View.GONE);
            presenceButton.setVisibility(View.GONE);
        }

        ImageView done = (ImageView) findViewById(R.id.imDone);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // In mode 0 the groups are reloaded on the current activity, which must be a
                // MainActivity2 or the cast throws.
                if (openMode == 0){
                    finish();
                    ((MainActivity2)MainActivity2.getCurrentActivity()).reloadGroups();
                }
                else{
                    // Other modes clear every selection before closing, so the marks made here do
                    // not stay in AppState.
                    setAllSelected(false);
                    listState = listView.onSaveInstanceState();
                    finish();
                }

            }
        });

        // Mode 0 hides presence and disables toggling, mode 1 enables toggling, and any other
        // value keeps the default of enabled.
        switch (AppState.getSelectionMode()){
            case 0:{
                presenceButton.setVisibility(View.GONE);
                selectionEnabled = false;
            }
            break;
            case 1:{

                try{
                    selectionEnabled = true;

                }
                catch (Exception ignored){

                }


            }
            break;

        }

        AppState.getSelectionMode();
        // A touch outside the window does not close this activity.
        setFinishOnTouchOutside(false);

        // Mode 0 starts with every student selected; this runs after the selection-mode switch, so
        // it applies even when toggling is disabled.
        if (openMode == 0)
            setAllSelected(true);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try{
            // Only the select button builds this menu; with selection disabled the select,
            // deselect and invert options are hidden and the sort options remain.
            if (v.getId() == R.id.imSelect){
                getMenuInflater().inflate(R.menu.student_select,menu);
                if (selectionEnabled==false){
                    menu.findItem(R.id.optDeselectAll).setVisible(false);
                    menu.findItem(R.id.optInvert).setVisible(false);
                    menu.findItem(R.id.optSelectAll).setVisible(false);
                }
            }
        }
        catch (Exception ignore){

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.students, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try{
            unregisterForContextMenu(listView);
            // The interrupt wakes the thread from its sleep, and the resulting
            // InterruptedException ends its loop.
            refreshThread.interrupt();
        }
        catch (Exception ignored){
            refreshThread = null;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each iteration sleeps five seconds and then posts the redraw to the UI thread, since
        // adapter changes must happen there.
        refreshThread = new Thread(){
            @Override
            public void run(){
                try {

                    // Interrupting while the thread is not sleeping is caught here on the next
                    // check, so the loop ends either way.
                    while(!isInterrupted()) {
                        Thread.sleep(5000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listState = listView.onSaveInstanceState();
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
                catch(InterruptedException ignored){
                }
            }
        };

        refreshThread.start();
    }
}
