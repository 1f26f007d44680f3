package com.prinonia.kiosk

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.prinonia.kiosk.state.KioskViewModel
import com.prinonia.kiosk.ui.screens.LicenseSetupScreen
import com.prinonia.kiosk.ui.theme.KioskTheme

/**
 * The launcher and home activity: activation while no license key is stored, else the kiosk.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: KioskViewModel by viewModels()

    /** The card reader needs Bluetooth and location; the answer decides whether the kiosk connects one. */
    private val readerPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { answers ->
            viewModel.onReaderPermissionsResolved(answers.values.all { it })
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readerPermissions.launch(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                )
            } else {
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        )
        setContent {
            KioskTheme(viewModel) {
                // Null until the stored key is loaded.
                val key = viewModel.licenseKey ?: return@KioskTheme
                if (key.isBlank()) LicenseSetupScreen(viewModel) else KioskApp(viewModel, viewModel.readerPermissionsGranted)
            }
        }
    }
}
