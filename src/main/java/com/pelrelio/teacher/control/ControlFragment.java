/*
 * Shows a control panel of nine image buttons, six status texts and a title, and turns taps into
 * calls on the hosting MainActivity2 followed by icon redraws driven by the shared AppState. Every
 * tap first runs an action on the activity. Six of the nine taps then call updateIcon to repaint
 * the tapped button at once, and eight of them schedule refreshAllIcons 300 ms later to redraw
 * every button pair. applyDeviceState folds the per-device fields of the current DeviceGroup into
 * one internet, access, lock and volume value each and writes them to AppState; -2 or Any means no
 * device was seen, and -1 or Query means the devices disagree. The view fields exist only after
 * onCreateView, so the icon and status methods depend on it having run.
 */
package com.pelrelio.teacher.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.MainActivity2;
import com.pelrelio.teacher.state.AppState;
import com.pelrelio.teacher.model.DeviceGroup;
import com.pelrelio.teacher.model.LockMode;

/**
 * The host must be a MainActivity2, because the click handlers cast to it, and it must implement
 * OnFragmentInteractionListener, or onAttach throws.
 */
public class ControlFragment extends Fragment {


    /**
     * Filled in onCreateView; status1, status3 and status6 get text only through their setters,
     * while status2, status4 and status5 get fixed strings when the view is created.
     */
    private TextView status1 = null;
    private TextView status2 = null;
    private TextView status3 = null;
    private TextView status4 = null;
    private TextView status5 = null;
    private TextView status6 = null;
    private TextView title = null;

    /**
     * By their click handlers the buttons are 1 group selection, 2 internet on, 3 internet off, 4
     * release, 5 restrict, 6 lock, 7 unlock, 8 power off and 9 restart; the pairs 2/3, 4/5 and 6/7
     * show which side of a state is active.
     */
    private ImageView imageView1 = null;
    private ImageView imageView2 = null;
    private ImageView imageView3 = null;
    private ImageView imageView4 = null;
    private ImageView imageView5 = null;
    private ImageView imageView6 = null;
    private ImageView imageView7 = null;
    private ImageView imageView8 = null;
    private ImageView imageView9 = null;

    /**
     * Set activated in onCreateView; no code in this class changes it afterwards.
     */
    private ImageButton imgBtnSound = null;

    /**
     * Assigned in onAttach and cleared in onDetach; nothing else in this class reads it.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this
     * constructor has to stay.
     */
    public ControlFragment() {

    }

    /**
     * Attaches an empty argument Bundle, so getArguments returns a non-null, empty Bundle for
     * fragments built here.
     */
    public static ControlFragment newInstance(String param1, String param2) {
        ControlFragment fragment = new ControlFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }


    /**
     * Decodes the drawable to a bitmap and swaps the view's image for a rounded copy with a corner
     * radius of one sixteenth of the larger side; a 128 by 96 bitmap gets radius 8. Any exception,
     * such as a null bitmap when the resource cannot be decoded as one, is swallowed and the view
     * keeps its current image, which is why callers set the plain resource first.
     */
    private void applyRoundedIconLarge(ImageView view, int drawableId) {
        try {
            Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), drawableId);
            // Create a drawable with rounded corners
            RoundedBitmapDrawable roundedDrawable =
                RoundedBitmapDrawableFactory.create(getResources(), originalBitmap);
            // Adjust corner radius
            int size = Math.max(originalBitmap.getWidth(), originalBitmap.getHeight());
            float radius = size / 16f;
            // Apply rounded corners
            roundedDrawable.setCornerRadius(radius);
            // Set the rounded drawable as the icon
            view.setImageDrawable(roundedDrawable);
        } catch (Exception es) {}
    }

    /**
     * Works like applyRoundedIconLarge but uses one thirty-second of the larger side, so a 128
     * pixel bitmap gets radius 4; this class uses it only for imageView1.
     */
    private void applyRoundedIconSmall(ImageView view, int drawableId) {
        try {
            Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), drawableId);
            // Create a drawable with rounded corners
            RoundedBitmapDrawable roundedDrawable =
                RoundedBitmapDrawableFactory.create(getResources(), originalBitmap);
            // Adjust corner radius
            int size = Math.max(originalBitmap.getWidth(), originalBitmap.getHeight());
            float radius = size / 32f;
            // Apply rounded corners
            roundedDrawable.setCornerRadius(radius);
            // Set the rounded drawable as the icon
            view.setImageDrawable(roundedDrawable);
        } catch (Exception es) {}
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_control, container, false);
        this.status1 = (TextView) root.findViewById(R.id.status1);
        this.status2 = (TextView) root.findViewById(R.id.status2);
        this.status5 = (TextView) root.findViewById(R.id.status5);
        this.status3 = (TextView) root.findViewById(R.id.status3);
        this.status6 = (TextView) root.findViewById(R.id.status6);
        this.status4 = (TextView) root.findViewById(R.id.status4);
        this.title = (TextView) root.findViewById(R.id.title);
        // image views
        this.imageView1 = (ImageView) root.findViewById(R.id.imageView1);
        // Each listener forwards to a public handler on this class; the handlers ignore the View
        // they receive, so they can also be called directly.
        this.imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onSelectionClick(v);
            }
        });
        // Only imageView1 is rounded here; the other buttons show their layout images until
        // refreshAllIcons runs.
        this.applyRoundedIconSmall(imageView1, R.drawable.seleccion_grupos_n1);
        this.imageView2 = (ImageView) root.findViewById(R.id.imageView2);
        this.imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onInternetOnClick(v);
            }
        });
        this.imageView3 = (ImageView) root.findViewById(R.id.imageView3);
        this.imageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onInternetOffClick(v);
            }
        });
        // Clips imageView3's drawing to its outline, which by default follows the view's
        // background.
        this.imageView3.setClipToOutline(true);
        this.imageView4 = (ImageView) root.findViewById(R.id.imageView4);
        this.imageView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onLiberadoClick(v);
            }
        });
        this.imageView5 = (ImageView) root.findViewById(R.id.imageView5);
        this.imageView5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onRestrictClick(v);
            }
        });
        this.imageView6 = (ImageView) root.findViewById(R.id.imageView6);
        this.imageView6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onLockClick(v);
            }
        });
        this.imageView7 = (ImageView) root.findViewById(R.id.imageView7);
        this.imageView7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUnlockClick(v);
            }
        });
        this.imageView8 = (ImageView) root.findViewById(R.id.imageView8);
        this.imageView8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPowerOffClick(v);
            }
        });
        this.imageView9 = (ImageView) root.findViewById(R.id.imageView9);
        this.imageView9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRestartClick(v);
            }
        });
        this.imgBtnSound = (ImageButton) root.findViewById(R.id.imgBtnSound);
        // initial state
        this.imgBtnSound.setActivated(true);
        // default texts

        this.status4.setText(this.getString(R.string.selecteddevices));
        // status4, status2 and status5 get fixed labels from string resources; the other status
        // views and the title keep their layout text until a setter is called.
        this.status2.setText(this.getString(R.string.devicesconnected));
        this.status5.setText(this.getString(R.string.devicesonline));

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The interface has no methods, so this check only requires that the host declares it;
        // otherwise attaching fails with a RuntimeException that names the host.
        if (context instanceof OnFragmentInteractionListener) {
            this.mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the field leaves the fragment with no reference to a host it has left.
        this.mListener = null;
    }

    /**
     * A marker interface with no methods; the host only has to declare it.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * Runs the activity's restrict action and then repaints only imageView5 (type 4) from the
     * access state as it stands right after that call. The fragment must be attached to a
     * MainActivity2 when this runs.
     */
    public void onRestrictClick(View v) {
        ((MainActivity2) getActivity()).onRestrictAccessAction();
        this.updateIcon(4);
        // A Handler built without a Looper binds to the calling thread's looper, which for a click
        // is the main thread, so refreshAllIcons runs on the UI thread 300 ms later and redraws
        // every pair, with rounded corners, from whatever AppState holds then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAllIcons();
            }
        }, 300);
    }

    /**
     * Sends the current internet state along with the release request, then repaints imageView4
     * (type 3) before the delayed full redraw.
     */
    public void onLiberadoClick(View v) {
        ((MainActivity2) getActivity()).onReleaseAccessAction(
            AppState.getInternetState());
        this.updateIcon(3);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAllIcons();
            }
        }, 300);
    }

    public void onInternetOffClick(View v) {
        // bloquear internet
        ((MainActivity2) getActivity()).onInternetOffAction();
        // Type 2 repaints only imageView3; imageView2 changes only when the delayed
        // refreshAllIcons runs.
        this.updateIcon(2);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAllIcons();
            }
        }, 300);
    }

    /**
     * Sends the current access state with the internet-on request and repaints imageView2 (type 1)
     * at once.
     */
    public void onInternetOnClick(View v) {
        ((MainActivity2) getActivity()).onInternetOnAction(AppState.getAccessState());
        this.updateIcon(1);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAllIcons();
            }
        }, 300);
    }

    /**
     * Type 6 repaints imageView7 from the current lock mode before the delayed full redraw.
     */
    public void onUnlockClick(View v) {
        ((MainActivity2) getActivity()).onUnlockAction();
        this.updateIcon(6);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAllIcons();
            }
        }, 300);
    }

    /**
     * Type 5 repaints imageView6 from the current lock mode before the delayed full redraw.
     */
    public void onLockClick(View v) {
        ((MainActivity2) getActivity()).onLockAction();
        this.updateIcon(5);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAllIcons();
            }
        }, 300);
    }

    /**
     * There is no updateIcon call here, so imageView8 changes only when the delayed
     * refreshAllIcons reads the lock mode.
     */
    public void onPowerOffClick(View v) {
        ((MainActivity2) getActivity()).onPowerOffAction();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAllIcons();
            }
        }, 300);
    }

    /**
     * As in onPowerOffClick, imageView9 changes only through the delayed redraw, which highlights
     * it only in closesession mode.
     */
    public void onRestartClick(View v) {
        ((MainActivity2) getActivity()).onRestartAction();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAllIcons();
            }
        }, 300);
    }

    /**
     * Reloads the groups through the activity and resets imageView1 to its plain image. 300 ms
     * later it rounds imageView1 again and sets imageView8 to the inactive power image whatever
     * the lock mode is; that image stays until the next refreshAllIcons.
     */
    public void onSelectionClick(View v) {
        ((MainActivity2) getActivity()).reloadGroups();
        this.imageView1.setImageResource(R.drawable.seleccion_grupos_n1);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any exception in the delayed step, such as the fragment no longer having
                // resources, is swallowed and the icons stay as they were.
                try {
                    imageView1.setImageResource(R.drawable.seleccion_grupos_n1);
                    applyRoundedIconLarge(imageView8, R.drawable.apagar_2);
                    applyRoundedIconSmall(imageView1, R.drawable.seleccion_grupos_n1);
                } catch (Exception e) {
                }
            }
        }, 300);
    }

    /**
     * The null check lets callers set text before onCreateView has run; such text is dropped, not
     * stored for later.
     */
    public void setStatus3(String s) {
        if (this.status3 != null) {
            this.status3.setText(s);
        }
    }

    public void setStatus1(String s) {
        if (this.status1 != null) {
            this.status1.setText(s);
        }
    }

    public void setStatus6(String s) {
        if (this.status6 != null) {
            this.status6.setText(s);
        }
    }

    public void setTitle(String s) {
        if (this.title != null) {
            this.title.setText(s);
        }
    }

    /**
     * Redraws all three button pairs from AppState. Each button gets setImageResource, then a
     * rounded copy of the same drawable, then a background. The active side gets its "_1" image
     * and layerlist_pressed, and the other side gets its "_2" image and layerlist. Any exception,
     * including null views before onCreateView, ends the redraw quietly and keeps whatever was
     * already drawn.
     */
    public void refreshAllIcons() {


        try {

            // Internet

            if (AppState.getInternetState() != 0) {

                // Any nonzero internet state, including -1, highlights imageView2; only 0
                // highlights imageView3.
                this.imageView2.setImageResource(R.drawable.internet_on_1);
                applyRoundedIconLarge(imageView2, R.drawable.internet_on_1);
                this.imageView2.setBackgroundResource(R.drawable.layerlist_pressed);
                // nowifi
                this.imageView3.setImageResource(R.drawable.internet_off_2);
                applyRoundedIconLarge(imageView3, R.drawable.internet_off_2);
                this.imageView3.setBackgroundResource(R.drawable.layerlist);
            } else {
                // nowifi
                this.imageView3.setImageResource(R.drawable.internet_off_1);
                applyRoundedIconLarge(imageView3, R.drawable.internet_off_1);
                this.imageView3.setBackgroundResource(R.drawable.layerlist_pressed);
                this.imageView2.setImageResource(R.drawable.internet_on_2);
                applyRoundedIconLarge(imageView2, R.drawable.internet_on_2);
                this.imageView2.setBackgroundResource(R.drawable.layerlist);
            }

            // access

            switch (AppState.getAccessState()) {
                // 0 makes imageView4 active, -1 (mixed) leaves both inactive; every other value
                // makes imageView5 active.
                case 0:
                    // notify-on
                    this.imageView4.setImageResource(R.drawable.liberado_on_1);
                    applyRoundedIconLarge(imageView4, R.drawable.liberado_on_1);
                    this.imageView4.setBackgroundResource(R.drawable.layerlist_pressed);
                    // notify-off
                    this.imageView5.setImageResource(R.drawable.liberado_off_2);
                    applyRoundedIconLarge(imageView5, R.drawable.liberado_off_2);
                    this.imageView5.setBackgroundResource(R.drawable.layerlist);
                    break;
                case -1:
                    // notify-on
                    this.imageView4.setImageResource(R.drawable.liberado_on_2);
                    applyRoundedIconLarge(imageView4, R.drawable.liberado_on_2);
                    this.imageView4.setBackgroundResource(R.drawable.layerlist);
                    // notify-off
                    this.imageView5.setImageResource(R.drawable.liberado_off_2);
                    applyRoundedIconLarge(imageView5, R.drawable.liberado_off_2);
                    this.imageView5.setBackgroundResource(R.drawable.layerlist);
                    break;
                default:
                    // notify-on
                    this.imageView4.setImageResource(R.drawable.liberado_on_2);
                    applyRoundedIconLarge(imageView4, R.drawable.liberado_on_2);
                    this.imageView4.setBackgroundResource(R.drawable.layerlist);
                    // notify-off
                    this.imageView5.setImageResource(R.drawable.liberado_off_1);
                    applyRoundedIconLarge(imageView5, R.drawable.liberado_off_1);
                    this.imageView5.setBackgroundResource(R.drawable.layerlist_pressed);
                    break;
            }
            // lock - free
            switch (AppState.getLockMode()) {
                case Lock:
                    this.imageView6.setImageResource(R.drawable.bloqueo_on_1);
                    applyRoundedIconLarge(imageView6, R.drawable.bloqueo_on_1);
                    this.imageView6.setBackgroundResource(R.drawable.layerlist_pressed);
                    this.imageView7.setImageResource(R.drawable.bloqueo_off_2);
                    applyRoundedIconLarge(imageView7, R.drawable.bloqueo_off_2);
                    this.imageView7.setBackgroundResource(R.drawable.layerlist);
                    // power
                    this.imageView8.setImageResource(R.drawable.apagar_2);
                    applyRoundedIconLarge(imageView8, R.drawable.apagar_2);
                    this.imageView8.setBackgroundResource(R.drawable.layerlist);
                    // restart
                    this.imageView9.setImageResource(R.drawable.reiniciar_2);
                    applyRoundedIconLarge(imageView9, R.drawable.reiniciar_2);
                    break;
                case Poweroff:
                    this.imageView6.setImageResource(R.drawable.bloqueo_on_2);
                    applyRoundedIconLarge(imageView6, R.drawable.bloqueo_on_2);
                    this.imageView6.setBackgroundResource(R.drawable.layerlist);
                    this.imageView7.setImageResource(R.drawable.bloqueo_off_2);
                    applyRoundedIconLarge(imageView7, R.drawable.bloqueo_off_2);
                    this.imageView7.setBackgroundResource(R.drawable.layerlist);
                    // power
                    this.imageView8.setImageResource(R.drawable.apagar_1);
                    applyRoundedIconLarge(imageView8, R.drawable.apagar_1);
                    this.imageView8.setBackgroundResource(R.drawable.layerlist_pressed);
                    // restart
                    this.imageView9.setImageResource(R.drawable.reiniciar_2);
                    applyRoundedIconLarge(imageView9, R.drawable.reiniciar_2);

                    break;
                case closesession:
                    this.imageView6.setImageResource(R.drawable.bloqueo_on_2);
                    applyRoundedIconLarge(imageView6, R.drawable.bloqueo_on_2);
                    this.imageView6.setBackgroundResource(R.drawable.layerlist);
                    this.imageView7.setImageResource(R.drawable.bloqueo_off_2);
                    applyRoundedIconLarge(imageView7, R.drawable.bloqueo_off_2);
                    this.imageView7.setBackgroundResource(R.drawable.layerlist);
                    // power
                    this.imageView8.setImageResource(R.drawable.apagar_2);
                    applyRoundedIconLarge(imageView8, R.drawable.apagar_2);
                    this.imageView8.setBackgroundResource(R.drawable.layerlist);
                    // restart
                    this.imageView9.setImageResource(R.drawable.reiniciar_1);
                    applyRoundedIconLarge(imageView9, R.drawable.reiniciar_1);
                    this.imageView9.setBackgroundResource(R.drawable.layerlist_pressed);
                    // Returning here skips the background reset after the switch, so imageView9
                    // keeps layerlist_pressed only in closesession mode.
                    return;
                case Free:
                    this.imageView6.setImageResource(R.drawable.bloqueo_on_2);
                    applyRoundedIconLarge(imageView6, R.drawable.bloqueo_on_2);
                    this.imageView6.setBackgroundResource(R.drawable.layerlist);
                    this.imageView7.setImageResource(R.drawable.bloqueo_off_1);
                    applyRoundedIconLarge(imageView7, R.drawable.bloqueo_off_1);
                    this.imageView7.setBackgroundResource(R.drawable.layerlist_pressed);
                    // power
                    this.imageView8.setImageResource(R.drawable.apagar_2);
                    applyRoundedIconLarge(imageView8, R.drawable.apagar_2);
                    this.imageView8.setBackgroundResource(R.drawable.layerlist);
                    // restart
                    this.imageView9.setImageResource(R.drawable.reiniciar_2);
                    applyRoundedIconLarge(imageView9, R.drawable.reiniciar_2);
                    break;
                default:
                    this.imageView6.setImageResource(R.drawable.bloqueo_on_2);
                    applyRoundedIconLarge(imageView6, R.drawable.bloqueo_on_2);
                    this.imageView6.setBackgroundResource(R.drawable.layerlist);
                    this.imageView7.setImageResource(R.drawable.bloqueo_off_2);
                    applyRoundedIconLarge(imageView7, R.drawable.bloqueo_off_2);
                    this.imageView7.setBackgroundResource(R.drawable.layerlist);
                    // power
                    this.imageView8.setImageResource(R.drawable.apagar_2);
                    applyRoundedIconLarge(imageView8, R.drawable.apagar_2);
                    this.imageView8.setBackgroundResource(R.drawable.layerlist);
                    // restart
                    this.imageView9.setImageResource(R.drawable.reiniciar_2);
                    applyRoundedIconLarge(imageView9, R.drawable.reiniciar_2);
                    break;
            }
            // Every case that breaks lands here, so imageView9's background is layerlist for all
            // modes but closesession, including Lock, Free and the default case, which do not set
            // it themselves.
            this.imageView9.setBackgroundResource(R.drawable.layerlist);
        } catch (Exception e) {
        }
    }

    /**
     * Repaints only the button that matches type, with 1 to 6 standing for imageView2 to
     * imageView7, from AppState as it stands now. Images are set without rounding, and imageView8,
     * imageView9 and any other type value are never touched. For example, type 2 with internet
     * state 0 shows imageView3 as internet_off_1 on layerlist_pressed.
     */
    public void updateIcon(int type) {
        try {
            //******************************************
            // update internet state
            switch (AppState.getInternetState()) {
                // Unlike refreshAllIcons, -1 here shows both internet buttons as inactive; 0 makes
                // imageView3 the active side and any other value makes imageView2 active.
                case 0:
                    if (type == 2) {
                        this.imageView3.setImageResource(R.drawable.internet_off_1);
                        this.imageView3.setBackgroundResource(R.drawable.layerlist_pressed);
                    }
                    if (type == 1) {
                        this.imageView2.setImageResource(R.drawable.internet_on_2);
                        this.imageView2.setBackgroundResource(R.drawable.layerlist);
                    }
                    break;
                case -1:
                    if (type == 2) {
                        this.imageView3.setImageResource(R.drawable.internet_off_2);
                        this.imageView3.setBackgroundResource(R.drawable.layerlist);
                    }
                    if (type == 1) {
                        this.imageView2.setImageResource(R.drawable.internet_on_2);
                        this.imageView2.setBackgroundResource(R.drawable.layerlist);
                    }
                    break;
                default:
                    if (type == 1) {
                        this.imageView2.setImageResource(R.drawable.internet_on_1);
                        this.imageView2.setBackgroundResource(R.drawable.layerlist_pressed);
                    }
                    if (type == 2) {
                        this.imageView3.setImageResource(R.drawable.internet_off_2);
                        this.imageView3.setBackgroundResource(R.drawable.layerlist);
                    }

                    break;
            }
            // update access state
            switch (AppState.getAccessState()) {
                // Access state 0 marks the release button active, any value other than 0 and -1
                // marks the restrict button active, and -1 shows both as inactive.
                case 0:
                    if (type == 3) {
                        this.imageView4.setImageResource(R.drawable.liberado_on_1);
                        this.imageView4.setBackgroundResource(R.drawable.layerlist_pressed);
                    }
                    if (type == 4) {
                        this.imageView5.setImageResource(R.drawable.liberado_off_2);
                        this.imageView5.setBackgroundResource(R.drawable.layerlist);
                    }
                    break;
                case -1:
                    if (type == 4) {
                        this.imageView5.setImageResource(R.drawable.liberado_off_2);
                        this.imageView5.setBackgroundResource(R.drawable.layerlist);
                    }
                    if (type == 3) {
                        this.imageView4.setImageResource(R.drawable.liberado_on_2);
                        this.imageView4.setBackgroundResource(R.drawable.layerlist);
                    }
                    break;
                default:
                    if (type == 4) {
                        this.imageView5.setImageResource(R.drawable.liberado_off_1);
                        this.imageView5.setBackgroundResource(R.drawable.layerlist_pressed);
                    }
                    if (type == 3) {
                        this.imageView4.setImageResource(R.drawable.liberado_on_2);
                        this.imageView4.setBackgroundResource(R.drawable.layerlist);
                    }

                    break;
            }
            // update blocking state
            switch (AppState.getLockMode()) {
                // In the Lock and default cases, type 6 breaks out so that the background line
                // after the switch runs; every other path returns before reaching it. For example,
                // Lock with type 6 gives imageView7 bloqueo_off_2 and then layerlist.
                case Lock:
                    if (type == 5) {
                        this.imageView6.setImageResource(R.drawable.bloqueo_on_1);
                        this.imageView6.setBackgroundResource(R.drawable.layerlist_pressed);
                    }
                    if (type == 6) {
                        this.imageView7.setImageResource(R.drawable.bloqueo_off_2);
                        break;
                    }
                    return;
                case Free:
                    if (type == 5) {
                        this.imageView6.setImageResource(R.drawable.bloqueo_on_2);
                        this.imageView6.setBackgroundResource(R.drawable.layerlist);
                    }
                    if (type == 6) {
                        this.imageView7.setImageResource(R.drawable.bloqueo_off_1);
                        this.imageView7.setBackgroundResource(R.drawable.layerlist_pressed);
                    }
                    // The Free case sets imageView7's background itself, so it returns and skips
                    // the shared reset.
                    return;
                default:
                    if (type == 5) {
                        this.imageView6.setImageResource(R.drawable.bloqueo_on_2);
                        this.imageView6.setBackgroundResource(R.drawable.layerlist);
                    }
                    if (type == 6) {
                        this.imageView7.setImageResource(R.drawable.bloqueo_off_2);
                        break;
                    }
                    return;
            }
            // Reached only through a type 6 break in the Lock or default case.
            this.imageView7.setBackgroundResource(R.drawable.layerlist);

        } catch (Exception e) {
            // safe failure
        }
    }

    /**
     * Aggregates the current group's online devices into AppState in two passes. The first counts
     * the online devices that are selected, and the second folds each counted device's screen,
     * power, timer and audio fields into one value per setting. Any exception outside the first
     * loop, including a null group, ends the method with AppState unchanged, because every setter
     * runs after the loops.
     */
    public void applyDeviceState() {
        try {
            // obtener el estado para todos los dispositivos
            int _internetState = -2;       // estado inicial
            // -2 means no device has been folded in yet and -1 means the devices disagree;
            // LockMode.Any and LockMode.Query play the same two roles for _lockMode.
            int _accessState = -2; // estado inicial
            LockMode _lockMode = LockMode.Any; // estado inicial
            int _volumeOnOff = -2; // estado inicial
            // recalcular datos
            DeviceGroup group = AppState.getCurrentGroup();
            int selected = 0;
            for (int i = 0; i < group.students.length; i++) {
                // A failure on one entry, such as a null student, is logged and the count goes on
                // with the next entry. The second loop has no such guard, so the same entry there
                // ends the whole pass.
                try {
                    if (group.students[i].online) {
                        if (group.students[i].selected) {
                            selected++;
                        }
                    }
                } catch (Exception e) {
                    Log.d("ControlFragment",e.toString());
                }
            }
            // With no selected online device, every online device is used. For example, three
            // online devices with none selected give selected 0, so all three are aggregated,
            // while one selected device limits the pass to that device alone.
            boolean allDevicesAreSelected = (selected == 0);
            // loop para agrupar datos
            for (int i = 0; i < group.students.length; i++) {
                // Offline devices never contribute, even when they are selected.
                if (group.students[i].online) {
                    if (group.students[i].selected || allDevicesAreSelected) {
                        // calcular estado de internet y acceso
                        int tInternetState = 0; // estado inicial
                        int tAccessState = 0; // estado inicial
                        // Only screenState values 100 and 102 are told apart; every other value
                        // yields 1 for both flags.
                        switch (group.students[i].screenState) {
                            case 100:
                                tInternetState = 1;
                                tAccessState = 0;
                                break;
                            case 102:
                                tInternetState = 0;
                                tAccessState = 0;
                                break;
                            default:
                                tInternetState = 1;
                                tAccessState = 1;
                                break;
                        }
                        // Example: screenState 100 then 102 give _internetState 1 then 0, so it
                        // turns to -1, while _accessState stays 0. Once -1, a value never leaves it.
                        if (_internetState == -2) {
                            _internetState = tInternetState;
                            _accessState = tAccessState;
                        } else {
                            if (_internetState != -1 && _internetState != tInternetState) {
                                _internetState = -1;
                            }
                            if (_accessState != -1 && _accessState != tAccessState) {
                                _accessState = -1;
                            }
                        }
                        // calcular estado lockMode
                        LockMode tLockMode = LockMode.Any;
                        // powerAction 30 maps to Free when timerState is 1 and to Lock otherwise,
                        // and 20 maps to Poweroff. Any other powerAction maps to closesession, so a
                        // device never yields Any or Query here.
                        switch (group.students[i].powerAction) {
                            case 30: {
                                if (group.students[i].timerState == 1) {

                                    tLockMode = LockMode.Free;
                                } else {
                                    tLockMode = LockMode.Lock;
                                }
                                break;
                            }
                            case 20: {
                                tLockMode = LockMode.Poweroff;
                                break;
                            }
                            default: {
                                tLockMode = LockMode.closesession;
                                break;
                            }
                        }

                        // The first counted device sets the mode, and a later device with a
                        // different mode turns it into Query, which then holds to the end of the
                        // loop.
                        if (_lockMode == LockMode.Any) {
                            // usa el estado de los dispositivos actuales
                            _lockMode = tLockMode;
                        } else if (_lockMode != LockMode.Query && _lockMode != tLockMode) {
                            // modo estado indefinido
                            _lockMode = LockMode.Query;
                        }
                        // Volume is 1 for mute and 0 otherwise and is folded with the same -2 and
                        // -1 rule as the internet state, so a muted device followed by an unmuted
                        // one gives 1 and then -1.
                        int tVolumeMode = 0;
                        // Any audioState other than "mute" counts as 0. A null audioState throws
                        // and ends the whole pass before AppState changes.
                        tVolumeMode = group.students[i].audioState.equals("mute") ? 1 : 0;
                        if (_volumeOnOff == -2) {
                            _volumeOnOff = tVolumeMode;
                        } else {
                            if (_volumeOnOff != -1 && _volumeOnOff != tVolumeMode) {
                                _volumeOnOff = -1;
                            }
                        }
                    }
                }
            }
            // actualizar el estado del panel de control
            if (_internetState != -2) {
                // A value still at its sentinel because no device qualified, for instance when no
                // device is online, leaves the matching AppState field as it was.
                AppState.setInternetState(_internetState);
            }
            if (_accessState != -2) {
                AppState.setAccessState(_accessState);
            }
            if (_lockMode != LockMode.Any) {
                AppState.setLockMode(_lockMode);
            }
            if (_volumeOnOff != -2) {
                AppState.setVolumeMode(_volumeOnOff);
            }

        } catch (Exception e) {
        }
    }


}
