/*
 * Fetches an image from the first given URL on an AsyncTask background thread and decodes it into
 * a Bitmap. It returns null on a non-200 status or an IOException.
 */
package edinburgh.dissertation.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class VisualDownloadTask extends AsyncTask<URL, Void, Bitmap>
{
	@Override
	protected Bitmap doInBackground(URL... url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) url[0].openConnection();
			
			int response = connection.getResponseCode();
			if(response!=HttpURLConnection.HTTP_OK) {
				return null;
			}
			
			
			BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
			// BitmapFactory returns null when the data cannot be decoded, so undecodable content
			// also gives a null result.
			Bitmap bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
			
			// Clean up
			connection.disconnect();
			
			return bitmap;
		}catch(IOException ioe){
			return null;
		}
	}
	
}
