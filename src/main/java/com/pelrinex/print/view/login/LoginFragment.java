/*
 * Drives a two-step sign-in screen. The user enters an email, the client settings for that email
 * are refreshed, and the returned identity config sends the user to Azure AD sign-in, to Okta
 * sign-in, or to a password step shown by flipping the input container. A settings dialog lets the
 * user enter a custom base API URL. The URL is normalized and held in a field until an email is
 * submitted, then stored under that email. The mode field tracks which step is visible and is
 * shared by the click handlers, the back-press handler and the step animations. Every sign-in path
 * reports success through onSignedIn on the hosting activity.
 */
package com.pelrinex.print.view.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.pelrinex.print.R;
import com.pelrinex.print.models.IdentityConfig;
import com.pelrinex.print.oauth.OAuthManager;
import com.pelrinex.print.oauth.account.AccountType;
import com.pelrinex.print.oauth.account.AccountTypeStore;
import com.pelrinex.print.oauth.azure.AzureAdAuthenticator;
import com.pelrinex.print.oauth.ClientSettingsStore;
import com.pelrinex.print.oauth.okta.ActivityLauncher;
import com.pelrinex.print.oauth.okta.OktaAuthenticator;
import com.pelrinex.print.oauth.okta.OktaCallback;
import com.pelrinex.print.task.CallbackTask;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.LogUtils;
import com.pelrinex.print.util.NetworkUtils;
import com.pelrinex.print.util.PreferenceUtils;
import com.pelrinex.print.util.UiHelper;
import com.pelrinex.print.view.custom.CustomDialog;
import com.pelrinex.print.view.custom.DarkBackgroundProgressBar;
import com.pelrinex.print.view.custom.MaterialEditText;
import com.microsoft.aad.adal.IWindowComponent;

import org.apache.commons.validator.routines.EmailValidator;

/**
 * Shows login fields and login buttons
 */
public class LoginFragment extends Fragment implements View.OnClickListener, ActivityLauncher,
    BackPressHandler, IWindowComponent {

  private CoordinatorLayout coordinatorParentView;
  private ViewFlipper inputContainer;
  private Button nextButton;
  private Button previousButton;
  private Button finishButton;
  private MaterialEditText emailInput;
  private MaterialEditText passwordInput;
  private DarkBackgroundProgressBar loadingIndicator;
  /**
   * Set from the hosting activity in onAttach; all three sign-in paths report success through it.
   */
  private LoginFragmentInterface loginListener;
  /**
   * Main-thread handler created in onCreate, used for the 200 ms delayed step flips and dialog
   * dismissals and for the posts made by isFragmentAttached.
   */
  private Handler handler;
  private enum LoginMode { EMAIL, PASSWORD }
  /**
   * Which input step is showing. It starts as EMAIL in onCreate, and only switchToPasswordMode and
   * switchToEmailMode change it; each returns early when already in its target mode.
   */
  private LoginMode mode;
  private ImageView settingsButton;
  /**
   * Normalized URL accepted by the settings dialog, or empty when there is none. It is kept only
   * in memory until submitEmail stores it under the entered email.
   */
  private String customBaseApiUrl = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handler = new Handler();
    mode = LoginMode.EMAIL;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The cast fails fast with a clearer message when the host activity does not implement the
      // listener interface.
      loginListener = (LoginFragmentInterface) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(
          activity.toString() + " must implement LoginFragmentInterface");
    }
  }

  @Override
  public boolean handleBackPress() {
    // Returns false while the password step shows and starts the slide back to email, so the
    // parent holds the back action. A null container, before onCreateView, also returns false;
    // switchToEmailMode then returns at once if mode is still EMAIL.
    if (inputContainer == null || mode == LoginMode.PASSWORD) {
      switchToEmailMode();
      return false; // Pause the action
    }
    return true; // back press was handled properly. Go ahead with the action
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container,
      Bundle savedInstanceState) {

      View rootView = inflater.inflate(R.layout.fragment_login_with_sso, container, false);

      coordinatorParentView = rootView.findViewById(R.id.coordinatorParentView);
      inputContainer = rootView.findViewById(R.id.inputContainer);
      nextButton = rootView.findViewById(R.id.nextButton);
      previousButton = rootView.findViewById(R.id.previousButton);
      finishButton = rootView.findViewById(R.id.finishButton);
      emailInput = rootView.findViewById(R.id.emailInput);
      passwordInput = rootView.findViewById(R.id.passwordInput);
      loadingIndicator = rootView.findViewById(R.id.loadingIndicator);
      settingsButton = rootView.findViewById(R.id.settingsButton);

      setClickListeners();
      // Prefills the email field with the last email recorded by ClientSettingsStore.
      loadSavedEmail();

      return rootView;
  }

  private void setClickListeners() {
    nextButton.setOnClickListener(this);
    previousButton.setOnClickListener(this);
    finishButton.setOnClickListener(this);
    settingsButton.setOnClickListener(this);
  }

  private void loadSavedEmail() {
    String lastEmail = ClientSettingsStore.getLastUserEmail();
    emailInput.setText(lastEmail);
  }

  @Override
  public void onClick(View v) {
    // The network check comes before the button dispatch, so while offline every button, the
    // settings icon included, only shows an error snackbar.
    if (!NetworkUtils.isNetworkAvailable(getContext())) {
      UiHelper.showErrorSnackbar(coordinatorParentView,
          getString(R.string.no_internet_connection_message));
      return;
    }

    int id = v.getId();

    // Without a host listener no button is handled.
    if (loginListener == null) {
      return;
    }

    if (nextButton.getId() == id) {
      submitEmail();
    } else if (previousButton.getId() == id) {
      goBackToEmail();
    } else if (finishButton.getId() == id) {
      loginWithPassword();
    } else if (id == settingsButton.getId()) {
      showBaseApiUrlDialog();
    }
  }

  private void showBaseApiUrlDialog() {
    // This local handler delays dismissal on the cancel paths; the OK path uses the fragment's
    // handler inside applyBaseApiUrl.
    final Handler handler = new Handler();
    LayoutInflater layoutInflater = getActivity().getLayoutInflater();
    View view = layoutInflater.inflate(R.layout.custom_base_api_url_dialog_view, null, false);
    final MaterialEditText inputView = (MaterialEditText) view.findViewById(R.id.baseApiUrlInput);

    ImageView clearInputButton = (ImageView) view.findViewById(R.id.clearButton);
    clearInputButton.setOnClickListener(v -> clearBaseApiUrlInput(inputView, v));

    // Prefilled before the dialog is shown; fillBaseApiUrlInput decides which stored value wins.
    fillBaseApiUrlInput(inputView);

    final CustomDialog dialog = new CustomDialog(getContext());
    dialog.setTitle(getString(R.string.enter_base_api_url))
        .setView(view)
        .setNegativeButton(getString(R.string.cancel), v -> hideKeyboardAndDismiss(inputView, handler, dialog, v))
        .setPositiveButton(getString(R.string.ok), v -> onBaseApiUrlConfirmed(inputView, dialog, v));

    dialog.show();
    // The cancel action registered here gets the same keyboard hide and delayed dismissal as the
    // Cancel button.
    dialog.setOnCancelAction(() -> hideKeyboardAndDismiss(inputView, handler, dialog));
  }

  private static void clearBaseApiUrlInput(MaterialEditText inputView, View v) {
    inputView.setText("");
  }

  /**
   * Button variant of the cancel path; the view argument is unused. The keyboard is hidden first
   * and the dismissal is posted 200 ms later.
   */
  private void hideKeyboardAndDismiss(MaterialEditText inputView, Handler handler, CustomDialog dialog, View v) {
    UiHelper.hideKeyboard(getContext(), inputView);
    handler.postDelayed(dialog::dismiss, 200);
  }

  private void onBaseApiUrlConfirmed(MaterialEditText inputView, CustomDialog dialog, View v) {
    UiHelper.hideKeyboard(getContext(), inputView);
    applyBaseApiUrl(inputView, dialog);
  }

  /**
   * Same as the button variant, but for the dialog's cancel action, which passes no view.
   */
  private void hideKeyboardAndDismiss(MaterialEditText inputView, Handler handler, CustomDialog dialog) {
    UiHelper.hideKeyboard(getContext(), inputView);
    handler.postDelayed(dialog::dismiss, 200);
  }

  private void fillBaseApiUrlInput(MaterialEditText inputView) {
    // The URL held in memory this session wins. Otherwise the value stored under the last user
    // email is shown, or an empty field when none was saved.
    if (!AppUtils.isBlank(customBaseApiUrl)) {
      inputView.setText(customBaseApiUrl);
    } else {
      String previousCustomUrl = PreferenceUtils.getPreference("SharedPreferencesCustomBaseApiUrl", ClientSettingsStore.getLastUserEmail(), "");
      inputView.setText(previousCustomUrl);
    }
  }

  private void applyBaseApiUrl(MaterialEditText inputView, CustomDialog dialog) {
    if (inputView == null) {
      return;
    }

    String url = inputView.getText().toString();
    // A blank entry clears the custom-URL preferences and the in-memory value, then closes the
    // dialog.
    if (AppUtils.isBlank(url)) {
      PreferenceUtils.clearPreferences("SharedPreferencesCustomBaseApiUrl");
      customBaseApiUrl = "";
      handler.postDelayed(dialog::dismiss, 200);
      return;
    }
    // The error is shown on the field and the dialog stays open so the user can correct the entry.
    if (!Patterns.WEB_URL.matcher(url).matches()) {
      inputView.setError(getString(R.string.base_api_url_not_valid));
      return;
    } else {
      inputView.setError(null);
    }

    if (!url.startsWith("http://") && !url.startsWith("https://")) {
      url = "https://" + url;
    } else if (url.startsWith("http://")) {
      url = url.replace("http://", "https://");
    }

    if (!url.endsWith("/")) {
      url += "/";
    }

    customBaseApiUrl = url;
    handler.postDelayed(dialog::dismiss, 200);
  }

  /**
   * Stores the current custom URL under the given email and in ClientSettingsStore. An empty value
   * is stored as it is.
   */
  private void saveBaseApiUrl(String userEmail) {
    PreferenceUtils.putPreference("SharedPreferencesCustomBaseApiUrl", userEmail, customBaseApiUrl);
    ClientSettingsStore.saveBaseUrl(customBaseApiUrl);
  }

  private void submitEmail() {

    final String email = emailInput.getText().toString();

    // A true result stops the submission.
    if (AppUtils.validateRequiredFields(getContext(), emailInput)) {
      return;
    }
    if (!EmailValidator.getInstance().isValid(email)) {
      emailInput.setError(getString(R.string.fragment_settings_error_email_not_valid));
      return;
    } else {
      emailInput.setError(null);
    }

    UiHelper.hideKeyboard(getContext(), emailInput);
    showProgress();

    // The custom URL is saved under this email before the client-settings refresh is requested, so
    // it is stored whichever sign-in path follows.
    saveBaseApiUrl(email);

    // The callback runs on the main thread. Azure AD is checked before Okta, and only a config
    // matching neither leads to the password step. On the Azure AD and Okta paths the progress
    // indicator stays visible until that sign-in calls back.
    OAuthManager.getInstance().refreshClientSettingsForEmailAsync(false, email, new ValueTask<IdentityConfig>(ThreadDispatcher.ThreadMode.MAIN_THREAD) {
      @Override
      public void onSuccess(IdentityConfig config) {
        if (AzureAdAuthenticator.isAzureAdAccount(config)) {
          signInWithAzureAd(email);
        } else if (OktaAuthenticator.isOktaAccount(config)) {
          signInWithOkta(email);
        } else {
          hideProgress();
          switchToPasswordMode();
        }
      }

      @Override
      public void onError(Exception exception) {
        hideProgress();
        UiHelper.showSnackbar(coordinatorParentView, "Error : " + exception.getMessage());
      }

      @Override
      public void onCancelled() {

      }
    });
  }

  private void goBackToEmail() {
    // Restores the settings icon when leaving the password step.
    UiHelper.fadeView(getContext(), settingsButton, View.VISIBLE);
    switchToEmailMode();
  }

  /**
   * The email is read from the email field, which still holds the value submitted on the first
   * step. Only the password field is checked as required here.
   */
  private void loginWithPassword() {
    String email = emailInput.getText().toString();
    String password = passwordInput.getText().toString();
    if (AppUtils.validateRequiredFields(getContext(), passwordInput)) {
      return;
    }
    UiHelper.hideKeyboard(getContext(), passwordInput);

    signInWithCredentials(email, password);
  }

  private void switchToPasswordMode() {
    if (mode == LoginMode.PASSWORD) {
      return;
    }

    // The settings icon is hidden while the password step shows.
    UiHelper.fadeView(getContext(), settingsButton, View.GONE);
    mode = LoginMode.PASSWORD;
    UiHelper.hideKeyboard(getContext(), emailInput);
    // Mode changes at once, so repeated calls return early. The flip waits 200 ms after the
    // keyboard is hidden.
    handler.postDelayed(this::animateToPasswordStep, 200);
  }

  private void animateToPasswordStep() {
    inputContainer.setInAnimation(getContext(), R.anim.slide_in_right);
    inputContainer.setOutAnimation(getContext(), R.anim.slide_out_left);
    // Advances the flipper from the email child to the next child, sliding right to left;
    // animateToEmailStep reverses this.
    inputContainer.showNext();
  }

  private void switchToEmailMode() {
    if (mode == LoginMode.EMAIL) {
      return;
    }

    UiHelper.fadeView(getContext(), settingsButton, View.VISIBLE);
    mode = LoginMode.EMAIL;
    UiHelper.hideKeyboard(getContext(), passwordInput);
    handler.postDelayed(this::animateToEmailStep, 200);
  }

  private void animateToEmailStep() {
    inputContainer.setInAnimation(getContext(), R.anim.slide_in_left);
    inputContainer.setOutAnimation(getContext(), R.anim.slide_out_right);
    inputContainer.showPrevious();
  }

  /**
   * Password sign-in. Progress is shown here and hidden in onFinished whatever the outcome.
   */
  private void signInWithCredentials(String email, String password) {
    showProgress();

    OAuthManager.getInstance().refreshLoginAsync(email, password, new CallbackTask(ThreadDispatcher.ThreadMode.MAIN_THREAD) {
      @Override
      public void onSuccess() {
        // The account type is saved before the attach check, so it is recorded even if the
        // fragment is no longer added.
        AccountTypeStore.saveAccountType(AccountType.BREEZY);
        if (!isFragmentAttached()) {
          return;
        }
        loginListener.onSignedIn();
      }

      @Override
      public void onError(Exception exception) {
        if (!isFragmentAttached()) {
          return;
        }
        String errMsg = exception.getMessage();
        // An exception without a message falls back to the generic login-failed text.
        if (AppUtils.isBlank(errMsg)) {
          errMsg = getString(R.string.login_failed);
        }
        UiHelper.showSnackbar(coordinatorParentView, errMsg);

      }

      @Override
      public void onFinished() {
        if (!isFragmentAttached()) {
          return;
        }
        hideProgress();
      }
    });
  }

  private void signInWithOkta(String email) {
    // This fragment is passed as the ActivityLauncher, and onActivityResult forwards activity
    // results to this authenticator.
    OktaAuthenticator.getInstance(getContext()).startLogin(this, email, new OktaCallback() {
      @Override
      public void onSuccess() { // login process completed successfully
        AccountTypeStore.saveAccountType(AccountType.OKTA);
        if (!isFragmentAttached()) {
          return;
        }
        hideProgress();
        loginListener.onSignedIn();
      }

      @Override
      public void onCancel() {
        if (!isFragmentAttached()) {
          return;
        }
        hideProgress();
      }

      @Override
      public void onError(final Exception exception) { // some error occurred
        if (!isFragmentAttached()) {
          return;
        }
        hideProgress();
        // A null exception yields the default Okta error text in place of a message.
        String error = exception == null ? getString(R.string.okta_login_error)
            : exception.getMessage();
        UiHelper.showSnackbar(coordinatorParentView,
            getString(R.string.error) + " " + error);

        LogUtils.logWithException(Log.ERROR,
            "OKTA LOGIN EXCEPTION",
            "Exception is Thrown while performing SSO after fetching Okta Email and KEY", exception);
      }
    });
  }

  private void signInWithAzureAd(String email) {
    // When detached it returns before authentication starts, and the progress indicator is left as
    // it is.
    if(!isFragmentAttached()) {
      return;
    }
    AzureAdAuthenticator.getInstance(getContext()).authenticate(this, email, new AzureAdAuthenticator.LoginCallback() {
      @Override public void onSuccess() {
        AccountTypeStore.saveAccountType(AccountType.AZURE_AD);
        if (!isFragmentAttached()) {
          return;
        }
        hideProgress();
        loginListener.onSignedIn();
      }

      @Override public void onError(final IllegalArgumentException ex, String errorString) {
        if (!isFragmentAttached()) {
          return;
        }
        hideProgress();
        // A non-null exception replaces any error string with the authority-validation message. A
        // blank string then falls back to the login-failed text.
        if (ex != null) { // Error with the Authority URL passed during AD Sign-in.
          errorString =
              getString(R.string.azure_ad_authority_validation_error);
        }

        if (AppUtils.isBlank(errorString)) {
          errorString = getString(R.string.login_failed);
        }

        UiHelper.showSnackbar(coordinatorParentView,
            getString(R.string.error) + " " + errorString);

        LogUtils.logWithException(Log.ERROR,
            "Azure AD Exception",
            "Exception is Thrown while initializing the Azure AD SDK", ex);
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Each result is handed to both authenticators, whatever its request code.
    UiHelper.hideKeyboard(getContext(), emailInput);
    AzureAdAuthenticator.getInstance(getContext()).handleActivityResult(requestCode, resultCode, data);
    OktaAuthenticator.getInstance(getContext()).handleActivityResult(requestCode, resultCode, data);
  }

  public void showProgress() {
    loadingIndicator.setVisibility(View.VISIBLE);
  }

  public void hideProgress() {
    loadingIndicator.setVisibility(View.GONE);
  }

  /**
   * Queues executePendingTransactions on the handler and reports isAdded at call time. The
   * callbacks use it to skip UI work once the fragment is no longer added.
   */
  public boolean isFragmentAttached() {
    handler.post(this::popBackStack);
    return isAdded();
  }

  private void popBackStack() {
    if (getFragmentManager() != null) {
      getFragmentManager().executePendingTransactions();
    }
  }
}
