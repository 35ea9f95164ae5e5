/*
 * Posts one vendor's price set to a remote script on a background thread and shows the server's
 * reply in a toast. doInBackground expects two ContentValues: the first holds the price fields,
 * each copied into a JSON object while the vendor id is also picked out, and the second holds the
 * PIN. It writes a form-encoded body of key code, vendor id, PIN and the JSON text, then reads the
 * reply lines only on HTTP 200. The returned reply or error text is passed to onPostExecute, which
 * runs on the UI thread.
 */
package com.telnolia.salescolorcalc;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class UploadTask extends AsyncTask<ContentValues, Void, String> {
    private static String LOG_TAG = DownloadTask.class.getSimpleName();
    private AppCompatActivity mContext;
    final String DATA_BASE_URL = "https://apps.vendor.example/sql-calc-upload.php";
    /**
     * Builds the request body first, then is reset and reused for the reply text; an AsyncTask
     * instance can execute only once, so it is never shared between uploads.
     */
    StringBuilder sb = new StringBuilder();
    /**
     * Value in milliseconds: 10000 ms gives 10 seconds each for connecting and for reading.
     */
    final int SECS_10 = 10000;

    public UploadTask (AppCompatActivity activity)
    {
       mContext = activity;
    }

    @Override
    protected String doInBackground(ContentValues... contentValues) {
        try {
            URL url = new URL(DATA_BASE_URL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(SECS_10);
            urlConnection.setReadTimeout(SECS_10);
            urlConnection.setRequestProperty("Host", "apps.vendor.example");
            urlConnection.connect();

            JSONObject jsonParam = new JSONObject();
            // The vendor id key is resolved through MainActivity.myActivity, so that static must
            // be set before an upload runs.
            Set<Map.Entry<String, Object>> valueSet = contentValues[0].valueSet();
            String strVendorId = "";

            // Every entry, the vendor id included, goes into the JSON; the vendor id is also sent
            // again as its own form field.
            for (Map.Entry<String, Object> entry : valueSet) {
                if (entry.getKey().equals(MainActivity.myActivity.getString(R.string.pref_vendor_id_key)))
                    strVendorId = entry.getValue().toString();
                jsonParam.put(entry.getKey(), entry.getValue());
            }

            String strPin = contentValues[1].getAsString("PIN");
            OutputStream out = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "utf-8"));

            // Each name and value is URL-encoded as UTF-8, and the body starts with "&", giving
            // "&KeyCode=…&<vendor key>=…&PIN=…&JsonData=…"; for example {"C":"2"} is sent as
            // %7B%22C%22%3A%222%22%7D.
            sb.append("&");
            sb.append(URLEncoder.encode("KeyCode", "utf-8"));
            sb.append("=");
            sb.append(URLEncoder.encode("YOUR_KEY_CODE", "utf-8"));
            sb.append("&");
            sb.append(URLEncoder.encode(MainActivity.myActivity.getString(R.string.pref_vendor_id_key), "utf-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(strVendorId, "utf-8"));
            sb.append("&");
            sb.append(URLEncoder.encode("PIN", "utf-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(strPin, "utf-8"));
            sb.append("&");
            sb.append(URLEncoder.encode("JsonData", "utf-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(jsonParam.toString(), "utf-8"));
            writer.write(sb.toString());

            writer.flush();
            writer.close();

            // the request body holds the key code and PIN, so only the vendor id is logged
            Log.println(Log.INFO, LOG_TAG, "UploadTask.doInBackground(): " + strVendorId);
            // Cleared so the reply text does not follow the request body.
            sb = new StringBuilder();

            // Any status other than 200 leaves sb empty, so the toast shows only its prefix.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                String line;

                while ((line = br.readLine()) != null) {
                    // readLine drops line endings, so "\n" is added back after each line.
                    sb.append(line + "\n");
                }
                br.close();
            }
        } catch (Exception e) {
            // Any failure, including a connect or read timeout, has its description appended to sb
            // and returned in place of a reply.
            sb.append(" Error Sending: " + e.toString());
        }
        return sb.toString();
    }

    @Override
    protected void onPostExecute (String s)
    {
        super.onPostExecute(s);
        // Shows the reply or error text for a long toast.
        Toast.makeText(mContext, "Send Completed: " + s, Toast.LENGTH_LONG).show();
    }
}
