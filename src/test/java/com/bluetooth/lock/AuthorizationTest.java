/*
 * Drives the app's credential screens under Robolectric against a simulated cloud, QR scanner and
 * programmer, and checks what each flow stores. Every test starts a fresh phone and Bluetooth
 * service in setUp and releases them in tearDown. A test opens a screen with open, or follows the
 * app's own startActivityForResult calls with next. It then waits on dialogs with shows or answer,
 * which let phone time pass until the expected text appears. Results go back up the screen chain
 * with back, innermost child first, the same order the real back stack would deliver them.
 */
package com.bluetooth.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bluetooth.btcardsdk.bluetoothutils.BleUtil;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothLeService;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.btcardsdk.bluetoothutils.TestPhone;
import com.bluetooth.lock_vanderbilt.R;
import com.google.zxing.activity.CaptureActivity;

import app.config.AppConfig;
import app.prefs.PrefKeys;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stub.Cloud;
import stub.Peripheral;
import stub.Programmer;

/** Getting and giving back the credential: cloud activation code, remote QR answer, local programmer. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest {
    /**
     * Two five-byte values passed unchanged with every code registered or answer issued, so all
     * tests use the same pair.
     */
    private static final byte[] FROM = {20, 1, 1, 0, 0}, TO = {99, 12, 31, 0, 0};
    private BluetoothLeService service;
    private Cloud cloud;

    @Before
    public void setUp() throws Exception {
        // The phone must be started before its service is fetched and its Bluetooth initialised.
        // The cloud is built with the same TestPhone.KEY so that what it registers or issues
        // matches this phone.
        TestPhone.start();
        service = TestPhone.service();
        service.initBluetooth();
        cloud = Cloud.start(TestPhone.KEY);
    }

    @After
    public void tearDown() {
        // The GATT receiver is unregistered before the service is released, so no broadcast
        // reaches a stopped service between tests.
        BluetoothCardManager.getInstance().unregisterGattReceiver(service);
        service.stopAndRelease();
    }

    private static <T extends Activity> T open(Class<T> screen) {
        // setup() runs the activity through create, start and resume, so its views and click
        // handlers are live when returned.
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Opens the screen that from started next for a result, checking its request code. */
    private static <T extends Activity> T next(Activity from, Class<T> screen, int request) {
        // Taking the next started-for-result intent consumes it, so a later call sees the
        // following start. The component class and request code are checked before the screen is
        // built.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(request, started.requestCode);
        // The screen is built from the started intent itself, so any extras the parent attached
        // reach it.
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    /** Hands a finished child's result back to its parent. */
    private static void back(Activity parent, Activity child) {
        // Robolectric matches this request intent against the one the parent started, so only the
        // child's class has to agree. The child's own result code and intent are then delivered to
        // the parent's onActivityResult.
        shadowOf(parent).receiveResult(new Intent(parent, child.getClass()), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    private static View popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Returns null both when no popup was ever shown and when the latest one has been
        // dismissed, so callers can poll it.
        return p != null && p.isShowing() ? p.getContentView() : null;
    }

    /** Waits (phone time passing) for a dialog showing text. */
    private static boolean shows(String text) {
        // The popup is fetched again on every check, because a new dialog can replace the previous
        // one while waiting. Any popup without a text_content view counts as not yet showing.
        return Peripheral.run(20000, () -> popup() != null && popup().findViewById(R.id.text_content) != null
                && text.equals(((TextView) popup().findViewById(R.id.text_content)).getText().toString()));
    }

    /** Waits for a dialog showing the string text, and presses its button. */
    private static void answer(int text) {
        // The expected string is also the assertion message, so a timeout names the dialog that
        // never came.
        assertTrue(RuntimeEnvironment.getApplication().getString(text), shows(RuntimeEnvironment.getApplication().getString(text)));
        // Dialogs use one of two layouts: one with an OK button, one with a submit button.
        // Whichever exists is pressed.
        View button = popup().findViewById(R.id.text_ok);
        (button != null ? button : popup().findViewById(R.id.text_submit)).performClick();
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** Activates the phone with a new code through the activation screen. */
    private void activate(String code) {
        // The code must be known to the cloud before the screen sends it, or the server answers
        // with its error instead of init_success.
        cloud.register(code, TestPhone.info(), FROM, TO);
        ActivationCodeActivity screen = open(ActivationCodeActivity.class);
        type(screen, R.id.edt_auth_activation_code, code);
        screen.findViewById(R.id.btn_auth_cloud).performClick();
        answer(R.string.init_success);
    }

    @Test
    public void aKnownActivationCodeFromTheMainScreenStoresTheCloudCredential() {
        cloud.register("A-1001", TestPhone.info(), FROM, TO);
        ActivityController<BluetoothMainActivity> main = Robolectric.buildActivity(BluetoothMainActivity.class).setup();
        // With a condition that is never true, this only lets 300 ms of phone time pass, so the
        // main screen's service can connect before its status is read.
        Peripheral.run(300, () -> false);
        TextView state = main.get().findViewById(R.id.text_dsc1);
        assertEquals(main.get().getString(R.string.un_init), state.getText().toString());
        main.get().findViewById(R.id.user_righticon).performClick();
        // Request codes trace the path: settings opens with 2, the init menu with 1000 and the
        // activation screen with 1005.
        SetActivity settings = next(main.get(), SetActivity.class, 2);
        settings.findViewById(R.id.liner_init_menu).performClick();
        InitMenuActivity menu = next(settings, InitMenuActivity.class, 1000);
        menu.findViewById(R.id.tv_auth_activation).performClick();
        ActivationCodeActivity screen = next(menu, ActivationCodeActivity.class, 1005);
        type(screen, R.id.edt_auth_activation_code, "A-1001");
        screen.findViewById(R.id.btn_auth_cloud).performClick();
        answer(R.string.init_success);
        // Results go back innermost first, so each parent reacts to its child before passing its
        // own result up.
        back(menu, screen);
        back(settings, menu);
        back(main.get(), settings);
        assertTrue(settings.isFinishing());
        // After the activation result reaches the main screen, the un_init prompt in the status
        // line is cleared.
        assertEquals("", state.getText().toString());
        main.pause().stop().destroy();
        assertTrue(service.isServiceReady());
        // Auth type "1" marks a cloud credential. The stored cloud key must equal the phone's
        // activate code, and the code typed is kept as well.
        assertEquals("1", AppConfig.getAuthType());
        assertEquals(BleUtil.getActivateCode(), Prefs.getString2(PrefKeys.cloudBtanKey));
        assertEquals("A-1001", Prefs.getString2(PrefKeys.cloudActivationCodeKey));
    }

    @Test
    public void anEmptyCodeIsNotSent() {
        // With nothing typed, the empty-code tip dialog appears. No cloud registration exists, so
        // nothing could have been accepted.
        open(ActivationCodeActivity.class).findViewById(R.id.btn_auth_cloud).performClick();
        answer(R.string.auth_activation_code_empty_tip);
    }

    @Test
    public void aWrongCodeShowsTheServersMessage() {
        ActivationCodeActivity screen = open(ActivationCodeActivity.class);
        type(screen, R.id.edt_auth_activation_code, "NO-SUCH-CODE");
        screen.findViewById(R.id.btn_auth_cloud).performClick();
        // The server's own error text is shown verbatim, and no key list gets stored.
        assertTrue(shows("Unknown activation code"));
        assertNull(BleUtil.getStoredKeyList());
    }

    @Test
    public void deactivationGivesTheCredentialBack() {
        activate("A-1002");
        ActivationCanclActivity screen = open(ActivationCanclActivity.class);
        screen.findViewById(R.id.btn_init).performClick();
        answer(R.string.uninit_success);
        // Result code 1 tells the opener that deactivation succeeded. Both the key list and the
        // stored cloud key are cleared.
        assertEquals(1, shadowOf(screen).getResultCode());
        assertNull(BleUtil.getStoredKeyList());
        assertEquals("", Prefs.getString2(PrefKeys.cloudBtanKey));

        // the cloud has revoked it too: a second deactivation is refused with its message
        TestPhone.activate();
        screen = open(ActivationCanclActivity.class);
        screen.findViewById(R.id.btn_init).performClick();
        assertTrue(shows("Unknown deactivation code"));
    }

    @Test
    public void aRevokedCredentialIsWipedByTheCredentialCheck() {
        activate("A-1003");
        // While the cloud still knows the credential, a check leaves the stored keys in place
        // after 500 ms.
        BluetoothAplication.getInstance().checkCredential();
        Peripheral.run(500, () -> false);
        assertNotNull(BleUtil.getStoredKeyList());

        cloud.revoke(BleUtil.getActivateCode());
        BluetoothAplication.getInstance().checkCredential();
        // Once revoked, the next check wipes the keys within 5 s, clears the cloud key, and within
        // 1 s more the service stops being ready.
        assertTrue(Peripheral.run(5000, () -> BleUtil.getStoredKeyList() == null));
        assertEquals("", Prefs.getString2(PrefKeys.cloudBtanKey));
        assertTrue(Peripheral.run(1000, () -> !service.isServiceReady()));
    }

    /** Scans text on the remote authorization screen, through the scanner stand-in. */
    private static RemoteAuthActivity scan(String text) {
        // Camera permission is granted first, so tapping scan opens the scanner (request 2001)
        // rather than a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RemoteAuthActivity remote = open(RemoteAuthActivity.class);
        remote.findViewById(R.id.liner_qrcode_scan).performClick();
        CaptureActivity scanner = next(remote, CaptureActivity.class, 2001);
        // The text is typed into the scanner's own field and confirmed, which sets the result
        // handed back to the remote screen.
        type(scanner, CaptureActivity.FIELD, text);
        scanner.findViewById(CaptureActivity.OK).performClick();
        back(remote, scanner);
        return remote;
    }

    @Test
    public void aScannedAuthorizationAnswerStoresTheCredential() {
        // cloud.issue builds the answer text for this phone's activate code. Scanning it stores a
        // credential whose auth type is "0", unlike the "1" of the cloud activation above.
        RemoteAuthActivity remote = scan(cloud.issue(BleUtil.getActivateCode(), TestPhone.info(), FROM, TO));
        answer(R.string.init_success);
        assertEquals(1, shadowOf(remote).getResultCode());
        assertTrue(service.isServiceReady());
        assertEquals("0", AppConfig.getAuthType());
    }

    @Test
    public void aScannedRequestCodeWithABadChecksumAsksForARescan() {
        RemoteAuthActivity remote = scan("BTAN#4711#FF");
        // The rescan status is read only after 100 ms of phone time, letting the scanned result be
        // processed first.
        Peripheral.run(100, () -> false);
        assertEquals(remote.getString(R.string.remote_rescan),
                ((TextView) remote.findViewById(R.id.qrcode_status)).getText().toString());
    }

    @Test
    public void theMailedRequestIsShownAsSent() {
        RemoteAuthActivity remote = open(RemoteAuthActivity.class);
        remote.findViewById(R.id.liner_phone_code_submit).performClick();
        RemoteAuthEmailActivity mail = next(remote, RemoteAuthEmailActivity.class, 2002);
        // The mail screen (request 2002) shows the phone's activate code as the request content.
        assertEquals(BleUtil.getActivateCode(), ((TextView) mail.findViewById(R.id.sms_content)).getText().toString());
        type(mail, R.id.sms_telNo, "admin@example.com");
        mail.findViewById(R.id.sms_btn).performClick();
        // Sending goes through an ACTION_CHOOSER intent. After the mail screen's result returns,
        // the remote screen marks the request as sent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(mail).getNextStartedActivity().getAction());
        back(remote, mail);
        assertEquals(remote.getString(R.string.remote_request_sended),
                ((TextView) remote.findViewById(R.id.remote_submit_status)).getText().toString());
    }

    @Test
    public void theDeactivationCodeIsMailedAndTheCredentialGivenBack() {
        TestPhone.activate();
        CancleRemoteActivity screen = open(CancleRemoteActivity.class);
        // With a credential stored, the remote deactivation screen shows a code starting with
        // BTDA#.
        assertTrue(((TextView) screen.findViewById(R.id.sms_content)).getText().toString().startsWith("BTDA#"));
        type(screen, R.id.sms_telNo, "admin@example.com");
        screen.findViewById(R.id.sms_btn).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());
        // Sending the mail alone gives result code 1 and wipes the stored keys; no answer from the
        // cloud is awaited.
        assertEquals(1, shadowOf(screen).getResultCode());
        assertNull(BleUtil.getStoredKeyList());
    }

    @Test
    public void theAuthorizationListOpensTheInitMenu() {
        AuthMangerActivity list = open(AuthMangerActivity.class);
        RecyclerView rows = list.findViewById(R.id.auth_manger_recyclerview);
        // The first row's count reads "12", and tapping the row opens the init menu with request
        // code 1000.
        assertEquals("12", ((TextView) rows.getChildAt(0).findViewById(R.id.auth_item_count)).getText().toString());
        rows.getChildAt(0).performClick();
        next(list, InitMenuActivity.class, 1000);
    }

    @Test
    public void theResultScreenShowsItsTextAndPicture() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4×4 PNG is encoded to bytes, because the result screen takes its picture as a
        // byte-array extra.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class).putExtra("result", "4711")
                .putExtra("width", 40).putExtra("height", 30).putExtra("barcode_bitmap", png.toByteArray());
        ResultActivity screen = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        assertEquals("4711", ((TextView) screen.findViewById(R.id.result_text)).getText().toString());
        ImageView image = screen.findViewById(R.id.result_image);
        // The image's layout width follows the width extra (40), and the bytes decode to a
        // drawable.
        assertEquals(40, image.getLayoutParams().width);
        assertNotNull(image.getDrawable());
    }

    @Test
    public void anEmptyCloudPasswordIsRefused() {
        // Confirming with no password shows the enter-password dialog.
        open(BasicAuthPasswordActivity.class).findViewById(R.id.btn_basic_auth_confirm).performClick();
        answer(R.string.auth_enter_basic_auth_password);
    }

    @Test
    public void theProgrammerGivesAndTakesBackTheCredentialFromTheInitMenu() {
        Programmer programmer = new Programmer(TestPhone.KEY, "C0:FF:EE:00:00:02", TestPhone.info());
        programmer.near();
        InitMenuActivity menu = open(InitMenuActivity.class);
        // Without a credential, the local cancel entry is hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.tv_auth_cancel_local).getVisibility());
        menu.findViewById(R.id.tv_auth_local).performClick();
        InitBTActivity init = next(menu, InitBTActivity.class, 1001);
        init.findViewById(R.id.btn_init).performClick();
        // Local init shows a prompt dialog first; only after it is pressed does the programmer
        // hand over a credential and init_success appear.
        answer(R.string.prompt_init_local);
        answer(R.string.init_success);
        back(menu, init);
        // Once the init result reaches the menu, the menu finishes itself. The programmer has
        // given exactly one credential.
        assertTrue(menu.isFinishing());
        assertTrue(service.isServiceReady());
        assertEquals(1, programmer.given);

        menu = open(InitMenuActivity.class);
        // With a credential stored, the local cancel entry shows. Cancelling (request 1002) needs
        // a confirmation before the programmer takes the credential back.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.tv_auth_cancel_local).getVisibility());
        menu.findViewById(R.id.tv_auth_cancel_local).performClick();
        CancleLocalActivity cancel = next(menu, CancleLocalActivity.class, 1002);
        cancel.findViewById(R.id.btn_init).performClick();
        answer(R.string.confirm_uninit);
        answer(R.string.uninit_success);
        assertEquals(1, programmer.taken);
        assertNull(BleUtil.getStoredKeyList());
        // Giving the credential back clears the keys and the service stops being ready.
        assertFalse(service.isServiceReady());
    }

    @Test
    public void aLocalInitWithACredentialStoredGivesItBackForTheProgrammersOne() {
        TestPhone.activate();
        byte[] info = TestPhone.info();
        info[3] = 9; // another EUC
        Programmer programmer = new Programmer(TestPhone.KEY, "C0:FF:EE:00:00:02", info);
        // The programmer offers a credential that differs only in info[3], while the phone already
        // holds one.
        programmer.near();
        open(InitBTActivity.class).findViewById(R.id.btn_init).performClick();
        // The init_already dialog is answered first. The old credential goes back to the
        // programmer, and the new one's value 9 becomes the service's card id.
        answer(R.string.init_already);
        answer(R.string.init_success);
        assertEquals(1, programmer.taken);
        assertEquals("9", service.getCardId());
    }
}
