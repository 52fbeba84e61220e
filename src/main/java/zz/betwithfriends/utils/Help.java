/*
 * Shows the static help layout and nothing else; the lobby list's help menu item opens it.
 */
package zz.betwithfriends.utils;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import zz.betwithfriends.R;

public class Help extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
