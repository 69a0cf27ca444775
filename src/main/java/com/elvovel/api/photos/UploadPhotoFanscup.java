/*
 * Sends an image file plus form fields to the API as one multipart/form-data request and returns
 * the reply parsed as a JSONObject. The constructor checks and stores the file, title and album
 * id. getParams adds title and album_id to the inherited parameters. callAPI writes every
 * parameter as a text part, then streams the file as a single image part, then reads the whole
 * response. Any exception on that path is turned into a JSON object with a status holding code and
 * message, so callAPI does not throw.
 */
package com.elvovel.api.photos;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Permet d'uploader une photo sur le compte utilisateur
 */
public final class UploadPhotoFanscup extends TokenMethod {

	/**
	 * Le fichier à uploader
	 */
	private File file;

	/**
	 * Le titre de la photo
	 */
	private String title;

	/**
	 * L'id de l'album dans lequel mettre la photo
	 */
	private String albumId;

	/**
	 * Crée une requête pour l'api fanscup
	 * @param listener Le listener à appeler à la fin de la requête
	 * @param token Le token de connexion
	 * @param file Le fichier à uploader
	 * @param albumId L'id de l'album dans lequel le fichier sera uploadé
	 */
	public UploadPhotoFanscup(Method.OnMethodResponseListener listener, String token, File file, String title, String albumId, String pageFanscupId) {
		super(listener, token, true, pageFanscupId);
		// The superclass constructor has already run when a null file, title or album id is
		// rejected here.
		if(file == null || title == null || albumId == null)
			throw new IllegalArgumentException();
		this.file = file;
		this.albumId = albumId;
		this.title = title;
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("title", this.title);
		params.put("album_id", this.albumId);
		return params;
	}

	@Override
	protected JSONObject callAPI() {

		PrintWriter writer = null;
		FileInputStream fileInputStream = null;
		InputStream responseInputStream = null;
		BufferedReader responseReader = null;
		// The buffer is reused for every read of the file; only the readBytes bytes of each read
		// are written.
		byte[] imageData = new byte[1024];

		try {
			Map<String, String> params = getParams();
			if(params == null)
				throw new Exception("Invalid method params");
			// api_key is put into the map returned by getParams, so it goes out as one more text
			// part.
			params.put("api_key", "YOUR_API_KEY");

			String charset = "UTF-8";
			// The boundary is the current time in hex, e.g. 255 ms gives "ff"; it separates the
			// parts of the body.
			String boundary = Long.toHexString(System.currentTimeMillis());
			String CRLF = "\r\n";

			URLConnection connection = new URL(this.getURLString()).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Accept-Charset", charset);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			OutputStream output = connection.getOutputStream();
			// Text goes through the autoflushing writer while image bytes go straight to output,
			// so each header block is flushed before raw bytes follow; otherwise the headers could
			// land after the image data.
			writer = new PrintWriter(new OutputStreamWriter(output, charset), true);
			
			for(Map.Entry<String, String> param : params.entrySet()) {
				writer.write("--" + boundary + CRLF);
				writer.append("Content-Disposition: form-data; name=\"" + param.getKey() + "\"").append(CRLF);
				writer.append(CRLF);
				writer.append(param.getValue()).append(CRLF).flush();
			}

			writer.write("--" + boundary + CRLF);
			writer.append("Content-Disposition: form-data; name=\"image\"; filename=\"upload.jpg\"").append(CRLF);
			writer.append("Content-Type: image/jpeg").append(CRLF);
			writer.append("Content-Transfer-Encoding: binary").append(CRLF);
			writer.append(CRLF).flush();
			fileInputStream = new FileInputStream(file);
			
			int readBytes;
			while((readBytes = fileInputStream.read(imageData)) != -1)
				output.write(imageData, 0, readBytes);
			output.flush();
			
			// The CRLF ends the binary part, and the boundary followed by "--" closes the whole
			// body.
			writer.append(CRLF).flush();
			writer.append("--" + boundary + "--").append(CRLF).flush();

			// Response lines are joined without separators before parsing.
			responseInputStream = connection.getInputStream();
			responseReader = new BufferedReader(new InputStreamReader(responseInputStream, "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line;
			while((line = responseReader.readLine()) != null)
				builder.append(line);
			JSONObject object = new JSONObject(builder.toString());
			return object;
		}
		catch(Exception e) {
			// Falls back to getMessage, then to "", so the error status always gets a non-null
			// message.
			String msg = e.getLocalizedMessage();
			if(msg == null)
				msg = e.getMessage();
			if(msg == null)
				msg = "";

			JSONObject errorStatus = new JSONObject();
			JSONObject errorObject = new JSONObject();

			try {
				errorStatus.put("code", Integer.toString(666));
				errorStatus.put("message", msg);

				errorObject.put("status", errorStatus);
			}
			catch (JSONException jsonException) {
				// the possibly incomplete error object is returned anyway
			}
			// Returned even if a put failed, in which case status may be missing.
			return errorObject;
		}
		finally {
			// Each opened stream is closed and close errors are ignored; the writer is closed
			// last, which also closes output.
			if(fileInputStream != null) {
				try {
					fileInputStream.close();
				}
				catch(IOException e) {}
			}
			if(responseReader != null) {
				try {
					responseReader.close();
				}
				catch(IOException e) {}
			}
			if(responseInputStream != null) {
				try {
					responseInputStream.close();
				}
				catch(IOException e) {}
			}
			if(writer != null)
				writer.close();
		}
	}

	@Override
	public String getMethod() {
		return "photos";
	}

	@Override
	public String getSubMethod() {
		return "uploadPhotoFanscup";
	}

}
