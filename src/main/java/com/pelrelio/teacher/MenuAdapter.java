/*
 * Binds a list of menu entries to rows, each with a title and an icon tinted with the primary
 * colour, reusing a recycled row when one is given.
 */
package com.pelrelio.teacher;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelrelio.lugusremotecontrol.R;

import java.util.ArrayList;

public class MenuAdapter extends ArrayAdapter<MenuEntry> {

    private final MainActivity2 activity;

    public MenuAdapter(MainActivity2 activity, ArrayList<MenuEntry> data) {
        super(activity, R.layout.student_item,data);
        this.activity = activity;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Get the data item for this position
        MenuEntry ei = getItem(position);
        // A new row is inflated; title and icon are bound on every call, so a reused view shows
        // this position's entry.
        if(view == null) {

            // Inflating against the parent with attach false applies its layout params without
            // adding the row twice.
            view = LayoutInflater.from(getContext()).inflate(R.layout.menu_item, parent, false);
        }
            // If binding throws, the row is returned with whatever it already showed, which for a
            // reused view is the previous entry.
            try{
                TextView txt = (TextView) view.findViewById(R.id.txt);
                ImageView img = (ImageView) view.findViewById(R.id.img);

                txt.setText(ei.getTitle());
                img.setImageResource(ei.getIconRes());
                Drawable dr = img.getDrawable();
                DrawableCompat.setTint(dr, ContextCompat.getColor(parent.getContext(),R.color.colorPrimary));

            }
            catch (Exception ignored){

            }


        return view;


    }
}
