/*
 * A barcode capture screen that marks its window secure before the parent builds its views,
 * keeping scans out of screenshots.
 */
package com.garlavio.door

import android.os.Bundle
import android.view.WindowManager
import com.journeyapps.barcodescanner.CaptureActivity

class EnrollmentScanActivity : CaptureActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    super.onCreate(savedInstanceState)
  }
}
