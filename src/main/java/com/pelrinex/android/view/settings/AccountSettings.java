package com.pelrinex.android.view.settings;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.R;
import com.pelrinex.print.api.PrintApiService;
import com.pelrinex.print.models.ProfileUpdate;
import com.pelrinex.print.models.User;
import com.pelrinex.print.oauth.OAuthManager;
import com.pelrinex.print.oauth.account.AccountType;
import com.pelrinex.print.oauth.account.AccountTypeStore;
import com.pelrinex.print.store.RealmStore;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.UiHelper;
import com.pelrinex.print.view.custom.DarkBackgroundProgressBar;
import com.pelrinex.print.view.custom.MaterialEditText;

import org.apache.commons.validator.routines.EmailValidator;

/**
 * Settings section for the signed-in account. The account type is read once here and decides which
 * form is bound: the full profile form for BREEZY, a password-only form for any other type.
 */
public class AccountSettings {

    private AccountType oauthProvider;

    private DarkBackgroundProgressBar progressBar;

    private BaseFragment fragment;
    private Context context;

    // SSO views
    private View sso_placeholder;
    private MaterialEditText ssoNewPassword;
    private MaterialEditText ssoConfirmPassword;
    private Button ssoSaveButton;

    // Account views
    private View accountParent;
    private MaterialEditText firstName;
    private MaterialEditText lastName;
    private MaterialEditText email;
    private MaterialEditText oldPassword;
    private MaterialEditText newPassword;
    private MaterialEditText confirmNewPassword;
    private Button saveButton;

    /**
     * Must run after the fragment's view exists, since initViews looks up every view through
     * fragment.getView().
     */
    public AccountSettings(BaseFragment fragment) {
        this.context = fragment.getActivity();
        this.fragment = fragment;
        this.oauthProvider = AccountTypeStore.loadAccountType();
        initViews();
    }

    public void refreshAccountFields() {

        // Only BREEZY accounts bind email, firstName and lastName. For other types these fields
        // stay null, so this guard keeps fillUserFields away from them.
        if (oauthProvider == AccountType.BREEZY) {
            fillUserFields();
        }
    }

    private void initViews() {

        progressBar = (DarkBackgroundProgressBar) fragment.getView().findViewById(R.id.loadingIndicator);

        if (oauthProvider == AccountType.BREEZY) {

            // Full account form for standard accounts
            initAccountForm();

        } else {

            // Init the SSO Password Change Views
            initSsoForm();
        }
    }

    /**
     * Pre-populate first name, last name and email fields with current user info
     */
     private void fillUserFields() {

        // Get the logged in user
        User user = RealmStore.getInstance().findFirst(User.class);
        // With no stored, managed user there is nothing to show, so the fields keep whatever text
        // they already have.
        if (user == null || !user.isManaged()) {
            return;
        }

        // Populate fields
        email.setText(user.getEmail());
        firstName.setText(user.getFirstName());
        lastName.setText(user.getLastName());
    }


    // Standard accounts
    private void initAccountForm() {

        // Make account views visible
        accountParent = fragment.getView().findViewById(R.id.fragment_settings_account_parent);
        accountParent.setVisibility(View.VISIBLE);

        // First Name
        firstName = (MaterialEditText) fragment.getView().findViewById(R.id.fragment_settings_account_first_name);

        // Last Name
        lastName = (MaterialEditText) fragment.getView().findViewById(R.id.fragment_settings_account_last_name);

        // Email
        email = (MaterialEditText) fragment.getView().findViewById(R.id.fragment_settings_account_email);

        // Old Password
        oldPassword = (MaterialEditText) fragment.getView().findViewById(R.id.fragment_settings_account_old_password);

        // New Password
        newPassword = (MaterialEditText) fragment.getView().findViewById(R.id.fragment_settings_account_new_password);

        // Confirm new Password
        confirmNewPassword = (MaterialEditText) fragment.getView().findViewById(R.id.fragment_settings_account_confirm_new_password);

        // Save Button
        saveButton = (Button) fragment.getView().findViewById(R.id.fragment_settings_account_save_changes_button);
        saveButton.setOnClickListener(view -> onSaveAccountClicked(view));
    }

    private void onSaveAccountClicked(View view) {

        saveAccountChanges();
    }

    // SSO accounts (federated)
    private void initSsoForm() {

        // Make SSO views visible
        sso_placeholder = fragment.getView().findViewById(R.id.fragment_settings_sso_account_parent);
        sso_placeholder.setVisibility(View.VISIBLE);

        // New Password
        ssoNewPassword = (MaterialEditText) fragment.getView().findViewById(R.id.fragment_settings_sso_account_new_password);

        // Confirm new Password
        ssoConfirmPassword = (MaterialEditText) fragment.getView().findViewById(R.id.fragment_settings_sso_account_confirm_new_password);

        // Save Button
        ssoSaveButton = (Button) fragment.getView().findViewById(R.id.fragment_settings_sso_account_save_changes_button);
        ssoSaveButton.setOnClickListener(view -> onSaveSsoClicked(view));
    }

    private void onSaveSsoClicked(View view) {

        saveSsoPassword();
    }

    private void setProgressVisible(boolean isVisible) {

        progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Creates and submits a user profile password update for SSO accounts.
     */
    private void saveSsoPassword() {

        // Get the current user
        RealmStore realmStore = RealmStore.getInstance();
        // The email sent with the new password comes from this stored user, not from an input
        // field. Without a managed user the click does nothing.
        User currentUser = realmStore.findFirst(User.class);
        if (currentUser == null || !currentUser.isManaged()) {
            return;
        }

        // Fetch Email from current user
        String userEmail = currentUser.getEmail();

        //Get All Entered Parameters
        String newPass = ssoNewPassword.getText().toString();
        String confirmPass = ssoConfirmPassword.getText().toString();

        // A true result means at least one field failed. Each check below returns before any
        // request is made.
        if (AppUtils.validateRequiredFields(this.context, ssoNewPassword, ssoConfirmPassword)) {
            // Fields are not valid, abort password change.
            return;
        }

        // New Passwords don't match
        if (!newPass.equals(confirmPass)) {
            ssoConfirmPassword.setError(context.getString(R.string.fragment_settings_error_password_match));
            return;
        }

        // Clear password errors
        ssoConfirmPassword.setError(null);

        // Create the update object
        ProfileUpdate profileUpdate = new ProfileUpdate.Builder()
                .setEmail(userEmail)
                .setNewPassword(newPass)
                .build();

        // Report update to UI and API
        submitUserUpdate(profileUpdate);
    }


    /**
     * Request a profile update and display any errors to the user.
     */
    private void saveAccountChanges() {

        //Get All Entered Parameters
        String firstNameText = firstName.getText().toString();
        String lastNameText = lastName.getText().toString();
        String emailText = email.getText().toString();
        String oldPwText = oldPassword.getText().toString();
        String newPwText = newPassword.getText().toString();
        String confirmPwText = confirmNewPassword.getText().toString();

        // Required fields are checked before the email format, so an empty email gets the
        // required-field error rather than the format error.
        if (AppUtils.validateRequiredFields(this.context, email, firstName, lastName)) {
            return;//fields are not valid.
        }

        // Email address
        if (!EmailValidator.getInstance().isValid(emailText)) {
            email.setError(context.getString(R.string.fragment_settings_error_email_not_valid));
            return;
        }

        // Clear email errors
        email.setError(null);

        // New password blank but old pw exists
        if (!AppUtils.isBlank(oldPwText) && AppUtils.isBlank(newPwText) && AppUtils.isBlank(confirmPwText)) {
            // An old password with both new fields blank is rejected on both fields. Example: old
            // "abc", new "", confirm "" stops here. Old "", new "x", confirm "x" passes on to the
            // match check.
            newPassword.setError(context.getString(R.string.fragment_settings_error_password_field_cannot_be_empty));
            confirmNewPassword.setError(context.getString(R.string.fragment_settings_error_password_field_cannot_be_empty));
            return;
        }

        // New Passwords don't match
        if (!newPwText.equals(confirmPwText)) {
            // With all three password fields blank this check passes, since two empty strings are
            // equal. The update is then built with empty password values.
            confirmNewPassword.setError(context.getString(R.string.fragment_settings_error_password_match));
            return;
        }

        // Clear password errors
        confirmNewPassword.setError(null);

        // Create the update object
        ProfileUpdate profileUpdate = new ProfileUpdate.Builder()
                .setEmail(emailText)
                .setFirstName(firstNameText)
                .setLastName(lastNameText)
                .setNewPassword(newPwText)
                .setOldPassword(oldPwText)
                .build();

        // Report update to UI and API
        submitUserUpdate(profileUpdate);
    }

    /**
     * Shared by both forms. The progress bar is shown before the request, and within this class it
     * is hidden again only in onCancelled.
     */
    private void submitUserUpdate(ProfileUpdate profileUpdate) {

        // Remove keyboard
        UiHelper.hideKeyboardFromActivity(this.fragment.getActivity());

        setProgressVisible(true);

        // Object to manage persistence of the user object
        final OAuthManager oauthManager = OAuthManager.getInstance();

        // Submit the update
        PrintApiService.getInstance().updateProfileAsync(profileUpdate, new ValueTask<User>(ThreadDispatcher.ThreadMode.MAIN_THREAD) {

            @Override
            public void onSuccess(User user) {
                // The returned user is saved before the attachment check, so it is stored even
                // when the fragment has gone.
                oauthManager.saveUser(user);
                // Callbacks run on the main thread and may arrive after the fragment is detached.
                // The view and the snackbar need it attached.
                if (fragment == null || !fragment.isAttachedToActivity()) {
                    return;
                }

                UiHelper.showSnackbar(fragment.getView(), context.getString(R.string.fragment_settings_user_information_update_success));
            }

            @Override
            public void onError(Exception error) {
                if (fragment == null || !fragment.isAttachedToActivity()) {
                    return;
                }

                // If there is no message, just show our default unexpected message
                String errorMessage = error.getMessage();
                // A null or blank exception message falls back to the generic unexpected-error
                // string.
                if (AppUtils.isBlank(errorMessage)) {
                    errorMessage = context.getString(R.string.unexpected_error);
                }

                UiHelper.showErrorSnackbar(fragment.getView(), errorMessage);
            }

            @Override
            public void onCancelled() {
                setProgressVisible(false);
            }
        });
    }
}
