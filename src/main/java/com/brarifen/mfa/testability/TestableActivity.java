package com.brarifen.mfa.testability;

import android.app.Activity;

/**
 * Base class of the app's framework activities (android.app.Activity, not AppCompat), so that
 * helpers such as Utilities can accept any of them. It adds nothing to Activity yet.
 */
public class TestableActivity extends Activity {
}
