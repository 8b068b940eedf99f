/*
 * Shows each Element of the given list as a row with its name, a send-web icon tinted with the
 * primary colour, and a round check image that is checked when the element's state is 1. getView
 * reuses rows through a WebViewHolder kept in the view's tag, so child lookups happen only when a
 * row is first inflated.
 */
package com.pelrelio.teacher;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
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

public class WebAdapter extends ArrayAdapter<Element> {
    private final Activity activity;
    /**
     * Holds a row's child views between binds; every view is written on each bind whatever the
     * cached fields hold.
     */
    static class WebViewHolder {
        TextView label;
        ImageView image;
        ImageView state;
        RelativeLayout base;
        String lastText = "";
        int lastStateRes = -1;
        int lastStatus = -1;
        int lastTint = -1;
    }
    public WebAdapter(Activity context,ArrayList<Element> items) {
        super(context, R.layout.web_item,items);
        this.activity = context;
    }
    @Override
    public View getView (int position, View view, ViewGroup parent){
        try {
            Element elem = getItem(position);
            WebAdapter.WebViewHolder viewHolder;
            if (view == null) {
                // Inflating against parent with attachToRoot false applies the list's layout
                // parameters without adding the row to it.
                view = LayoutInflater.from(getContext()).inflate(R.layout.web_item, parent, false);
                viewHolder = new WebAdapter.WebViewHolder();
                view.setTag(viewHolder);
                viewHolder.label = view.findViewById(R.id.txt);
                viewHolder.image = view.findViewById(R.id.img);
                viewHolder.state = view.findViewById(R.id.state);
                viewHolder.base = view.findViewById(R.id.base);
            } else {
                viewHolder = (WebViewHolder) view.getTag();
            }
            if (viewHolder != null) {
                viewHolder.label.setText(elem.getName());
                viewHolder.lastText = elem.getName();
                viewHolder.image.setImageResource(R.drawable.send_web);
                Drawable drawable = viewHolder.image.getDrawable();
                DrawableCompat.setTint(drawable, ContextCompat.getColor(parent.getContext(), R.color.colorPrimary));
                // Any state other than 1 shows the unchecked image.
                if (elem.getState() == 1) {
                    viewHolder.state.setImageResource((R.drawable.round_checked));
                } else {
                    viewHolder.state.setImageResource((R.drawable.round_unchecked));
                }
            }
        } catch (Exception e){
            // Failures are logged under the student adapter's tag, and the view is returned as it
            // stands at that point.
            Log.d("STUDENTADP", e.toString());

        }
        return view;
    }
}
