package com.obvevo.free.Activity;

import androidx.appcompat.app.AppCompatActivity;

// A screen of the larger app that Register opens; only its class is called here
public class Verification extends AppCompatActivity {
}
