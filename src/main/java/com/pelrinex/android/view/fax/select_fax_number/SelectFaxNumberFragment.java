/*
 * Lets the user pick a fax destination: a country code, chosen from a flag dialog, a contact or a
 * recent number, plus a national number typed into a field that reformats as digits arrive.
 * Submitting checks the pair with libphonenumber and gives the host activity, which must implement
 * FaxNumberCallbacks, a parsed FaxPrintTarget. Recent numbers show first from the RealmStore cache
 * and are then reloaded from PrintApiService, whose result replaces the cache; a swipe refresh
 * runs the same path. The recent adapter is built in onActivityCreated, after onCreateView finds
 * the list, and onResume's refresh then fills it. Many UI steps are posted to a Handler after
 * short delays.
 */
package com.pelrinex.android.view.fax.select_fax_number;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.android.view.fax.recent.RecentFaxAdapter;
import com.pelrinex.print.R;
import com.pelrinex.print.api.AsyncRunner;
import com.pelrinex.print.api.PrintApiService;
import com.pelrinex.print.models.FaxPrintTarget;
import com.pelrinex.print.models.RecentlyUsedEndPoint;
import com.pelrinex.print.store.RealmStore;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.NetworkState;
import com.pelrinex.print.util.NetworkUtils;
import com.pelrinex.print.util.PhoneCodeMaps;
import com.pelrinex.print.util.UiHelper;
import com.pelrinex.print.view.custom.BreezySwipeRefreshLayout;
import com.pelrinex.print.view.custom.MaterialEditText;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectFaxNumberFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, RecentFaxAdapter.OnEndPointSelectedListener, CountryFlagAdapter.OnCountrySelectedListener {

    private FaxNumberCallbacks callbacks;

    private BreezySwipeRefreshLayout swipeRefreshLayout;
    private ListView recentNumbersListView, countryListView;
    private TextView noRecentNumbersText, countryCodeTextView;
    private RecentFaxAdapter recentNumberAdapter;
    private CountryFlagAdapter countryAdapter;
    /**
     * Null until the first load; given to the adapter when it is built, then replaced by each
     * cache or network load.
     */
    private ArrayList<RecentlyUsedEndPoint> recentEndPoints;

    private ImageView countryFlagImageView, contactImageView;
    private MaterialEditText faxNumberInput;
    private Button sendFaxButton;

    /**
     * Created in onCreate, so it exists when onCreateView calls addUsaEntry, which posts through
     * it.
     */
    private Handler handler;
    private View dialogView;
    private CountryFlagAdapter.Country selectedCountry;
    private AlertDialog countryDialog;
    /**
     * Rebuilt for the region of each selected country; formatAsYouType uses it, and addUsaEntry
     * sets it before any text can be typed.
     */
    private AsYouTypeFormatter phoneFormatter;
    private final int pickContactRequestCode = 1;
    /**
     * Set when the network load fails and cleared when it succeeds; while set,
     * refreshRecentNumbers skips reading the cache.
     */
    private boolean loadFailed = false;

    public SelectFaxNumberFragment() {
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.select_fax_number);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is made here, after onCreateView has found the list view and before
        // onResume's refresh calls updateEndPoints on it.
        recentNumberAdapter = new RecentFaxAdapter(getActivity(), recentEndPoints);
        recentNumbersListView.setAdapter(recentNumberAdapter);
        recentNumberAdapter.setOnEndPointSelectedListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without FaxNumberCallbacks fails at attach, with a message naming both
            // classes, not later when a number is submitted.
            callbacks = (FaxNumberCallbacks) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(getActivity().getClass().getSimpleName() + " must implement Callbacks from " + getClass().getSimpleName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshRecentNumbers();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_select_fax_number, container, false);

        View headerView = rootView.findViewById(R.id.headerView);
        countryFlagImageView = (ImageView) headerView.findViewById(R.id.countryFlagImageView);
        countryCodeTextView = (TextView) headerView.findViewById(R.id.countryCodeTextView);
        faxNumberInput = (MaterialEditText) headerView.findViewById(R.id.faxNumberInput);
        contactImageView = (ImageView) headerView.findViewById(R.id.contactImageView);
        sendFaxButton = (Button) headerView.findViewById(R.id.sendFaxButton);
        swipeRefreshLayout = (BreezySwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        noRecentNumbersText = (TextView) rootView.findViewById(R.id.no_recent_fax_numbers_text);
        recentNumbersListView = (ListView) rootView.findViewById(R.id.selectFaxNumberListView);

        setupClickListeners();
        // The formatting watcher is attached before addUsaEntry so a formatter exists by the time
        // the user types.
        setupNumberFormatter();

        // Starts on the US code so the flag, label and formatter are set before any input.
        addUsaEntry();

        setupRefresh();

        return rootView;
    }

    private void setupClickListeners(){
        countryFlagImageView.setOnClickListener(this);
        contactImageView.setOnClickListener(this);
        sendFaxButton.setOnClickListener(this);
    }

    private void setupRefresh(){
        swipeRefreshLayout.setColorSchemeResources(R.color.yale_blue_gradient_start, R.color.login_red);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setSoundEffectsEnabled(true);
        swipeRefreshLayout.setOnChildScrollUpListener(() -> canChildScrollUp());
        swipeRefreshLayout.setEnabled(true);
    }

    /**
     * Tells the refresh layout whether the list can still scroll up, so a downward pull refreshes
     * only at the top. It is false for an empty list, and true when the first visible row is past
     * 0, when no first child is laid out, or when that child's top is above the list's edge.
     */
    private boolean canChildScrollUp() {
        return recentNumbersListView != null && recentNumbersListView.getCount() != 0 && (recentNumbersListView.getFirstVisiblePosition() > 0
                || (recentNumbersListView.getChildAt(0) == null || recentNumbersListView.getChildAt(0).getTop() < 0));
    }

    @Override
    public void onRefresh() {
        // Shows the spinner at once; a network result turns it off, and the offline and cancelled
        // paths turn it off after a second.
        startRefreshing();
        refreshRecentNumbers();
    }

    @Override
    public void onClick(View view) {
        int view_id = view.getId();
        if(countryFlagImageView.getId() == view_id){
            onCountryFlagClick();
        }else if(contactImageView.getId() == view_id){
            onContactButtonClick();
        }else if(sendFaxButton.getId() == view_id){
            submitFaxNumber();
        }
    }

    private void submitFaxNumber(){
        hideKeyboard();

        String areaCode = countryCodeTextView.getText().toString();
        String number = faxNumberInput.getText().toString();

        // The label holds text like +44; Integer.parseInt accepts the leading plus, giving 44.
        // Separators are stripped from the typed number before it is read as a long.
        boolean isInValid = AppUtils.isBlank(areaCode) || AppUtils.isBlank(number);

        if(!isInValid){
            //now we have the number let's check if it's valid
            isInValid = !isValidNumber(Integer.parseInt(areaCode), Long.parseLong(PhoneNumberUtils.stripSeparators(number)));
        }

        // A blank field and a number libphonenumber rejects give the same snackbar; a valid one is
        // passed on as the code followed by the bare digits.
        if(isInValid){
            UiHelper.showSnackbar(getView(), getString(R.string.fax_number_not_valid));
        }else{
            callbacks.onFaxNumberSelected(NetworkState.parseFaxNumber(areaCode + PhoneNumberUtils.stripSeparators(number)));
        }

    }

    /**
     * Builds the number from country code and national number instead of parsing text, then asks
     * libphonenumber whether it is valid for that country.
     */
    private boolean isValidNumber(int areaCode, long number){
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();
        phoneNumber.setCountryCode(areaCode);
        phoneNumber.setNationalNumber(number);
        return phoneNumberUtil.isValidNumber(phoneNumber);
    }

    private void onCountryFlagClick(){
        handler.postDelayed(()-> showCountryDialog(), 200 );
    }

    private void onContactButtonClick(){
        handler.postDelayed(() -> {
            launchContactPicker();
        }, 200);
    }

    /**
     * Asks the picker for a phone entry rather than a whole contact, so the returned URI points at
     * a row with the Phone.NUMBER column that readContactNumber reads.
     */
    private void launchContactPicker(){
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, pickContactRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked number is split into country code and national part; if that fails, or the code
        // has no entry in PhoneCodeMaps.countryFlags, a snackbar shows after 500 ms and the field
        // is left as it was. Otherwise its country is selected and the field gets the code plus
        // number, which setNumberInput cuts back to the national part.
        if(resultCode == Activity.RESULT_OK && requestCode == pickContactRequestCode){
            String contactNumber = readContactNumber(data.getData());
            String[] numberParts = parseNumberParts(contactNumber);

            if(numberParts == null){
                handler.postDelayed(()->{
                    showInvalidNumberMessage();
                }, 500);
                return;
            }

            String areaCode = numberParts[0];

            if(areaCode == null || !PhoneCodeMaps.countryFlags.containsKey(areaCode)){
                handler.postDelayed(()->{
                    showUnsupportedCountryMessage();
                }, 500);
                return;
            }

            String number = numberParts[1];

            // Unboxing here cannot meet null, since containsKey was checked just above.
            int flag = PhoneCodeMaps.countryFlags.get(areaCode);
            String name =  getString(PhoneCodeMaps.countryNames.get(flag));

            onCountrySelected(new CountryFlagAdapter.Country(flag, name, areaCode));
            setNumberInput(areaCode + number);
        }
    }

    private void showInvalidNumberMessage(){
        UiHelper.showSnackbar(getView(), getString(R.string.fax_number_not_valid));
    }

    private void showUnsupportedCountryMessage(){
        UiHelper.showSnackbar(getView(), getString(R.string.country_code_is_not_supported_by_breezy));
    }

    /**
     * A number written with the 00 international prefix is rewritten with a plus so it parses as
     * international; one without plus or 00 is read as a US number. Example: 0044 followed by
     * digits gives parts "44" and those digits. An empty string, as readContactNumber returns when
     * nothing is found, fails to parse and yields null.
     */
    private String[] parseNumberParts(String phoneNumber){
        String[] parts = new String[2];
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumberProto;
        if(phoneNumber.startsWith("00")){
            phoneNumber = "+" + phoneNumber.substring(2);
        }
        try {
             phoneNumberProto = phoneUtil.parse(phoneNumber, "US");
            parts[0] = ""+phoneNumberProto.getCountryCode();
            parts[1] = ""+phoneNumberProto.getNationalNumber();

            phoneNumberProto.getNationalNumber();

        } catch (NumberParseException e) {
            return null;
        }
        return parts;
    }

    /**
     * Reads the number column of the first row and returns an empty string when there is no cursor
     * or no row; the cursor is closed in both cases.
     */
    private String readContactNumber(Uri contactData){
        Cursor c =  getActivity().getContentResolver().query(contactData, null, null, null, null);
        String number = "";
        if (c != null && c.moveToFirst()) {
            int phoneIndex = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
            number = c.getString(phoneIndex);
        }
        if (c != null) c.close();
        Log.d(SelectFaxNumberFragment.class.getSimpleName(), "Contact Phone Number : " + number);
        return number;
    }

    private void addUsaEntry() {
        onCountrySelected( new CountryFlagAdapter.Country(R.drawable.united_states_flag, getString(R.string.usa), getString(R.string.usa_area_code)));
    }

    /**
     * A new dialog and adapter are built on every open; countryDialog keeps the latest so that
     * selectCountryAndClose and the cancel path can dismiss it.
     */
    private void showCountryDialog(){

        dialogView = getActivity().getLayoutInflater().inflate(R.layout.flag_list_dialog, null, false);
        countryListView = (ListView) dialogView.findViewById(R.id.countryListView);
        countryAdapter = new CountryFlagAdapter(getActivity());
        countryListView.setAdapter(countryAdapter);
        countryAdapter.setOnCountrySelectedListener(this);

        countryDialog = new AlertDialog.Builder(getActivity()).create();
        countryDialog.setCancelable(true);
        countryDialog.setCanceledOnTouchOutside(true);
        countryDialog.setOnCancelListener(di -> onCountryDialogCancel(di));
        countryDialog.setView(dialogView);
        WindowManager.LayoutParams lp = countryDialog.getWindow().getAttributes();
        if (lp != null) {
            lp.windowAnimations = R.style.DialogAnimation;
        }

        countryDialog.show();

    }

    private void onCountryDialogCancel(DialogInterface dialogInterface){
        getHandler().postDelayed(() -> dismissCountryDialog(), 20);
    }

    private void dismissCountryDialog(){
        countryDialog.dismiss();
    }

    @Override
    public void onCountrySelected(CountryFlagAdapter.Country country) {
        // Rebuilds the as-you-type formatter for the region found from the dial code in
        // PhoneCodeMaps.dialCodeToIso; 200 ms later the flag and label change and an open dialog
        // closes. It is called from the dialog adapter, the contact result, recent numbers and
        // addUsaEntry.
        selectedCountry = country;
        phoneFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(PhoneCodeMaps.dialCodeToIso.get(selectedCountry.getAreaCode()));
        handler.postDelayed(()-> selectCountryAndClose(country), 200);
    }

    private void selectCountryAndClose(CountryFlagAdapter.Country country){
        showCountry(country);
        if(countryDialog != null){
            if(countryDialog.isShowing()){
                countryDialog.dismiss();
            }
        }
    }

    @Override
    public void onEndPointSelected(RecentlyUsedEndPoint endPoint){
        // Invalid endpoints are ignored. A store-managed object is detached first, so the
        // selectEndPoint that runs 500 ms later works on a plain copy; meanwhile the list scrolls
        // to the top.
        if(!endPoint.isValid()) return;
        RecentlyUsedEndPoint detachedEndPoint;
        if(endPoint.isManaged()){
            detachedEndPoint = RealmStore.getInstance().detach(endPoint);
        }else{
            detachedEndPoint = endPoint;
        }
        recentNumbersListView.smoothScrollToPositionFromTop(0,0);
        handler.postDelayed(() -> { selectEndPoint(detachedEndPoint); }, 500);
    }

    private void selectEndPoint(RecentlyUsedEndPoint endpoint){
        // The number is set before the country is chosen; setNumberInput keeps only the national
        // part, and lookupCountry reads the code from the same full number.
        setNumberInput(endpoint.getFaxNumber());
        onCountrySelected(lookupCountry(endpoint.getFaxNumber()));
    }

    private CountryFlagAdapter.Country lookupCountry(String number){
        // The numeric code becomes a string key for PhoneCodeMaps: code 44 becomes "44", mapped to
        // a flag and then to a name string resource.
        String areaCode = Integer.toString(NetworkState.getCountryCode(number));
        int flag = PhoneCodeMaps.countryFlags.get(areaCode);
        int resId = PhoneCodeMaps.countryNames.get(flag);
        String name = getString(resId);
        return new CountryFlagAdapter.Country(flag,name,areaCode);
    }

    private void showCountry(CountryFlagAdapter.Country country){
        countryFlagImageView.setImageResource(country.getFlagResId());
        // A char plus a String concatenates, giving text like +44, which submitFaxNumber parses
        // back with Integer.parseInt.
        countryCodeTextView.setText('+' + country.getAreaCode());
    }

    private void setNumberInput(String number){
        FaxPrintTarget faxPrintTarget = NetworkState.parseFaxNumber(number);
        // A blank national part leaves the field unchanged; setting text fires the formatter
        // watcher, so the number is reformatted for the current country.
        if(!AppUtils.isBlank(faxPrintTarget.getFaxNumber())){
            faxNumberInput.setText(faxPrintTarget.getFaxNumber());
        }
    }

    private void setupNumberFormatter(){
        faxNumberInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The watcher removes itself before setText and adds itself back after, since
                // setText would otherwise call afterTextChanged again without end. Text is rebuilt
                // from its digits only and the cursor is put at the end, so an edit mid-number
                // moves the cursor to the end.
                faxNumberInput.removeTextChangedListener(this);
                String formatted = formatAsYouType(PhoneNumberUtils.stripSeparators(s.toString()));
                faxNumberInput.setText(formatted);
                faxNumberInput.setSelection(formatted.length());
                faxNumberInput.addTextChangedListener(this);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    private String formatAsYouType(String nationalPhoneNumberDigits) {
        // AsYouTypeFormatter keeps state between digits, so it is cleared and every digit fed
        // again on each change; the last inputDigit result is the whole formatted text. Blank
        // input gives an empty string.
        phoneFormatter.clear();
        if(AppUtils.isBlank(nationalPhoneNumberDigits))
            return "";
        String res = "";
        for(Character c : nationalPhoneNumberDigits.toCharArray()){
            res = phoneFormatter.inputDigit(c);
        }
        return res;
    }

    public void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(faxNumberInput.getWindowToken(), 0);
    }

    private void refreshRecentNumbers(){

        // Shows the cache first unless the last network load failed, then loads from the server
        // when a network is present; offline it shows a snackbar and stops the spinner after a
        // second.
        hideEmptyMessage();

        if(!loadFailed) loadCachedNumbers();

        if(!NetworkUtils.isNetworkAvailable(getActivity())){
            UiHelper.showSnackbar(getView(), getString(R.string.no_internet_connection_message));
            scheduleStopRefreshing();
        }else{
            fetchRecentNumbers();
        }
    }

    private void loadCachedNumbers() {

        recentEndPoints = RealmStore.getInstance().<RecentlyUsedEndPoint>getRecentFaxEndPoints();

        // An empty cache turns the spinner on, since the list stays empty until the network load
        // returns.
        if(recentEndPoints == null || recentEndPoints.size() == 0) startRefreshing();

        recentNumberAdapter.updateEndPoints(recentEndPoints);

    }

    private void fetchRecentNumbers(){
        PrintApiService.getInstance().loadRecentEndpoints(new ValueTask<RecentlyUsedEndPoint[]>(ThreadDispatcher.ThreadMode.MAIN_THREAD) {
            @Override
            public void onSuccess(RecentlyUsedEndPoint[] recentEndPoints) {
                loadFailed = false;
                // The server list replaces the cache, and the list shown is then read back from
                // the store rather than taken from the raw array.
                saveRecentNumbers(Arrays.asList(recentEndPoints));
                SelectFaxNumberFragment.this.recentEndPoints = null;
                SelectFaxNumberFragment.this.recentEndPoints = RealmStore.getInstance().<RecentlyUsedEndPoint>getRecentFaxEndPoints();
                recentNumberAdapter.updateEndPoints(SelectFaxNumberFragment.this.recentEndPoints);

                if(SelectFaxNumberFragment.this.recentEndPoints != null && SelectFaxNumberFragment.this.recentEndPoints.size() != 0) {
                    hideEmptyMessage();
                }else{
                    showEmptyMessage();
                    recentNumberAdapter.updateEndPoints(SelectFaxNumberFragment.this.recentEndPoints);
                }
                stopRefreshing();
            }

            @Override
            public void onError(Exception e) {

                // loadFailed is set before the attached check, so the next refresh skips the cache
                // even after a detach; when attached, the error text is toasted and the list
                // emptied.
                loadFailed = true;

                if (!isAttachedToActivity()) return;

                String errorMsg = e.getMessage();

                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();

                showEmptyMessage();
                recentNumberAdapter.updateEndPoints(new ArrayList<RecentlyUsedEndPoint>());
                stopRefreshing();
            }

            @Override
            public void onCancelled() {
                // A cancelled load stops the spinner after a second without changing the list.
                SelectFaxNumberFragment.this.scheduleStopRefreshing();
            }
        });
    }

    private void saveRecentNumbers(final List<RecentlyUsedEndPoint> recentEndPoints){
        // While visible, the write runs on the main thread, where onSuccess is delivered;
        // otherwise it goes to AsyncRunner.
        if(isVisible()){
            RealmStore.getInstance().replaceAll(RecentlyUsedEndPoint.class, recentEndPoints);
        } else {
            AsyncRunner.submit(() -> {
                persistRecentNumbers(recentEndPoints);
            }, null);
        }
    }

    /**
     * Being static, it lets the background lambda capture only the list, not the fragment.
     */
    private static void persistRecentNumbers(List recentEndPoints) throws Exception {
        RealmStore.getInstance().replaceAll(RecentlyUsedEndPoint.class, recentEndPoints);
    }

    private void hideEmptyMessage(){
        noRecentNumbersText.setVisibility(View.GONE);
    }

    private void showEmptyMessage(){
        noRecentNumbersText.setVisibility(View.VISIBLE);
    }

    private void scheduleStopRefreshing(){
        getHandler().postDelayed(() -> stopRefreshing(), 1000);
    }

    private void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    private void startRefreshing() {
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public boolean usesBackArrow() {
        return true;
    }

    @Override
    public boolean isPortraitOnly(){
        return true;
    }

    /**
     * Implemented by the host activity, as onAttach requires; it receives the parsed target once
     * the number passes validation.
     */
    public interface FaxNumberCallbacks {
        void onFaxNumberSelected(FaxPrintTarget faxPrintTarget);
    }

}
