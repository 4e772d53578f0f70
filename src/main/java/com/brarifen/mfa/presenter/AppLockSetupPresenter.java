package com.brarifen.mfa.presenter;

/**
 * Presenter for the app lock setup feature in MVP architecture.
 * 
 * Handles user interactions from the View and coordinates with the Model
 * to manage app security features and navigation.
 */
public class AppLockSetupPresenter implements AppLockSetupContract.Presenter {
    
    private final AppLockSetupContract.View view;
    private final AppLockSetupContract.Model model;
    
    public AppLockSetupPresenter(AppLockSetupContract.View view, AppLockSetupContract.Model model) {
        this.view = view;
        this.model = model;
    }
    
    @Override
    public void checkAppLockStatus() {
        // When not secured nothing happens, and the screen stays open so the user can choose a
        // setup option.
        if (model.isAppSecured()) {
            view.closeScreen();
        }
    }
    
    @Override
    public void onAppLockSetupButtonClicked() {
        view.navigateToAppPinSetup();
    }
    
    @Override
    public void onDevicePinSetupButtonClicked() {
        view.navigateToDevicePinSettings();
    }
    
    @Override
    public void onDisableAppLockButtonClicked() {
        // On failure the screen stays open and no error is shown.
        if (model.disableAppLock()) {
            view.closeScreen();
        }
    }
}
