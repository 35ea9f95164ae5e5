/*
 * Downloads a vendor's saved prices and two button labels over HTTPS on a background thread, then
 * applies them on the UI thread. The constructor fills a static table of keys once, and the same
 * keys are used both as JSON field names and as the keys of the values that are saved.
 * doInBackground builds the query from the vendor id passed to execute, can limit trust to one CA
 * certificate file on external storage, and returns the response body as text. onPostExecute
 * passes that text to jsonParsePrices, which fills in defaults for null fields, refreshes
 * SetPricesActivity if that screen launched the task, and saves through MainActivity.savePrice.
 */
package com.telnolia.salescolorcalc;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the vendor id as its String parameter, reports no progress, and produces the raw response
 * body as a String.
 */
public class DownloadTask extends AsyncTask<String, Void, String>
{
    @SuppressWarnings("FieldCanBeLocal")
    private static String LOG_TAG = DownloadTask.class.getSimpleName();
    /**
     * Used for preferences, toasts, and the check for whether the launching screen should have its
     * fields refreshed.
     */
    private AppCompatActivity mContext;
    private String mVendorId;
    /**
     * Shared by all tasks, and its order matters: index 0 is the vendor id, the middle entries are
     * price keys, and the last two are label keys.
     */
    private static String[] mKeyArray = null;

    DownloadTask(AppCompatActivity aContext)
    {
        mContext = aContext;
        // Only the first task built in the process fills the table. It reads strings through
        // MainActivity.myActivity rather than aContext, so that field must already be set.
        if (mKeyArray == null)
        {
            // Indices 0 through 22 are written below, so MAX_PRICES + 2 must be at least 23.
            mKeyArray = new String[MainActivity.MAX_PRICES + 2];
            mKeyArray[0] = MainActivity.myActivity.getString(R.string.pref_vendor_id_key);
            mKeyArray[1] = MainActivity.myActivity.getString(R.string.pref_C_price_key);
            mKeyArray[2] = MainActivity.myActivity.getString(R.string.pref_D_price_key);
            mKeyArray[3] = MainActivity.myActivity.getString(R.string.pref_Half_price_key);

            mKeyArray[4] = MainActivity.myActivity.getString(R.string.pref_Yellow_price_key);
            mKeyArray[5] = MainActivity.myActivity.getString(R.string.pref_HotPink_price_key);
            mKeyArray[6] = MainActivity.myActivity.getString(R.string.pref_Pink_price_key);
            mKeyArray[7] = MainActivity.myActivity.getString(R.string.pref_Lavender_price_key);

            mKeyArray[8] = MainActivity.myActivity.getString(R.string.pref_White_price_key);
            mKeyArray[9] = MainActivity.myActivity.getString(R.string.pref_Grey_price_key);
            mKeyArray[10] = MainActivity.myActivity.getString(R.string.pref_Blue_price_key);

            mKeyArray[11] = MainActivity.myActivity.getString(R.string.pref_Beige_price_key);
            mKeyArray[12] = MainActivity.myActivity.getString(R.string.pref_Green_price_key);
            mKeyArray[13] = MainActivity.myActivity.getString(R.string.pref_F_price_key);

            mKeyArray[14] = MainActivity.myActivity.getString(R.string.pref_H_price_key);
            mKeyArray[15] = MainActivity.myActivity.getString(R.string.pref_J_price_key);
            mKeyArray[16] = MainActivity.myActivity.getString(R.string.pref_M_price_key);

            mKeyArray[17] = MainActivity.myActivity.getString(R.string.pref_P_price_key);
            mKeyArray[18] = MainActivity.myActivity.getString(R.string.pref_V_price_key);
            mKeyArray[19] = MainActivity.myActivity.getString(R.string.pref_A_price_key);

            mKeyArray[20] = MainActivity.myActivity.getString(R.string.pref_B_price_key);
            // The last two keys are literal strings rather than resources; they hold the
            // configurable labels of the two buttons.
            mKeyArray[21] = "a_face";
            mKeyArray[22] = "b_face";
        }
    }
    /**
     * Throws JSONException if the text is not a JSON array or any object lacks a key in mKeyArray,
     * since getString has no default. Objects before the failing one have already been saved.
     */
    void jsonParsePrices(String jsonStr) throws JSONException
    { JSONArray jArray = new JSONArray(jsonStr);
        for (int i=0; i < jArray.length(); i++)
        {   JSONObject json_data = jArray.getJSONObject(i);
            ContentValues itemValues = new ContentValues();

            itemValues.put(mKeyArray[0], json_data.getString(mKeyArray[0]));
            for (int j = 1; j < mKeyArray.length; j += 1)
            {
                // For example, if MAX_PRICES is 21, then j from 1 to 20 are prices that default to
                // "0.00", j = 21 (a_face) defaults to "Extra 1", and j = 22 (b_face) defaults to
                // "Extra 2".
                if (j < MainActivity.MAX_PRICES)
                {
                    // getString returns a JSON null as the text "null", so that text is what the
                    // comparison looks for.
                    itemValues.put(mKeyArray[j],((json_data.getString(mKeyArray[j])).compareTo("null") == 0)? "0.00": json_data.getString(mKeyArray[j]));
                }
                else if (j == MainActivity.MAX_PRICES)
                {itemValues.put(mKeyArray[j],((json_data.getString(mKeyArray[j])).compareTo("null") == 0)? "Extra 1": json_data.getString(mKeyArray[j]));}
                else if (j == MainActivity.MAX_PRICES + 1)
                {itemValues.put(mKeyArray[j],((json_data.getString(mKeyArray[j])).compareTo("null") == 0)? "Extra 2": json_data.getString(mKeyArray[j]));}
            }
            // set ui if needed
            if (mContext instanceof  SetPricesActivity)
            {
                ((SetPricesActivity)mContext).setPrices(itemValues, true);
            }
            // save to shared preferences
            MainActivity.savePrice(itemValues);
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
        try
        {
            Log.println(Log.INFO,LOG_TAG,"onPostExecute(): "+ result);
            Toast.makeText(mContext, "Download " + result, Toast.LENGTH_SHORT).show();
            jsonParsePrices(result);
        }
        catch (JSONException e)
          {
              Toast.makeText(mContext, "onPostExecute() Error: " + e.toString() + result, Toast.LENGTH_LONG).show();
          }
    }

    @Override
    protected String doInBackground(String... params)
    {
        String line;
        String result="";
        StringBuilder sb = new StringBuilder();
        InputStream is = null;
        // With no vendor id there is nothing to request, so onPostExecute receives null.
        if (params.length == 0) return null;
        mVendorId = params[0];
        // set up and make http call
        HttpURLConnection urlConnection = null;
        HttpsURLConnection urlSConnection = null;
        try
        {
            // Construct the URL for the download query
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Only whether this preference is empty matters; its contents are not used, because
            // the certificate is read from a fixed file path.
            String strIntermediateCert = sharedPrefs.getString(MainActivity.myActivity.getString(R.string.pref_intermediate_cert), "");
            final String DOWNLOAD_BASE_URL = "https://apps.vendor.example/sql-calc-download.php";
            final String KEYCODE_PARAM = "keycode";
            Uri builtUri = Uri.parse(DOWNLOAD_BASE_URL).buildUpon()
                .appendQueryParameter(KEYCODE_PARAM, "YOUR_KEYCODE")
                .appendQueryParameter("vendorid", mVendorId)
                .build();

            URL url = new URL(builtUri.toString());
            try
            {
                boolean secure = DOWNLOAD_BASE_URL.startsWith("https");
                if (secure)
                { if (strIntermediateCert.equals(""))
                    {urlSConnection = (HttpsURLConnection) url.openConnection(); }
                  else
                    {
                        // Trust the CA certificate stored on the device
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        // If the file is missing or unreadable, an exception is thrown and caught
                        // by the outer handler, so the result stays empty.
                        String strPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/repFolder/gd_bundle-g2.crt";
                        InputStream caInput = new BufferedInputStream(new FileInputStream(strPath));
                        Certificate ca;
                        try
                        {
                            ca = cf.generateCertificate(caInput);
                            System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
                        } finally
                        {
                            caInput.close();
                        }

                        String keyStoreType = KeyStore.getDefaultType();
                        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                        // load(null, null) creates an empty in-memory keystore, which must exist
                        // before setCertificateEntry can be called.
                        keyStore.load(null, null);
                        keyStore.setCertificateEntry("ca", ca);

                        final String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                        tmf.init(keyStore);
                        // Create an SSLContext that uses the TrustManagerFactory
                        final SSLContext sslContext = SSLContext.getInstance("TLS");
                        // The custom socket factory is set only on this connection, so other
                        // connections keep the system's default trust.
                        sslContext.init(null, tmf.getTrustManagers(), null);
                        urlSConnection = (HttpsURLConnection) url.openConnection();
                        urlSConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    urlSConnection.setRequestMethod("GET");
                    urlSConnection.setDoOutput(true);
                    urlSConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    urlSConnection.setConnectTimeout(10000);
                    urlSConnection.setReadTimeout(10000);
                    is = urlSConnection.getInputStream();
                }
                else
                  {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();
                    urlConnection.setConnectTimeout(2000);
                    urlConnection.setReadTimeout(2000);

                    is = urlConnection.getInputStream();
                }
                if (is != null)
                {Log.println(Log.INFO,LOG_TAG,"DownloadTask.doInBackground(): Got Input Stream");}
                else {return null;}
            }
            catch (Exception e)
            {   line = " Error on http connection "+e.toString();
                sb.append(line);
            }
            try
            {   ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] temp= new byte[4096];
                int count;
                // Reads in 4096-byte chunks until read returns -1 at the end of the stream.
                while ((count = is.read(temp, 0, temp.length)) != -1)
                { baos.write(temp, 0, count);
                }
                byte[] data = baos.toByteArray();
                // Decoding once, after all the bytes are collected, keeps a multi-byte UTF-8
                // character that is split across two chunks intact.
                result = new String(data, Charset.forName("utf-8"));
                Log.println(Log.INFO,LOG_TAG,"DownloadTask: "+result);
                is.close();
            }
            catch (Exception e)
            {  line = " Error converting result "+e.toString();
                sb.append(line);
            }
        }
        catch(Exception e)
        {   line = " Error in http connection "+e.toString();
            sb.append(line);

        }
        finally
        {
            // The finally block disconnects whichever connection was opened, on success and on
            // error alike.
            if (urlConnection != null) urlConnection.disconnect();
            if (urlSConnection  != null) urlSConnection.disconnect();
        }
        // Returns the body text, or "" after any caught failure.
        return result;
    }
}
