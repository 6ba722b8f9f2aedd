/*
 * Appends timestamped lines to one text file per day, named log_ plus the yyyyMMdd date from
 * DateHelper, in a "log" subfolder of a folder under external storage. Error adds a "[ERREUR] "
 * prefix, and Clean deletes daily files older than a given number of days by reading the date back
 * out of each name listed by FileHelper.ListFiles. Write failures are ignored.
 */
package com.jalveno.commun;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Vector;

public class LogHelper 
{
	@SuppressWarnings("deprecation")
	public static void Log(Context context, String sFolderPath, String strLog)
	{
		Log(sFolderPath,strLog);
	}
    
    public static void Log(String sFolderPath, String strLog)
    {
    	File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + sFolderPath + "/log");			
		root.mkdirs();
		
		File newFile = new File (root, "log_" + String.valueOf(DateHelper.GetCurrentDateAsInt()) + ".txt");
		
		OutputStreamWriter outputStreamWriter = null;
		 
        FileOutputStream fOut = null;
        
        try 
        {
        	// Append mode, so each call adds a line to the day's file.
        	fOut = new FileOutputStream(newFile,true); 
        	outputStreamWriter = new OutputStreamWriter(fOut); 
	        // A line reads "[20240309 14:05:07]  message", with two spaces and the platform line
	        // separator.
	        outputStreamWriter.write("[" + DateHelper.GetCurrentDateTimeAsString() + "]  " + strLog + System.getProperty("line.separator"));
 	    	outputStreamWriter.flush();
	    }
	    catch (Exception e) 
	    {
	    } 
	    finally 
	    {		    	
	    	try
	    	{
	    		if (outputStreamWriter != null)
	    		{
	    			outputStreamWriter.close();
	    			fOut.close();
	    		}
    		} 
    		catch (IOException e) 
    		{
    			e.printStackTrace();
    		}
	    }		    
    	
    }
    
    
    public static void Error(Context context, String sFolderPath, String strLog)
	{
		Error(sFolderPath, strLog);
	}
    
    
    public static void Error(String sFolderPath, String strLog)
    {    	
    	Log(sFolderPath, "[ERREUR] " + strLog);
    }
    
    
    public static void Clean(String sFolderPath, int nNbJours)
    {
    	File root = Environment.getExternalStorageDirectory();
    	
    	Vector<String> v = FileHelper.ListFiles(sFolderPath + "/log","log_",".txt");
		
		Calendar calendar = Calendar.getInstance();	
		calendar.add(Calendar.DAY_OF_MONTH, -nNbJours);		
		
		int nAnnee = calendar.get(Calendar.YEAR);
		int nMois = calendar.get(Calendar.MONTH) + 1;
		int nJour = calendar.get(Calendar.DAY_OF_MONTH);
		
		// With nNbJours 7 on 9 March 2024 the limit is 20240302; only files dated strictly earlier
		// are deleted, so that day's file stays.
		int nDateLimite = (nAnnee * 10000) + (nMois * 100) + nJour;
		
		for(int i = 0; i < v.size(); i++)
		{
			String strFichier = v.get(i);
			 
			// Takes the eight digits after "log_": "log_20240309.txt" gives 20240309; a matching
			// name without them throws here.
			int nDateFile = Integer.parseInt(strFichier.substring(4,12));
    	
			if (nDateFile < nDateLimite)
			{
		        File file = new File (root.getAbsolutePath() + sFolderPath + "/log/" + strFichier);
		        file.delete();
			}
		} 	
    }
}
