/*
 * Reads, writes, lists and deletes files in folders given relative to the external storage root;
 * each folder path is appended directly to the root's absolute path, so it should start with "/".
 * Most methods call mkdirs first, so even reading creates the folder. Failures are printed and
 * reported as false, null or an empty list rather than thrown.
 */
package com.jalveno.commun;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;

public class FileHelper 
{

	public static Context context = null;
		
	/**
	 * Replaces any existing file, as the stream is not opened in append mode; text is encoded in
	 * the platform default charset, and true is returned only after the flush succeeds.
	 */
	public static boolean WriteFile(Context context, String strValues, String path, String fichier)
	{
		File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path);			
		
		root.mkdirs();
		File newFile = new File (root, fichier);

	    
	    OutputStreamWriter outputStreamWriter = null;
	     
	    FileOutputStream fOut = null;
	    
	    try
	    {
	    	fOut = new FileOutputStream(newFile);		    
	    	outputStreamWriter = new OutputStreamWriter(fOut);
	     
	    	outputStreamWriter.write(strValues);
	    	outputStreamWriter.flush();
	        return true;
	    }
	    catch (Exception e) 
	    {
	    	e.printStackTrace();
	    	return false;
	    }
	    finally
	    {
	    	 try 
	    	 {
	    		 if (outputStreamWriter != null)
	    			 outputStreamWriter.close();
	    	
	    		 if (fOut != null)
	    		 {
	    			 fOut.flush();
	    			 fOut.close();
	    		 }
    		 } 
    		 catch (IOException e) 
    		 {				
    			 e.printStackTrace();
    		 }
	    }		    
	}
	
	
	/**
	 * Rebuilds the text line by line with "\n" after each line, so "\r\n" endings become "\n" and
	 * a non-empty result ends with a newline; an empty file gives "". A missing file throws inside
	 * the try and yields null.
	 */
	public static String ReadFile(Context context, String path, String fichier)
	{
		File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path);			
        
		root.mkdirs();
		File myFile = new File (root, fichier);		

		FileInputStream fis = null;
		InputStreamReader isr = null;		
	    
	    try
	    {fis = new FileInputStream(myFile);
	     isr = new InputStreamReader(fis);
	                      
	     BufferedReader bufferedReader = new BufferedReader(isr);
	     StringBuffer sb = new StringBuffer();
	     
	     String line = null;
	     while ((line = bufferedReader.readLine()) != null)
	    	 sb.append(line).append("\n");
	     
	     String strResult = sb.toString();
	     
	     isr.close();
	     fis.close();
	     
	     return strResult;		    
	    }
        catch (Exception e) 
        {
            e.printStackTrace();
            return null;
    	}
        finally
        {
        	try 
        	{
        		if (isr != null)
        			isr.close();
        		
        		if (fis != null)
        			fis.close();
			} 
        	catch (IOException e) 
			{				
				e.printStackTrace();
			}
        }
      }
	
	/**
	 * Does not open the file: returns it only when it already exists, otherwise null.
	 */
	public static File ReadFile(String sFolderPath, String filename)
	{
		File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + sFolderPath);			
		root.mkdirs();
		
		File myFile = new File (root, filename);	
		try 
		{
			if (myFile.exists())
			{
				return myFile;	
			}
		} 
		catch (Exception e) 
		{			
			e.printStackTrace();
		}
		
		
		return null;
	}
	  
	/**
	 * Overwrites the file with the bytes and returns it, or null if opening or writing fails.
	 */
	public static File WriteFile(byte[] abInput, String sFolderPath, String filename)
	{
		File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + sFolderPath);			

		root.mkdirs();
		File myFile = new File (root, filename);	

		BufferedOutputStream bos = null;
	
		try 
		{
			bos = new BufferedOutputStream(new FileOutputStream(myFile));
			bos.write(abInput);
			bos.close();
			return myFile;
		}
     
	    catch (Exception e) 
	    {
	        e.printStackTrace();
	    } 
	    finally  
	    {
	    	try 
	        {
				if (bos != null)
					bos.close();
			} 
	        catch (IOException e) 
	        {
				e.printStackTrace();
			}
	    }
	    return null;
	}
	
	/**
	 * Creates no folder, unlike the other methods; "/" is inserted only when missing, so "/data"
	 * and "/data/" both work. Any exception, such as a null folder path, gives false.
	 */
	public static boolean FileExists(String sFolderPath, String filename)
	{
		try
		{
	        File root = Environment.getExternalStorageDirectory();
	        File myFile = new File(root.getAbsolutePath() + sFolderPath + (sFolderPath.endsWith("/") ? "" : "/") + filename);		
			return (myFile.exists());
		}
		catch (Exception E1)
		{
			return false;
		}
	}
	  
	/**
	 * Returns bare names, not paths, whose name starts with sStartWith and ends with sEndWith; an
	 * empty string matches every name. listFiles returns null when the folder cannot be listed,
	 * and the resulting exception is swallowed, leaving an empty vector; order follows listFiles.
	 */
	public static Vector<String> ListFiles(String sFolderPath, final String sStartWith, final String sEndWith)
	{
		Vector<String> v = new Vector<String>();
		try
		{
			File root = Environment.getExternalStorageDirectory();			
			File fDir = new File(root.getAbsolutePath() + sFolderPath);		
			
			fDir.mkdirs();
			File[] files = fDir.listFiles(new FilenameFilter() 
					{    
						public boolean accept(File dir, String filename) 
						{
							return filename.endsWith(sEndWith) && filename.startsWith(sStartWith) ; 
						}
					});
		
			for (File file : files) 
			{
	            v.add(file.getName());
	        }
		}
		catch(Exception Ex)
		{
			
		}
		return v;
	}

	// Deletes the folder, then asks the user to uninstall the application.
	public static boolean Reset(Context context, String sFolderPath)
	{
		try
		{
			File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + sFolderPath);
			// Deletion runs first, so if starting the uninstall screen fails the result is false
			// with the folder already gone.
			deleteRecursive(root);

			Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
			intent.setData(Uri.parse("package:"+context.getApplicationContext().getPackageName()));
			// startActivity from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			
			return true;
		}
		catch(Exception Ex)
		{
			return false;
		}
	}
	
	


	
	/**
	 * Depth-first, because File.delete removes only empty directories; failed deletions are not
	 * reported.
	 */
	private static void deleteRecursive(File fileOrDirectory) 
	{
	    if (fileOrDirectory.isDirectory())
		{
	        for (File child : fileOrDirectory.listFiles())
			{
	            deleteRecursive(child);
		    }
		}
	    fileOrDirectory.delete();
	}
}
