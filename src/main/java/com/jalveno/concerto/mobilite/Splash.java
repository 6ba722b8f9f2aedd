/*
 * A startup screen that first makes sure the app can reach shared storage, then runs its startup
 * work on a background thread and opens the next screen. On API 30 and later it needs all-files
 * access, which it asks for through the system settings page; on older systems it asks for the
 * write-storage runtime permission. The worker thread waits briefly, cleans old data, loads and
 * saves the config, and checks a remote block flag, a possible app update, the version and the
 * licence. It then loads the list and opens the screen chosen by ModePointage, or the Param screen
 * when something fails. The worker hands toasts, the update dialog and finish calls to Handlers
 * bound to the main thread. splashTread must be built by proceedSplash before checkPermission or
 * onRequestPermissionsResult starts it.
 */
package com.jalveno.concerto.mobilite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalveno.commun.DateHelper;
import com.jalveno.commun.FileHelper;
import com.jalveno.commun.LogHelper;
import com.jalveno.commun.UpdateApp;
import com.jalveno.concerto.objects.Config;
import com.jalveno.concerto.objects.Device;
import com.jalveno.concerto.objects.ListeInscrits;
import com.jalveno.concerto.objects.ListePointages;
import com.jalveno.concerto.objects.Profil;

import java.io.UnsupportedEncodingException;

public class Splash extends Activity {
	/**
	 * Read at each turn of the wait loop; clearing it ends the wait at its next check.
	 */
	protected boolean _active = true;
	/**
	 * Wait length in milliseconds; the loop sleeps in 100 ms steps, so 500 gives five sleeps.
	 */
	protected int _splashTime = 500;
	/**
	 * Built by proceedSplash and started once, by checkPermission or onRequestPermissionsResult,
	 * since a Thread cannot be started twice.
	 */
	private Thread splashTread;
	
	// ===========================================================
	// Fields
	// ===========================================================
	private Context context;
	
	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
   
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // The application context is kept because the worker thread, the helpers and the toasts
        // use it after onCreate returns.
        context = getApplicationContext();
        
        boolean api30 = false;
        
        try {
        	// Probe only: this method exists from API 30, so an older runtime throws
        	// NoSuchMethodError and goes straight to proceedSplash.
        	Environment.isExternalStorageManager();
        	api30 = true;
        }
        catch(NoSuchMethodError ex)
        {
        	proceedSplash();
        }
        if(api30) {
	        // All-files access is already granted, so startup goes on at once.
	        if(Environment.isExternalStorageManager()) {
	        	proceedSplash();
	        }
	        else {
	        	// Opens this package's all-files access settings page; its return is handled in
	        	// onActivityResult under request code 2.
	        	Intent intent = new Intent(); 
	        	intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
				Uri uri = Uri.fromParts("package", this.getPackageName(), null);
				intent.setData(uri);
				startActivityForResult(intent, 2);   
	        }
        }
    } 
    
    public void proceedSplash() {
        // The thread is only built here; it is started after the permission check.
        splashTread = new Thread() {
            public void run() {
                try {
                    int waited = 0;
                    LogHelper.Log(Splash.this.context,"/JALVENO/CONCERTO","Démarrage");
                    // With _splashTime at 500 the loop ends once waited reaches 500, after five
                    // sleeps of 100 ms.
                    while (_active && (waited < _splashTime)) {
                        sleep(100);
                        if (_active) {
                            waited += 100;
                        }
                    }
                } catch (InterruptedException e) {
					// do nothing
                } finally {
                	// This sits in finally, so the startup work runs even if the wait is
                	// interrupted.
                	FileHelper.context = Splash.this.context;
                	Session.EnsureLicencesAreOnSD(Splash.this.context);
                	LogHelper.Clean(Session.AppDirectory,10);
                	ListeInscrits.Clean(Splash.this.context,10);
    				ListePointages.Clean(Splash.this.context,14);
    		        Session.DeviceData = new Device();
    		        
    		        Config mConfig = Config.LireConfig(Splash.this.context);
    		        // A stored ModeReseau of 2 becomes 1 before the config is saved back, so that
    		        // value never carries into the next launch.
    		        if(mConfig.ModeReseau == 2) mConfig.ModeReseau = 1;
    		        mConfig.CurrentFiltres.IsLoadedFromConfig=false;
    		        Config.SauverConfig(Splash.this.context, mConfig);
    		        
    		        Session.DatePointage = DateHelper.GetCurrentDateAsInt();
    		        Session.Config = mConfig;
    		        // When the web service reports the device as blocked, the app directory is
    		        // reset and the screen finishes either way; WS_InformerPurge is called only if
    		        // the reset succeeded.
    		        if(Session.WS_TestBlocage(Splash.this.context,mConfig.Uid.toString())) {
    		        	if(FileHelper.Reset(Splash.this.context,Session.AppDirectory)) {
    		        		Session.WS_InformerPurge(Splash.this.context,mConfig.Uid.toString());
        		        	Splash.this.finish();
    		        	} else {
    		        		Splash.this.finish();
    		        	}
    		        } else {
    		        	Session.profils  = Profil.ReadFromXML(Splash.this.context, false);
    		        	Session.profil = new Profil(Splash.this.context);
    					
		  				// A null or empty CodPeriph skips every check and opens Param with an
		  				// empty list.
		  				if(Session.Config.CodPeriph != null && !Session.Config.CodPeriph.equals("")) {
		  					Session.Pointages = ListePointages.GetListe(Splash.this.context);
		  					//MAJ automatisée
		  	  				String[] update = UpdateApp.WS_GetApkMAJ(Splash.this.context,Session.Config.UrlWS,Session.AppName);
		  	  				// A non-null name means an update exists; its name and size go to
		  	  				// updateHandler on the main thread, and this thread spins until
		  	  				// UpdateApp.IsFinish is set or the activity is finishing.
		  	  				if(update[0] != null)
		  	  				{
		  	  					Message msg = updateHandler.obtainMessage();
		  	  					Bundle b = new Bundle();
		  	  					b.putString("APP_NAME",update[0]);
		  	  					b.putString("APP_SIZE",update[1]);
		  	  					msg.setData(b);
		  	  					UpdateApp.IsFinish = false;
		  	  					updateHandler.sendMessage(msg);
		  	  					while(!UpdateApp.IsFinish && !Splash.this.isFinishing()) {/*do nothing*/}
		  	  					// Stops all further startup if the update flow finished the
		  	  					// activity.
		  	  					if(Splash.this.isFinishing()) return;
		  	  				}
		  					
		  					//vérification de la licence
		  					boolean VersionOK = false;
		  					boolean LicenceOK = false;
		  					boolean demoResto = false;
		  					boolean demoCreche = false;
		  					boolean demoCom = false;
		  					// A demo code sets LicenceOK itself and skips both web checks; for
		  					// example "demoCom" gives VersionOK and LicenceOK true and later loads
		  					// the demo list.
		  					if(Session.Config.CodPeriph.equals("demoResto"))
	  						{
	  							demoResto = true;
	  							LicenceOK = true;
	  						}
	  						else if(Session.Config.CodPeriph.equals("demoCreche"))
	  						{
	  							demoCreche = true;
	  							LicenceOK = true;
	  						} else if(Session.Config.CodPeriph.equals("demoCom"))
	  						{
	  							demoCom = true;
	  							LicenceOK = true;
	  						}
		  					if(demoResto || demoCreche || demoCom) {
		  						// les démos ne testent ni la version ni la licence
		  						VersionOK = true;
		  					} else if(Session.Config.ModeReseau != 0) {
		  						// Only a non-demo device with ModeReseau other than 0 asks the web
		  						// service; ModeReseau 0 passes both checks offline.
		  						VersionOK = Session.WS_TestVersion(Splash.this.context);
		  						LicenceOK = Session.WS_TestLicence(Splash.this.context);
		  					} else {
		  						VersionOK = true;
		  						LicenceOK = true;
		  					}
		  					
		  					if(VersionOK)
							{      						
		  						if(LicenceOK)
		  						{
		  							boolean ProcessOk = false;
		  							if(demoResto || demoCreche || demoCom)
		  							{
		  								ProcessOk = ConnectionManager.ProcessGetListeDemo(Splash.this.context, DateHelper.GetCurrentDateAsInt());
		  							} else {
		  								try
		  								{
		  									// On UnsupportedEncodingException the list is emptied,
		  									// Param opens and encodingHandler shows the toast.
		  									ProcessOk = ConnectionManager.ProcessGetListe(Splash.this.context, DateHelper.GetCurrentDateAsInt());
		  								} catch (UnsupportedEncodingException e) {
		  									Session.Liste = new ListeInscrits();
					    		    		Splash.this.startActivityForResult(new Intent("com.jalveno.concerto.mobilite.Param"), 1);
					    		    		// A worker thread has no Looper until prepare is
					    		    		// called, and Looper.loop needs one.
					    		    		Looper.prepare();
					    		    		Message msg = encodingHandler.obtainMessage();
					    		        	Bundle b = new Bundle();
					    		        	msg.setData(b);
					    		        	encodingHandler.sendMessage(msg);
					    		        	Looper.myLooper().quitSafely(); // the handlers belong to the main thread: the loop below ends at once
					    		        	Looper.loop();
					    		        	return; // Param is already started
		  								}
		  							}
		  							if(ProcessOk) {
		  								// 0 opens Single, 1 opens Multiple and 2 opens QRCode,
		  								// falling back to Single if that start throws; any other
		  								// value opens nothing, yet the splash still finishes.
		  								switch(Session.Config.ModePointage) {
		        							case 0:
		        								Splash.this.startActivity (new Intent ("com.jalveno.concerto.mobilite.Single"));
						    		    		break;
		
						    				case 1:
												Splash.this.startActivity (new Intent ("com.jalveno.concerto.mobilite.Multiple"));
						    		    	    break;
		
						    				case 2:
						    					try {
							    		    	    Splash.this.startActivity(new Intent ("com.jalveno.concerto.mobilite.QR.QRCode"));
						    					} catch(Exception e){
						    						Splash.this.startActivity (new Intent ("com.jalveno.concerto.mobilite.Single"));
						    					}
						    		    	    break;
		  								}	
		        	    		    	Splash.this.finish();
					    		    } else {
					    		    	// A failed list load opens Param with an empty list; the
					    		    	// result comes back under request code 1.
					    		    	Session.Liste = new ListeInscrits();
					    		    	Splash.this.startActivityForResult(new Intent("com.jalveno.concerto.mobilite.Param"), 1);
					    		    }
		  							
		  						}
		  						else
		  						{
		  							// With a valid version but a refused licence, Param opens and
		  							// licenceHandler shows the licence toast on the main thread.
		  							Splash.this.startActivityForResult(new Intent("com.jalveno.concerto.mobilite.Param"), 1);
		  							// Appel du handler de licence d'utilisation
			  			  			Looper.prepare();
			  			  			Message msg = licenceHandler.obtainMessage();
			  			        	Bundle b = new Bundle();
			  			        	msg.setData(b);
			  			        	licenceHandler.sendMessage(msg);
			  			        	Looper.loop();
		  						}
		  					}
		  					else
		  					{
		  						// A failed version check sends versionHandler a message, which
		  						// shows the toast and finishes the activity.
		  						Looper.prepare();
	  				        	Message msg = versionHandler.obtainMessage();
	  				        	Bundle b = new Bundle();
	  				        	msg.setData(b);
	  				        	versionHandler.sendMessage(msg);
	  				        	Looper.myLooper().quitSafely(); // the handlers belong to the main thread: the loop below ends at once
	  				        	Looper.loop(); 
		  					}
		  			  	} else {
		  			  		Session.Liste = new ListeInscrits();
		  			  		Splash.this.startActivityForResult(new Intent("com.jalveno.concerto.mobilite.Param"), 1);
		  			  	}
    		        }
				}
            }
        };
        
        // This thread only posts a message, so checkPermission runs on the main thread, where
        // permission requests must be made.
        Thread permissionThread = new Thread() {
      	   public void run(){
      		  Message msg = permissionHandler.obtainMessage();
      		  Bundle b = new Bundle();
            	msg.setData(b);
            	permissionHandler.sendMessage(msg);
  	       }
    	};
    	permissionThread.start();
	}
    
	/**
	 * When the permission is missing, the request result arrives in onRequestPermissionsResult;
	 * otherwise the worker starts at once.
	 */
	public void checkPermission(String permission, int requestCode)
    {
        if (ContextCompat.checkSelfPermission(Splash.this, permission) == PackageManager.PERMISSION_DENIED) {
        	ActivityCompat.requestPermissions(Splash.this, new String[] { permission }, requestCode);
        }
        else {
            splashTread.start();
        }
    }
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Session.WRITE_EXTERNAL_STORAGE_PERMISSION_CODE: {               
                // An empty grantResults, as when the request is cancelled, counts as a refusal:
                // toast and finish.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {    	
                    splashTread.start();
                } else {
                	Toast toast = Toast.makeText(context, "Vous devez accorder les droits pour utiliser l'application", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    finish();
                }
                break;
            }
            default: break;
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		switch (requestCode) {
		case 1:
			// Back from Param (code 1): unless it was cancelled, the screen for ModePointage
			// opens; the splash finishes in both cases.
			if(resultCode != Activity.RESULT_CANCELED)
			{
				switch(Session.Config.ModePointage) {
					case 0:
						Splash.this.startActivity (new Intent ("com.jalveno.concerto.mobilite.Single"));
		    		    break;
	
					case 1:
						Splash.this.startActivity (new Intent ("com.jalveno.concerto.mobilite.Multiple"));
		    		    break;
	
					case 2:
		    		    Splash.this.startActivity (new Intent ("com.jalveno.concerto.mobilite.QR.QRCode"));
		    		    break;
				}
			}
			
	        Splash.this.finish();
			break;
		case 2:
			// Back from the all-files settings page (code 2): startup goes on only if access was
			// granted; otherwise a toast is shown and the activity finishes.
			if(Environment.isExternalStorageManager()){
                proceedSplash();
            }
            else {
                Toast.makeText(context, "Concerto Mobilite Opus ne peut pas fonctionner sans l'autorisation d'accès aux données", Toast.LENGTH_SHORT).show();
                finish();
            }
		default:
			break;
		}
	}
	
	/**
	 * The Handlers are created while the activity is being built on the main thread, so the
	 * no-argument constructor binds them to the main Looper and the worker's messages run on the
	 * UI thread.
	 */
	Handler licenceHandler = new Handler() {
		
        @Override
        public void handleMessage(Message msg) {

        	String message = "Défaut de licence !\n\nLe nombre de licences Concerto Mobilité Opus est insuffisant ou le code periphérique '"+Session.Config.CodPeriph+"' est déjà utilisé sur un autre périphérique.";
	    	
            Toast toast = Toast.makeText(Splash.this.context, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

    };
	
	 /**
	  * Unlike the licence handler, this one also finishes the activity after its toast.
	  */
	 Handler versionHandler = new Handler() {
		 
	        @Override
	        public void handleMessage(Message msg) {

	        	
	        	String message = "\nLa version de Concerto Mobilité Opus que vous utilisez est incompatible avec la version des WebServices.\n\nVeuillez mettre à jour le logiciel.\n";
		    	
	            Toast toast = Toast.makeText(Splash.this.context, message, Toast.LENGTH_LONG);
	            toast.setGravity(Gravity.CENTER, 0, 0);
	            toast.show();
	            Splash.this.finish();
	        }

	    };
    
    /**
     * Starts UpdateApp.Update with the name and size from the message, the web service URL and the
     * device XML; the worker thread waits meanwhile on UpdateApp.IsFinish.
     */
    Handler updateHandler = new Handler() {
		 
	        @Override
	        public void handleMessage(Message message) {  	
	        	 UpdateApp.Update(Splash.this, Session.AppDirectory, message.getData().getString("APP_NAME"), message.getData().getString("APP_SIZE"), Session.Config.UrlWS, Session.DeviceData.ToXML(Splash.this));
	        }

	};
	
	 Handler encodingHandler = new Handler() {
		 
	        @Override
	        public void handleMessage(Message msg) {

	        	
	            Toast toast = Toast.makeText(Splash.this.context, 
	            		"La compression du contenu dynamique du web service n'est pas activée", Toast.LENGTH_LONG);
	            toast.setGravity(Gravity.CENTER, 0, 0);
	            toast.show();
	        }

	 };
	 
	 /**
	  * Posted by the thread from proceedSplash; asks for write-storage access under the code that
	  * onRequestPermissionsResult checks.
	  */
	 Handler permissionHandler = new Handler() {
		 
	        @Override
	        public void handleMessage(Message msg) {
	        	checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Session.WRITE_EXTERNAL_STORAGE_PERMISSION_CODE);
	        }

	 };
}
