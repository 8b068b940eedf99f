/*
 * Renders one row per device group held in AppState, showing the group's title, an optional "owner
 * - time" line and an icon picked by group kind and lock state. The row count and each row's data
 * come from AppState, not from the array given to the constructor. The teacher login is read once
 * at construction and compared with each group's description to tell a lock held by this teacher
 * from one held by someone else.
 */
package com.pelrelio.teacher;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.model.DeviceGroup;
import com.pelrelio.teacher.state.AppState;

import java.util.Calendar;
import java.util.TimeZone;

public class GroupAdapter extends ArrayAdapter<String> {

    private final MainActivity2 activity;

    private String teacherName = "";

    public GroupAdapter(MainActivity2 activity, String[] groups) {
        super(activity, R.layout.student_item,groups);
        this.activity = activity;
        teacherName = AccountPrefs.getInstance(activity.getApplicationContext()).getTeacherLogin();
    }

    /**
     * Reads the instant in the device's default time zone and joins hour and minute without zero
     * padding, so 9:05 local becomes "9:5"; for example, 0 millis on a UTC+1 device gives "1:0".
     */
    public String formatTime(long milis){
        Calendar gmtTime = Calendar.getInstance();
        gmtTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        gmtTime.setTimeInMillis(milis);

        gmtTime.setTimeZone(TimeZone.getDefault());
        int h = gmtTime.get(Calendar.HOUR_OF_DAY);
        int m = gmtTime.get(Calendar.MINUTE);
        return  h+":"+m;
    }

    @Override
    public int getCount() {

        // Positions index AppState's groups, so the array passed to the constructor never sets how
        // many rows appear.
        return AppState.getGroupCount();

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // A fresh row is inflated on every call; the recycled view argument is ignored.
        View rowView = activity.getLayoutInflater().inflate(R.layout.group_item ,null,true);
        try{


            TextView txt = (TextView) rowView.findViewById(R.id.txt);
            TextView txtdesc = (TextView) rowView.findViewById(R.id.txtdesc);
            ImageView img = (ImageView) rowView.findViewById(R.id.img);
            ImageView imgLock = (ImageView) rowView.findViewById(R.id.imgLock);

            // Any exception while binding is swallowed, and the row is still returned, partly
            // filled.
            DeviceGroup grp = AppState.getGroup(position);
            boolean owned = false;
            txt.setText(grp.title);


            // Any non-empty description (the lock owner) counts as locked.
            if (!grp.description.equals(""))
                owned = true;

            // The lock image is hidden for every group; locking shows only through the main icon.
            imgLock.setVisibility(View.GONE);
            txtdesc.setVisibility(owned?View.VISIBLE:View.GONE);
            String desc = "";
            if (!grp.description.equals("")){

                    String time = formatTime(grp.timestamp);
                    desc = grp.description+" - "+time;


            }

            txtdesc.setText(desc);
            boolean shared = false;

            // "Shared" means locked by a login other than this teacher's; a group locked by this
            // teacher keeps its normal icon for kinds 0 and 1.
            if (owned)
                shared = !grp.description.equals(teacherName);

            // Kinds 0 and 1 show the lock icon only when shared, while kinds 2 and 3 show it
            // whenever owned; any other kind keeps the image from the layout.
            switch (grp.kind){
                case 0:
                    img.setImageResource(shared?R.drawable.grouplock:R.drawable.select_group);
                    break;
                case 1:
                    img.setImageResource(shared?R.drawable.grouplock:R.drawable.select_group_auto);
                    break;
                case 2:{
                    img.setImageResource(owned?R.drawable.gclock:R.drawable.classroom_group);
                    break;
                }
                case 3:{

                    img.setImageResource(owned?R.drawable.tmlock:R.drawable.teams_group);
                    break;
                }
            }
        }
        catch (Exception ignored){

        }



        return rowView;

    }
}
