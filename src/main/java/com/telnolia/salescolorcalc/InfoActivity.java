/*
 * Shows fixed usage instructions and a disclaimer in a single TextView when the screen opens.
 */
package com.telnolia.salescolorcalc;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        // The view must exist in activity_info; otherwise findViewById returns null and setText
        // below fails.
        TextView tv = (TextView)findViewById(R.id.textViewInfo);
        // The instructions cover entering a vendor id, sending or retrieving the configuration,
        // and totalling sales with the color buttons. Editing this text changes only the help
        // shown, not what the app does. "\n" starts a new line, and the literals are joined
        // exactly as written.
        String helptext = "v 1.2.8 Instructions\n" +
                "On first time execution, Sales Color Calculator asks for Vendor ID." +
                "Enter Vendor ID provided by the supplier. The app will retrieve prices (if any) from the cloud." +
                "Internet access required for this to work.\n" +
                "1. Configuration by setting prices:\n" +
                "1.a. Specify the vendorid in settings\n" +
                "1.b. Specify the price of each item in settings\n" +
                "1.c. The two buttons at the bottom have a configurable label. Specify the desired label.\n" +
                "1.d. Save configuration. The app will prompt for PIN. Enter the PIN provided by the supplier." +
                " The app will send prices and configurations to the cloud." +
                "Requires internet connection for changes to take effect.\n" +
                "OR\n\n2. Configuration by getting prices:\n" +
                "2.a. Specify the vendorid in settings\n" +
                "2.b. Retrieve configuration saved in 1.c above. Requires internet connection.\n" +
                "\n3. Sales by Color. (Internet connection not needed.)\n" +
                "3.1. Press the button with the color that matches the product to add.\n" +
                "3.2. Repeat with the next product to add.\n" +
                "3.3. After last product entered, press = button. Total shows in the corresponding field.\n" +
                "3.4. To calculate next group of items, repeat from 3.1.\n" +
                "\nDisclaimer\n" +
                "\nAlthough great care has been put into developing this application, \n" +
                "it is provided without any warranties, expressed or implied.\n" +
                "Therefore Example Vendor Co. will not be responsible for direct or consequential\n" +
                "damages arising from the use of this application.\n" +
                "By using this application, you agree to these terms.\n" +
                "\nExample Vendor Co.";
        // Set in onCreate, so the text is set again whenever the activity is recreated, for
        // example after a rotation.
        tv.setText(helptext);
    }
}
