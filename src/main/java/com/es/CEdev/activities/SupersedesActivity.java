/*
 * Displays the supersedes layout and has no other behavior.
 */
package com.es.CEdev.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.es.Baker.R;

public class SupersedesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supersedes);
    }
}
