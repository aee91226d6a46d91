/*
 * Shows a fixed, scrollable product description and a close button that returns to MainActivity.
 * onCreate inflates about_bubfi_layout first and then looks up the button and the text view. It
 * fills the text view with a hard-coded string and makes it scroll, and last it attaches the click
 * listener. The lookups depend on setContentView having run first, because findViewById searches
 * the inflated layout and finds nothing before it.
 */
package com.bradetia.wifi.led.bulb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bradetia.wifi.led.bulb.R;

public class AboutBubfiActivity extends AppCompatActivity {

    /**
     * Both views are assigned in onCreate and stay null until it runs.
     */
    Button close_aboutbubfi_btn;
    TextView txt_desciption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below, since they search this layout; without it
        // they return null and the setText call fails with NullPointerException.
        setContentView(R.layout.about_bubfi_layout);


        // These ids must be a Button and a TextView in about_bubfi_layout; otherwise
        // ClassCastException is thrown here.
        close_aboutbubfi_btn = findViewById(R.id.btn_close_bubfi_about);

        txt_desciption = findViewById(R.id.txt_desciption);

        // The text is a literal in code rather than a string resource, so locale-specific
        // resources cannot replace it.
        txt_desciption.setText("GLOWRA SMART BULB\n" +
                "\n" +
                "Introduction\n" +
                "\n" +
                "We provide gloomy multi color light, eye catching rainbow, candle light dinner, party night ,light, white light in study room, bright light in morning time and number of pleasant modes to enhance the beauty of your home. Glowra smart bulb will entertain you, your children and your valuable guest. You can change the color and pattern of your bulb just by sliding the fingers on your smart phone screen. See your home in colorful environment ….!\n" +
                "Features:\n" +
                "• Light color: 16 million colors light adjustable from smart phone \n" +
                "• Wi-Fi controlled\n" +
                "• Smart Phone Controlled: smart control with iPhone, Android Phone and tablets\n" +
                "• Free APP download\n" +
                "• LED colors: RGB and White\n" +
                "• Affordable and Reliable\n" +
                "• Dimmable: with brightness control feature\n" +
                "• Timer ,Desired Color Set and multiple modes\n" +
                "\n" +
                "APPLICATION AREAS:\n" +
                "PLACES:\n" +
                "Homes, shopping malls, visiting places, marriage halls, hotels, clubs and many other entertainment places.\n" +
                "EVENTS:\n" +
                " Weddings ceremonies, national and religious celebrations, concerts and other joy full events.\n" +
                "\n" +
                "GLOWRA RGB BULB Multiple Modes\n" +
                "\n" +
                "Ø Musical mode ,Shake mode, study room, candle light dinner, party night, flash, strobe, fade, smooth effects and many other interesting modes of RGB light\n" +
                "\n" +
                "\n" +
                "Quick Guideline to Test GLOWRA BULB\n" +
                "\n" +
                "I. Download GLOWRA bulb APP from our account or from following link:\n" +
                "\n" +
                "www.glowra.example\n" +
                "\n" +
                "II. Install the APP in your cell phone.\n" +
                "III. Make sure the GLOWRA bulb is powered on.\n" +
                "IV. Go to the Settings of your mobile open WIFI setting.\n" +
                "V. You will be able to see (GLOWRA-RGB-BULB) on your cell phone, connect with it by clicking on it.\n" +
                "VI. Open the GLOWRA bulb APP; you will be able to see a circular color palette.\n" +
                "VII. You can scroll on the colors now to change the color of the GLOWRA bulb.   \n" +
                "VIII. The scroll bar upwards will help you change the brightness of the GLOWRA bulb.\n" +
                "IX. There is also a remote tab in the app by choosing that some particular colors are available to change from.\n" +
                "X. You can also change password and name of bulb from  your smart phone");

        // Lets the TextView scroll its own content by touch when the text is taller than the view,
        // without a surrounding ScrollView.
        txt_desciption.setMovementMethod(new ScrollingMovementMethod());

        close_aboutbubfi_btn.setOnClickListener(new View.OnClickListener() {
            @Override


            public void onClick(View view) {
                // The application context only supplies the package for the component name; the
                // activity itself starts the intent below.
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, if a MainActivity already sits in this task, every
                // activity above it, this one included, is finished, so the user returns to it
                // rather than stacking a second copy above this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // This activity never calls finish(), so it leaves the back stack only when the
                // clear-top flag removes it.
                startActivity(intent);
            }
        });

    }
}
