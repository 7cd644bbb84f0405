/*
 * Robolectric tests that drive MainActivity against a local ApiServer, checking both what the
 * activity's label shows and what reached the server. Each test gets a fresh server from startApi
 * and publishes its URL in the api.host system property before start() builds the activity. A test
 * then clicks buttons and uses await to run the main looper until the label holds the expected
 * text. Afterwards the server's devices map shows which GUIDs were registered and which scanned
 * codes were stored under each.
 */
package com.example.appmtimbratore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppHost.await;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.zxing.client.android.Intents;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String GROUP = "Reparto A";
    /**
     * Created anew for every test, so devices only ever holds what the current test caused.
     */
    private ApiServer api;

    @Before
    public void startApi() throws Exception {
        api = new ApiServer(GROUP);
        // The URL ends in /api/v1/, and every test sets this property before start();
        // wrongPathShowsHttpStatus overwrites it with a bad path first.
        System.setProperty("api.host", api.url());
    }

    @After
    public void stopApi() {
        // In unreachableServerShowsFailure the server has already been stopped by the time this
        // runs.
        api.stop();
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Clicks ScanButton and hands the scanner's result back to the app. */
    private void scan(MainActivity app, int resultCode, Intent data) {
        app.findViewById(R.id.ScanButton).performClick();
        // The click must come first: it starts the scanner for a result, and receiveResult hands
        // that same intent back with the given code and data, as if the scanner had finished.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, resultCode, data);
    }

    @Test
    public void startAsksForCameraAndRegistersNewDevice() throws Exception {
        MainActivity app = start();
        // The first permission the activity requests must be the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        // The group name only reaches the label from the device reply, so this await waits for
        // registration to finish.
        assertEquals(GROUP, await(app, GROUP::equals));
        // Exactly one device is registered, under the GUID the activity now reads.
        assertEquals(List.of(app.ndReadGuid()), List.copyOf(api.devices.keySet()));
    }

    @Test
    public void loginKeepsGuid() throws Exception {
        MainActivity app = start();
        await(app, GROUP::equals);
        String guid = app.ndReadGuid();
        int threads = Thread.activeCount();
        app.findViewById(R.id.ndReadGuid).performClick();
        app.findViewById(R.id.ndLogin).performClick();
        assertEquals(GROUP, await(app, GROUP::equals));
        assertTrue("Volley threads stay", Thread.activeCount() < threads + 5);
        assertEquals(guid, app.ndReadGuid());
        // The same GUID sent again is recognised by the server, so no second entry is added.
        assertEquals(1, api.devices.size());
    }

    @Test
    public void readGuidAndNewGuidRegisterSecondDevice() throws Exception {
        MainActivity app = start();
        await(app, GROUP::equals);
        String first = app.ndReadGuid();
        app.findViewById(R.id.ndReadGuid).performClick();
        // Reading the GUID writes it to the label, so this await returns as soon as the label
        // shows the first GUID.
        assertEquals(first, await(app, first::equals));
        app.findViewById(R.id.ndWriteGuid).performClick();
        // Pressing ndWriteGuid and then ndLogin sends a different GUID, which the server stores as
        // a second device.
        app.findViewById(R.id.ndLogin).performClick();
        assertEquals(GROUP, await(app, GROUP::equals));
        assertTrue(!first.equals(app.ndReadGuid()) && api.devices.containsKey(app.ndReadGuid()));
        assertEquals(2, api.devices.size());
    }

    @Test
    public void scanOpensPortraitScannerWithItsSettings() {
        MainActivity app = start();
        app.findViewById(R.id.ScanButton).performClick();
        Intent scanner = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivityPortrait.class.getName(), scanner.getComponent().getClassName());
        assertEquals("Scansionare il qr-code", scanner.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
        assertEquals(1, scanner.getIntExtra(Intents.Scan.CAMERA_ID, -1));
        assertTrue(scanner.getBooleanExtra(Intents.Scan.BEEP_ENABLED, false));
        assertTrue(scanner.getBooleanExtra(Intents.Scan.ORIENTATION_LOCKED, false));
        // The capture activity is built from the same intent, to check that its layout contains
        // the zxing barcode view.
        Activity capture = Robolectric.buildActivity(CaptureActivityPortrait.class, scanner).setup().get();
        assertNotNull(capture.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner));
    }

    @Test
    public void punchIsKeptThenGroupReturns() throws Exception {
        MainActivity app = start();
        await(app, GROUP::equals);
        scan(app, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "INGRESSO-7"));
        // The label shows the server's message, which is "Timbratura " + "INGRESSO-7" + "
        // registrata".
        assertEquals("Timbratura INGRESSO-7 registrata", await(app, label -> label.startsWith("Timbratura")));
        assertEquals(List.of("INGRESSO-7"), api.devices.get(app.ndReadGuid()));
        // After the punch message, the label goes back to the group name.
        assertEquals(GROUP, await(app, GROUP::equals));
    }

    @Test
    public void cancelledScanSendsNothing() throws Exception {
        MainActivity app = start();
        await(app, GROUP::equals);
        scan(app, Activity.RESULT_CANCELED, null);
        // A cancelled result puts "Cancelled" on the label, and no code reaches the server.
        assertEquals("Cancelled", await(app, "Cancelled"::equals));
        assertTrue(api.devices.get(app.ndReadGuid()).isEmpty());
    }

    @Test
    public void punchOfUnregisteredDeviceIsRefused() throws Exception {
        MainActivity app = start();
        await(app, GROUP::equals);
        // No login follows, so the scan sends a GUID the server has never registered.
        app.findViewById(R.id.ndWriteGuid).performClick();
        scan(app, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "INGRESSO-7"));
        assertEquals("Error: Dispositivo non registrato", await(app, label -> label.startsWith("Error")));
        // The only device, the one registered at start, has no punches.
        assertTrue(api.devices.values().iterator().next().isEmpty());
    }

    @Test
    public void wrongPathShowsHttpStatus() throws Exception {
        System.setProperty("api.host", api.url().replace("api/v1", "wrong"));
        assertEquals("Error: 404", await(start(), label -> label.startsWith("Error")));
    }

    @Test
    public void unreachableServerShowsFailure() throws Exception {
        // Stopping before start makes the first request fail to connect, and the label then shows
        // Volley's error class name.
        api.stop();
        String label = await(start(), text -> text.startsWith("Error"));
        assertTrue(label, label.startsWith("Error: com.android.volley.NoConnectionError"));
    }

    @Test
    public void focusHidesSystemBars() {
        MainActivity app = start();
        View decor = app.getWindow().getDecorView();
        // Clearing the flags first means the assertion can only pass if the focus handler sets
        // them.
        decor.setSystemUiVisibility(0);
        app.onWindowFocusChanged(true);
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // The mask checks only these three bits, so any other flags on the decor view do not
        // matter.
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
    }
}
