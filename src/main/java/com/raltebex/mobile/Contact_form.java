package com.raltebex.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class Contact_form extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_form);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contact_form, menu);
        return true;
    }
    
}
