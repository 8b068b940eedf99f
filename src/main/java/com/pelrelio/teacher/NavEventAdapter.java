/*
 * Binds a list of navigation events to rows of four text lines and an icon, using a holder cached
 * in each row's tag so views are looked up once per inflated row. The icon and its tint depend on
 * the single type given at construction, so every row in one adapter shares them. The count is
 * read from the same list handed to the base class.
 */
package com.pelrelio.teacher;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelrelio.lugusremotecontrol.R;

import java.util.ArrayList;

/**
 * Rows for recent events, each with domain, path, alias and time. Type 0 shows a black
 * navigation icon, and any other type shows a red block icon.
 */
public class NavEventAdapter extends ArrayAdapter<NavEvent> {

    /**
     * Holds the row's looked-up views plus copies of the last bound texts and icon resource;
     * iconRes stays -1 until a row is bound.
     */
    static class ViewHolder {
        TextView titleView;
        TextView subtitleView;
        TextView detailView;
        TextView footerView;
        ImageView iconView;
        RelativeLayout containerView;
        String titleText = "";
        String subtitleText = "";
        String detailText = "";
        String footerText = "";
        int iconRes = -1;
        ArrayList<NavEvent> items = new ArrayList<>();
    }

    private final Activity activity;
    /**
     * Chosen once per adapter; 0 selects the navigation icon and black tint, every other value the
     * block icon and red tint.
     */
    private final int type;
    /**
     * The same list object is given to the base class, so getItem and getCount read the same
     * entries.
     */
    private final ArrayList<NavEvent> items;

    public NavEventAdapter(Activity activity, ArrayList<NavEvent> items, int type) {
        // Resource 0 is passed because getView inflates nav_item itself and never uses a
        // base-class layout.
        super(activity, 0, items);
        this.activity = activity;
        this.type = type;
        this.items = items;

    }

    @Override
    public int getCount() {
        // Reads the stored list directly, so changes to it show once the list view redraws.
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;


        // Get the data item for this position
        NavEvent model = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {

            // A holder is created only for freshly inflated rows; reused rows must already carry
            // one in their tag.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.nav_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView)  convertView.findViewById(R.id.txt);
            viewHolder.subtitleView = (TextView)  convertView.findViewById(R.id.txt2);
            viewHolder.detailView = (TextView)  convertView.findViewById(R.id.txt3);
            viewHolder.footerView = (TextView) convertView.findViewById(R.id.txt4);
            viewHolder.iconView = (ImageView)  convertView.findViewById(R.id.img);
            viewHolder.containerView = (RelativeLayout) convertView.findViewById(R.id.base);

            // Cache the viewHolder object inside the fresh view
            convertView.setTag(viewHolder);


        } else {

            // The tag was set when this view was inflated, so no findViewById calls are repeated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // If the model or a view is null the exception is swallowed, and a reused row keeps the
        // previous event's contents.
        try{
            String domain = model.getDomain();
            String path = model.getPath();
            String alias = model.getAlias();
            String time = model.getTime();

            viewHolder.titleView.setText(domain);
            viewHolder.subtitleView.setText(path);
            viewHolder.detailView.setText(alias);
            viewHolder.footerView.setText(time);

            viewHolder.titleText = domain;
            viewHolder.subtitleText = path;
            viewHolder.detailText = alias;
            viewHolder.footerText = time;

            if (type==0){
                viewHolder.iconView.setImageResource(R.drawable.supervision_lastnavsreg);
                viewHolder.iconRes = R.drawable.supervision_lastnavsreg;
                // The tint is applied after setImageResource so getDrawable returns the newly set
                // icon rather than the old one.
                DrawableCompat.setTint(viewHolder.iconView.getDrawable(), ContextCompat.getColor(parent.getContext(),R.color.black));
            }
            else{
                viewHolder.iconView.setImageResource(R.drawable.supervision_lastblocksreg);
                viewHolder.iconRes = R.drawable.supervision_lastblocksreg;
                DrawableCompat.setTint(viewHolder.iconView.getDrawable(), ContextCompat.getColor(parent.getContext(),R.color.red_700));
            }

        }
        catch (Exception ignored){

        }



        // Return the completed view to render on screen
        return convertView;
    }
}
