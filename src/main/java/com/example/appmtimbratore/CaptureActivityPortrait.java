/*
 * Reuses the library's scanner screen unchanged, under its own activity class.
 */
package com.example.appmtimbratore;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {
}
