/*
 * An activity that lists stored navigation events of type 1 with a non-empty path, read from
 * AccountPrefs and titled with the current group's name. Tapping a row opens a context menu that
 * can open the site in a browser or ask LocalService to unlock the site or its whole domain. While
 * the activity is resumed, a background thread asks the adapter to redraw every 5 seconds. onPause
 * interrupts that thread and unregisters the context menu, and onResume restores both.
 */
package com.pelrelio.teacher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.state.AppState;

import java.util.ArrayList;

public class EventsBlocksActivity  extends Activity {
	
	ListView listView;
	ImageView imDone;
	ArrayList<NavEvent> events;
	NavEventAdapter adapter;	
  private Thread refreshThread;
  /**
   * Used both to filter the events and by the adapter.
   */
  private int filterType=1; 
 
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_navigations);
		//Iconos oscuros en la barra de estado
		View decorView = getWindow().getDecorView();
		int uioptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		decorView.setSystemUiVisibility(uioptions);	

		// Needs a selected group; a null current group throws here.
		setTitle(AppState.getCurrentGroup().title);
		

		events = new ArrayList<NavEvent>();
		
		ArrayList<NavEvent> result = AccountPrefs.getInstance(this).getNavEvents();
		if (result.size()>0)
		for(NavEvent nv : result) {
			// Keeps only events of the filter type whose path is not empty.
			if (nv.getType()==filterType && !nv.getPath().equalsIgnoreCase(""))
				events.add(nv);
		}
				
		adapter = new NavEventAdapter(this, events,filterType); 			
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		registerForContextMenu(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override    
		    public void onItemClick(AdapterView<?> parent, View container, int position, long id) { 
		   	  	// A plain tap opens the same context menu as a long press.
		   	  	listView.showContextMenuForChild(container);
		   	  	adapter.notifyDataSetChanged();
		return;
		    }     
		});
				
		imDone = (ImageView) findViewById(R.id.imDone);
		
		imDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				finish();
			}
		});
		
		setFinishOnTouchOutside(false);	
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	   AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	   LocalService service = LocalService.getInstance();
	   String site = events.get(info.position).getDomain() + events.get(info.position).getPath();
	   if (!site.startsWith("http://") && !site.startsWith("https://") ) site = "http://"+site;
	   switch (item.getItemId()) {
	   case R.id.optOpenWebSite:
		   Uri uri = Uri.parse(site);
		   Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW);
		   myWebLink.setData(uri);
		   startActivity(myWebLink);
		   return true;
	   case R.id.optUnlockWebsite:	   		  
		   // The two unlock options differ only in the last argument: 1 for the website and 0 for
		   // the domain.
		   service.sendRequest(site,1,1);
		   return true;
	   case R.id.optUnlockDomain:
		   service.sendRequest(site,1,0);
		   return true;
	   default:
	     return super.onContextItemSelected(item);
	   }
	}
	
	@Override
	public void onBackPressed() {
		   super.onBackPressed();
	}
		
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.students, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		return super.onOptionsItemSelected(item);
	}
	  @Override
	   public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		   super.onCreateContextMenu(menu, v, menuInfo);
		   try {
			      getMenuInflater().inflate(R.menu.events_select, menu);
		   }catch (Exception e){}
	   }
	 @Override
	   protected void onPause()
	   {
	      super.onPause();
	      try{
	    	  unregisterForContextMenu(listView);
	    	  // The interrupt ends the loop, either through isInterrupted or through
	    	  // InterruptedException from sleep; if the thread is null, the exception is caught.
	    	  refreshThread.interrupt();
	      }catch(Exception e){refreshThread=null;
	      }

	   }
	 
	 @Override
	    protected void onResume()
	    {
		 super.onResume();
		 registerForContextMenu(listView); // onPause unregisters it
		 // A new thread is started on every resume. It only calls notifyDataSetChanged on the UI
		 // thread every 5 s; the event list itself is not reloaded.
		 refreshThread = new Thread() {
		    	public void run() {
		    		try {
		    			while (!this.isInterrupted()){
		    				Thread.sleep(5000);
		    				runOnUiThread(new Runnable() {
		    					public void run() {		    						           	
		    						adapter.notifyDataSetChanged();
		    					}
		    				});
		    			}
		    		} catch (InterruptedException e) {}
		    	}
		    };
		    refreshThread.start();
	    }
		 
}
