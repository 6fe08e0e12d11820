/*
 * Downloads from the first given URL on an AsyncTask background thread and writes the body to the
 * file at the path given at construction. It returns that File, or null on a non-200 status, a
 * failed file creation or any IOException.
 */
package edinburgh.dissertation.data;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class TypefaceDownloadTask extends AsyncTask<URL, Void, File> 
{
	private String path="";
	
	TypefaceDownloadTask(String path)
	{
		this.path = path;
	}
	
	
	@Override
	protected File doInBackground(URL... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) params[0].openConnection();
			int responseCode = connection.getResponseCode();
			
			if(responseCode!=HttpURLConnection.HTTP_OK) {
				return null;
			}
			
			File file = new File(path);
			// An existing file is reused, and a FileOutputStream opened this way truncates it
			// before writing.
			if(!file.exists() && !file.createNewFile()) {
				return null;
			}
			
			byte[] tempStorage = new byte[16*1024];
			int size = 0;
			InputStream in = connection.getInputStream();
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			
			// Copies in 16 KB chunks until read returns -1 at end of stream. Reads of zero bytes
			// write nothing.
			do {
				size = in.read(tempStorage, 0, tempStorage.length);
				if(size>0) {
					fileOutputStream.write(tempStorage, 0, size);
				}
			}while(size!=-1);
			
			fileOutputStream.close();
			in.close();
			
			connection.disconnect();
			
			return file;
		} catch(IOException e) {
			return null;
		}
	}


}
