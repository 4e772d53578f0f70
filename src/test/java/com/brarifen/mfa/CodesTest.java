/*
 * Tests one-time codes in two ways: directly, through the OtpSource that TestSupport.codesAt
 * builds for a fixed time, and on the main screen. On the main screen, TOTP rows show a code with
 * a countdown, and HOTP rows show a placeholder with a next button. The direct checks compare
 * codes with reference vectors for each hash, digit count and interval. The screen checks either
 * poll real time until a step changes or advance the paused main looper to test the HOTP button's
 * 5 s block and 2 min clearing. The screen tests rely on rows appearing in the order their
 * accounts were saved.
 */
package com.brarifen.mfa;

import static com.brarifen.mfa.data.AccountDb.OtpType.HOTP;
import static com.brarifen.mfa.data.AccountDb.OtpType.TOTP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brarifen.mfa.util.OtpSource;
import com.brarifen.mfa.util.OtpSourceException;
import com.brarifen.mfa.view.CountdownIndicator;
import com.brarifen.mfa.view.activity.AuthenticatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

/** The codes of the main screen, their countdown and the HOTP next button. */
@RunWith(RobolectricTestRunner.class)
public class CodesTest {
    /** The RFC seeds "1234567890..." of 20, 32 and 64 ASCII bytes, in Base32. */
    private static final String SEED20 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
    private static final String SEED32 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZA====";
    private static final String SEED64 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"
            + "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNA=";

    /** The app's code source over the app's AccountDb, at a fixed time. */
    private static OtpSource at(long millis) {
        // Fixing the time lets the TOTP vectors be checked at exact instants without waiting on
        // the clock.
        return TestSupport.codesAt(millis);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The part of the time step the row's countdown indicator shows as remaining. */
    private static double phase(View row) {
        // Reads the indicator's private mPhase by reflection; if the field is renamed or removed,
        // the test fails with an AssertionError that wraps the cause.
        try {
            Field field = CountdownIndicator.class.getDeclaredField("mPhase");
            field.setAccessible(true);
            return field.getDouble(row.findViewById(R.id.countdown_icon));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void rfcVectors() throws Exception {
        TestSupport.reset();
        // RFC 4226 appendix D. The stored counter is incremented before each code, so -1 gives 0.
        TestSupport.saveAccount("hotp", SEED20, HOTP, -1, "SHA1", 6, 30, null);
        String[] hotp = {"755224", "287082", "359152", "969429", "338314", "254676", "287922",
                "162583", "399871", "520489"};
        for (int counter = 0; counter < hotp.length; counter++) {
            // Each getNextCode call advances the stored counter, so after the call for index n the
            // store holds n; the loop checks both the code and the stored counter.
            assertEquals("counter " + counter, hotp[counter], at(0).getNextCode("hotp", null));
            assertEquals(counter, TestSupport.db().getCounter("hotp").intValue());
        }

        // RFC 6238 appendix B: 8 digits, 30 s steps.
        String[] algorithms = {"SHA1", "SHA256", "SHA512"};
        String[] seeds = {SEED20, SEED32, SEED64};
        for (int i = 0; i < 3; i++) {
            // Each account is named after its algorithm, so the same array serves for both saving
            // and lookup; 8 digits and 30 s match the table below.
            TestSupport.saveAccount(algorithms[i], seeds[i], TOTP, 0, algorithms[i], 8, 30, null);
        }
        // Seconds are multiplied by 1000 below because the source takes milliseconds; 20000000000
        // s is beyond the int range, so that vector fails if time is held in 32 bits anywhere
        // before the step is computed.
        long[] seconds = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
        // Rows follow seconds and columns follow algorithms, so totp[t][i] is the expected code of
        // algorithms[i] at seconds[t].
        String[][] totp = {
                {"94287082", "46119246", "90693936"},
                {"07081804", "68084774", "25091201"},
                {"14050471", "67062674", "99943326"},
                {"89005924", "91819424", "93441116"},
                {"69279037", "90698825", "38618901"},
                {"65353130", "77737706", "47863826"}};
        for (int t = 0; t < seconds.length; t++) {
            for (int i = 0; i < 3; i++) {
                assertEquals(algorithms[i] + " at " + seconds[t], totp[t][i],
                        at(seconds[t] * 1000).getNextCode(algorithms[i], null));
            }
        }

        // The account's own interval and digits: 59 s is step 0 of 60 s steps, the HOTP code of 0.
        // Base32 is read in either case, with spaces between the groups.
        TestSupport.saveAccount("minute", "gezd gnbv gy3t qojq gezd gnbv gy3t qojq", TOTP, 0, "SHA1", 6, 60, null);
        assertEquals("755224", at(59_000).getNextCode("minute", null));

        // A secret that is not Base32 gives no code.
        TestSupport.saveAccount("bad", "GEZDGNBV1", TOTP, 0, "SHA1", 6, 30, null);
        // The catch is the passing path; reaching fail means a code was produced from the bad
        // secret.
        try {
            at(0).getNextCode("bad", null);
            fail("code for a secret that is not Base32");
        } catch (OtpSourceException expected) {
        }
    }

    @Test
    public void listShowsCodesWithCountdownAndRefreshesThemAtNewStep() throws Exception {
        TestSupport.reset();
        TestSupport.appLockOff();
        // Saved in this order, so row indexes 0, 1 and 2 below are the SHA256, HOTP and fast
        // accounts.
        TestSupport.saveAccount("sha256", SEED32, TOTP, 0, "SHA256", 8, 30, null);
        TestSupport.saveAccount("counter", SEED20, HOTP, 0);
        // A server account's period sets the countdown's step: 1 s here, so new steps come soon.
        TestSupport.saveAccount("fast", SEED64, TOTP, 0, "SHA512", 8, 1,
                "otpauth://totp/fast?url_sec_request=http://127.0.0.1:9/x&period=1");
        // Taken before the activity is built: the shown code was computed between this time and
        // the check, so accepting the code for either end tolerates a step boundary crossed in
        // between.
        long before = System.currentTimeMillis();
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        View totpRow = TestSupport.row(activity, 0);
        String pin = text(totpRow, R.id.pin_value);
        assertTrue(pin, pin.equals(at(before).getNextCode("sha256", null))
                || pin.equals(at(System.currentTimeMillis()).getNextCode("sha256", null)));
        assertEquals(View.VISIBLE, totpRow.findViewById(R.id.countdown_icon).getVisibility());
        assertEquals(View.GONE, totpRow.findViewById(R.id.next_otp).getVisibility());
        View hotpRow = TestSupport.row(activity, 1);
        assertEquals("counter", text(hotpRow, R.id.displayName));
        // An HOTP row shows the placeholder string, not a code, until its next button is pressed.
        assertEquals(activity.getString(R.string.empty_pin), text(hotpRow, R.id.pin_value));
        assertEquals(View.GONE, hotpRow.findViewById(R.id.countdown_icon).getVisibility());
        assertEquals(View.VISIBLE, hotpRow.findViewById(R.id.next_otp).getVisibility());

        // The countdown moves, and a new time step shows the new code.
        String fastPin = text(TestSupport.row(activity, 2), R.id.pin_value);
        double fastPhase = phase(TestSupport.row(activity, 2));
        // window holds the last two poll times. When the poll ends, the code changed between
        // window[0] and window[1], so the new code is checked against window[0] or the current
        // time.
        long[] window = {0, System.currentTimeMillis()};
        boolean[] moved = {false};
        // Polls every 100 ms; moved is latched with |=, so a phase change seen on any poll still
        // counts after the phase wraps back.
        TestSupport.poll("a new time step", 100, () -> {
            window[0] = window[1];
            window[1] = System.currentTimeMillis();
            moved[0] |= phase(TestSupport.row(activity, 2)) != fastPhase;
            return moved[0] && !fastPin.equals(text(TestSupport.row(activity, 2), R.id.pin_value));
        });
        String newPin = text(TestSupport.row(activity, 2), R.id.pin_value);
        assertTrue(newPin, newPin.equals(at(window[0]).getNextCode("fast", null))
                || newPin.equals(at(System.currentTimeMillis()).getNextCode("fast", null)));
        // A delta of 0.0 requires identical phases in rows with 30 s and 1 s intervals, so the
        // countdown step is shared across rows rather than held per account.
        assertEquals(phase(TestSupport.row(activity, 2)), phase(TestSupport.row(activity, 0)), 0.0);
    }

    @Test
    public void serverAccountWithoutPeriodKeepsThe30sStep() throws Exception {
        TestSupport.reset();
        TestSupport.appLockOff();
        // The URI carries url_sec_request but no period, so the countdown keeps its 30 s step and
        // the shown code must be current for a 30 s account.
        TestSupport.saveAccount("server", SEED20, TOTP, 0, "SHA1", 6, 30, "otpauth://totp/server?url_sec_request=http://127.0.0.1:9/x");
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        assertTrue(TestSupport.isRecentCode("server", text(TestSupport.row(activity, 0), R.id.pin_value)));
    }

    @Test
    public void hotpNextButtonShowsNextCodeIsBlockedFor5sAndClearsAfter2min() {
        TestSupport.reset();
        TestSupport.appLockOff();
        TestSupport.saveAccount("counter", SEED20, HOTP, 0);
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();

        // The account was saved with counter 0, so the first click yields the code for counter 1,
        // the second HOTP vector, and stores 1.
        TestSupport.row(activity, 0).findViewById(R.id.next_otp).performClick();
        assertEquals("287082", text(TestSupport.row(activity, 0), R.id.pin_value));
        assertEquals(1, TestSupport.db().getCounter("counter").intValue());
        // The button is disabled right after the click and stays blocked until 5 s of main-looper
        // time have run.
        assertFalse(TestSupport.row(activity, 0).findViewById(R.id.next_otp).isEnabled());

        // Advancing the paused main looper runs the delayed re-enable task without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        View next = TestSupport.row(activity, 0).findViewById(R.id.next_otp);
        assertTrue(next.isEnabled());
        next.performClick();
        assertEquals("359152", text(TestSupport.row(activity, 0), R.id.pin_value));
        assertEquals(2, TestSupport.db().getCounter("counter").intValue());

        // Two minutes after the first code the newer one stays; two minutes after it, it clears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(115));
        assertEquals("359152", text(TestSupport.row(activity, 0), R.id.pin_value));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("", text(TestSupport.row(activity, 0), R.id.pin_value));
    }
}
