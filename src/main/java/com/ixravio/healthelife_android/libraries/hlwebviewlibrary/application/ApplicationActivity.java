package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.application;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's screens (the quick start and the web views). It is an
 * AppCompatActivity, so subclasses get the support action bar and fragment manager.
 */
public class ApplicationActivity extends AppCompatActivity {
}
