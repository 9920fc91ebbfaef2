/*
 * Wraps the print service's REST endpoints as one shared instance. Most operations build a URL
 * with ApiUrls, call RealmApiClient, and have a matching public method that passes the work to
 * AsyncRunner's execute or executeWithResult, so the result or error reaches a CallbackTask or
 * ValueTask. A print runs in a fixed order: submit the job to get UploadDetails, optionally
 * compress and then encrypt the attachment, PUT the bytes to the returned upload URL, then post
 * the updated PrintJobStatus. The upload goes either to the static DocumentProcessor or through a
 * fresh Apache HttpClient whose HTTPS scheme is chosen by ClientSettingsStore. Two methods post
 * raw JSON through ApiClient and turn any non-200 reply into an ApiException.
 */
package com.pelrinex.print.api;

import android.util.Log;

import com.pelrinex.print.R;
import com.pelrinex.print.base.BaseApplication;
import com.pelrinex.print.config.DocumentProcessor;
import com.pelrinex.print.download.StreamingDownloadApi;
import com.pelrinex.print.error.ApiException;
import com.pelrinex.print.error.NetworkException;
import com.pelrinex.print.heartbeat.HeartbeatResponse;
import com.pelrinex.print.models.ClientAuthRequest;
import com.pelrinex.print.models.ClientIdResponse;
import com.pelrinex.print.models.ClientPermissionsResponse;
import com.pelrinex.print.models.DeviceInfo;
import com.pelrinex.print.models.DocumentFile;
import com.pelrinex.print.models.EndpointIdList;
import com.pelrinex.print.models.EndpointInfo;
import com.pelrinex.print.models.EndpointType;
import com.pelrinex.print.models.FaxInboxResponse;
import com.pelrinex.print.models.IdentityConfig;
import com.pelrinex.print.models.PrintJobStatus;
import com.pelrinex.print.models.PrintRequest;
import com.pelrinex.print.models.PrinterLinkRequest;
import com.pelrinex.print.models.ProfileUpdate;
import com.pelrinex.print.models.QueueMessage;
import com.pelrinex.print.models.RecentlyPrintedDocuments;
import com.pelrinex.print.models.RecentlyUsedEndPoint;
import com.pelrinex.print.models.RegistrationRequest;
import com.pelrinex.print.models.SavedPrinter;
import com.pelrinex.print.models.TermsResponse;
import com.pelrinex.print.models.UploadDetails;
import com.pelrinex.print.models.UqDocumentList;
import com.pelrinex.print.models.User;
import com.pelrinex.print.models.UserCredentials;
import com.pelrinex.print.models.UserPrinters;
import com.pelrinex.print.models.UserStats;
import com.pelrinex.print.models.VerificationRequest;
import com.pelrinex.print.oauth.ClientSettingsStore;
import com.pelrinex.print.oauth.LoginParams;
import com.pelrinex.print.sqs.MessageQueueConfig;
import com.pelrinex.print.task.CallbackTask;
import com.pelrinex.print.task.ProgressListener;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.FileCompressor;
import com.pelrinex.print.util.FileUtils;
import com.pelrinex.print.util.LogUtils;
import com.pelrinex.print.util.PrintFileHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Extends AsyncRunner to get execute, executeWithResult and the static submitWithResult, which
 * most task-taking methods here use to run their blocking call and report to the task.
 */
public class PrintApiService extends AsyncRunner {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static PrintApiService instance;
    /**
     * When set and ready, uploadFile hands the whole upload to it and skips the built-in PUT
     * request.
     */
    private static DocumentProcessor uploader;

    /**
     * Raw client, used directly by postJson and postClientPayload for posting and for parsing
     * error bodies into ApiException.
     */
    private ApiClient http;
    /**
     * Typed client built over the same ApiClient as http, so both share one configuration.
     */
    private RealmApiClient api;

    public static PrintApiService getInstance() {
        // Lazy creation, so the constructor's ApiClient is built only when the service is first
        // needed.
        if (instance == null) instance = new PrintApiService();
        return instance;
    }

    /**
     * Requires BaseApplication to be initialised already, since the ApiClient is built from its
     * application context.
     */
    private PrintApiService() {
        http = new ApiClient(BaseApplication.getInstance().getApplicationContext());
        api = new RealmApiClient(http);
    }

    /**
     * Sends the login parameters for the given authorization code.
     */
    public String authorize(String code, LoginParams params) throws Exception {
        // The code is placed inside a URL, so reserved characters are escaped; for example "a b/c"
        // becomes "a+b%2Fc".
        String encodedCode = URLEncoder.encode(code, "UTF-8");
        // The trailing boolean is the flag fetchClientSettings exposes as signed; it is false
        // here, as in authorizeSso and fetchTermsOfService.
        return api.postJsonForText(ApiUrls.getAuthorizeUrl(encodedCode), params, false);
    }

    /**
     * Loads a collection of recent print jobs.
     */
    private RecentlyPrintedDocuments fetchRecentPrints(int offset, int limit) throws Exception {
        // offset and limit only shape the URL; paging is left to the server.
        String url = ApiUrls.getRecentDocumentsUrl(offset, limit);
        return api.get(url, RecentlyPrintedDocuments.class, true);
    }

    public void loadRecentPrints(ValueTask<RecentlyPrintedDocuments> task) {
        // Always asks for the first page, offset 0, with up to 40 entries.
        executeWithResult(() -> fetchRecentPrints(0, 40), task);
    }

    /**
     * Loads a list of recently used endpoints (usually printers).
     */
    private RecentlyUsedEndPoint[] fetchRecentEndpoints(int offset, int limit) throws Exception {
        String url = ApiUrls.getRecentEndpointsUrl(offset, limit);
        // The reply is a JSON array, so it is parsed straight into an array type rather than a
        // wrapper object.
        return api.get(url, RecentlyUsedEndPoint[].class, true);
    }

    public void loadRecentEndpoints(ValueTask<RecentlyUsedEndPoint[]> task) {
        // Always asks for the first 20 endpoints from offset 0.
        executeWithResult(() -> fetchRecentEndpoints(0, 20), task);
    }

    /**
     * Loads a collection of print jobs.
     */
    private UqDocumentList fetchUqDocuments() throws Exception {
        return api.get(ApiUrls.getUqDocumentsUrl(), UqDocumentList.class, true);
    }

    public void loadUqDocuments(ValueTask<UqDocumentList> task) {
        executeWithResult(() -> fetchUqDocuments(), task);
    }

    /**
     * Submits a new print job; the attachment is uploaded separately.
     */
    public UploadDetails submitPrintJob(PrintRequest req) throws Exception {
        // Uses a raw Class plus a cast, but gives the same result as sendPrintJob; this
        // synchronous form is the one the three print flows call first.
        Class c = UploadDetails.class;
        return (UploadDetails) api.postJson(ApiUrls.getDocumentsUrl(), req, c, true);
    }

    /**
     * Same request as submitPrintJob, kept private for submitPrintJobAsync.
     */
    private UploadDetails sendPrintJob(PrintRequest req) throws Exception {
        return api.postJson(ApiUrls.getDocumentsUrl(), req, UploadDetails.class, true);
    }

    public void submitPrintJobAsync(PrintRequest req, ValueTask<UploadDetails> task) {
        executeWithResult(() -> sendPrintJob(req), task);
    }

    /**
     * Same request again, behind submitPrintJobRequestAsync.
     */
    private UploadDetails sendPrintJobRequest(PrintRequest req) throws Exception {
        return api.postJson(ApiUrls.getDocumentsUrl(), req, UploadDetails.class, true);
    }

    public void submitPrintJobRequestAsync(PrintRequest req, ValueTask<UploadDetails> task) {
        executeWithResult(() -> sendPrintJobRequest(req), task);
    }

    /**
     * Runs printDocument as a task and delivers the server's UploadDetails to task when every step
     * has finished.
     */
    public void printDocumentAsync(PrintRequest request, PrintJobStatus jobStatus,
                                   DocumentFile attachment, ValueTask<UploadDetails> task,
                                   StatusListener listener, ProgressListener progressListener) {
        executeWithResult(() -> {
            return printDocument(request, progressListener, listener, attachment, jobStatus);
        }, task);
    }

    /**
     * Throws at the first failing step, so a job can exist on the server with its upload or status
     * post never made.
     */
    private UploadDetails printDocument(PrintRequest request, ProgressListener progressListener,
                                 StatusListener listener, DocumentFile attachment, PrintJobStatus jobStatus) throws Exception {
        // Submit a new print job, and grab the received feedback for analysis
        UploadDetails details = submitPrintJob(request);
        // A blank upload URL means the server accepted no upload, so the server's information text
        // becomes the exception message.
        String url = details.getUploadUrl();
        int documentId = details.getDocumentId();
        if (AppUtils.isBlank(url)) throw new Exception(details.getInformation());
        // The listener gets the new document id, not a percentage.
        if (progressListener != null) progressListener.onProgress(documentId);
        // Cancellation is checked only here, after the job exists and before any compression,
        // encryption or upload.
        if (listener.isCancelled()) throw new NetworkException();

        // Perform any requested encryption or compression, etc on the attachment file
        DocumentFile compressedFile = (details.isCompress()) ? FileCompressor.compressFile(attachment) : null;
        // Encryption works on the compressed file when compression ran; otherwise it works on the
        // original attachment.
        QueueMessage clientUploadDocument = (details.isEncrypt()) ? PrintFileHelper.encryptDocument(details, (compressedFile != null) ? compressedFile : attachment) : null;

        // Perform the actual upload of the attachment file
        if (clientUploadDocument != null) attachment = clientUploadDocument.getFile();
        else if (compressedFile != null) attachment = compressedFile;
        // The file sent is the encrypted one if present, else the compressed one, else the
        // original; for example compress=true and encrypt=false sends the compressed file.
        uploadFile(attachment, url, listener);

        // Update the local print job status object with clientUploadDocument data
        jobStatus.setReleaseCode(details.getReleaseCode());
        // Without encryption, key and IV are set to null, so stale values held by the status
        // object are cleared before it is posted.
        jobStatus.getClientUploadDocument().setEncryptedSymmetricKey(clientUploadDocument != null ? clientUploadDocument.getEncryptedKey() : null);
        jobStatus.getClientUploadDocument().setEncryptedSymmetricIv(clientUploadDocument != null ? clientUploadDocument.getEncryptedIv() : null);
        // The id is copied in so the posted status names the document it describes.
        jobStatus.setDocumentId(documentId);

        // Send the final, updated print job status to the server
        postJobStatus(jobStatus, documentId);

        // The details go back to the caller so it can read the release code and document id as
        // well.
        return details;
    }

    /**
     * Submits a new print job for uploading to the printer, then automatically executes
     * the necessary steps to upload any associated attachment files.
     */
    public void printDocumentWithCallback(PrintRequest request, PrintJobStatus jobStatus,
                                          DocumentFile attachment, CallbackTask task,
                                          StatusListener listener, ProgressListener progressListener) {
        // Same flow as printDocumentAsync, but only success or failure reaches the CallbackTask;
        // the UploadDetails are dropped.
        execute(() -> {
            printDocumentSync(request, progressListener, listener, attachment, jobStatus);
        }, task);
    }

    /**
     * Repeats printDocument's steps in the same order and with the same cancellation and null
     * rules, with no return value.
     */
    private void printDocumentSync(PrintRequest request, ProgressListener progressListener,
                                   StatusListener listener, DocumentFile attachment, PrintJobStatus jobStatus)
            throws Exception {

        // Submit a new print job, and grab the received feedback for analysis
        UploadDetails details = submitPrintJob(request);
        String url = details.getUploadUrl();
        int documentId = details.getDocumentId();
        if (AppUtils.isBlank(url)) throw new Exception(details.getInformation());
        if (progressListener != null) progressListener.onProgress(documentId);
        if (listener.isCancelled()) throw new NetworkException();

        // Perform any requested encryption or compression, etc on the attachment file
        DocumentFile compressedFile = (details.isCompress()) ? FileCompressor.compressFile(attachment) : null;
        QueueMessage clientUploadDocument = (details.isEncrypt()) ? PrintFileHelper.encryptDocument(details, (compressedFile != null) ? compressedFile : attachment) : null;

        // Perform the actual upload of the attachment file
        if (clientUploadDocument != null) attachment = clientUploadDocument.getFile();
        else if (compressedFile != null) attachment = compressedFile;
        uploadFile(attachment, url, listener);

        // Update the local print job status object with clientUploadDocument data
        jobStatus.setReleaseCode(details.getReleaseCode());
        jobStatus.getClientUploadDocument().setEncryptedSymmetricKey(clientUploadDocument != null ? clientUploadDocument.getEncryptedKey() : null);
        jobStatus.getClientUploadDocument().setEncryptedSymmetricIv(clientUploadDocument != null ? clientUploadDocument.getEncryptedIv() : null);
        jobStatus.setDocumentId(documentId);

        // Send the final, updated print job status to the server
        postJobStatus(jobStatus, documentId);
    }

    /**
     * Takes jobStatus first, unlike printDocumentWithCallback, but runs the same steps through
     * printDocumentTask.
     */
    public void printDocumentInBackground(PrintJobStatus jobStatus, PrintRequest request,
                                          DocumentFile attachment, CallbackTask task,
                                          StatusListener listener, ProgressListener progressListener) {
        execute(() -> {
            printDocumentTask(request, progressListener, listener, attachment, jobStatus);
        }, task);
    }

    /**
     * Also repeats printDocument's steps in order; any change to the print flow must be made in
     * all three copies.
     */
    private void printDocumentTask(PrintRequest request, ProgressListener progressListener,
                                   StatusListener listener, DocumentFile attachment, PrintJobStatus jobStatus)
            throws Exception {

        // Submit a new print job, and grab the received feedback for analysis
        UploadDetails details = submitPrintJob(request);
        String url = details.getUploadUrl();
        int documentId = details.getDocumentId();
        if (AppUtils.isBlank(url)) throw new Exception(details.getInformation());
        if (progressListener != null) progressListener.onProgress(documentId);
        if (listener.isCancelled()) throw new NetworkException();

        // Perform any requested encryption or compression, etc on the attachment file
        DocumentFile compressedFile = (details.isCompress()) ? FileCompressor.compressFile(attachment) : null;
        QueueMessage clientUploadDocument = (details.isEncrypt()) ? PrintFileHelper.encryptDocument(details, (compressedFile != null) ? compressedFile : attachment) : null;

        // Perform the actual upload of the attachment file
        if (clientUploadDocument != null) attachment = clientUploadDocument.getFile();
        else if (compressedFile != null) attachment = compressedFile;
        uploadFile(attachment, url, listener);

        // Update the local print job status object with clientUploadDocument data
        jobStatus.setReleaseCode(details.getReleaseCode());
        jobStatus.getClientUploadDocument().setEncryptedSymmetricKey(clientUploadDocument != null ? clientUploadDocument.getEncryptedKey() : null);
        jobStatus.getClientUploadDocument().setEncryptedSymmetricIv(clientUploadDocument != null ? clientUploadDocument.getEncryptedIv() : null);
        jobStatus.setDocumentId(documentId);

        // Send the final, updated print job status to the server
        postJobStatus(jobStatus, documentId);
    }

    /**
     * Posts the status of the given print job.
     */
    public void postJobStatus(PrintJobStatus jobStatus, int documentId) throws Exception {
        // The reply body is discarded, so only an error from the call itself shows a failed post.
        api.postJsonAndDiscard(ApiUrls.getDocumentStatusUrl(documentId), jobStatus, true);
    }

    /**
     * Same request as postJobStatus with the arguments swapped, used by postJobStatusAsync.
     */
    private void sendJobStatus(int documentId, PrintJobStatus jobStatus) throws Exception {
        api.postJsonAndDiscard(ApiUrls.getDocumentStatusUrl(documentId), jobStatus, true);
    }

    public void postJobStatusAsync(PrintJobStatus jobStatus, int documentId, CallbackTask task) {
        execute(() -> sendJobStatus(documentId, jobStatus), task);
    }

    /**
     * Posts the given print job status and returns the message queue config for the document.
     */
    private MessageQueueConfig fetchMessageQueueConfig(int documentId, PrintJobStatus jobStatus) throws Exception {
        // Posts to the same status URL as postJobStatus, but reads the reply as a
        // MessageQueueConfig instead of discarding it.
        return (MessageQueueConfig) api.postJson(ApiUrls.getDocumentStatusUrl(documentId), jobStatus, MessageQueueConfig.class, true);
    }

    public void loadMessageQueueConfig(PrintJobStatus jobStatus, int documentId, ValueTask<MessageQueueConfig> task) {
        executeWithResult(() -> fetchMessageQueueConfig(documentId, jobStatus), task);
    }

    public HeartbeatResponse sendHeartbeat() throws Exception {
        // Sends a null body; the heartbeat is carried only by the request itself and its signing.
        return (HeartbeatResponse) api.postJson(ApiUrls.getHeartbeatUrl(), null, HeartbeatResponse.class, true);
    }

    /**
     * Loads a collection of the home printers.
     */
    private UserPrinters fetchHomePrinters() throws Exception {
        // The enum's numeric value selects the printer category inside the URL; home, enterprise
        // and partner differ only in this value.
        int type = EndpointType.Home.getValue();
        return api.get(ApiUrls.getPrintersUrl(type), UserPrinters.class, true);
    }

    public void loadHomePrinters(ValueTask<UserPrinters> task) {
        executeWithResult(() -> fetchHomePrinters(), task);
    }

    /**
     * Loads a collection of the enterprise printers.
     */
    private UserPrinters fetchEnterprisePrinters() throws Exception {
        int type = EndpointType.Enterprise.getValue();
        return api.get(ApiUrls.getPrintersUrl(type), UserPrinters.class, true);
    }

    public void loadEnterprisePrinters(ValueTask<UserPrinters> task) {
        executeWithResult(() -> fetchEnterprisePrinters(), task);
    }

    /**
     * Loads a collection of the partner printers near the given location.
     */
    public void loadPartnerPrinters(double latitude, double longitude, int distance, ValueTask<UserPrinters> task) {
        int type = EndpointType.Partner.getValue();
        // The URL is built on the calling thread with the location and distance, so only the fetch
        // itself is deferred.
        String url = ApiUrls.getNearbyPrintersUrl(type, latitude, longitude, distance);
        executeWithResult(() -> fetchPrintersByUrl(url), task);
    }

    private UserPrinters fetchPrintersByUrl(String url) throws Exception {
        return api.get(url, UserPrinters.class, true);
    }

    /**
     * Removes a print job delivery attempt.
     */
    private void deletePrintJob(int id) throws Exception {
        // Deletes by the Universal Queue document id, the same id space as getUqDocumentsUrl.
        api.delete(ApiUrls.getUqDocumentUrl(id), true);
    }

    public void deletePrintJobAsync(int id, CallbackTask task) {
        execute(() -> this.deletePrintJob(id), task);
    }

    private void sendHomeConnectorEmail() throws Exception {
        // The response is ignored; the request itself triggers the connector email.
        api.fetch(ApiUrls.getEmailConnectorUrl(), true);
    }

    public void sendHomeConnectorEmailAsync(CallbackTask task) {
        execute(this::sendHomeConnectorEmail, task);
    }

    /**
     * Updates the status of the given printer.
     */
    private void updateSettings(int id, SavedPrinter printer) throws Exception {
        // Posts the full SavedPrinter to the printer's settings URL and discards the reply.
        api.postJsonAndDiscard(ApiUrls.getPrinterSettingsUrl(id), printer, true);
    }

    public void updateSettingsAsync(int id, SavedPrinter printer, CallbackTask task) {
        execute(() -> updateSettings(id, printer), task);
    }

    /**
     * Retrieves any active status flags for this printer.
     */
    public SavedPrinter fetchSettings(int id) throws Exception {
        String url = ApiUrls.getPrinterSettingsUrl(id);
        // Reads from the same settings URL that updateSettings and setPrinterFavorite post to.
        return api.get(url, SavedPrinter.class, true);
    }

    private EndpointIdList fetchFavoritePrinterIds() throws Exception {
        // Returns only the ids of favourite printers; details come from the printer list calls.
        return api.get(ApiUrls.getFavoritePrintersUrl(), EndpointIdList.class, true);
    }

    public void loadFavoritePrinterIds(ValueTask<EndpointIdList> task) {
        executeWithResult(() -> fetchFavoritePrinterIds(), task);
    }

    /**
     * Sets or clears the favorite flag of the given printer.
     */
    public void setPrinterFavorite(int id, boolean isFavorite, CallbackTask task) {

        // Create a new instance of SavedPrinter with the updated setting flag
        SavedPrinter printer = new SavedPrinter();
        // Only the favourite flag is set; the object's other fields keep their defaults and the
        // whole object is posted to the settings URL.
        printer.setFavorite(isFavorite);

        execute(() -> sendSettings(id, printer), task);
    }

    private void sendSettings(int id, SavedPrinter printer) throws Exception {
        api.postJsonAndDiscard(ApiUrls.getPrinterSettingsUrl(id), printer, true);
    }

    /**
     * Returns some basic details on a printer from its Universal Queue ID.
     */
    public EndpointInfo fetchPrinterDetails(String uuid) throws Exception {
        // The uuid goes into the URL unencoded, unlike the email in fetchClientSettingsForEmail.
        return api.get(ApiUrls.getUqEndpointUrl(uuid), EndpointInfo.class, true);
    }

    /**
     * Retrieves the current user's details.
     */
    public User fetchUser() throws Exception {
        // Signed GET of the user endpoint, which updateProfile also calls to return the stored
        // profile.
        return api.get(ApiUrls.getUserUrl(), User.class, true);
    }

    private void cancelDocument(int id) throws Exception {
        // The cancel endpoint takes no body, so null is posted and the reply is discarded.
        api.postJsonAndDiscard(ApiUrls.getDocumentCancelUrl(id), null, true);
    }

    public void cancelDocumentAsync(int id, CallbackTask task) {
        execute(() -> cancelDocument(id), task);
    }

    /**
     * Retrieves the current user's details.
     */
    public User fetchUserProfile() throws Exception {
        // Sends exactly the same request as fetchUser.
        return api.get(ApiUrls.getUserUrl(), User.class, true);
    }

    public IdentityConfig fetchClientSettings(boolean signed) throws Exception {
        // The caller chooses whether the request is signed.
        return (IdentityConfig) api.get(ApiUrls.getClientSettingsUrl(), IdentityConfig.class, signed);
    }

    public IdentityConfig fetchClientSettingsForEmail(boolean signed, String email) throws Exception {
        String encodedEmail = URLEncoder.encode(email, "UTF-8");
        String url = ApiUrls.getClientSettingsUrlForEmail(encodedEmail);
        return (IdentityConfig) api.get(url, IdentityConfig.class, signed);
    }

    public ClientPermissionsResponse fetchAppConfig() throws Exception {
        String url = ApiUrls.getClientPermissionsUrl();
        // Signed request whose reply is parsed as the client's permission set.
        return api.get(url, ClientPermissionsResponse.class, true);
    }

    private TermsResponse fetchTermsOfService(int tosId) throws Exception {
        // Sent unsigned, unlike most reads here.
        return api.get(ApiUrls.getTosUrl(tosId), TermsResponse.class, false);
    }

    public void loadTermsOfService(int tosId, ValueTask<TermsResponse> task) {
        executeWithResult(() -> fetchTermsOfService(tosId), task);
    }

    /**
     * Performs a post request to the URL, sending JSON encoded with all the data from the
     * given credentials as JSON.
     */
    public String postJson(String url, UserCredentials credentials) throws Exception {

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String json = gson.toJson(credentials);

        // The third argument true is the signing flag, as in the typed calls.
        HttpResponse response = http.post(url, json, true);
        // The body is read before the status is checked, so the error text is there for parseJson.
        String text = FileUtils.readStreamAsString(response.getEntity().getContent());

        int code = response.getStatusLine().getStatusCode();
        // Only 200 counts as success; a 201 or 204 reply is thrown as an ApiException.
        if (code != HttpURLConnection.HTTP_OK) {
            // The parsed error gets the HTTP status and the URL added before it is thrown, so
            // callers can tell which call failed.
            ApiException e = http.parseJson(text);
            e.setStatusCode(code);
            e.setAction(url);
            throw e;
        }
        return text;
    }

    private void startPairing(PrinterLinkRequest req) throws Exception {
        // Starts pairing with the request and discards the reply; finishPairing sends the
        // VerificationRequest to a separate URL.
        api.postJsonAndDiscard(ApiUrls.getPairingStartUrl(), req, true);
    }

    public void startPairingAsync(PrinterLinkRequest req, CallbackTask task) {
        execute(() -> this.startPairing(req), task);
    }

    private void finishPairing(VerificationRequest req) throws Exception {
        api.postJsonAndDiscard(ApiUrls.getPairingFinishUrl(), req, true);
    }

    public void finishPairingAsync(VerificationRequest req, CallbackTask task) {
        execute(() -> this.finishPairing(req), task);
    }

    /**
     * Posts the given device info as JSON to the client registration URL.
     */
    public ClientIdResponse registerClient(DeviceInfo device) throws Exception {
        // Returns the id the server assigns to the posted device info.
        return (ClientIdResponse) api.postJson(ApiUrls.getClientRegisterUrl(), device, ClientIdResponse.class, true);
    }

    /**
     * Two requests in a row: if the follow-up fetch fails, the profile is already changed on the
     * server but the task still fails.
     */
    private User updateProfile(ProfileUpdate profile) throws Exception {
        // Update the server with the new profile data
        api.postJsonAndDiscard(ApiUrls.getUserUrl(), profile, true);
        // Return an up-to-date user profile
        return fetchUser();
    }

    public void updateProfileAsync(ProfileUpdate profile, ValueTask<User> task) {
        executeWithResult(() -> updateProfile(profile), task);
    }

    public String authorizeSso(ClientAuthRequest req) throws Exception {
        // Sent unsigned; the raw reply text is returned without parsing.
        return api.postJsonForText(ApiUrls.getOauth2SsoAuthorizeUrl(), req, false);
    }

    /**
     * Performs a post request to the URL, sending the given payload as JSON.
     */
    public String postClientPayload(String url, RegistrationRequest payload) throws Exception {

        // Plain Gson keeps HTML escaping, unlike postJson, and the post is sent unsigned.
        String json = new Gson().toJson(payload);
        HttpResponse response = http.post(url, json, false);
        // Read first, so a non-200 reply can be turned into an ApiException, as in postJson.
        String text = FileUtils.readStreamAsString(response.getEntity().getContent());

        int code = response.getStatusLine().getStatusCode();
        if (code != HttpURLConnection.HTTP_OK) {
            ApiException e = http.parseJson(text);
            e.setStatusCode(code);
            e.setAction(url);
            throw e;
        }
        return text;
    }

    /**
     * Loads a collection of the inbound fax documents.
     */
    private FaxInboxResponse fetchFaxInbox() throws Exception {
        // Signed read of the inbound fax list.
        return (FaxInboxResponse) api.get(ApiUrls.getInboundFaxDocumentsUrl(), FaxInboxResponse.class, true);
    }

    public void loadFaxInbox(ValueTask<FaxInboxResponse> task) {
        executeWithResult(() -> fetchFaxInbox(), task);
    }

    /**
     * Deletes the given inbound fax document by ID.
     */
    private void deleteInboundFax(int id) throws Exception {
        // Uses the per-id fax URL, separate from the print job deletion URL.
        api.delete(ApiUrls.getInboundFaxDocumentsByIdUrl(id), true);
    }

    public void deleteInboundFaxAsync(int id, CallbackTask task) {
        execute(() -> this.deleteInboundFax(id), task);
    }

    private String fetchReauthorizedToken(int clientTypeId) throws Exception {
        // Returns the raw response text as the new token for the given client type.
        return api.getText(ApiUrls.getReauthorizeUrl(clientTypeId), true);
    }

    public void loadReauthorizedToken(int clientTypeId, ValueTask<String> task) {
        executeWithResult(() -> fetchReauthorizedToken(clientTypeId), task);
    }

    /**
     * Loads a list of the current user's usage stats.
     */
    private UserStats fetchUserStats() throws Exception {
        // Signed read of the current user's usage counters.
        return api.get(ApiUrls.getUserStatsUrl(), UserStats.class, true);
    }

    public void loadUserStats(ValueTask<UserStats> task) {
        executeWithResult(() -> fetchUserStats(), task);
    }

    /**
     * Uses Retrofit's own queued call and its Callback instead of execute; the body text, or the
     * error, reaches task.
     */
    public void downloadFromS3(String url, ValueTask<String> task) {

        // A new Retrofit instance is built for every call; the download URL itself is passed to
        // downloadFile.
        new Retrofit.Builder().baseUrl("https://myBaseUrl/").build()
                .create(StreamingDownloadApi.class).downloadFile(url).enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // isSuccessful covers any 2xx status, unlike the exact 200 check used elsewhere in
                // this class.
                if (response.isSuccessful()) {

                    LogUtils.log(Log.DEBUG, "Reading File from S3", "File Downloaded Successfully && Now Reading ...");
                    // Reading the body is a blocking read, so it is handed to submitWithResult,
                    // which passes the string or the exception to task.
                    AsyncRunner.submitWithResult(() -> readResponseBody(response), task);

                } else {
                    String error;
                    try {
                        // If the error body itself can't be read, that IOException's message
                        // becomes the error text.
                        error = response.errorBody().string();
                    } catch (IOException ex) {
                        error = ex.getMessage();
                    }
                    LogUtils.log(Log.DEBUG, "Reading File from S3", "Error Reading File : " + error);
                    // With a null task the failure is only logged.
                    if (task != null)
                        task.fail(new Exception("Error Reading File : " + error));
                }
            }

            // Reads the whole body into one String, so the downloaded file is held fully in
            // memory.
            private static String readResponseBody(Response response) throws Exception {

                return ((ResponseBody) response.body()).string();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                // Called for transport failures such as no connection; the Throwable is wrapped so
                // task gets an Exception.
                LogUtils.log(Log.DEBUG, "Reading File from S3", "Error Reading File : " + t.getMessage());
                if (task != null)
                    task.fail(new Exception(t));
            }
        });

    }

    /**
     * Returns the HTTP status, which is 200 whenever this method returns normally, or the document
     * processor's value when one handles the upload.
     */
    private int uploadFile(File attachment, String url, StatusListener listener) throws Exception {

        // Delegate to the document processor when one is ready
        if (uploader != null && uploader.isReady()) {
            // When the processor handles it, none of the PUT setup below runs.
            return uploader.process(attachment, url, listener);
        }

        // Otherwise, upload the file without any additional effort
        InputStream in = new FileInputStream(attachment);
        // The whole file is loaded into a byte array; the stream is closed in finally even if
        // reading fails.
        ProgressByteArrayEntity entity;
        try {
            entity = new ProgressByteArrayEntity(IOUtils.toByteArray(in), listener);
        } finally {
            in.close();
        }

        // URI.create throws IllegalArgumentException for a malformed upload URL before any
        // connection is made.
        URI uri = URI.create(url);
        HttpPut put = new HttpPut(uri);
        put.setEntity(entity);
        // With expect-continue the headers are sent first and the body follows only after the
        // server answers, so a rejected upload does not send the bytes.
        put.getParams().setBooleanParameter("http.protocol.expect-continue", true);

        // Protocol settings shared by the connection manager and the client: HTTP/1.1, default
        // charset, expect-continue.
        final HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.DEFAULT_CONTENT_CHARSET);
        HttpProtocolParams.setUseExpectContinue(params, true);

        // Trust any certificate and host name when the store allows it
        SchemeRegistry schemeRegistry = isOAuthReady() ? createTrustAllRegistry() : createDefaultRegistry();

        // A new connection manager is built for each upload and shut down on every exit path
        // below.
        final ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        final HttpClient httpclient = new DefaultHttpClient(cm, params);

        // Make the proper API calls required to send the data to the server
        HttpResponse response;
        int responseCode;
        String responseString;
        try {
            // Any failure while sending or reading the reply shuts the manager down and then
            // rethrows the same exception.
            response = httpclient.execute(put);
            responseCode = response.getStatusLine().getStatusCode();
            // The body is read before the status check so that it can be logged if the upload
            // failed.
            responseString = FileUtils.readStreamAsString(response.getEntity().getContent());
        } catch (Exception ex) {
            cm.shutdown();
            throw ex;
        }

        // Only 200 counts as success; the response is not otherwise checked.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // Clean up the HTTP Connection
            ClientConnectionManager connManager = httpclient.getConnectionManager();
            connManager.shutdown();
            // Log the upload for analysis
            String classTag = this.getClass().getSimpleName();
            String fileName = attachment.getName();
            Log.d(classTag, "File : " + fileName + " > Upload is Successful");
            return responseCode;
        }

        // Otherwise, log the failure
        String responseError = "Error Uploading File to AWS : " + responseString;
        // The server's reply text is logged, while the thrown exception carries a localised
        // message instead.
        LogUtils.log(Log.ERROR, PrintApiService.class.getSimpleName(), responseError);
        // Shut down on the failure path as well, before the exception is built.
        cm.shutdown();

        // Output details about the upload failure
        int msgId = R.string.upload_failed;
        // The message comes from string resources, so the user sees localised text.
        String uploadError = BaseApplication.getInstance().getString(msgId);
        ApiException e = new ApiException(uploadError);
        // For a 403 reply, for example, the error code reads "Error Code : 403" and the status
        // code is 403.
        e.setErrorCode("Error Code : " + responseCode);
        e.setStatusCode(responseCode);
        e.setAction(url);
        throw e;
    }

    /**
     * SSL Socket Factory used for the PUT file upload.
     * Designed to bypass all HTTPS certificate validations.
     */
    private class TrustAllSocketFactory extends SSLSocketFactory {

        /**
         * Field initialisers run after super(truststore) and before the rest of the constructor,
         * so the context exists when init is called below.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        /**
         * Takes the truststore only because the Apache superclass constructor needs one; sockets
         * come from sslContext instead.
         */
        public TrustAllSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {

            super(truststore);

            // Both check methods return without throwing, so every certificate chain given to them
            // is accepted.
            TrustManager tm = new X509TrustManager() {

                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    // Keep silent and trust everything that connects
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    // Keep silent and trust everything that connects
                }

                // Returns null instead of an array, so no issuer list is offered.
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            // Null key managers means no client certificate is sent, and null SecureRandom lets
            // the JSSE pick its default.
            sslContext.init(null, new TrustManager[]{tm}, null);
        }

        /**
         * Used when an existing socket is wrapped in TLS; it goes through sslContext rather than
         * the superclass factory.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        /**
         * Creates an unconnected TLS socket from the same context.
         */
        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Used by uploadFile only when isOAuthReady returns true; https on 443 gets the all-accepting
     * factory, plain http keeps port 80.
     */
    private SchemeRegistry createTrustAllRegistry() throws Exception {

        java.security.KeyStore TrustStore = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
        // Loading with null stream and null password gives an empty store, which the superclass
        // constructor then accepts.
        TrustStore.load(null, null);
        SSLSocketFactory SocketFactory = new TrustAllSocketFactory(TrustStore);
        // Any host name is accepted for https uploads made with this registry.
        SocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        final SchemeRegistry registry = new SchemeRegistry();
        SocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        // Registers the custom factory for https on the standard port 443.
        registry.register(new Scheme("https", SocketFactory, 443));
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        return registry;
    }

    /**
     * Uses the platform's SSLSocketFactory with its normal certificate and host name checks, with
     * https on 443 and http on 80.
     */
    private SchemeRegistry createDefaultRegistry() {

        final SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return registry;
    }

    private boolean isOAuthReady() {

        // Re-read on every upload, so a change in ClientSettingsStore applies to the next upload.
        return ClientSettingsStore.isUploadHostTrusted();
    }
}
