/*
 * Offers three buttons that each open a separate creation screen: an event, a date picker or a
 * poll. On create and on every resume it deletes dates rows with datepicker_id 0, the same cleanup
 * MainActivity does.
 */
package nl.jalvimex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class StatChoiceActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statchoice);

        // Dates rows with datepicker_id 0 are deleted before any creation screen is started.
        getContentResolver().delete(DataProvider.CONTENT_URI_DATES, ("datepicker_id = 0"), null);

        Button btnevent =(Button)findViewById(R.id.button_create_event);
        Button btndatepicker =(Button)findViewById(R.id.button_create_datepicker);
        Button btnpoll =(Button)findViewById(R.id.button_create_poll);

        btnevent.setOnClickListener(this);
        btndatepicker.setOnClickListener(this);
        btnpoll.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {

        // Each button starts its screen without finish(), so Back returns to this choice.
        switch (v.getId()) {
            case R.id.button_create_datepicker:

                Intent intent2 = new Intent(this, CreateDatePickerActivity.class);
                startActivity(intent2);  //intent openen


                break;
            case R.id.button_create_event:


                Intent intents = new Intent(this, CreateEventActivity.class);
                startActivity(intents);  //intent openen

                break;

            case R.id.button_create_poll:


                Intent intents3 = new Intent(this, CreatePollActivity.class);
                startActivity(intents3);  //intent openen

                break;



        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The cleanup repeats when the user comes back from a creation screen.
        getContentResolver().delete(DataProvider.CONTENT_URI_DATES, ("datepicker_id = 0"), null);

    }
}
