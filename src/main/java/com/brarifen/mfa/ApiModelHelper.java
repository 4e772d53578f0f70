/*
 * Static factories for platform objects that exist only on newer API levels. Each is annotated
 * with its minimum level, so callers must check Build.VERSION.SDK_INT first, as BrarifenService
 * does before it creates a notification channel.
 */
package com.brarifen.mfa;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

public final class ApiModelHelper {

    @RequiresApi(Build.VERSION_CODES.O)
    public static @NonNull android.app.NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new android.app.NotificationChannel(id, name, importance);
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    @NonNull
    public  static BiometricPrompt.Builder createBiometricPromptBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static void placeholder() {

    }

}
