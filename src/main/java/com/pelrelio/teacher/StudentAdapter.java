/*
 * Builds each row of a student list from the group held in AppState rather than from the array
 * handed to the constructor. getView inflates or reuses a row, keeps its child views in a
 * StudentViewHolder, then works out per-student flags either from the local service's client
 * registry or from the student record's own fields, depending on AppState.getMode(). The adapter's
 * mode chooses what the row shows: a user icon with a selection highlight, a tinted battery icon
 * with level text in mode 2, and status indicators only in mode 3. Last-written values kept in the
 * holder let a rebind skip views that have not changed.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.model.ClientRegistry;
import com.pelrelio.teacher.model.DeviceGroup;
import com.pelrelio.teacher.state.AppState;

public class StudentAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    /**
     * Display mode fixed at construction; getView checks it against 0, 2 and 3, and any other
     * value takes the user-icon, presence and highlight path with every indicator hidden.
     */
    private int mode = 0;
    /**
     * Caches a row's child views so findViewById runs only when the row is first inflated; the tag
     * of the row view carries it between binds.
     */
    static class StudentViewHolder {
        TextView name;
        TextView batteryText;
        ImageView icon;
        ImageView stateIcon;
        LinearLayout indicator;
        ImageView muteIndicator;
        ImageView pauseIndicator;
        ImageView rebootIndicator;
        ImageView shutdownIndicator;
        ImageView timerIndicator;
        ImageView shieldIndicator;
        ImageView blockIndicator;
        RelativeLayout base;
        /**
         * Last values written into this row, compared before each write to skip redundant setter
         * calls; -1 is never a valid resource id, so the first bind always writes the icon and
         * presence image.
         */
        String lastText = "";
        int lastIconRes = -1;
        int lastPresenceRes = -1;
        int lastColor = -1;
    }
    /**
     * ips goes into ArrayAdapter's own storage, but getView never reads it and takes every row's
     * data from AppState.getCurrentGroup().
     */
    public StudentAdapter(Activity context, String [] ips, int m) {
        super(context, R.layout.student_item, ips);
        this.activity = context;
        mode = m;
    }
    @Override
    public int getCount() {
        // The row count follows the current group's students array, and getView indexes that same
        // array by position, so the two stay in step whenever the group changes.
        return AppState.getCurrentGroup().students.length;
    }
    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        StudentViewHolder holder;
        View rowView = view;
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // With a null root the layout's root parameters are not applied and attachToRoot has
            // no effect, so the row comes back unattached for the list to add.
            rowView = inflater.inflate(R.layout.student_item, null, true);
            holder = null;

            // The holder is tagged before the lookups, so if one throws, the row keeps a partly
            // filled holder and later binds end in the catch at the bottom of getView.
            try {
                holder = new StudentViewHolder();
                rowView.setTag(holder);
                holder.name = rowView.findViewById(R.id.txt);
                holder.batteryText = rowView.findViewById(R.id.txtBattery);
                holder.icon = rowView.findViewById(R.id.img);
                holder.stateIcon = rowView.findViewById(R.id.state);
                holder.indicator = rowView.findViewById(R.id.indicator);
                holder.muteIndicator = rowView.findViewById(R.id.indicatorMute);
                holder.pauseIndicator = rowView.findViewById(R.id.indicatorPause);
                holder.shieldIndicator = rowView.findViewById(R.id.indicatorShield);
                holder.blockIndicator = rowView.findViewById(R.id.indicatorBlock);
                holder.rebootIndicator = rowView.findViewById(R.id.indicatorReboot);
                holder.shutdownIndicator = rowView.findViewById(R.id.indicatorShutdown);
                holder.timerIndicator = rowView.findViewById(R.id.indicatorTimer);
                holder.base = rowView.findViewById(R.id.base);
                // Battery text starts hidden; only the mode 2 branch makes it visible, so rows in
                // other modes never show it.
                holder.batteryText.setVisibility(View.GONE);
            } catch (Exception e) {}
        } else {
            // A recycled row brings back the holder, with the cached values of whichever student
            // it last showed; the compare-before-write checks below depend on that.
            holder = (StudentViewHolder) rowView.getTag();
        }
        if (holder != null) {
            try {
                DeviceGroup schoolObj = AppState.getCurrentGroup();
                // Connection type 0 only asks the local service's registry whether a client with
                // this student's ip is present, 1 reads the record's fields, and any other value
                // leaves every flag false.
                int connType = AppState.getMode();
                boolean isReallyOnline = false, isAudioBlocked = false, istimerPause = false, isScreenShielded = false, isScreenBlocked = false;
                boolean isRebootPending = false, isShutdownPending = false, isTimerRunning = false;
                if (connType == 0) {
                    LocalService ls = LocalService.getInstance();
                    if (ls != null) {
                        try {
                            // A missing service or registry, or an exception during lookup, leaves
                            // the student offline; since this path sets only the online flag, mode
                            // 3 shows no indicators here.
                            ClientRegistry registry = ls.getSession();
                            if (registry != null)
                                isReallyOnline = (registry.findClient(schoolObj.students[position].ip) != null);
                        } catch (Exception ex) {
                        }
                    }
                } else if (connType == 1) {
                    isReallyOnline = schoolObj.students[position].online;
                    isAudioBlocked = schoolObj.students[position].audioState.equals("mute");
                    istimerPause = schoolObj.students[position].timerState == 2;
                    // powerAction 10 marks a pending reboot and 20 a pending shutdown; any other
                    // value sets neither.
                    isRebootPending = schoolObj.students[position].powerAction == 10;
                    isShutdownPending = schoolObj.students[position].powerAction == 20;
                    // A running timer takes precedence over the pause indicator
                    if (schoolObj.students[position].remainingTime > 0) {
                        istimerPause = false;
                        isTimerRunning = true;
                    }
                    // One field drives both flags, so shield (101) and block (102) can never show
                    // together.
                    isScreenShielded = schoolObj.students[position].screenState == 101;
                    isScreenBlocked = schoolObj.students[position].screenState == 102;
                }
                // Sort mode 0 shows the real name; any other sort mode shows the alias.
                String displayName = AppState.getSortMode() == 0 ? schoolObj.students[position].name : schoolObj.students[position].alias;
                // Update text only if different
                if (!holder.lastText.equals(displayName)) {
                    holder.name.setText(displayName);
                    holder.lastText = displayName;
                }

                // --- Update icons only if changed ---
                int iconRes;
                // A charging battery is shown only when the record says charging and the student
                // is online, so an offline student still marked charging gets the plain battery.
                if (mode == 2) {
                    iconRes = (schoolObj.students[position].charging && isReallyOnline) ? R.drawable.battery_small_charging
                            : R.drawable.battery_small;
                } else {
                    // Outside mode 2 the icon reflects the record's active or connected flag, not
                    // the online state worked out above.
                    iconRes = (schoolObj.students[position].active || schoolObj.students[position].connected)
                            ? R.drawable.user_ready
                            : R.drawable.user_disabled;
                }
                // The icon is written when its resource changes. In mode 2 the battery text and
                // tint are written on every bind, so a new level or a reused row shows its own.
                if (iconRes != holder.lastIconRes || mode == 2) {
                    holder.icon.setImageResource(iconRes);
                    if (mode == 2) {
                        // A battery value of "?" is shown as it is, tinted black for an active
                        // student and grey otherwise, whether or not the student is online.
                        if (schoolObj.students[position].battery.equalsIgnoreCase("?")) {
                            // mutate gives this row's drawable its own state, so the tint does not
                            // spread to other views drawing the same resource.
                            Drawable drawable = holder.icon.getDrawable().mutate();
                            holder.batteryText.setVisibility(View.VISIBLE);
                            holder.batteryText.setText(schoolObj.students[position].battery);
                            if (schoolObj.students[position].active) {
                                DrawableCompat.setTint(drawable, ContextCompat.getColor(parent.getContext(), R.color.black));
                            } else {
                                DrawableCompat.setTint(drawable, ContextCompat.getColor(parent.getContext(), R.color.grey_700));
                            }
                        } else {
                            if (isReallyOnline) {
                                // A non-numeric string throws here; the outer catch logs it, and
                                // the presence, highlight and indicator updates for this row are
                                // skipped with lastIconRes left unchanged.
                                double valorFloat = Double.parseDouble(schoolObj.students[position].battery);
                                holder.batteryText.setVisibility(View.VISIBLE);
                                // The cast truncates toward zero, so a level of "57.9" is shown as
                                // 57.
                                holder.batteryText.setText(String.format("%d",(int)valorFloat));
                                // 80 and above tints green, above 20 and below 80 yellow, 20 and
                                // below red; for example 80 is green, 20.5 yellow and 20 red.
                                if (valorFloat >= 80) {
                                    Drawable drawable = holder.icon.getDrawable().mutate();
                                    DrawableCompat.setTint(drawable, ContextCompat.getColor(parent.getContext(), R.color.green_800));
                                }
                                else if (valorFloat > 20 && valorFloat < 80) {
                                    Drawable drawable = holder.icon.getDrawable().mutate();
                                    DrawableCompat.setTint(drawable, ContextCompat.getColor(parent.getContext(), R.color.yellow_900));
                                }
                                else if (valorFloat <= 20) {
                                    Drawable drawable = holder.icon.getDrawable().mutate();
                                    DrawableCompat.setTint(drawable, ContextCompat.getColor(parent.getContext(), R.color.red_900));
                                }
                            } else {
                                // An offline student shows "?" whatever level the record holds,
                                // tinted by the active flag as in the unknown case.
                                Drawable drawable = holder.icon.getDrawable().mutate();
                                holder.batteryText.setVisibility(View.VISIBLE);
                                holder.batteryText.setText("?");
                                if (schoolObj.students[position].active) {
                                    DrawableCompat.setTint(drawable, ContextCompat.getColor(parent.getContext(), R.color.black));
                                } else {
                                    DrawableCompat.setTint(drawable, ContextCompat.getColor(parent.getContext(), R.color.grey_700));
                                }
                            }
                        }
                    }
                    // Recorded only after every write above has succeeded, so a bind that failed
                    // partway is redone on the next pass.
                    holder.lastIconRes = iconRes;
                }
                // Mode 0 hides the presence icon; every other mode shows online or offline,
                // rewriting the image only when it changes.
                if (mode == 0) {
                    holder.stateIcon.setVisibility(View.GONE);
                } else {
                    int presenceRes = isReallyOnline ? R.drawable.presence_online
                            : R.drawable.presence_offline;
                    if (presenceRes != holder.lastPresenceRes) {
                        holder.stateIcon.setImageResource(presenceRes);
                        holder.lastPresenceRes = presenceRes;
                    }
                }

                // --- Highlight checked students ---
                int highlightColor = 0;
                // Selected students get the check colour behind the icon; a deselected row gets 0,
                // which clears a highlight left behind when a row is reused.
                if (schoolObj.students[position].selected) {
                    highlightColor = mode == 2? 0 : rowView.getContext().getResources().getColor(R.color.colorCheck);
                }
                // The background highlight is written only outside mode 2, where the colour worked
                // out above is always 0.
                if (mode != 2) {
                    holder.indicator.setVisibility(View.GONE);
                    holder.muteIndicator.setVisibility(View.GONE);
                    holder.pauseIndicator.setVisibility(View.GONE);
                    holder.shieldIndicator.setVisibility(View.GONE);
                    holder.blockIndicator.setVisibility(View.GONE);
                    holder.rebootIndicator.setVisibility(View.GONE);
                    holder.shutdownIndicator.setVisibility(View.GONE);
                    holder.timerIndicator.setVisibility(View.GONE);
                    if (holder.lastColor != highlightColor) {
                        holder.icon.setBackgroundColor(highlightColor);
                        holder.lastColor = highlightColor;
                    }
                }
                // Only mode 3 shows status indicators; every other mode hides them all and returns
                // here.
                if (mode != 3) {
                    holder.indicator.setVisibility(View.GONE);
                    holder.muteIndicator.setVisibility(View.GONE);
                    holder.pauseIndicator.setVisibility(View.GONE);
                    holder.shieldIndicator.setVisibility(View.GONE);
                    holder.blockIndicator.setVisibility(View.GONE);
                    holder.rebootIndicator.setVisibility(View.GONE);
                    holder.shutdownIndicator.setVisibility(View.GONE);
                    holder.timerIndicator.setVisibility(View.GONE);
                    return rowView;
                } else {
                    if (isReallyOnline) {
                        // The container shows only when at least one indicator does, so an online
                        // student never shows an empty one.
                        boolean mostrarIndicador = isAudioBlocked || istimerPause || isScreenShielded || isScreenBlocked
                                || isRebootPending || isShutdownPending || isTimerRunning;
                        holder.muteIndicator.setVisibility(isAudioBlocked ? View.VISIBLE : View.GONE);
                        holder.pauseIndicator.setVisibility(istimerPause ? View.VISIBLE : View.GONE);
                        holder.shieldIndicator.setVisibility(isScreenShielded ? View.VISIBLE : View.GONE);
                        holder.blockIndicator.setVisibility(isScreenBlocked ? View.VISIBLE : View.GONE);
                        holder.rebootIndicator.setVisibility(isRebootPending ? View.VISIBLE : View.GONE);
                        holder.shutdownIndicator.setVisibility(isShutdownPending ? View.VISIBLE : View.GONE);
                        holder.timerIndicator.setVisibility(isTimerRunning ? View.VISIBLE : View.GONE);
                        holder.indicator.setVisibility(mostrarIndicador ? View.VISIBLE : View.GONE);
                    } else {
                        // Offline students hide every indicator even when the record's flags are
                        // set.
                        holder.indicator.setVisibility(View.GONE);
                        holder.muteIndicator.setVisibility(View.GONE);
                        holder.pauseIndicator.setVisibility(View.GONE);
                        holder.shieldIndicator.setVisibility(View.GONE);
                        holder.blockIndicator.setVisibility(View.GONE);
                        holder.rebootIndicator.setVisibility(View.GONE);
                        holder.shutdownIndicator.setVisibility(View.GONE);
                        holder.timerIndicator.setVisibility(View.GONE);
                    }
                }
            } catch (Exception ex) {
                // An exception while binding is logged, and the row is returned with whatever was
                // updated before it.
                Log.d("STUDENTADP", ex.toString());
            }
        }
        return rowView;
    }
}
