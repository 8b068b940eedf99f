/*
 * An Android activity that shows a control panel of nine image buttons and several status labels
 * for the device group currently held in AppState. It sends integer commands through
 * LocalService's session to the student devices in that group. On resume it hands LocalService a
 * Messenger wrapping its handler, marks the service active and tries to pick a group; on pause it
 * clears that messenger. IncomingHandler reacts to service messages by their arg1 value with a
 * count refresh or a full status refresh on the UI thread. Each state button first writes the
 * internet, access or lock state to AppState, then sends a command, then redraws the button images
 * from that state.
 */
package com.pelrelio.teacher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.model.ClientRegistry;
import com.pelrelio.teacher.model.DeviceController;
import com.pelrelio.teacher.model.DeviceGroup;
import com.pelrelio.teacher.model.LockMode;
import com.pelrelio.teacher.state.AppState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Control extends Activity {
	/**
	 * Public because onResume wraps it in a Messenger for LocalService, so service messages reach
	 * this activity through it.
	 */
	public IncomingHandler handler = new IncomingHandler(this);
	private AlertDialog dialog = null;
	private TextView status1; //Dispositivos seleccionados
	private TextView status2;	//Dispositivos conectados
	private TextView status3;	//Estado de conexion
	private TextView status4;	//Devices selected
	private TextView status5;	//Dispositivos online
	private TextView titel; 
	private ImageView b1,b2,b3,b4,b5,b6,b7,b8,b9;
	private ProgressDialog progressDialog=null;
	/**
	 * Index last tapped in the group selection dialog; it is seeded with the current selection, so
	 * -1 means nothing is chosen yet.
	 */
	private int selectedItem=-1;
	/**
	 * Recomputed from each group's online flag every time showGroupDialog runs.
	 */
	private int devicesOnline=0;
	private int devicesOffline=0;
	private int lastSelection=-1;
	
	/**
	 * Seleccion automatica de un grupo de dispositivos
	 */
	private void autoSelectgroup(final String server){
		// A negative index means no group is chosen; when one already is, the method only
		// refreshes the labels.
		boolean groupSelected = AppState.getSelectedIndex()>=0;
		ArrayList<DeviceGroup> groups = AppState.getGroups();
		if (!groupSelected)
		{
			// With exactly one group it is selected after 500 ms without asking, and the early
			// return leaves the refresh to the delayed task so it runs after the selection; with
			// zero groups showGroupDialog shows nothing and only the refresh runs.
			if (groups.size()==1){
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						AppState.selectGroup(0, Control.this, server);
						refreshStatus();
					}
				}, 500);
				return;
			}	
			else showGroupDialog();			
		}
		refreshStatus();
	}
	
	/**
	 * Muestra un dialogo para un SingleChoice
	 * @param items
	 * @param title
	 * @param msg
	 * @param current
	 * @param cancelable
	 */
	
	private void showSelectionDialog(CharSequence[] items,String title,String msg,int current, boolean cancelable){
		// Read once so both positive-button callbacks pass the same URL to selectGroup.
		final String server = LocalService.getInstance().getServerUrl();
		selectedItem =  current;
		// Dismisses any open dialog first, so the field only ever refers to the dialog on screen.
		if (dialog!=null)
		{
			dialog.dismiss();
			dialog = null;
		}
		
		// The cancelable form is used once a group is already selected; pressing select without
		// tapping an item re-selects the preselected index.
		if (cancelable)
			dialog= new AlertDialog.Builder( new ContextThemeWrapper(Control.this,  android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth) )
		   .setTitle(title)
		   .setOnCancelListener(new DialogInterface.OnCancelListener() {
		        @Override
		        public void onCancel(DialogInterface dialog) {
		            Control.this.dialog = null;
		        }
		    }).setSingleChoiceItems(items, current, new DialogInterface.OnClickListener() {
			
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            selectedItem = which;
		        }
		    }).setPositiveButton(getLocalizedString("select"),new DialogInterface.OnClickListener() {
			
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	selectGroup(selectedItem, server);
						   Control.this.dialog = null;
				        }
				    }).setNegativeButton(getLocalizedString("cancel"),new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog,  int which) {
						   Control.this.dialog = null;
				    	}
		    }).show();
		
		else
			{
				// The non-cancelable form is used when no group is selected yet: current is -1, so
				// no item is checked, and the dialog stays open until an item is picked.
				dialog = new AlertDialog.Builder( new ContextThemeWrapper(Control.this,  android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth) )
				.setTitle(title)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Control.this.dialog = null;
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface arg0, int keyCode,	KeyEvent event) {
						// Back sends the task to the background instead of closing the dialog;
						// returning true for every key code consumes all key events, not only
						// back.
						if (keyCode  == KeyEvent.KEYCODE_BACK) moveTaskToBack(true);
						return true; //means we stopped propogation of event
					}
				})
			     .setCancelable(false).setSingleChoiceItems(items, current, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {		       		  
		            // The first tap on an item enables the select button disabled below.
		            Control.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		            selectedItem = which;	            
		        }
			    }).setPositiveButton(getLocalizedString("select"),new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
					   selectGroup(selectedItem, server);
					   Control.this.dialog = null;
			        }
			    }).show();		    
			    	    
			    // This only works after show(), because the dialog's buttons exist only once it is
			    // shown; it keeps select unusable while selectedItem is still -1.
			    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			    
		    }
			
		
		}

	/**
	 * Muestra el listado de grupos a seleccionar
	 */
	private void showGroupDialog(){
		ArrayList<DeviceGroup> groups = AppState.getGroups();
		if (groups.size()>0)
		{
			devicesOnline = devicesOffline= 0;
			for (int i = 0; i < groups.size(); i++){
				if (groups.get(i).online) devicesOnline ++; else devicesOffline++;
			}			
			String[] grupos = new String[groups.size()];
	        // The titles keep AppState's group order, so the index the dialog returns is the same
	        // index selectGroup passes back to AppState.
	        for (int i = 0, j = 0; i < groups.size(); i ++, j++){
	        	grupos[j] = groups.get(i).title;
	        }
	        // The dialog is cancelable only when a group is already selected.
	        showSelectionDialog(grupos,getLocalizedString("selectgroup"), 
		        	getLocalizedString("selectgroupmsg"), AppState.getSelectedIndex(), AppState.getSelectedIndex()!=-1);
		}
	}
	
	/**
	 * Actualiza los botones de: Internet, Acceso, Bloqueo 
	 */
	private void updateButtons(){
		// The _1 image marks the button matching the current state and _2 the other one. For
		// example, state 0 shows b3 as internet_off_1, any positive state shows b2 as
		// internet_on_1, and -1 shows both as _2.
		switch (AppState.getInternetState())
		{
			case -1:
				b3.setImageResource(R.drawable.internet_off_2);
				b2.setImageResource(R.drawable.internet_on_2);
				break;
			case 0:
				b3.setImageResource(R.drawable.internet_off_1);
				b2.setImageResource(R.drawable.internet_on_2);
				break;
			default:
				b2.setImageResource(R.drawable.internet_on_1);
				b3.setImageResource(R.drawable.internet_off_2);
				break;
		}
		// Access 0 (set by b4) highlights b4, and any other non-negative value such as 1 (set by
		// b5) highlights b5; -1 highlights neither.
		switch(AppState.getAccessState()){
			case -1:
				b5.setImageResource(R.drawable.liberado_off_2);
				b4.setImageResource(R.drawable.liberado_on_2);			
				break;
			case 0:
				b4.setImageResource(R.drawable.liberado_on_1);
				b5.setImageResource(R.drawable.liberado_off_2);
				break;
			default:
				b5.setImageResource(R.drawable.liberado_off_1);
				b4.setImageResource(R.drawable.liberado_on_2);
				break;
		}
		// Lock highlights b6 and Free highlights b7; any other mode shows both unhighlighted.
		switch (AppState.getLockMode()){
			case Free:
				b6.setImageResource(R.drawable.bloqueo_on_2);
				b7.setImageResource(R.drawable.bloqueo_off_1);						
				break;
			case Lock:
				b6.setImageResource(R.drawable.bloqueo_on_1);
				b7.setImageResource(R.drawable.bloqueo_off_2);			
				break;
			default:
				b6.setImageResource(R.drawable.bloqueo_on_2);
				b7.setImageResource(R.drawable.bloqueo_off_2);			
				break;		
		}
	}
	
	/**
	 * Envia el comando a los dispositivos del grupo actual
	 * @param intent
	 */
	private void sendCommand(int intent){
		// Returns without sending anything if there is no service, no current group or no session.
		LocalService service = LocalService.getInstance();
		if (service!=null)
		{
			DeviceGroup group = AppState.getCurrentGroup();
			ClientRegistry clientRegistry = service.getSession();
			if ((group==null) || (clientRegistry ==null)) return;
			boolean fall = false;
			int selected = 0;
			// The first pass only counts connected students that are selected; an exception on one
			// student is logged and that student is skipped.
			for (int j=0;j<group.students.length;j++)
				try {
					if (group.students[j].connected)
					{
						if (group.students[j].selected) selected++;
					}
				}  catch (Exception e){Log.d("Control",e.toString());}
			// Sin dispositivos seleccionados se envia a todos los conectados
			if (selected==0) fall=true;
			// Example: with 5 students, 3 of them connected and none selected, fall is true and
			// all 3 connected devices get the command; if 1 connected student is selected, only
			// that one gets it. Disconnected students never receive it, and ids with no controller
			// in the registry are skipped.
			for (int j=0;j<group.students.length;j++)
				try {
					if ((group.students[j].selected || fall) && group.students[j].connected)
					{
						DeviceController dc = clientRegistry.getController(group.students[j].id);
						if (dc!=null) dc.sendCommand(intent);
					}
				}  catch (Exception e){Log.d("Control",e.toString());}												
		}
	}

	/**
	 * Envia los mensajes a todos los dispositivos
	 */
	private void sendDisconnect(){
		// A progress dialog is created only if none is already showing. When the caller is already
		// on the UI thread, runOnUiThread runs the task at once, so the dialog wraps the two sends
		// synchronously.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( progressDialog==null )
				{
					progressDialog = new ProgressDialog(Control.this);
					progressDialog.setCancelable(false);
					progressDialog.setMessage("");
					progressDialog.show();
				}
			}
		});
		// Open browsing (6) first, then release (1).
		sendCommand(6); // Abrir Internet Browsing
		sendCommand(1); // Liberar		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					// Dismiss errors are ignored and the field is cleared anyway, so the next call
					// builds a fresh dialog.
					if (progressDialog!=null) progressDialog.dismiss();
				}catch (Exception e){}
				progressDialog=null;
			}
		});
	}
	
	/**
	 * Muestra los nombres de los grupos
	 */
	private void updateTitle(){
		DeviceGroup group = AppState.getCurrentGroup();
		if (group== null) titel.setText(""); else titel.setText(group.title);
	}

	/**
	 * Refresca los contadores
	 */
	private void refreshStatus(){
		// Refreshes the counts, title, connection label and button images from the current
		// AppState and service.
		updateDeviceCount();
		updateTitle();
		updateConnectionStatus();
		updateButtons();
	}
	
	/**
	 * Actualiza el numero de dispositivos del grupo elegido
	 */
	private void updateDeviceCount() {
		DeviceGroup group = AppState.getCurrentGroup();
		try{
			// A null group or a null students array throws here, and the label then shows "0".
			status1.setText(String.valueOf(group.students.length)); //grupo elegido
		}catch (Exception e)
		{status1.setText("0");}
	}

	/**
	 * Actualiza el estado de conexion
	 */
	private void updateConnectionStatus() {
		// Shows the localized inactive text unless the service reports active, in which case it
		// shows the session state's string form; any exception leaves the default text.
		String stat = getLocalizedString("inactive");
		LocalService service = LocalService.getInstance();
		if (service!=null)
			try { if (service.isActive()) stat = "" + service.getSessionState();
		    } catch(Exception e){Log.d("Control",e.toString());}
		status3.setText(stat);
	}
	
	/**
	 * Seleciona un grupo con el indice indicado via precionado boton seleccion
	 * @param index
	 * @param server
	 */
	private void selectGroup(int index, String server){
		LocalService service = LocalService.getInstance();
		// resetServer(true) runs before AppState switches to the new group index.
		service.resetServer(true);
		AppState.selectGroup(index, this, server);
	}
	
	/** 
	 * Obtiene el ID de un resource String pasado como parametro
	 * @param name - Nombre del resource
	 * @return - ID
	 */
	 private int getStringResourceId(String name) {
	    // getIdentifier returns 0 when no string resource has that name, which getLocalizedString
	    // treats as "no translation".
	    return this.getApplicationContext().getResources().getIdentifier(name, "string", this.getPackageName());
	 }		 
		 
	/**
	 * Selecciona un grupo a traves de un OpenID pasado por parámetro
	 * @param openid
	 */
	public void handleGroupChange(final String openid) {
		// A non-empty openid disconnects the current devices and requests that group on the UI
		// thread; an empty one falls back to automatic selection.
		final String server = LocalService.getInstance().getServerUrl();
		if (!openid.equals("")){
			runOnUiThread(new Runnable() { 
				public void run() {
					sendDisconnect();
					LocalService.getInstance().requestGroup(openid,server);
				}
			});
		}
		else{
			autoSelectgroup(server);
		}
	}
	
	/**
	 * Obtiene el texto traducido de un resource String; si no existe devuelve el original
	 * @param original
	 */
	public String getLocalizedString(String original) {
		// Example: getLocalizedString("select") returns the text of the string resource named
		// select if one exists, otherwise "select" itself; lookup errors also fall back to the
		// input.
		String restext = original;
		try {
			int id = getStringResourceId(original);			
			if (id!=0) {
				restext = this.getApplicationContext().getResources().getString(id);
			}
		} catch (Exception e){}
		return restext;
	 }		 

	 @Override
	 public void onBackPressed() {
		 // Back sends the task to the background, so the activity is not finished.
		 moveTaskToBack(true);//just move to different task
	 }
	 
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 
		 //Iconos oscuros en la barra de estado
		 View decorView = getWindow().getDecorView();
		 // Requests dark status-bar icons on a light bar.
		 int uioptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		 decorView.setSystemUiVisibility(uioptions);
		 
		 setContentView(R.layout.activity_control);
		 
		 b1=(ImageView)findViewById(R.id.imageView1); //Seleccion de grupos
		 b2=(ImageView)findViewById(R.id.imageView2); //Desbloquear internet
		 b3=(ImageView)findViewById(R.id.imageView3); //Bloquear internet
		 b4=(ImageView)findViewById(R.id.imageView4); //Liberar acceso
		 b5=(ImageView)findViewById(R.id.imageView5); //Restringir acceso
		 b6=(ImageView)findViewById(R.id.imageView6); //Bloquear dispositivos
		 b7=(ImageView)findViewById(R.id.imageView7); //Desbloquear dispositivos
		 b8=(ImageView)findViewById(R.id.imageView8); //Apagar
		 b9=(ImageView)findViewById(R.id.imageView9); //Reiniciar
		 status1=(TextView)findViewById(R.id.status1); //Devices selected
		 status2=(TextView)findViewById(R.id.status2); //Devices connected
		 status3=(TextView)findViewById(R.id.status3); //Estado de conexion
		 status4=(TextView)findViewById(R.id.status4); //Devices selected
		 status5=(TextView)findViewById(R.id.status5);
		 titel = (TextView) findViewById(R.id.title);
		 
		 // These three labels get fixed texts once; the other labels are set by the refresh
		 // methods.
		 status4.setText(getString(R.string.selecteddevices));
		 status2.setText(getString(R.string.devicesconnected));
		 status5.setText(getString(R.string.devicesonline));
		 		 
		 b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				b1.setImageResource(R.drawable.seleccion_grupos_n2);
				// Swaps in the pressed image for 100 ms as feedback, while the dialog opens at
				// once.
				new Handler().postDelayed(new Runnable()
				{
					public void run()
    				{
				   		b1.setImageResource(R.drawable.seleccion_grupos_n1);
    				}
				}, 100);				
				showGroupDialog();			
			}
		});
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppState.setInternetState(1);//Internet desbloquado
				// Sends 4, the same command b5 sends, when the access state is 1; otherwise it
				// sends 6.
				sendCommand(AppState.getAccessState()!=1? 6:4);
				updateButtons();
			}
		});
		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppState.setInternetState(0);//bloqueo de internet
				sendCommand(5);
				updateButtons();
			}
		});
		b4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppState.setAccessState(0);//Liberar acceso
				// Sends 5, the same command b3 sends, when the internet state is 0; otherwise it
				// sends 6.
				sendCommand(AppState.getInternetState()==0?5:6);
				updateButtons();
			}
		});
		b5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppState.setAccessState(1);//Restriccion de acceso
				sendCommand(4);
				updateButtons();
			}
		});
		b6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppState.setLockMode(LockMode.Lock);//acceso bloquado
				sendCommand(0);
				updateButtons();			
			}
		});
		b7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppState.setLockMode(LockMode.Free); //Acceso libre
				sendCommand(1);
				updateButtons();
			}
		});
		b8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				b8.setImageResource(R.drawable.apagar_1);													
				// The shutdown command is sent from the delayed task, after the 100 ms image swap.
				new Handler().postDelayed(new Runnable()
				{
					public void run()
    				{
				   		b8.setImageResource(R.drawable.apagar_2);
				   		sendCommand(2); // Apagar
    				}
				}, 100);				
			}
		});
		b9.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				b9.setImageResource(R.drawable.reiniciar_1);													
				// As with b8, the reboot command waits for the 100 ms image swap.
				new Handler().postDelayed(new Runnable()
				{
					public void run()
    				{						
				   		b9.setImageResource(R.drawable.reiniciar_2);
				   		sendCommand(3); // Reboot
    				}
				}, 100);
			}
		});
		
		// One listener opens StudentsActivity with flag 1, and does so only when a group is
		// selected; it is attached to status1 to status4 but not status5.
		View.OnClickListener StudentsOnClickListener = new View.OnClickListener() {
     	   @Override
     	   public void onClick(View v) {
     		   	if (AppState.getSelectedIndex()>=0){
     		   		Intent mySubActivity = new Intent(Control.this, StudentsActivity.class);
     		   		mySubActivity.putExtra("flag", 1);
     		   		startActivity(mySubActivity);
     		   }
     	   }
      	};      		
		status2.setOnClickListener(StudentsOnClickListener);
      	status3.setOnClickListener(StudentsOnClickListener);
      	status4.setOnClickListener(StudentsOnClickListener);
		status1.setOnClickListener(StudentsOnClickListener);
		}
	 
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	     // Inflate the menu; this adds items to the action bar if it is present.
	     getMenuInflater().inflate(R.menu.main, menu);
		// The item that clears stored credentials is visible only when a non-empty mail is saved.
		SharedPreferences credentialsdata =  getSharedPreferences("Login",MODE_PRIVATE);
		menu.findItem(R.id.action_recordar).setVisible(!credentialsdata.getString("mail","").equals(""));  
	     return true;
	 }	

	 @Override
	 public void onDestroy(){
		try {
			if (dialog!=null)
			{
				dialog.dismiss();
				dialog = null;
			}
			// Exceptions here are swallowed, so super.onDestroy still runs.
			AppState.release();
		} catch (Exception e){}
		super.onDestroy();
	 }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     int id = item.getItemId();
	     switch (id){
	     case R.id.action_recordar:
				SharedPreferences credentialsdata =  getSharedPreferences("Login",MODE_PRIVATE);
				SharedPreferences.Editor editor = credentialsdata.edit();
				try
				{
					// Blanks the four stored login values; commit sits in finally so the edits are
					// written even if a put throws. Result code 0 then tells the caller that the
					// credentials were cleared.
					editor.putString("mail", "");
					editor.putString("pass", "");
					editor.putString("server", "");
					editor.putString("serverdesc", "");
				}
				finally
				{
					editor.commit();
				}
				setResult(0, getIntent());
				finish();	     		
	     		break;
	     case R.id.action_cerrar:
				// Disconnects the devices before shutting the service down; result code 1 marks
				// this exit for the caller.
				sendDisconnect();
				LocalService.getInstance().shutdown();
				setResult(1, getIntent());
				finish();
	     		break;
	     default: return false;
	     }
	     
	     return true;
	 }
	 	
	 /**
	  * Manejador de los mensajes recibidos desde el servicio
	  */
    private class IncomingHandler extends Handler {
        /**
         * Held weakly, so messages are ignored once the activity has been collected.
         */
        WeakReference<Activity> activity;
 
        IncomingHandler(Activity activity) { this.activity = new WeakReference<Activity>(activity); }
 
        @Override
        public void handleMessage(final Message msg) {
            if (activity.get() != null) {             
            	try {
                    final Bundle b = msg.getData();
            		// arg1 0 refreshes only the device count, 2 and 3 refresh everything, and
            		// other values do nothing.
            		switch (msg.arg1){
	            		case 0:
	            			runOnUiThread(new Runnable() {        					
	            				public void run() {
	            					updateDeviceCount();
	            				}
	            			});
	            			break;
	            		case 1:
								if (b!=null) {
									String openid = b.getString("IAMHERE");
								}
	            			break;
	            		case 2:
	            		case 3:
	            			runOnUiThread(new Runnable() {        					
	            				public void run() {
	            					refreshStatus();
	            				}
	            			});	        					            					
	            			break;
	            	}
                } catch (Exception e) {             
                    Log.d("Control",e.toString());
                }
            }
        }
    }	 
	 
	 @Override
	 public void onPause(){
		super.onPause();
		try{
			LocalService service=LocalService.getInstance();
			// Detaches the messenger set in onResume, so the service stops sending messages to
			// this paused activity.
			service.clearMessenger();
        }catch(Exception e){
        }
     // Drops any progress dialog left showing, so it does not outlive the paused window.
     if (progressDialog!= null)
			try {
				progressDialog.dismiss();
			} catch (Exception e){
			}
		progressDialog = null;		
	 }
	 
	 @Override
	 public void onResume(){
		 super.onResume();
		 // The messenger is registered before the service is marked active and before a group is
		 // picked, so messages produced by the selection reach the handler.
		 LocalService.getInstance().setMessenger(new Messenger(handler)); 
		LocalService.getInstance().setActive();		
		 autoSelectgroup(LocalService.getInstance().getServerUrl());
	 }
	 
}
