/*
 * Collects an email, a password and its confirmation, validates them locally, then calls
 * OAuthManager's loginAndFetchAsync and reports success to the hosting activity through
 * RegisterFragmentInterface. The same interface receives clicks on the terms-of-service and
 * privacy-policy links. These links are built as LinkSpans in the terms text and told apart by the
 * index each span is given. A progress indicator covers the request and is hidden when it
 * finishes, provided the fragment is still added. Back presses are always passed on to the parent.
 */
package com.pelrinex.print.view.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrinex.print.R;
import com.pelrinex.print.oauth.OAuthManager;
import com.pelrinex.print.task.CallbackTask;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.LogUtils;
import com.pelrinex.print.util.NetworkUtils;
import com.pelrinex.print.util.UiHelper;
import com.pelrinex.print.view.custom.DarkBackgroundProgressBar;
import com.pelrinex.print.view.custom.LinkSpan;
import com.pelrinex.print.view.custom.MaterialEditText;

import org.apache.commons.validator.routines.EmailValidator;

/**
 * Shows registration fields and signup button
 */

public class RegisterFragment extends Fragment implements View.OnClickListener,
    LinkSpan.LinkClickListener, BackPressHandler {

  private MaterialEditText emailInput;
  private MaterialEditText passwordInput;
  private MaterialEditText confirmPasswordInput;
  private Button registerButton;
  private DarkBackgroundProgressBar loadingIndicator;
  private TextView termsOfServiceText;
  private CoordinatorLayout coordinatorParentView;
  /**
   * Set from the hosting activity in onAttach; a null value makes both click handlers do nothing.
   */
  private RegisterFragmentInterface listener;
  /**
   * Created in onCreate; used only to post executePendingTransactions from isFragmentAttached.
   */
  private Handler handler;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handler = new Handler();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // Fails with a clearer message when the host activity does not implement the interface.
      listener = (RegisterFragmentInterface) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(
          activity.toString() + " must implement RegisterFragmentInterface");
    }
  }

  public interface RegisterFragmentInterface {

    // Called after the new account was created
    void onRegistered();

    // Called when the terms of service link is clicked
    void onTermsOfServiceClicked();

    // Called when the privacy policy link is clicked
    void onPrivacyPolicyClicked();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container,
      Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_register, container, false);

    emailInput = rootView.findViewById(R.id.email);
    passwordInput = rootView.findViewById(R.id.password);
    confirmPasswordInput = rootView.findViewById(R.id.confirmPassword);
    registerButton = rootView.findViewById(R.id.registerButton);
    termsOfServiceText = rootView.findViewById(R.id.termsOfServiceText);
    loadingIndicator = rootView.findViewById(R.id.loadingIndicator);
    coordinatorParentView = rootView.findViewById(R.id.coordinatorParentView);

    setupTermsLinks();
    setupRegisterButton();
    
    return rootView;
  }

  private void setupTermsLinks() {
    SpannableString clickableTermsOfService =
        new SpannableString(getActivity().getString(R.string.terms_of_service));
    // Index 0 marks the terms span and index 1 the privacy span; onLinkClicked maps these same
    // values back to the listener methods.
    clickableTermsOfService.setSpan(new LinkSpan(this, 0), 0, clickableTermsOfService.length(),
        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

    SpannableString clickablePrivacyPolicy =
        new SpannableString(getActivity().getString(R.string.privacy_policy));
    clickablePrivacyPolicy.setSpan(new LinkSpan(this, 1), 0, clickablePrivacyPolicy.length(),
        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

    // The text reads as the prefix, the terms link, ' and ', then the privacy link; the appended
    // spans keep their LinkSpans.
    termsOfServiceText.setText(R.string.clickable_terms_of_service_prefix);
    termsOfServiceText.append(clickableTermsOfService);
    termsOfServiceText.append(" and ");
    termsOfServiceText.append(clickablePrivacyPolicy);
    enableLinkMovement(termsOfServiceText);

  }

  private void enableLinkMovement(TextView textView) {
    MovementMethod movementMethod = textView.getMovementMethod();
    // A LinkMovementMethod is installed only when none is set and the view allows clickable links.
    // A TextView passes taps on to clickable spans only through such a movement method.
    if ((movementMethod == null || !(movementMethod instanceof LinkMovementMethod))
        && textView.getLinksClickable()) {
      textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
  }

  private void setupRegisterButton() {
    registerButton.setOnClickListener(this);
  }

  @Override
  public void onLinkClicked(int position) {
    if (listener == null) {
      return;
    }
    if (position == 0) {
      listener.onTermsOfServiceClicked();
    } else if (position == 1) {
      listener.onPrivacyPolicyClicked();
    }
  }

  @Override
  public void onClick(View v) {
    if (listener == null) {
      return;
    }
    // Offline, a short toast is shown instead of the snackbar used for request errors.
    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
      Toast.makeText(getActivity(), R.string.no_internet_connection_message,
          Toast.LENGTH_SHORT).show();
      return;
    }
    final String email = emailInput.getText().toString();
    final String password = passwordInput.getText().toString();
    final String confirmPasswordText = confirmPasswordInput.getText().toString();

    // Checks run in order: required fields, email format, then password match. Each one stops at
    // the first failure and sets an error on its field, and a passing check clears that field's
    // earlier error.
    if (AppUtils.validateRequiredFields(getActivity(), emailInput, passwordInput,
        confirmPasswordInput)) {
      return;
    }
    if (!EmailValidator.getInstance().isValid(email)) {
      emailInput.setError(getString(R.string.fragment_settings_error_email_not_valid));
      return;
    } else {
      emailInput.setError(null);
    }
    // Exact string comparison with no trimming.
    if (!password.equals(confirmPasswordText)) {
      confirmPasswordInput.setError(getString(R.string.fragment_settings_error_password_match));
      return;
    } else {
      confirmPasswordInput.setError(null);
    }
    showProgress();
    // Progress shows before the keyboard hides, and onFinished hides it again.
    UiHelper.hideKeyboardFromActivity(getActivity());
    OAuthManager.getInstance().loginAndFetchAsync(email, password, new CallbackTask(ThreadDispatcher.ThreadMode.MAIN_THREAD) {
          @Override public void onSuccess() {
            // Success needs only a non-null listener.
            if (listener != null) {
              listener.onRegistered();
            }
          }

          @Override public void onError(final Exception exception) {
            // A null exception gives the prefix with an empty suffix. The log tag comes from
            // this.getClass(), which here is the anonymous callback class.
            String message = "Error in Creating New User : " + ((exception != null)? exception.getMessage() : "");
            LogUtils.log(Log.DEBUG, this.getClass().getSimpleName(), message);
            UiHelper.showErrorSnackbar(coordinatorParentView, message);
          }

          @Override public void onFinished() {
            // Progress is hidden only while the fragment is still added.
            if(!isFragmentAttached()) {
              return;
            }

            hideProgress();
          }
        });
  }

  public void showProgress() {
    loadingIndicator.setVisibility(View.VISIBLE);
  }

  public void hideProgress() {
    loadingIndicator.setVisibility(View.GONE);
  }

  private void popBackStack() {
    if (getFragmentManager() != null) {
      getFragmentManager().executePendingTransactions();
    }
  }

  /**
   * Posts executePendingTransactions when a fragment manager is present, then returns isAdded at
   * call time.
   */
  public boolean isFragmentAttached() {
    if(getFragmentManager() != null) {
      handler.post(this::popBackStack);
    }
    return isAdded();
  }

  @Override
  public boolean handleBackPress() {
    // back press was handled properly. Go ahead with the action
    return true;
  }
}
