/*
 * Checks the settings menu and its screens with the card service running. Rows must start the
 * right screens, switches must be saved and passed to the service, and the reader settings entry
 * is guarded by the credential's PIN. A credential is injected through the card manager as if
 * remote authorization had succeeded. Popups are reached through PopupHelper's static popup field,
 * and the language tests seed the stored language in Prefs before building the screen.
 */
package com.bluetooth.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.config.AppConfig;
import app.prefs.PrefKeys;
import com.base.customView.CustomPopupWindow;
import com.base.customView.ShSwitchView;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.btcardsdk.bluetoothutils.TestPhone;
import com.bluetooth.lock_vanderbilt.R;
import com.bluetooth.utils.PopupHelper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stub.CardScheme;
import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServiceTest {
    /**
     * Five-byte filler passed for the three unused byte fields of the credential info.
     */
    private static final byte[] NONE = {99, 0, 0, 0, 0};

    /** A credential of this phone whose PIN (id string) is 4321 and which allows reader settings. */
    private static void credentialWithPin() {
        // The id string "4321" is the PIN the gate compares against; the other arguments are fixed
        // test values.
        byte[] info = CardScheme.info(7, 1, "4321", 0, NONE, NONE, NONE, new byte[]{1, 2, 3, 4}, 0);
        // The token is bound to the test phone's key and to a hash of the simulated ANDROID_ID, so
        // it counts as this phone's credential.
        BluetoothCardManager.getInstance().onRemoteAuthSuccess(Collections.singletonList(
                CardScheme.storedToken(TestPhone.KEY, CardScheme.deviceHash(Host.ANDROID_ID.getBytes()), info)));
    }

    private static SetActivity settings() {
        return Robolectric.buildActivity(SetActivity.class).setup().get();
    }

    private static String started(Activity activity) {
        // Fails with a NullPointerException if the activity started nothing, so callers use it
        // only when a start is expected.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Types text into the open PIN popup and confirms it. */
    private static void enterPin(String pin) {
        // PopupHelper keeps its current popup in a static field; reflection reaches the PIN field
        // and the OK button inside it.
        View popup = ((CustomPopupWindow) ReflectionHelpers.getStaticField(PopupHelper.class, "popup")).getPopupView();
        ((EditText) popup.findViewById(R.id.edit_psd)).setText(pin);
        popup.findViewById(R.id.text_ok).performClick();
    }

    @Test
    public void eachSettingsScreenOpensFromItsRow() {
        // The credential is injected before the menu is built, so every row, the reader settings
        // row included, can be tapped.
        credentialWithPin();
        // The rows and the screens are paired by index, so both lists must keep the same order.
        rowsOpen(settings(), new int[]{R.id.liner_setLanguage, R.id.liner_init_menu, R.id.liner_advance,
                R.id.liner_about, R.id.liner_setRdname}, SetLanguageActivity.class, InitMenuActivity.class,
                AdvanceSettingActivity.class, AboutActivity.class, SetReadNameListActivity.class);
    }

    @Test
    public void theSwitchesAreKeptAndHandedToTheService() {
        SetActivity menu = settings();
        // The background view is off, so the notify switch is refused and the stored value stays
        // false.
        menu.findViewById(R.id.switch_activate_notify).performClick();   // refused while not in background
        assertFalse(Prefs.getBoolean2(PrefKeys.notifyKey, false));
        // Turning on the background view first is what allows the notify switch to switch on.
        menu.findViewById(R.id.switch_backview).performClick();
        menu.findViewById(R.id.switch_activate_notify).performClick();
        menu.findViewById(R.id.switch_power_save).performClick();
        // The power-save switch enables the service's connector at once; the test reads its
        // private "enabled" field.
        assertTrue(ReflectionHelpers.getField(ReflectionHelpers.getField(service, "connector"), "enabled"));

        // A new menu reads the switches from Prefs, so all three still show on.
        SetActivity again = settings();
        for (int id : new int[]{R.id.switch_backview, R.id.switch_activate_notify, R.id.switch_power_save}) {
            assertTrue(((ShSwitchView) again.findViewById(id)).isOn());
        }
    }

    @Test
    public void readerSettingsOpenOnlyWithTheCredentialsPin() {
        credentialWithPin();
        SetActivity menu = settings();
        // The reader settings row is visible once a credential exists.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.liner_reader_setting).getVisibility());
        menu.findViewById(R.id.liner_reader_setting).performClick();
        // A wrong PIN starts nothing, and the row can be tapped again.
        enterPin("1234");
        assertNull(shadowOf(menu).getNextStartedActivity());

        menu.findViewById(R.id.liner_reader_setting).performClick();
        // The credential's PIN "4321" opens the reader settings.
        enterPin("4321");
        assertEquals(ReaderSettingActivity.class.getName(), started(menu));
    }

    @Test
    public void withoutACredentialTheGateLeadsToAuthorization() {
        SetActivity menu = settings();
        menu.findViewById(R.id.liner_reader_setting).performClick();
        // The notice is shown from a posted task, so the main looper is run before the popup is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        View notice = ((CustomPopupWindow) ReflectionHelpers.getStaticField(PopupHelper.class, "popup")).getPopupView();
        assertEquals(menu.getString(R.string.prompt_init), ((TextView) notice.findViewById(R.id.text_content)).getText().toString());
        // Confirming the notice leads to authorization in the init menu.
        notice.findViewById(R.id.text_ok).performClick();
        assertEquals(InitMenuActivity.class.getName(), started(menu));
    }

    @Test
    public void settingsWithoutTheServiceCloseAndLetGoOfTheScreenEvents() {
        // Clearing the application's service reference reproduces a menu that opens before the
        // main screen's binding arrives.
        BluetoothAplication.getInstance().setBluetoothService(null);   // the main screen's binding has not come yet
        ActivityController<SetActivity> menu = Robolectric.buildActivity(SetActivity.class).setup();
        menu.pause().stop().destroy();
        // After destroy, no receiver may remain registered for screen-off, so the menu unregisters
        // even when it had no service.
        assertTrue(shadowOf(menu.get().getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
    }

    @Test
    public void theStoredLanguageIsTickedAndShown() {
        // chinaCountry is stored as the language, so the screen must tick Simplified Chinese.
        Prefs.putString(AppConfig.languageKey, AppConfig.chinaCountry);   // what the Application stores for Chinese
        SetLanguageActivity screen = Robolectric.buildActivity(SetLanguageActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.image_simplified_chinese).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.image_English).getVisibility());
        // The title comes from the Chinese resources, so the stored language also switched the
        // screen's locale.
        assertEquals("语言", ((TextView) screen.findViewById(R.id.title_bar_text)).getText().toString());
    }

    @Test
    public void choosingALanguageStoresItAndRestartsOnTheMainScreenInIt() {
        Prefs.putString(AppConfig.languageKey, AppConfig.englishLanguage);
        SetLanguageActivity screen = Robolectric.buildActivity(SetLanguageActivity.class).setup().get();
        // Tapping Deutsch stores "de", finishes this screen and restarts on the main screen.
        screen.findViewById(R.id.liner_deutsch).performClick();
        assertEquals("de", Prefs.getString2(AppConfig.languageKey));
        assertTrue(screen.isFinishing());
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(BluetoothMainActivity.class.getName(), restart.getComponent().getClassName());
        // The main screen is built from the restart intent, and its title must come from the
        // German resources.
        BluetoothMainActivity main = Robolectric.buildActivity(BluetoothMainActivity.class, restart).setup().get();
        assertEquals("Tür öffnen", ((TextView) main.findViewById(R.id.title_bar_text)).getText().toString());
    }
}
