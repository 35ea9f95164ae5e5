/*
 * Shows a vendor's prices and face values for editing, retrieves them from a server by vendor id,
 * and sends them back after a PIN prompt. On creation the fields are filled from
 * MainActivity.collectPrice through setPrices. Retrieve starts a DownloadTask, and Send opens a
 * PIN dialog whose Submit runs an UploadTask and then a DownloadTask. setPrices and the Submit
 * handler map the same string-resource keys to the same fields, so a price added to one must be
 * added to the other, and to the layout, in step.
 */
package com.telnolia.salescolorcalc;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class SetPricesActivity extends AppCompatActivity {

    /**
     * Vendor id field; its text is the argument to each DownloadTask and the value sent as the
     * vendor id on upload.
     */
    EditText txtVendorId;
    EditText txtCPrice;
    EditText txtDPrice;
    EditText txtHalfPrice;
    EditText txtYellowPrice;
    EditText txtHotPinkPrice;
    EditText txtPinkPrice;
    EditText txtLavenderPrice;
    EditText txtWhitePrice;
    EditText txtGreyPrice;
    EditText txtBluePrice;
    EditText txtBeigePrice;
    EditText txtGreenPrice;
    EditText txtFPrice;
    EditText txtHPrice;
    EditText txtJPrice;
    EditText txtMPrice;
    EditText txtPPrice;
    EditText txtVPrice;
    EditText txtAPrice;
    EditText txtBPrice;
    EditText txtAFace;
    EditText txtBFace;
    /**
     * Never shown on screen; the Submit handler writes the typed PIN here and reads it back by
     * view id to build the upload's PIN entry.
     */
    TextView txtEqualPrice;

    Button btnRetrieve;
    Button btnSend;

    /**
     * Holds this activity so the anonymous listeners below can pass it to the tasks and dialog
     * builder, where `this` would be the listener itself.
     */
    AppCompatActivity myActivity;

    /**
     * Copies each value in cv into its field, looked up under the same preference key resource the
     * Submit handler writes, and forwards cv to MainActivity.savePrice only when bSave is true.
     */
    public void setPrices(ContentValues cv, boolean bSave)
    {
        txtVendorId.setText(cv.getAsString(getString(R.string.pref_vendor_id_key)));
        txtCPrice.setText(cv.getAsString(getString(R.string.pref_C_price_key)));
        txtDPrice.setText(cv.getAsString(getString(R.string.pref_D_price_key)));
        txtHalfPrice.setText(cv.getAsString(getString(R.string.pref_Half_price_key)));
        txtYellowPrice.setText(cv.getAsString(getString(R.string.pref_Yellow_price_key)));
        txtHotPinkPrice.setText(cv.getAsString(getString(R.string.pref_HotPink_price_key)));
        txtPinkPrice.setText(cv.getAsString(getString(R.string.pref_Pink_price_key)));
        txtLavenderPrice.setText(cv.getAsString(getString(R.string.pref_Lavender_price_key)));
        txtWhitePrice.setText(cv.getAsString(getString(R.string.pref_White_price_key)));
        txtGreyPrice.setText(cv.getAsString(getString(R.string.pref_Grey_price_key)));
        txtBluePrice.setText(cv.getAsString(getString(R.string.pref_Blue_price_key)));
        txtBeigePrice.setText(cv.getAsString(getString(R.string.pref_Beige_price_key)));
        txtGreenPrice.setText(cv.getAsString(getString(R.string.pref_Green_price_key)));
        txtFPrice.setText(cv.getAsString(getString(R.string.pref_F_price_key)));
        txtHPrice.setText(cv.getAsString(getString(R.string.pref_H_price_key)));
        txtJPrice.setText(cv.getAsString(getString(R.string.pref_J_price_key)));
        txtMPrice.setText(cv.getAsString(getString(R.string.pref_M_price_key)));
        txtPPrice.setText(cv.getAsString(getString(R.string.pref_P_price_key)));
        txtVPrice.setText(cv.getAsString(getString(R.string.pref_V_price_key)));
        txtAPrice.setText(cv.getAsString(getString(R.string.pref_A_price_key)));
        txtBPrice.setText(cv.getAsString(getString(R.string.pref_B_price_key)));
        txtAFace.setText(cv.getAsString(getString(R.string.pref_A_face)));
        txtBFace.setText(cv.getAsString(getString(R.string.pref_B_face)));

        // onCreate passes false here, because the values it shows were just read from
        // MainActivity.collectPrice.
        if (bSave)
            MainActivity.savePrice(cv);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myActivity = this;

        // Must run before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.activity_prices);

        txtVendorId = (EditText) findViewById(R.id.txtVendorId);
        txtCPrice = (EditText) findViewById(R.id.txtPriceC);
        txtDPrice = (EditText) findViewById(R.id.txtPriceD);
        txtHalfPrice = (EditText) findViewById(R.id.txtPriceHalfHalf);
        txtYellowPrice = (EditText) findViewById(R.id.txtPriceYellow);
        txtHotPinkPrice = (EditText) findViewById(R.id.txtPriceHotPink);
        txtPinkPrice = (EditText) findViewById(R.id.txtPricePink);
        txtLavenderPrice = (EditText) findViewById(R.id.txtPriceLavender);
        txtWhitePrice = (EditText) findViewById(R.id.txtPriceWhite);
        txtGreyPrice = (EditText) findViewById(R.id.txtPriceGrey);
        txtBluePrice = (EditText) findViewById(R.id.txtPriceBlue);
        txtBeigePrice = (EditText) findViewById(R.id.txtPriceBeige);
        txtGreenPrice = (EditText) findViewById(R.id.txtPriceGreen);
        txtFPrice = (EditText) findViewById(R.id.txtPriceF);
        txtHPrice = (EditText) findViewById(R.id.txtPriceH);
        txtJPrice = (EditText) findViewById(R.id.txtPriceJ);
        txtMPrice = (EditText) findViewById(R.id.txtPriceM);
        txtPPrice = (EditText) findViewById(R.id.txtPriceP);
        txtVPrice = (EditText) findViewById(R.id.txtPriceV);
        txtAPrice = (EditText) findViewById(R.id.txtPriceA);
        txtBPrice = (EditText) findViewById(R.id.txtPriceB);
        txtAFace = (EditText) findViewById(R.id.txtPriceFaceA);
        txtBFace = (EditText) findViewById(R.id.txtPriceFaceB);
        txtEqualPrice = (TextView) findViewById(R.id.txtPriceEqual);
        // INVISIBLE keeps the view in the layout so it can still hold the PIN text without being
        // seen.
        txtEqualPrice.setVisibility(View.INVISIBLE);

        btnRetrieve = (Button) findViewById(R.id.btnPriceRetrieve);
        btnSend = (Button) findViewById(R.id.btnPriceSend);

        // Fills the form with the current price set without writing it back.
        setPrices(MainActivity.collectPrice(), false);

        // Reads the vendor id at click time, so a retrieve uses whatever id is typed then.
        btnRetrieve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadTask dlTask = new DownloadTask(myActivity);
                dlTask.execute(txtVendorId.getText().toString());
            }
        });

        // Send does not upload straight away; the PIN has to be entered in the dialog first.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInputDialog();
            }
        });
    }

    /**
     * Builds the PIN dialog from the input_pin layout; setCancelable(false) means back or an
     * outside tap cannot dismiss it, so it closes only through Submit or Cancel.
     */
    protected void showInputDialog() {

        // inflate the PIN prompt view
        LayoutInflater layoutInflater = LayoutInflater.from(myActivity);
        View promptView = layoutInflater.inflate(R.layout.input_pin, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(myActivity);
        alertDialogBuilder.setView(promptView);

        // Declared final so the Submit listener below can read the typed PIN.
        final EditText editText = (EditText) promptView.findViewById(R.id.etPin);
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // the entered PIN is kept in the hidden txtPriceEqual view
                        txtEqualPrice.setText(editText.getText().toString());

                        // Keys match those read in setPrices, so a downloaded set and an uploaded
                        // set use the same names.
                        ContentValues cv = new ContentValues();
                        UploadTask ulTask = new UploadTask(myActivity);

                        cv.put(getString(R.string.pref_vendor_id_key), txtVendorId.getText().toString());
                        cv.put(getString(R.string.pref_C_price_key), txtCPrice.getText().toString());
                        cv.put(getString(R.string.pref_D_price_key), txtDPrice.getText().toString());
                        cv.put(getString(R.string.pref_Half_price_key), txtHalfPrice.getText().toString());
                        cv.put(getString(R.string.pref_Yellow_price_key), txtYellowPrice.getText().toString());
                        cv.put(getString(R.string.pref_HotPink_price_key), txtHotPinkPrice.getText().toString());
                        cv.put(getString(R.string.pref_Pink_price_key), txtPinkPrice.getText().toString());
                        cv.put(getString(R.string.pref_Lavender_price_key), txtLavenderPrice.getText().toString());
                        cv.put(getString(R.string.pref_White_price_key), txtWhitePrice.getText().toString());
                        cv.put(getString(R.string.pref_Grey_price_key), txtGreyPrice.getText().toString());
                        cv.put(getString(R.string.pref_Blue_price_key), txtBluePrice.getText().toString());
                        cv.put(getString(R.string.pref_Beige_price_key), txtBeigePrice.getText().toString());
                        cv.put(getString(R.string.pref_Green_price_key), txtGreenPrice.getText().toString());
                        cv.put(getString(R.string.pref_F_price_key), txtFPrice.getText().toString());
                        cv.put(getString(R.string.pref_H_price_key), txtHPrice.getText().toString());
                        cv.put(getString(R.string.pref_J_price_key), txtJPrice.getText().toString());
                        cv.put(getString(R.string.pref_M_price_key), txtMPrice.getText().toString());
                        cv.put(getString(R.string.pref_P_price_key), txtPPrice.getText().toString());
                        cv.put(getString(R.string.pref_V_price_key), txtVPrice.getText().toString());
                        cv.put(getString(R.string.pref_A_price_key), txtAPrice.getText().toString());
                        cv.put(getString(R.string.pref_B_price_key), txtBPrice.getText().toString());
                        cv.put(getString(R.string.pref_A_face), txtAFace.getText().toString());
                        cv.put(getString(R.string.pref_B_face), txtBFace.getText().toString());

                        // UploadTask reads this entry with getAsString("PIN"), so the key text
                        // must stay identical in both classes.
                        ContentValues cvPin = new ContentValues();
                        cvPin.put("PIN", ((TextView)findViewById(R.id.txtPriceEqual)).getText().toString());

                        // Order matters: UploadTask treats its first argument as the price values
                        // and its second as the PIN.
                        ulTask.execute(cv, cvPin);

                                // AsyncTask.execute queues tasks on one serial background thread
                                // by default, so this download starts after the upload finishes
                                // and refetches the vendor's prices into the form.
                                DownloadTask dlTask = new DownloadTask(myActivity);
                                dlTask.execute(txtVendorId.getText().toString());
                    }
                })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // Only closes the dialog; nothing is uploaded and no field is
                                // changed.
                                dialog.cancel();
                            }
                        });

        // create an alert dialog
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    @Override
    public View onCreateView (View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }
}
