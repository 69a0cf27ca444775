/*
 * Uploads a new profile image as a multipart/form-data request to the "profile"/"changePhotoUser"
 * endpoint, overriding callAPI to write the body itself. The constructor checks and stores the
 * file, user id and username, and getParams merges them into TokenMethod's parameters. callAPI
 * then writes each parameter as a text part, followed by the file as a JPEG part. The reply is
 * parsed as JSON, and any exception becomes a JSON object with status code 666 and the exception
 * message, so the caller gets a JSONObject instead of an exception.
 */
package com.elvovel.api.profile;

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
 * Changes the profile photo of the user
 */

public final class ChangePhotoUser extends TokenMethod {

    private File file;
    private String userId;
    private String username;


    /**
     * @param file User avatar file.
     * @param userId Id of the user.
     */
    public ChangePhotoUser(OnMethodResponseListener onMethodResponseListener, String token, File file, String userId, String username) {
        super(onMethodResponseListener, token, false);

        // All three values are required. A null fails construction with IllegalArgumentException.
        if ((file == null) || (userId == null) || (username == null)) {
            throw new IllegalArgumentException();
        }

        this.file = file;
        this.userId = userId;
        this.username = username;
    }

    @Override
    public String getMethod() {
        return "profile";
    }

    @Override
    public String getSubMethod() {
        return "changePhotoUser";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("user_id", userId);
        params.put("username", username);

        return params;
    }

    // Uploads the params and the image as multipart/form-data
    @Override
    protected JSONObject callAPI() {
        JSONObject result;

        PrintWriter writer = null;
        FileInputStream fileInputStream = null;
        InputStream is = null;
        BufferedReader in = null;

        // A 1 KB buffer is used for copying the file. numRead holds each read's byte count, which
        // is -1 at end of file.
        byte[] bbuf = new byte[1024];
        int numRead = 0;

        try {
            Map<String, String> params = getParams();

            // A null map is treated as a failure and ends in the error JSON built in the catch.
            if (params == null)
                throw new Exception("Invalid method params");

            params.put("api_key", "YOUR_API_KEY");

            // Long.toHexString gives lowercase hex with no leading zeros; for example, 255 becomes
            // ff. The boundary must not occur inside any part's content.
            String boundary = Long.toHexString(System.currentTimeMillis()); // Just generate some unique random value.

            URL url = new URL(getURLString());

            URLConnection connection = url.openConnection();
            // For an HTTP connection, setDoOutput(true) turns the request into a POST with a body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            // The same boundary string must be declared here and used in every separator below.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream output = connection.getOutputStream();
            // Autoflush covers only println, printf and format, so the explicit flush calls below
            // are what push text out before raw bytes go to output.
            writer = new PrintWriter(new OutputStreamWriter(output, "UTF-8"), true);

            // Each parameter becomes one part: a separator line, a Content-Disposition header
            // naming the key, a blank line, then the value.
            for (Map.Entry<String, String> param : params.entrySet()) {

                writer.write("--" + boundary + "\r\n");

                writer.append("Content-Disposition: form-data; name=\"" + param.getKey() + "\"").append("\r\n");
                writer.append("\r\n");
                writer.append(param.getValue()).append("\r\n").flush();

            }

            // Send binary file.
            writer.write("--" + boundary + "\r\n");

            // The file part is always named image, with filename upload.jpg and type image/jpeg,
            // whatever the actual file is.
            writer.append("Content-Disposition: form-data; name=\"image\"; filename=\"upload.jpg\"").append("\r\n");
            writer.append("Content-Type: image/jpeg").append("\r\n");
            writer.append("Content-Transfer-Encoding: binary").append("\r\n");
            writer.append("\r\n").flush();

            // A missing or unreadable file fails here, after the text parts are already written,
            // and ends in the error JSON.
            fileInputStream = new FileInputStream(file);

            while ((numRead = fileInputStream.read(bbuf)) != -1) {
                // File bytes go straight to the raw stream, so the writer's UTF-8 encoding cannot
                // alter binary data.
                output.write(bbuf, 0, numRead);
            }

            output.flush(); // Important before continuing with writer!
            // This CRLF ends the file part. It must follow the file bytes, which is why output is
            // flushed first.
            writer.append("\r\n").flush();

            // The two trailing dashes mark the end of the whole multipart body.
            writer.append("--" + boundary + "--").append("\r\n").flush();

            is = connection.getInputStream();
            in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            StringBuilder sb = new StringBuilder();

            while ((line = in.readLine()) != null)
                sb.append(line);

            // readLine strips line breaks, so the lines are joined without them. A reply that is
            // not a JSON object throws and lands in the catch.
            result = new JSONObject(sb.toString());

        } catch (Exception e) {
            String errorMessage = e.getLocalizedMessage();

            // In case of no exception message found, fall back to the standard one
            if (errorMessage == null) {
                errorMessage = e.getMessage();
            }

            // To avoid empty toasts from being shown
            if (errorMessage == null) {
                errorMessage = "";
            }

            JSONObject status = new JSONObject();

            // The error result has the shape {"status":{"code":"666","message":...}}, with the
            // code stored as a string.
            result = new JSONObject();

            try {
                status.put("code", Integer.toString(666));
                status.put("message", errorMessage);

                result.put("status", status);
            } catch (JSONException ex) {
            }
        } finally {

            // Each stream is closed on its own, with close failures ignored, so one failed close
            // does not skip the rest.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException logOrIgnore) {
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException logOrIgnore) {
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException logOrIgnore) {
                }
            }

            if (writer != null) {
                // Closing the PrintWriter also closes the connection's output stream beneath it.
                writer.close();
            }

        }

        return result;
    }
}
