package com.brarifen.mfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.brarifen.mfa.data.PreferencesManager;
import com.brarifen.mfa.view.activity.AppLockCreationActivity;
import com.brarifen.mfa.view.activity.AuthenticatorActivity;
import com.brarifen.mfa.view.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The settings screen, opened from the main screen's app info menu item. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Built on the same application as the activities, so values put here are what later-built
     * screens read.
     */
    private final PreferencesManager prefs = new PreferencesManager(RuntimeEnvironment.getApplication());

    private static SettingsActivity openFromMenu() {
        // setup() carries the activity through create and resume, so its options menu exists
        // before the click.
        AuthenticatorActivity main = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.app_info);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Checks the menu really targets SettingsActivity before that intent is used to build it.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static Intent click(SettingsActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Returns null when the click started nothing, so callers that read the result need a view
        // that opens an activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsShowInfoAndStoreSwitches() {
        // Needed first because static fields and stored keys otherwise carry over from earlier
        // tests.
        TestSupport.reset();
        SettingsActivity settings = openFromMenu();
        assertEquals("ProMFA v3.2.1", ((TextView) settings.findViewById(R.id.tv_version)).getText().toString());
        // The year is taken from the clock, so the expected text follows the current year.
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR) + " Example Software Ltd.",
                ((TextView) settings.findViewById(R.id.tv_copyright)).getText().toString());
        Intent page = click(settings, R.id.tv_version);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://app-site.example", page.getDataString());
        assertEquals("https://company.example", click(settings, R.id.tv_copyright).getDataString());
        // Stays hidden with defaults; the second test shows it needs both pinEnabled and
        // AppLockEnabled.
        assertEquals(View.GONE, settings.findViewById(R.id.ll_change_pin_settings).getVisibility());

        Switch appLock = settings.findViewById(R.id.switch_app_lock);
        Switch response = settings.findViewById(R.id.switch_notification_response);
        assertTrue(appLock.isChecked() && !response.isChecked());
        appLock.performClick();
        response.performClick();
        // Each default is the opposite of the expected value, so these pass only if the clicks
        // wrote the keys.
        assertFalse(prefs.getBoolean("AppLockEnabled", true));
        assertTrue(prefs.getBoolean("NotificationResponseEnabled", false));
    }

    @Test
    public void changePinRowAndMandatoryProtection() {
        TestSupport.reset();
        prefs.putBoolean("pinEnabled", true);
        prefs.putBoolean("AppLockEnabled", false);
        // pinEnabled alone is not enough while the app lock is off.
        assertEquals(View.GONE, openFromMenu().findViewById(R.id.ll_change_pin_settings).getVisibility());

        prefs.putBoolean("AppLockEnabled", true);
        // A new openFromMenu builds fresh activities, so the changed preference is read again.
        Intent change = click(openFromMenu(), R.id.ll_change_pin_settings);
        assertEquals(AppLockCreationActivity.class.getName(), change.getComponent().getClassName());
        assertTrue(change.getBooleanExtra("isChangeMode", false));

        // Mandatory protection fixes app lock on and notification response off (disabled switches).
        prefs.putBoolean("NotificationResponseEnabled", true);
        prefs.putBoolean("mandatory_app_protection", true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch appLock = settings.findViewById(R.id.switch_app_lock);
        Switch response = settings.findViewById(R.id.switch_notification_response);
        // The stored true value of NotificationResponseEnabled is overridden by the mandatory
        // flag.
        assertTrue(appLock.isChecked() && !appLock.isEnabled());
        assertFalse(response.isChecked() || response.isEnabled());
    }
}
