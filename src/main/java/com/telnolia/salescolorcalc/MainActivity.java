/*
 * Runs a price calculator in which each labelled button stands for a price. Pressing buttons
 * builds a "+"-joined list of label[price] entries on the screen, and "=" replaces each label with
 * its price and evaluates the sum with exp4j. Prices, two custom button faces and a vendor ID live
 * in the default SharedPreferences. collectPrice reads them into a ContentValues, savePrice writes
 * one back and then calls setPrice, and setPrice rebuilds the static label-to-price map that every
 * lookup uses. The static helpers depend on myActivity, btnA and btnB, which onCreate assigns
 * before calling setPrice, so none of them may run before the activity has been created once.
 */
package com.telnolia.salescolorcalc;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate and used by the static helpers to reach string resources and preferences;
     * until then, calling those helpers throws a NullPointerException.
     */
    public static AppCompatActivity myActivity;
    public static int MAX_PRICES = 21;
    /**
     * Wraps the result screen; gotoBottom scrolls it after text is appended.
     */
    private ScrollView mScrollView;


    private TextView txtScreen;
    private EditText etVendorId;
    private Button btSubmit;
    /**
     * lastNumeric is true while the screen ends with a button entry, which lets the next entry be
     * joined with "+" and lets "=" evaluate. stateError is true after a failed evaluation, so the
     * next entry replaces the screen.
     */
    private boolean lastNumeric, stateError;
    /**
     * Keyed by the text shown on a button and holding its price string, so getValue can look a
     * label up directly. It also holds the vendor ID under its preference key and the two custom
     * faces under the app_A_face and app_B_face keys.
     */
    private static Map<String,String> mMap;
    /**
     * Static so that the static setPrice can relabel them whenever prices are saved.
     */
    private static Button btnA, btnB;

    // Buttons on the interface; pressing several in a row chains them into a sum.
    private int[] numericButtons = {R.id.btnC,R.id.btnD,R.id.btnHalfHalf,R.id.btnYellow,R.id.btnHotPink,R.id.btnPink,R.id.btnLavender,R.id.btnWhite,
            R.id.btnGrey,R.id.btnBlue,R.id.btnBeige,R.id.btnGreen,R.id.btnF,R.id.btnH,R.id.btnJ,R.id.btnM,R.id.btnP,R.id.btnV,R.id.btnA,R.id.btnB};
    /**
     * Only "=" is listed, and its listener set here is later replaced in
     * setOperatorOnClickListener.
     */
    private int[] operatorButtons = {R.id.btnEqual};


    /**
     * Besides inflating the menu, gives the half-and-half button a split background sized from
     * btnA's current width and half its height.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        try {
            // mutate() gives this button its own copy of the layered drawable, so resizing layer 1
            // does not change the shared resource used elsewhere.
            LayerDrawable ld = (LayerDrawable) AppCompatResources.getDrawable(getApplicationContext(), R.drawable.splitbutton).mutate();
            GradientDrawable shape =  (GradientDrawable) ld.getDrawable(1).mutate();
            shape.setSize(btnA.getWidth(),btnA.getHeight()/2);
            ld.setDrawableByLayerId(ld.getId(1), shape);
            Button myBtnHalf=(Button) findViewById(R.id.btnHalfHalf);
            myBtnHalf.setBackground(ld);
        } catch (NullPointerException e){

        }
        // A null drawable or null btnA raises NullPointerException, which is swallowed; the button
        // then keeps its layout background and the menu still shows.
        return true;
    }

    /**
     * Opens the info screen or the price settings screen; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_info:
                startActivity(new Intent(MainActivity.this, InfoActivity.class));
                return true;
            case R.id.action_setttings:
                // open settings
                startActivity(new Intent(MainActivity.this, SetPricesActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Replaces the whole map on every call, translating preference keys in cv into the label keys
     * that button text is looked up by. A key absent from cv gives a null price.
     */
    public static void setPrice(ContentValues cv){

            // A new map is created rather than cleared, so entries from the previous prices never
            // linger.
            mMap = new HashMap<>();
        mMap.put(myActivity.getString(R.string.pref_vendor_id_key), cv.getAsString(myActivity.getString(R.string.pref_vendor_id_key)));
        mMap.put(myActivity.getString(R.string.app_C), cv.getAsString(myActivity.getString(R.string.pref_C_price_key)));
        mMap.put(myActivity.getString(R.string.app_D), cv.getAsString(myActivity.getString(R.string.pref_D_price_key)));
        mMap.put(myActivity.getString(R.string.app_HalfHalf), cv.getAsString(myActivity.getString(R.string.pref_Half_price_key)));
        mMap.put(myActivity.getString(R.string.app_Yellow), cv.getAsString(myActivity.getString(R.string.pref_Yellow_price_key)));
        mMap.put(myActivity.getString(R.string.app_HotPink), cv.getAsString(myActivity.getString(R.string.pref_HotPink_price_key)));
        mMap.put(myActivity.getString(R.string.app_Pink), cv.getAsString(myActivity.getString(R.string.pref_Pink_price_key)));
        mMap.put(myActivity.getString(R.string.app_Lavender), cv.getAsString(myActivity.getString(R.string.pref_Lavender_price_key)));
        mMap.put(myActivity.getString(R.string.app_White), cv.getAsString(myActivity.getString(R.string.pref_White_price_key)));
        mMap.put(myActivity.getString(R.string.app_Grey), cv.getAsString(myActivity.getString(R.string.pref_Grey_price_key)));
        mMap.put(myActivity.getString(R.string.app_Blue), cv.getAsString(myActivity.getString(R.string.pref_Blue_price_key)));
        mMap.put(myActivity.getString(R.string.app_Beige), cv.getAsString(myActivity.getString(R.string.pref_Beige_price_key)));
        mMap.put(myActivity.getString(R.string.app_Green), cv.getAsString(myActivity.getString(R.string.pref_Green_price_key)));
        mMap.put(myActivity.getString(R.string.app_F), cv.getAsString(myActivity.getString(R.string.pref_F_price_key)));
        mMap.put(myActivity.getString(R.string.app_H), cv.getAsString(myActivity.getString(R.string.pref_H_price_key)));
        mMap.put(myActivity.getString(R.string.app_J), cv.getAsString(myActivity.getString(R.string.pref_J_price_key)));
        mMap.put(myActivity.getString(R.string.app_M), cv.getAsString(myActivity.getString(R.string.pref_M_price_key)));
        mMap.put(myActivity.getString(R.string.app_P), cv.getAsString(myActivity.getString(R.string.pref_P_price_key)));
        mMap.put(myActivity.getString(R.string.app_V), cv.getAsString(myActivity.getString(R.string.pref_V_price_key)));
        // For the two custom buttons the key is the face text the user set, not a fixed label.
        // With face "Red" and price "2.50", pressing that button finds "Red" -> "2.50". Because
        // these puts come after the fixed labels, a face equal to a fixed label overrides that
        // label's price.
        mMap.put(cv.getAsString(myActivity.getString(R.string.pref_A_face)), cv.getAsString(myActivity.getString(R.string.pref_A_price_key)));
        mMap.put(cv.getAsString(myActivity.getString(R.string.pref_B_face)), cv.getAsString(myActivity.getString(R.string.pref_B_price_key)));
        mMap.put(myActivity.getString(R.string.app_A_face), cv.getAsString(myActivity.getString(R.string.pref_A_face)));
        mMap.put(myActivity.getString(R.string.app_B_face), cv.getAsString(myActivity.getString(R.string.pref_B_face)));
        // Relabels the buttons so their text matches the keys just stored; otherwise getValue
        // would miss them.
        btnA.setText(cv.getAsString(myActivity.getString(R.string.pref_A_face)));
        btnB.setText(cv.getAsString(myActivity.getString(R.string.pref_B_face)));
    }
    /**
     * Reads every stored value as a string, in preference-key form. Prices default to "0.00", the
     * faces default to "Extra 1" and "Extra 2", and the vendor ID defaults to its resource value.
     */
    public static ContentValues collectPrice(){

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(myActivity);

        ContentValues cv = new ContentValues();
        cv.put(myActivity.getString(R.string.pref_vendor_id_key), sharedPrefs.getString(myActivity.getString(R.string.pref_vendor_id_key), myActivity.getString(R.string.pref_vendor_id_default)));
        cv.put(myActivity.getString(R.string.pref_C_price_key), sharedPrefs.getString(myActivity.getString(R.string.pref_C_price_key), "0.00"));
        cv.put(myActivity.getString(R.string.pref_D_price_key), sharedPrefs.getString(myActivity.getString(R.string.pref_D_price_key), "0.00"));
        cv.put(myActivity.getString(R.string.pref_Half_price_key), sharedPrefs.getString(myActivity.getString(R.string.pref_Half_price_key), "0.00"));
        cv.put(myActivity.getString(R.string.pref_Yellow_price_key), sharedPrefs.getString(myActivity.getString(R.string.pref_Yellow_price_key), "0.00"));
        cv.put(myActivity.getString(R.string.pref_HotPink_price_key), sharedPrefs.getString(myActivity.getString(R.string.pref_HotPink_price_key), "0.00"));
        cv.put(myActivity.getString(R.string.pref_Pink_price_key), sharedPrefs.getString(myActivity.getString(R.string.pref_Pink_price_key), "0.00"));
        cv.put(myActivity.getString(R.string.pref_Lavender_price_key), sharedPrefs.getString(myActivity.getString(R.string.pref_Lavender_price_key), "0.00"));
        cv.put(myActivity.getString(R.string.pref_White_price_key), sharedPrefs.getString(myActivity.getString(R.string.pref_White_price_key), "0.00"));
        cv.put(myActivity.getString(R.string.pref_Grey_price_key), sharedPrefs.getString(myActivity.getString(R.string.pref_Grey_price_key), "0.00"));
        cv.put(myActivity.getString(R.string.pref_Blue_price_key), sharedPrefs.getString(myActivity.getString(R.string.pref_Blue_price_key), "0.00"));
        cv.put(myActivity.getString(R.string.pref_Beige_price_key), sharedPrefs.getString(myActivity.getString(R.string.pref_Beige_price_key), "0.00"));
        cv.put(myActivity.getString(R.string.pref_Green_price_key), sharedPrefs.getString(myActivity.getString(R.string.pref_Green_price_key), "0.00"));
        cv.put(myActivity.getString(R.string.pref_F_price_key), sharedPrefs.getString(myActivity.getString(R.string.pref_F_price_key), "0.00"));
        cv.put(myActivity.getString(R.string.pref_H_price_key), sharedPrefs.getString(myActivity.getString(R.string.pref_H_price_key), "0.00"));
        cv.put(myActivity.getString(R.string.pref_J_price_key), sharedPrefs.getString(myActivity.getString(R.string.pref_J_price_key), "0.00"));
        cv.put(myActivity.getString(R.string.pref_M_price_key), sharedPrefs.getString(myActivity.getString(R.string.pref_M_price_key), "0.00"));
        cv.put(myActivity.getString(R.string.pref_P_price_key), sharedPrefs.getString(myActivity.getString(R.string.pref_P_price_key), "0.00"));
        cv.put(myActivity.getString(R.string.pref_V_price_key), sharedPrefs.getString(myActivity.getString(R.string.pref_V_price_key), "0.00"));
        cv.put(myActivity.getString(R.string.pref_A_price_key), sharedPrefs.getString(myActivity.getString(R.string.pref_A_price_key), "0.00"));
        cv.put(myActivity.getString(R.string.pref_B_price_key), sharedPrefs.getString(myActivity.getString(R.string.pref_B_price_key), "0.00"));
        cv.put(myActivity.getString(R.string.pref_A_face), sharedPrefs.getString(myActivity.getString(R.string.pref_A_face), "Extra 1"));
        cv.put(myActivity.getString(R.string.pref_B_face), sharedPrefs.getString(myActivity.getString(R.string.pref_B_face), "Extra 2"));
        return cv;


    }
    /**
     * Writes every value in cv under its preference key and then refreshes the map and button
     * faces, so new prices apply to the next calculation without a restart.
     */
    public static void savePrice(ContentValues cv){
        // preferences file
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(myActivity);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // A key missing from cv gives null, and putString with null removes that preference, so
        // the next collectPrice returns its default.
        editor.putString(myActivity.getString(R.string.pref_vendor_id_key), cv.getAsString(myActivity.getString(R.string.pref_vendor_id_key)));
        editor.putString(myActivity.getString(R.string.pref_C_price_key), cv.getAsString(myActivity.getString(R.string.pref_C_price_key)));
        editor.putString(myActivity.getString(R.string.pref_D_price_key), cv.getAsString(myActivity.getString(R.string.pref_D_price_key)));
        editor.putString(myActivity.getString(R.string.pref_Half_price_key), cv.getAsString(myActivity.getString(R.string.pref_Half_price_key)));
        editor.putString(myActivity.getString(R.string.pref_Yellow_price_key), cv.getAsString(myActivity.getString(R.string.pref_Yellow_price_key)));
        editor.putString(myActivity.getString(R.string.pref_HotPink_price_key), cv.getAsString(myActivity.getString(R.string.pref_HotPink_price_key)));
        editor.putString(myActivity.getString(R.string.pref_Pink_price_key), cv.getAsString(myActivity.getString(R.string.pref_Pink_price_key)));
        editor.putString(myActivity.getString(R.string.pref_Lavender_price_key), cv.getAsString(myActivity.getString(R.string.pref_Lavender_price_key)));
        editor.putString(myActivity.getString(R.string.pref_White_price_key), cv.getAsString(myActivity.getString(R.string.pref_White_price_key)));
        editor.putString(myActivity.getString(R.string.pref_Grey_price_key), cv.getAsString(myActivity.getString(R.string.pref_Grey_price_key)));
        editor.putString(myActivity.getString(R.string.pref_Blue_price_key), cv.getAsString(myActivity.getString(R.string.pref_Blue_price_key)));
        editor.putString(myActivity.getString(R.string.pref_Beige_price_key), cv.getAsString(myActivity.getString(R.string.pref_Beige_price_key)));
        editor.putString(myActivity.getString(R.string.pref_Green_price_key), cv.getAsString(myActivity.getString(R.string.pref_Green_price_key)));
        editor.putString(myActivity.getString(R.string.pref_F_price_key), cv.getAsString(myActivity.getString(R.string.pref_F_price_key)));
        editor.putString(myActivity.getString(R.string.pref_H_price_key), cv.getAsString(myActivity.getString(R.string.pref_H_price_key)));
        editor.putString(myActivity.getString(R.string.pref_J_price_key), cv.getAsString(myActivity.getString(R.string.pref_J_price_key)));
        editor.putString(myActivity.getString(R.string.pref_M_price_key), cv.getAsString(myActivity.getString(R.string.pref_M_price_key)));
        editor.putString(myActivity.getString(R.string.pref_P_price_key), cv.getAsString(myActivity.getString(R.string.pref_P_price_key)));
        editor.putString(myActivity.getString(R.string.pref_V_price_key), cv.getAsString(myActivity.getString(R.string.pref_V_price_key)));
        editor.putString(myActivity.getString(R.string.pref_A_price_key), cv.getAsString(myActivity.getString(R.string.pref_A_price_key)));
        editor.putString(myActivity.getString(R.string.pref_B_price_key), cv.getAsString(myActivity.getString(R.string.pref_B_price_key)));
        editor.putString(myActivity.getString(R.string.pref_A_face), cv.getAsString(myActivity.getString(R.string.pref_A_face)));
        editor.putString(myActivity.getString(R.string.pref_B_face), cv.getAsString(myActivity.getString(R.string.pref_B_face)));


        // commit() writes synchronously before setPrice runs; its success flag is not checked.
        editor.commit();      // Write Price data.

        setPrice(cv);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    /**
     * Wires the screen and loads the stored prices. If no vendor ID has been stored yet, it asks
     * for one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setPrice and collectPrice, which read resources through myActivity.
        myActivity = this;
        setContentView(R.layout.activity_main);

        // Both buttons must be found before setPrice, which sets their text.
        btnA = (Button) findViewById(R.id.btnA);
        btnB = (Button) findViewById(R.id.btnB);
        etVendorId = (EditText) findViewById(R.id.etVendorId);

        // Fills the map from stored preferences; the vendor ID check below reads from this map.
        setPrice(collectPrice());

        txtScreen = (TextView) findViewById(R.id.txtScreen);


        mScrollView = (ScrollView) findViewById(R.id.scrollViewWidget);

        // Both listener setups read txtScreen only when a button is pressed, so the order of these
        // calls does not matter.
        setNumericOnClickListener();
        setOperatorOnClickListener();

        // If the "Vendor ID" is the default, then customer has not yet assigned Vendor ID.
        // Open popup screen to assign Vendor ID.
        if (mMap.get(myActivity.getString(R.string.pref_vendor_id_key)).equals(getString(R.string.pref_vendor_id_default))) {
            // The comparison uses the value in mMap, which is the resource default when no vendor
            // ID has been stored.
            showInputDialog();
        }

    }




    /**
     * Shows a dialog that cannot be dismissed by touching outside it. Submit passes the entered
     * text to DownloadTask, and Cancel only closes the dialog and changes no preference, so the
     * prompt returns on the next onCreate.
     */
    protected void showInputDialog() {

        // Inflater gets the resources from the XML file
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);

        // Places this into the top layout
        View promptView = layoutInflaterAndroid.inflate(R.layout.input_vendorid, null);

        // Create an alert builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptView);

        // Place text box on the screen allowing for input
        final EditText editText = (EditText) promptView.findViewById(R.id.etVendorId);


        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // myActivity is the activity itself here, so the task gets the current
                        // activity.
                        DownloadTask dlTask = new DownloadTask(myActivity);
                        dlTask.execute(editText.getText().toString());
                    }
                })

                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });


        AlertDialog alert = alertDialogBuilder.create();
        alert.show();

    }
    /**
     * Each press shows the button label followed by its bracketed price. On a fresh screen, Yellow
     * priced 1.50 shows "Yellow[1.50]"; then Pink priced 2.00 makes "Yellow[1.50]+Pink[2.00]".
     */
    private void setNumericOnClickListener() {
        // When a numerical button is used the textScreen needs to update
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button button = (Button) v;
                // After an error the screen is overwritten instead of appended to, and the error
                // flag is cleared.
                if (stateError) {
                    // if current state is error, replace the error message
                    txtScreen.setText(button.getText());
                    txtScreen.append("[" + getValue(button.getText().toString()) + "]");
                    stateError = false;
                } else if (lastNumeric){
                    txtScreen.append("+");
                    txtScreen.append(button.getText());
                    txtScreen.append("[" + getValue(button.getText().toString()) + "]");
                    gotoBottom();
                } else {
                    txtScreen.setText(button.getText());
                    txtScreen.append("[" + getValue(button.getText().toString()) + "]");
                }
                lastNumeric = true;
            }
        };

        for (int id : numericButtons) {
            findViewById(id).setOnClickListener(listener);
        }

    }
    /**
     * Sets up "=", back and clear. Back removes the last entry, or the "=" part, depending on what
     * the screen ends with.
     */
    private void setOperatorOnClickListener() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastNumeric && !stateError) {
                    Button button = (Button) v;
                    txtScreen.append(button.getText());
                    gotoBottom();
                    lastNumeric = false;
                }
            }
        };
        // This listener only appends the label, and it is overwritten for btnEqual below.
        for (int id : operatorButtons) {
            findViewById(id).setOnClickListener(listener);
        }
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops everything from the last "+", which is the latest entry, and keeps
                // lastNumeric true because the screen still ends with an entry. With a single
                // entry left, the screen is cleared.
                if (lastNumeric && !stateError){
                    String strVal = txtScreen.getText().toString();
                    int iPlusPos = strVal.lastIndexOf("+");
                    if (iPlusPos != -1) {
                        txtScreen.setText(strVal.substring(0, iPlusPos));
                        gotoBottom();
                        lastNumeric = true;
                    } else {
                        txtScreen.setText("");
                        lastNumeric = false;
                    }
                } else if (!lastNumeric) {
                    String strVal = txtScreen.getText().toString();
                    int iEqualsPos = strVal.lastIndexOf("=");
                    if (iEqualsPos != -1){
                        txtScreen.setText(strVal.substring(0, iEqualsPos));
                        gotoBottom();
                        lastNumeric = true;
                    }
                }

            }
        });
        // Resets the screen and both flags, the only reset that also clears the error state.
        findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtScreen.setText("");
                lastNumeric = false;
                stateError = false;
            }
        });
        // A view holds one click listener, so this replaces the append-only listener set above and
        // "=" runs onEqual.
        findViewById(R.id.btnEqual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEqual();
            }
        });
    }
    /**
     * Cuts the token at its first "[" and looks up the label before it, so "Yellow[1.50]" and
     * "Yellow" both give "1.50". An unknown label is logged and returned unchanged, bracket part
     * included.
     */
    private String getValue(String str) {
        String strVal = mMap.get(str.substring(0,str.indexOf("[") == -1 ? str.length(): str.indexOf("[")));
        if (strVal == null) {
            Log.v("SalesColorCalc", "No value found for key="+str);
            strVal = str;
        }
        return strVal;
    }

    /**
     * StringTokenizer skips empty tokens, so consecutive "+" yield nothing. Each token becomes its
     * price, with "+" written before every one. "Yellow[1.50]+Pink[2.00]" becomes "+1.50+2.00",
     * and exp4j reads the leading "+" as unary plus.
     */
    private String parseExpr(String s)
    {
        String normalizedExpr;

        StringTokenizer tokens = new StringTokenizer(s, "+");
        normalizedExpr = "";
        while (tokens.hasMoreTokens()) {
            normalizedExpr = normalizedExpr + "+" + getValue(tokens.nextToken());
        }

        return normalizedExpr;
    }

    /**
     * Evaluates only when the screen ends with an entry and no error is showing. Prices are taken
     * again from mMap at this moment rather than from the bracketed values on screen.
     */
    private void onEqual() {
        // If the current state is error, nothing to do.
        if (lastNumeric && !stateError) {
            // Read the expression
            String txt = txtScreen.getText().toString();

            // Replace each button label with its price
            String txt1 = parseExpr(txt);

            // build() runs outside the try block, so only exceptions thrown by evaluate() reach
            // the catch below.
            Expression expression = new ExpressionBuilder(txt1).build();
            try {
                // Calculate the result and display
                double result = expression.evaluate();
                // "+1.50+2.00" evaluates to 3.5 and shows as "=", a newline and "3.50". Clearing
                // lastNumeric makes the next button press start a new sum.
                txtScreen.append("=\n" + String.format("%.2f",result));
                gotoBottom();
                lastNumeric = false;
            } catch (ArithmeticException ex) {
                // Display an error message
                txtScreen.append("=Error");
                // Leaves the expression on screen with "=Error" so back can strip it, while the
                // flag makes the next button press replace it.
                stateError = true;
                lastNumeric = false;
            }
        }
    }

    /**
     * Keeps the screen text and lastNumeric across recreation. stateError is not stored, so it is
     * false after a restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("value", txtScreen.getText().toString());
        outState.putBoolean("numeric", lastNumeric);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        txtScreen.setText(savedInstanceState.getString("value"));
        lastNumeric = savedInstanceState.getBoolean("numeric");
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Posted so the scroll runs after the appended text has been laid out, which gives getBottom()
     * the new height. It scrolls one line past the bottom of the text.
     */
    private void gotoBottom(){
        mScrollView.post(new Runnable()
        {
            @Override
            public void run()
            {
                mScrollView.smoothScrollTo(0, txtScreen.getBottom()+txtScreen.getLineHeight());
            }
        });
    }
}
