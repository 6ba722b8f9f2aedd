/*
 * Offers an app update found through SOAP web services, then downloads and installs the new APK.
 * WS_GetApkMAJ sends the installed versionName, gets back the APK name and size, and sets the
 * shared majMajeure flag. Update then stores its arguments in static fields and asks the user to
 * confirm, so it must run after WS_GetApkMAJ to see the right flag. Once the user confirms,
 * DoDownload runs on a background thread: it fetches the download details, pulls the file over FTP
 * or HTTPS into the Downloads folder and launches the installer. Any failure shows a dialog whose
 * button finishes the stored activity.
 */
package com.jalveno.commun;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.ksoap2.serialization.SoapObject;

/**
 * All state is static, so only one update flow can run at a time, and each call to Update
 * overwrites the previous one's values.
 */
public class UpdateApp
{
	// déclaration variables
	private static Activity context;
	/**
	 * Created on the UI thread when the user confirms; the FTP listener adds to it and the
	 * download thread's handler dismisses it.
	 */
	private static ProgressDialog mydialog;
	private static String urlWS;
	private static String deviceData;
	private static String appDirectory;
	private static String apkName;
	/**
	 * Expected APK size in bytes, used both as the progress bar maximum and for the size in
	 * megabytes shown in the prompt.
	 */
	private static int apkSize;
	private static boolean majMajeure;
	/**
	 * Set to true only when the user declines a minor update; volatile so other threads see the
	 * change.
	 */
	public static volatile boolean IsFinish;
	/**
	 * Both download paths write the file here under apkName, the same name asked for on the
	 * server.
	 */
	private static final File PATH_SAVE = new File(
			Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/");

	/**
	 * Passed to startActivityForResult with the install intent so the activity can recognise that
	 * result.
	 */
	public static final int REQUEST_CODE = 999;

	/**
	 * apkSize arrives as text; a null value falls back to 2500000 bytes, and a non-numeric value
	 * makes parseInt throw out of this method before any dialog is shown.
	 */
	public static void Update( Activity context, String appDirectory, String apkName, String apkSize, String urlWS, String deviceData)
	{
		// ----------------------------------------------------
		// Entrée :
		// - context : this
		// - appDirectory : JALVENO_SM,...
		// - apkName : Jalveno.apk,...
		// - apkSize : 12355,...
		// - urlWS : http://.../Jalveno
		// - deviceData
		// -----------------------------------------------------

		// déclaration variables globales
		UpdateApp.context = context;
		UpdateApp.appDirectory = appDirectory;

		UpdateApp.apkName = apkName;
		UpdateApp.apkSize = apkSize != null ? Integer.parseInt(apkSize) : 2500000;
		UpdateApp.urlWS = urlWS;
		UpdateApp.deviceData = deviceData;

		// déclaration listener sur bouton message dialog
		DialogInterface.OnClickListener dialogClickListenerDownload = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int id )
			{
				switch (id)
				{
					// The download thread is started first, then the progress dialog is built with
					// a maximum of apkSize; only the FTP path advances this bar.
					case DialogInterface.BUTTON_POSITIVE :

						// lancement téléchargement
						DoDownload();

						// dialog progression téléchargement
						mydialog = new ProgressDialog(context);
						mydialog.setMessage("Téléchargement de la mise à jour en cours ...");
						mydialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mydialog.setProgress(0);
						mydialog.setMax(UpdateApp.apkSize);
						mydialog.show();
						break;

					// For a major update, declining finishes the activity; for a minor one it only
					// raises IsFinish.
					case DialogInterface.BUTTON_NEGATIVE :

						// si pas de réponse si mise à jour majeure, quitte application
						if (majMajeure) exit();
						else IsFinish = true;  // retour appli
						break;
				}
			}
		};

		// construction message dialog et Activation Dialog
		String text = "Une mise à jour %1$s est disponible (environ %2$,.2f Mo).\nLa mise à jour nécessite une connexion internet%3$s.\nSouhaitez-vous la télécharger maintenant ?";
		// Example: apkSize 2500000 gives 2500000 / 1048576, about 2.38 MB, and for a major update
		// the text adds that the update is required.
		String complete = String.format(text, majMajeure ? "majeure" : "mineure", (float) UpdateApp.apkSize / (1024f * 1024f), majMajeure ? " et est obligatoire pour poursuivre" : "");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Mise à jour de l'application").setMessage(complete).setPositiveButton("Oui",dialogClickListenerDownload).setNegativeButton(majMajeure ? "Quitter" : "Non", dialogClickListenerDownload).show();
	}

	/**
	 * Returns {apkName, apkSize}; both stay null when there is no update, when urlParam is neither
	 * "CMO" nor "SMO", or when any call fails, because every exception is swallowed.
	 */
	public static String[] WS_GetApkMAJ(Context context, String urlWS, String urlParam)
    {
        String[] results = new String[2];
        try
        {
            // 1 - déclaration des paramètres dans l'ordre !
            Map<String, Object> parameters = new HashMap<String, Object>();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            parameters.put("strVersionApk", packageInfo.versionName);

            // "CMO" makes two string calls, first for the name and then for its size; "SMO" gets
            // both values as properties 0 and 1 of a single response.
            if ("CMO".equals(urlParam))
            {
                // 4 - récupération du résultat
                results[0] = SoapHelper.RequestStringWebService("WS_GetApkMAJ", urlWS, parameters).toString();

                // récupération de la taille si apk présent
                if (results[0] != null)
                {
                    parameters.clear();
                    parameters.put("apkName", results[0]);
                    // A failed size lookup leaves results[1] null, which Update treats as the
                    // 2500000 default.
                    try
                    {
                        results[1] = SoapHelper.RequestStringWebService("WS_GetApkSize", urlWS, parameters).toString();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
            else if ("SMO".equals(urlParam))
            {
                SoapObject resultSO = SoapHelper.RequestSoapWebService("WS_GetApkMAJ", urlWS, parameters);
                results[0] = resultSO.getPropertyAsString(0);
                results[1] = resultSO.getPropertyAsString(1);
            }

            // récupération version Majeure | Mineure
            majMajeure = false;
            // The update counts as major when the APK name lacks urlParam, "_" and the first digit
            // of the current versionCode. Example: versionCode 3012 with "CMO" looks for "CMO_3",
            // so "CMO_3013.apk" is minor and "CMO_4001.apk" is major. If an exception occurs
            // before the reset above, majMajeure keeps its earlier value.
            if (results[0] != null) {
                String versionApkCurrent = String.valueOf(packageInfo.versionCode);
                if (!results[0].contains(urlParam+"_" + versionApkCurrent.substring(0, 1)))
                    majMajeure = true;
            }
        }
        catch (Exception ex)
        {
        }   // s'il n'y a pas de mise à jour ou si problème lecture

        return results;
    }

	private static void DoDownload()
	{
		// tache en fond lancement téléchargement apk
		new Thread()
		{
			// A field initializer runs while the thread object is built on the calling UI thread,
			// so this Handler is bound to the UI looper and the dismiss runs there.
			private Handler handler = new Handler()
			{
				public void handleMessage( Message msg )
				{
					// stop progress dialog
					mydialog.dismiss();
				}
			};

			// Sequence: fetch the download details with deviceData, choose a protocol, download
			// and install, then always post the message that dismisses the progress dialog, even
			// after an error.
			@Override
			public void run()
			{
				SoapObject info = null;

				// récupération infos
				try
				{
					// 1. récupération des infos nécessaires au téléchargement de mise à jour
					Map<String, Object> parameters = new HashMap<String, Object>();
					parameters.put("xmlDevice", deviceData);
					info = SoapHelper.RequestSoapWebService("WS_GetApkInfo", urlWS, parameters);
					if (info == null)
					{
						LogHelper.Error( context, appDirectory, "Erreur lors de la récupération des informations de l'APK");
						showErrorAndExit( "Erreur lors de la récupération des informations de l'APK" );
					}
				}
				catch (Exception e)
				{
					LogHelper.Error( context, appDirectory, "Erreur lors de la mise à jour de l'apk : " + e.getMessage() + "\n" + e.getCause());
					showErrorAndExit("Erreur lors de la mise à jour de l'apk : " + e.getMessage());
				}

				// 2. téléchargement de la mise à jour
				if (info != null)
				{
					// An empty host in property 0, or "anyType{}" (the text ksoap2 gives for an
					// empty element), selects HTTPS from urlWS; any other value is treated as an
					// FTP host.
					if (info.getPropertyAsString(0).isEmpty() || info.getPropertyAsString(0).equals("anyType{}"))
						downloadHTTPS( info ); // en https
					else
						download( info );
				}

				// 3. on enlève la dialog d'attente
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Reads the properties in this order: 0 host, 1 user, 2 password, 3 directory, 4 optional
	 * port.
	 */
	private static void download( SoapObject info )
	{
		// Download de l'apk via FTP
		FTPClient client = new FTPClient();
		FileOutputStream fos = null;

		try
		{
			// Indication du dialog du téléchargement
			CopyStreamAdapter streamListener = new CopyStreamAdapter()
			{
				@Override
				public void bytesTransferred( long totalBytesTransferred, int bytesTransferred, long streamSize )
				{
					// increase dialog progress
					mydialog.incrementProgressBy(bytesTransferred);
				}
			};

			// connexion au FTP
			String port = info.getPropertyAsString( 4 ); // port éventuel renvoyé par le service
			// A non-numeric port makes parseInt throw, which leads to the error dialog below.
			if (port != null && !port.equals("anyType{}")) client.setDefaultPort(Integer.parseInt(port));
			client.connect( info.getPropertyAsString( 0 ) );
			client.login( info.getPropertyAsString( 1 ), info.getPropertyAsString( 2 ) );
			client.setFileType( FTP.BINARY_FILE_TYPE );
			client.setCopyStreamListener( streamListener );
			client.setBufferSize( 1024 * 1024 );
			// Passive mode makes the client open the data connection itself rather than wait for
			// the server to connect back.
			client.enterLocalPassiveMode();

			PATH_SAVE.mkdirs();
			File downloadedFile = new File( PATH_SAVE, apkName );
			fos = new FileOutputStream( downloadedFile );

			String path = info.getPropertyAsString( 3 );
			// Example: directory "apk" and apkName "Jalveno.apk" give the remote path
			// "apk//Jalveno.apk"; no directory gives just "Jalveno.apk".
			if (path != null && !path.equals("anyType{}")) path += "//";
			else path = "";

			// téléchargement du fichier (false : fichier absent ou login refusé)
			if (!client.retrieveFile( path + apkName, fos ))
				throw new IOException( client.getReplyString().trim() );

			// install
			install( downloadedFile );
		}
		catch (Exception e)
		{
			LogHelper.Error( context, appDirectory, "Erreur lors de la mise à jour de l'apk : " + e.getMessage() + "\n" + e.getCause());
			showErrorAndExit("Erreur lors de la mise à jour de l'apk : " + e.getMessage());
		}
		finally
		{
			try
			{
				if (fos != null) fos.close();
				// Runs whether or not the download worked; if fos.close throws, disconnect is
				// skipped and the error dialog is shown.
				client.disconnect();
			}
			catch (IOException e)
			{
				LogHelper.Error( context, appDirectory, "Erreur lors de la déconnexion au FTP : " + e.getMessage());
				showErrorAndExit("Erreur lors de la déconnexion au FTP : " + e.getMessage());
			}
		}
	}

	private static void downloadHTTPS( SoapObject info )
	{
		// Download de l'apk via HTTPS
		try
		{
			String path = urlWS;
			String stringDirectory = info.getPropertyAsString(3).replace( "anyType{}", "");
			if ( !stringDirectory.isEmpty() )
				path += "/" + stringDirectory ;

			URL url = new URL( path + "/" + apkName);
			URLConnection connection = url.openConnection();
			InputStream input = connection.getInputStream();

			PATH_SAVE.mkdirs();
			File dowloadedFile = new File(PATH_SAVE, apkName);

			// install
			if (copyInputStreamToFile( input, dowloadedFile))
				install(dowloadedFile);
		}
		catch (Exception e)
		{
			LogHelper.Error( context, appDirectory, "Erreur lors de la mise à jour de l'apk : " + e.getMessage() + "\n" + e.getCause());
			showErrorAndExit( "Erreur lors de la mise à jour de l'apk : " + e.getMessage());
		}
	}

	/**
	 * Returns true only after the whole stream is written; on failure it has already shown the
	 * exit dialog and returns false, so the caller skips install.
	 */
	private static boolean copyInputStreamToFile( InputStream input, File dowloadedFile )
	{
		OutputStream output = null;
		try
		{
			int read = 0;
			byte[] bytes = new byte[1024];
			output = new FileOutputStream(dowloadedFile);
			// read returns -1 at end of stream, which ends the loop.
			while ((read = input.read(bytes)) > 0)
			    output.write(bytes, 0, read);
			return true;
		} 
		catch (Exception e)
		{
			LogHelper.Error( context, appDirectory, "Erreur lors de la mise à jour de l'apk : " + e.getMessage() + "\n" + e.getCause() );
			showErrorAndExit("Erreur lors de la mise à jour de l'apk : " + e.getMessage());
			return false;
		}
		finally
		{
			try
			{
				// Both streams are closed here whatever happens; close errors are only printed and
				// do not change the return value.
				if (output != null) output.close();
				input.close();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	private static void install( File dowloadedFile )
	{
		// lance l'installation de l'apk téléchargé
		Intent promptInstall = null;
		// From Android N onward, file URIs can't be handed to other apps, so the file goes through
		// a FileProvider content URI, with read permission granted to the installer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			Uri apkUri = FileProvider.getUriForFile( context, "com.jalveno.commun.GenericFileProvider", dowloadedFile);
			promptInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			promptInstall.setData(apkUri);
			promptInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		else
		{
			// Older versions take a plain file URI with the APK MIME type; setFlags replaces any
			// flags set before.
			Uri uri = Uri.fromFile( dowloadedFile );
			promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType( uri,"application/vnd.android.package-archive");
			promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivityForResult( promptInstall, REQUEST_CODE);
	}

	/**
	 * Callers run on the download thread, so the dialog is built on the UI thread; its only button
	 * finishes the activity.
	 */
	private static void showErrorAndExit( final String message )
	{
		context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
			    // construction message dialog
				DialogInterface.OnClickListener quitWithOutMAJ = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						exit();
					}
				};

				// dialog d'erreur avec exit obligatoire
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Mise à jour").setMessage(message).setPositiveButton("Ok",quitWithOutMAJ).show();
			}
		});
	}

	/**
	 * Finishes the activity given to Update, which every exit path in this class relies on.
	 */
	private static void exit() { context.finish(); }
}
