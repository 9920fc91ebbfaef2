/*
 * Runs print and fax jobs for bound clients and reports each job's state and progress back to them
 * and through a notification. Clients send numbered commands through a Messenger: one hands over a
 * bundle with the target, document and options, and startPrint then picks a flow from the
 * connection type and the document source. Endpoint and fax flows submit the job through
 * PrintApiService and end in callbacks that set the shared status. Wi-Fi flows first ask the
 * printer over IPP which formats it accepts, have the server render the document, wait for a queue
 * poll or a local broadcast naming the rendered file, then download, decrypt and send that file to
 * the printer. The callbacks share instance fields (the cancel flag in progressListener, the id
 * stacks, the page counters and printJobId), and the job state is a static field, so isPrintActive
 * answers for the whole process.
 */
package com.pelrinex.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pelrinex.android.base.BreezyApplication;
import com.pelrinex.android.encoding.IppResponse;
import com.pelrinex.android.view.printer.wifi.IppRequests;
import com.pelrinex.android.view.welcome.WelcomeActivity;
import com.pelrinex.print.R;
import com.pelrinex.print.api.AsyncRunner;
import com.pelrinex.print.api.PrintApiService;
import com.pelrinex.print.api.StatusListener;
import com.pelrinex.print.sqs.MessageQueueConfig;
import com.pelrinex.print.sqs.SqsQueueReceiver;
import com.pelrinex.print.download.StreamingDownloadApi;
import com.pelrinex.print.error.NetworkException;
import com.pelrinex.print.gcm.GcmMessage;
import com.pelrinex.print.models.DocumentFile;
import com.pelrinex.print.models.FaxInboxDocument;
import com.pelrinex.print.models.FaxPrintTarget;
import com.pelrinex.print.models.FileDetails;
import com.pelrinex.print.models.PrintDocument;
import com.pelrinex.print.models.PrintJobRequest;
import com.pelrinex.print.models.PrintJobStatus;
import com.pelrinex.print.models.PrintJobStatus.MessageType;
import com.pelrinex.print.models.PrintOptions;
import com.pelrinex.print.models.PrintRequest;
import com.pelrinex.print.models.PrintTarget;
import com.pelrinex.print.models.Printer;
import com.pelrinex.print.models.QueueMessage;
import com.pelrinex.print.models.SavedPrinter;
import com.pelrinex.print.models.UploadDetails;
import com.pelrinex.print.models.UqDocument;
import com.pelrinex.print.models.ConnectionType;
import com.pelrinex.print.models.DocumentSource;
import com.pelrinex.print.task.CallbackTask;
import com.pelrinex.print.task.ThreadDispatcher.ThreadMode;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.FileCompressor;
import com.pelrinex.print.util.FileUtils;
import com.pelrinex.print.util.LogUtils;
import com.pelrinex.print.util.PrintFileHelper;
import com.pelrinex.print.util.SdkUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Stack;

import okhttp3.ResponseBody;

import org.apache.commons.io.FilenameUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Service that runs print and fax jobs on Breezy endpoints and Wi-Fi printers
 * and reports their status and progress to bound clients.
 */
public class PrintService extends Service implements com.pelrinex.print.task.ProgressListener {

	/**
	 * Job state shared by every instance and read by isPrintActive. startPrint sets UPLOADING, the
	 * Wi-Fi stages move it through RENDERING, DOWNLOADING and IPP_REQUEST, and the callbacks end
	 * it at SUCCESS or FAILURE. cancelPrint and stopPrintService put it back to NONE.
	 */
	private static PrintJobState status = PrintJobState.NONE;
    // Messenger receives messages from Clients (activities)
    private final Messenger messenger = new Messenger(new IncomingHandler(this));
    // Internal Components used for making Print Job
	private volatile ProgressListener progressListener;

	/**
	 * Request fields overwritten by readRequestBundle before each startPrint; every flow and
	 * builder below reads them, so a start command must carry them. Each flow casts printTarget
	 * and document to the concrete type its branch expects.
	 */
	private PrintOptions printOptions;
	private PrintTarget printTarget;
	private PrintDocument document;
	private boolean saveAsDefault;
	private boolean isFavorite;

	// print job id and document progress tracking
	private int printJobId = -1;
	/**
	 * Document ids still to submit. They are popped from the top, so the last id of the loaded
	 * array goes first.
	 */
	private Stack<Integer> pendingDocumentIds;
	/**
	 * Ids already submitted, kept so cancelUqJobs can cancel them one by one, newest first.
	 */
	private Stack<Integer> printedJobIds;
	/**
	 * Counts documents, not printed pages. Both counters are floats so that donePages / totalPages
	 * divides without truncating: with 3 ids, after 2 are done (2 / 3) * 100 = 66.67, which the
	 * int cast turns into 66.
	 */
	private float totalPages = 0;
	private float donePages = 0;

	// Serves to inform Clients of errors encountered during upload.
	private String errorMessage = "";
	/**
	 * Last percentage passed on to the notification and the client. ProgressListener drops repeats
	 * of it, and startPrint resets it to 0.
	 */
	private int lastProgress = 0;

	// Message reply Messenger which is retrieved from Client message
	private Messenger replyMessenger;

	// Notification Components
	private NotificationManager notificationManager;
	/**
	 * Created by showNotification and set to null by cancelNotification; the progress helpers skip
	 * their update while it is null.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Current millisecond time cast to int, taken again for the progress notification and again
	 * for the completion one. It doubles as the PendingIntent request code.
	 */
	private int notificationId;
	
	// Internal Components Communicates Print Service with Server Side through SQS
	private SqsQueueReceiver printConsumer;

	// GCM receiver
	private GcmDownloadReceiver gcmReceiver;

	/**
	 * Stores the server's job id. stopIfDone, onWifiPrintSuccess and handlePrintFailure use it to
	 * cancel or report that job; -1 means no job was created yet.
	 */
	@Override
	public void onProgress(int jobId) {
		printJobId = jobId;
	}

	/**
	 * Checks globally for the entire application whether a print job is in progress.
	 * 
	 * @return true while a print job is in progress, false otherwise
	 */
	public static boolean isPrintActive() {
		// Any state other than SUCCESS, FAILURE and NONE counts as active, for example UPLOADING
		// or DOWNLOADING.
		return status != PrintJobState.SUCCESS
				&& status != PrintJobState.FAILURE
				&& status != PrintJobState.NONE;
	}

	// ############################## Service Related Methods ###############

	@Override
	public IBinder onBind(Intent intent) {
		// Every client command arrives through this binder and is dispatched by IncomingHandler on
		// the handler's thread.
		return messenger.getBinder();
	}

	/**
	 * Does no work of its own; a job only starts when a command message arrives. START_STICKY asks
	 * the system to recreate the service if it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		LogUtils.log(Log.DEBUG, "Breezy Print Service", "Upload Service is Started");

		// Tells OS to keep running.
		return Service.START_STICKY;
	}

	/***
	 * Destroys notification and unregisters GCM receiver
	 */
    @Override
    public void onDestroy() {
        // Takes down the notification and the broadcast receiver only. It sends no cancel request
        // to the server for a job still running.
        super.onDestroy();
        cancelNotification();
        unregisterGcmReceiver();
    }
	// ############################## Handler Related Code ##################

	/**
	 * Helper method used for stopping print service and resetting its status
	 * @param context context used to stop the service
     */
	public static void stopPrintService(Context context) {

		// Resets the static state at once, so isPrintActive returns false even before the service
		// has finished stopping.
		context.stopService(new Intent(context, PrintService.class));
		status = PrintJobState.NONE;
	}
	
	/**
	 * Turns client messages into service calls. Only a weak reference to the service is held, so
	 * get() returns null once the service has been collected.
	 */
	private static class IncomingHandler extends Handler {

		// Prevent possible leaks
		private final WeakReference<PrintService> serviceRef;

		IncomingHandler(final PrintService service) {
			this.serviceRef = new WeakReference<>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			// Command codes: 1 starts a job and 7 resumes one, and both re-read the bundle and
			// start the whole flow again. 2 cancels, 5 asks for the current status and 6 registers
			// the reply Messenger. Replies go out as 3 for progress and 4 for status.
			switch (msg.what) {

			// Service Receive Message From Client
			case 1:

				LogUtils.log(Log.DEBUG, "Breezy Print Service", "Print Service Command : Service Start Print Job");
			    serviceRef.get().readRequestBundle(msg);
			    serviceRef.get().startPrint();

				break;
			case 7:

				LogUtils.log(Log.DEBUG, "Breezy Print Service", "Print Service Command : Service Resume");
                serviceRef.get().readRequestBundle(msg);
                serviceRef.get().startPrint();

				break;
			case 2:

				LogUtils.log(Log.DEBUG, "Breezy Print Service", "Print Service Command : Service Cancel");
                serviceRef.get().cancelPrint();

				break;
			case 5:

				LogUtils.log(Log.DEBUG, "Breezy Print Service", "Print Service Command : Check Print Status");
                serviceRef.get().sendStatusToClient();

				break;
			case 6:

				LogUtils.log(Log.DEBUG, "Breezy Print Service", "Print Service Command : Set Receiver Messenger");
				// Until a client sends code 6, replyMessenger is null and every progress and
				// status reply is skipped. A later code 6 replaces the earlier client.
				serviceRef.get().replyMessenger = msg.replyTo;
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Passed as the StatusListener to the upload and download code. Its cancelled flag is the
	 * cancel signal that the callbacks check before each next step. startPrint creates a new
	 * instance, so starting again clears an earlier cancel.
	 */
	public class ProgressListener implements StatusListener {

		private boolean cancelled = false;

		@Override
		public void onProgress(int progress) {

			// Sends the same percentage only once: a sequence of 45, 45, 46 produces two updates.
			if (progress == lastProgress) {
				return;
			}

			lastProgress = progress;
            updateNotificationProgress(progress);
            sendProgressToClient(progress);
		}

		@Override
		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * Bundle returns null for a missing serializable key and false for a missing boolean key.
	 * startPrint reads printTarget and document without a null check.
	 */
	private void readRequestBundle(final Message msg) {

		final Bundle extras = msg.getData();
		printTarget = (PrintTarget) extras.getSerializable("BUNDLE_PRINT_TARGET_KEY");
		document = (PrintDocument) extras.getSerializable("BUNDLE_DOCUMENT_KEY");
		printOptions = (PrintOptions) extras.getSerializable("BUNDLE_PRINT_OPTIONS_KEY");
		saveAsDefault = extras.getBoolean("BUNDLE_SAVE_AS_DEFAULT_KEY");
		isFavorite = extras.getBoolean("BUNDLE_IS_FAVORITE_KEY");
	}

	/**
	 * Helper method sends out to client an Int representing percentage upload/download progress
	 * @param progress - Progress percentage (0-100)
     */
    private void sendProgressToClient(int progress) {

		// Reply Messenger could be null if host activity has died
		// We only need a message sent if the activity is alive
		if (replyMessenger == null) {
			return;
		}

		try {
			// Sent with code 3 and carries the current state together with the percentage, so the
			// client can show both from one message.
			final Bundle bundle = new Bundle();
			bundle.putSerializable("upload_status", status);
			bundle.putInt(
					"upload_download_progress",
					progress);

			// Build Message Object
			final Message progressMsg = Message
					.obtain(null,
							3);
			progressMsg.setData(bundle);

			replyMessenger.send(progressMsg);

		} catch (RemoteException rex) {
			LogUtils.logWithException(Log.ERROR, getClass().getSimpleName(),
					"sendUploadDownloadProgressToClient()", rex);
		}
	}

	/***
	 * Helper method sends out to client print job status and error message if there was failure
     */
	private void sendStatusToClient() {

		// Reply Messenger could be null if host activity has died (killed by
		// OS)
		// We only need a message sent if the activity is alive
		if (replyMessenger == null) {
			return;
		}

		try {
			// Sent with code 4. The error text is added only when the state is FAILURE.
			final Bundle bundle = new Bundle();
			bundle.putSerializable("upload_status", status);
			if (status == PrintJobState.FAILURE) {
				bundle.putString("error_message", errorMessage);
			}

			// Build Message Object
			final Message progressMsg = Message.obtain(null,
					4);
			progressMsg.setData(bundle);

			replyMessenger.send(progressMsg);

		} catch (RemoteException rex) {
			LogUtils.logWithException(Log.ERROR, getClass().getSimpleName(),
					"sendPrintServiceStatusToClient()", rex);
		}
	}

    // ################################## Print Flow Code

	/***
	 * Main method for starting printing process. Changes current status to uploading,
	 * creates the progress listener, shows notification, saves the settings as default
	 * for endpoint printers when requested and based on requested print target calls
	 * the corresponding print flow
     */
	private void startPrint() {
		// The state is set before showNotification because the notification's intent carries it. A
		// fresh listener drops any earlier cancel, and printJobId is reset so a cancel cannot
		// reach the job of an earlier run.
		status = PrintJobState.UPLOADING;
		progressListener = new ProgressListener();
		lastProgress = 0;
		printJobId = -1;

		// wifiPrint is true for both WIFI and WIFI_DIRECT targets.
		final ConnectionType target = printTarget.getPrintTargetType();
		final DocumentSource source = document.getDocumentType();
		final boolean wifiPrint = (target == ConnectionType.WIFI_DIRECT || target == ConnectionType.WIFI);

		// Show the progress notification
		notificationId = (int) System.currentTimeMillis();
		showNotification(notificationId, true);

		// save settings
		if (saveAsDefault && printTarget != null && printOptions != null
				&& (target == ConnectionType.HOME_AND_ENTERPRISE ||
						target == ConnectionType.QR_CODE)) {

			PrintApiService.getInstance().updateSettingsAsync(
					((Printer)printTarget).getEndPointId(),
					buildSavedPrinter(printOptions, isFavorite),
					new SettingsOverrideCallback());
		}

		// start printing
		if (target == ConnectionType.FAX) {
			startDocumentFlow(source);
		} else {
			// delegate
			startDocumentPrint(source, target, wifiPrint);
		}
	}

	/***
	 * Delegates to corresponding print*() method for requested connection source or target
     */
	private void startDocumentPrint(final DocumentSource source,
							final ConnectionType target, final boolean isWiFiDirect) {

		// isWiFiDirect receives wifiPrint, which is true for both Wi-Fi kinds. When it is true, UQ
		// documents take the IPP path in printUqWifi; otherwise printUqWifiDirect posts each
		// document to the printer's endpoint. When the source does not match the document's class,
		// no branch runs and the state stays UPLOADING.
		if (source == DocumentSource.UQ && document instanceof UqDocument) {
			loadMultipleDocumentIds();
			if (isWiFiDirect) {
				printUqWifi();
			} else {
				printUqWifiDirect();
			}
		} else if (source == DocumentSource.FAX && document instanceof FaxInboxDocument) {

			if (isWiFiDirect) {
				printFaxWifi();
			} else {
				printFaxEndpoint();
			}

		} else if ((source == DocumentSource.JAVA_FILE || source == DocumentSource.BLACKBERRY_FILE)
				&& document instanceof DocumentFile) {

			if (isWiFiDirect) {
				printLocalWifi();
			} else {
				printUploadedFile(target);
			}
		}
	}

	/**
	 * Fax-target flow: UQ documents are sent one at a time to the fax number, an inbox fax through
	 * printFaxCloud, and a local file through printLocalFile.
	 */
	private void startDocumentFlow(final DocumentSource source) {

		if (source == DocumentSource.UQ && document instanceof UqDocument) {
			// get ids
			loadMultipleDocumentIds();
			// print UQ
			printNextUqDocument();
		} else if (source == DocumentSource.FAX && document instanceof FaxInboxDocument) {
			printFaxCloud();
		} else if ((source == DocumentSource.JAVA_FILE || source == DocumentSource.BLACKBERRY_FILE)
				&& document instanceof DocumentFile) {
			printLocalFile();
		}
	}

	/**
	 * Refills both stacks for this job. For ids [10, 11, 12], 12 is popped first and totalPages is
	 * 3. An empty array gives totalPages 0; then nothing is submitted and no callback ever ends
	 * the job.
	 */
	private void loadMultipleDocumentIds() {

		final UqDocument uqDocument = (UqDocument) document;
		final int[] ids = uqDocument.getMultipleDocumentIds();
		pendingDocumentIds = new Stack<>();
		printedJobIds = new Stack<>();

		totalPages = ids.length;
		donePages = 0;
		for (int i = 0; i < totalPages; i++) {
			pendingDocumentIds.push(ids[i]);
		}
	}

	/**
	 * Uploads a local file to an endpoint, or with no endpoint for a UQ target. FinishCallback
	 * ends the job, and passing this lets the API hand back the server job id through onProgress.
	 */
	private void printUploadedFile(final ConnectionType target) {

		final PrintRequest request = buildLocalUploadRequest(target);
		final PrintJobStatus clientStatus = buildUploadJobStatus(target);
		final DocumentFile documentFile = (DocumentFile) document;


		PrintApiService.getInstance().printDocumentInBackground(clientStatus,
                request,
                documentFile, new FinishCallback(), progressListener, this);
	}

	/**
	 * Uploads a local file addressed to the fax number of the FaxPrintTarget. FinishCallback ends
	 * the job.
	 */
	private void printLocalFile() {

		final PrintRequest request = buildFaxPrintRequest();
		final PrintJobStatus status = buildFaxJobStatus();
		final DocumentFile documentFile = (DocumentFile) document;

		PrintApiService.getInstance()
				.printDocumentWithCallback(request, status,
						documentFile, new FinishCallback(), progressListener, this);
	}

	/**
	 * Starts the chain of endpoint posts; PageProgressCallback calls printNextPage again after
	 * each success.
	 */
	private void printUqWifiDirect() {
		printNextPage();
	}

	/**
	 * Sends one document per call. The id is moved to printedJobIds before the post, so a cancel
	 * during the request also cancels it. PageProgressCallback calls this method again until the
	 * stack is empty, and a set cancel flag stops the chain.
	 */
	private void printNextUqDocument() {

		if (pendingDocumentIds.size() > 0) {

			if (progressListener != null && progressListener.isCancelled()) {
				return;
			}

			int docId = pendingDocumentIds.pop();
			printedJobIds.push(docId);
			final FaxPrintTarget fax = (FaxPrintTarget) printTarget;
			final PrintJobStatus jobStatus = buildEndpointJobStatus(fax.getRecipientName(), printOptions);
			PrintApiService.getInstance().postJobStatusAsync(jobStatus, docId, new PageProgressCallback());
		}
	}

	/**
	 * Asks the printer for its accepted formats, then has the server render the inbox fax into one
	 * of them. The rendered file arrives later through the queue or a broadcast and goes to
	 * handleGcmMessage.
	 */
	private void printFaxWifi() {

		// Request printer information using IPP Request
		final String uri = ((Printer) printTarget).getIpAddress();
		final String printerPort = ((Printer) printTarget).getSupportedPrinterUri();
		LogUtils.log(Log.DEBUG, "Breezy Print Service", "Printing Inbound Fax Document To Wifi Printer ...");
		LogUtils.log(Log.DEBUG, "Breezy Print Service", "Sending IPP Printer Attributes Request for Supported Document Formats to  : " + uri);
		new IppRequests().getPrinterAttributes(uri, printerPort, new ValueTask<String[]>(ThreadMode.MAIN_THREAD) {

			@Override
			public void onSuccess(final String[] result) {

				LogUtils.log(Log.DEBUG, "Wi-Fi Print", "Accepted Document Formats : " + Arrays.toString(result));
				if (progressListener != null &&
						progressListener.isCancelled()) {
					return;
				}

				// Registered before the job is submitted, so a push that arrives quickly is not
				// missed.
				registerGcmReceiver();

				final FaxInboxDocument faxDocument = (FaxInboxDocument) document;
				final int documentId = faxDocument.getDocumentId();
				final PrintRequest request =
					new PrintRequest(documentId, printOptions, true, result);

				PrintApiService.getInstance().submitPrintJobRequestAsync(request, new FaxPrintCallback());
			}

			@Override
			public void onError(Exception e) {

				LogUtils.log(Log.DEBUG, "Wi-Fi Print", "Accepted Document Formats Request Failed : "
						+ (e != null ? e.getMessage() : "UnExpected Error while parsing Printer Attr."));

				// Unregistering does nothing when no receiver is registered. The failure is also
				// reported to the server under printJobId.
				unregisterGcmReceiver();
				handlePrintFailure(e, true);
			}

			@Override
			public void onCancelled() {

			}
		});
	}

	/**
	 * A one-step job: the server sends the inbox fax to the fax number, and a successful reply
	 * finishes the job at 100%.
	 */
	private void printFaxCloud() {

		final FaxInboxDocument faxDocument = (FaxInboxDocument) document;
		final int docId = faxDocument.getDocumentId();

		// Get fax number
		final FaxPrintTarget fax = (FaxPrintTarget) printTarget;
		final String faxNumber = fax.getRecipientName();

		// Create upload job
		final PrintRequest request = new PrintRequest(faxNumber, docId, printOptions);
		PrintApiService.getInstance().submitPrintJobAsync(request, new ValueTask<UploadDetails>(ThreadMode.MAIN_THREAD) {

			@Override
			public void onSuccess(final UploadDetails details) {
				if (details != null) {
					// The job id is recorded before the cancel check, so cancelPrint's stopIfDone
					// can cancel the job that was just created.
					onProgress(details.getDocumentId());
				}

				// A cancel that came in while the request was running: the server job is cancelled
				// here instead of being reported as done.
				if (progressListener != null && progressListener.isCancelled()) {
					PrintService.this.cancelPrint();
					return;
				}

				if (progressListener != null) {
					// Forces the bar to 100, since this flow reports no progress of its own.
					progressListener.onProgress(100);
				}
				status = PrintJobState.SUCCESS;
				sendStatusToClient();
				showCompletionNotification();
			}

			@Override
			public void onError(Exception e) {
				// The exception's message becomes the error text sent to the client and placed in
				// the completion notification's intent.
				status = PrintJobState.FAILURE;
				errorMessage = e.getMessage();
				sendStatusToClient();
				showCompletionNotification();
			}

			@Override
			public void onCancelled() {
			}
		});
	}

	/**
	 * Same one-step flow as printFaxCloud, but aimed at a printer endpoint. A UQ target sends a
	 * null endpoint id.
	 */
	private void printFaxEndpoint() {

		final FaxInboxDocument faxDocument = (FaxInboxDocument) document;
		final int docId = faxDocument.getDocumentId();

		// Get endpoint id
		final Integer endpointId;
		// Only non-UQ targets are cast to Printer for their endpoint id.
		if (printTarget.getPrintTargetType() == ConnectionType.UQ) {
			endpointId = null;
		} else {
			endpointId = ((Printer) printTarget).getEndPointId();
		}

		// Create upload job
		final PrintRequest request = new PrintRequest(endpointId, docId, printOptions);
		PrintApiService.getInstance().submitPrintJobAsync(request, new ValueTask<UploadDetails>(ThreadMode.MAIN_THREAD) {

			@Override
			public void onSuccess(final UploadDetails details) {
				if (details != null) {
					onProgress(details.getDocumentId());
				}

				if (progressListener != null && progressListener.isCancelled()) {
					PrintService.this.cancelPrint();
					return;
				}

				if (progressListener != null) {
					progressListener.onProgress(100);
				}

				status = PrintJobState.SUCCESS;
				sendStatusToClient();
				showCompletionNotification();
			}

			@Override
			public void onError(Exception e) {
				status = PrintJobState.FAILURE;
				errorMessage = e.getMessage();
				sendStatusToClient();
				showCompletionNotification();
			}

			@Override
			public void onCancelled() {
			}
		});
	}

	/**
	 * Wi-Fi path for UQ documents: query the accepted formats, submit one document for rendering
	 * and return, then wait for the rendered file through UqPageCallback's queue poll or the
	 * broadcast receiver.
	 */
	private void printUqWifi() {

		// Request printer information using IPP Request
		final String printerUrl = ((Printer) printTarget).getIpAddress();
		final String printerPort = ((Printer) printTarget).getSupportedPrinterUri();
        LogUtils.log(Log.DEBUG, "Breezy Print Service", "Printing UQ Document To Wifi Printer ...");
		LogUtils.log(Log.DEBUG, "Breezy Print Service", "Sending IPP Printer Attributes Request for Supported Document Formats to  : " + printerUrl);
		new IppRequests().getPrinterAttributes(printerUrl, printerPort, new ValueTask<String[]>() {

			@Override
			public void onSuccess(final String[] result) {

				LogUtils.log(Log.DEBUG, "Wi-Fi Print", "Accepted Document Formats : " + Arrays.toString(result));
				if (progressListener != null &&
						progressListener.isCancelled()) {
					return;
				}


				registerGcmReceiver();

				// only one UQ document is printed over Wi-Fi, the rest are dropped
				int currentPageId = pendingDocumentIds.pop();
				pendingDocumentIds.clear();
				printedJobIds.push(currentPageId);

				final PrintJobStatus status =
                        buildMobileJobStatus(result, printOptions);

				// Loads the message queue settings for this document; UqPageCallback then starts
				// polling for the rendered result.
				PrintApiService.getInstance().loadMessageQueueConfig(status, currentPageId,
                        new UqPageCallback(currentPageId));
			}

			@Override
			public void onError(Exception e) {

				LogUtils.log(Log.DEBUG, "Wi-Fi Print", "Accepted Document Formats Request Failed : "
						+ (e != null ? e.getMessage() : "UnExpected Error while parsing Printer Attr."));

				unregisterGcmReceiver();
				handlePrintFailure(e, true);
			}

			@Override
			public void onCancelled() {

			}
		});
	}

    /**
     * Wi-Fi path for a local file: query the formats, upload the file with a request to render it
     * and return it, then UploadPrintCallback polls the queue for the rendered file.
     */
    private void printLocalWifi() {

        final String printerUrl = ((Printer) printTarget).getIpAddress();
        final String printerPort = ((Printer) printTarget).getSupportedPrinterUri();
        LogUtils.log(Log.DEBUG, "Breezy Print Service", "Printing Local Document To Wifi Printer ...");
        LogUtils.log(Log.DEBUG, "Breezy Print Service", "Sending IPP Printer Attributes Request for Supported Document Formats to  : " + printerUrl);
        new IppRequests().getPrinterAttributes(printerUrl, printerPort, new ValueTask<String[]>() {

            @Override
            public void onSuccess(String[] result) {

                LogUtils.log(Log.DEBUG, "Wi-Fi Print", "Accepted Document Formats : " + Arrays.toString(result));
                if (progressListener != null &&
						progressListener.isCancelled()) {
					return;
				}

				registerGcmReceiver();

				// The request asks the server to render into one of the printer's accepted
				// formats; the job status describes the file as a client upload.
				final PrintRequest request = buildLocalWifiRequest(result);
				final PrintJobStatus status = buildLocalFileRequest();

				PrintApiService.getInstance()
						.printDocumentAsync(request, status,
								(DocumentFile) document, new UploadPrintCallback(), progressListener,
				PrintService.this);
			}

			@Override
			public void onError(Exception e) {

				LogUtils.log(Log.DEBUG, "Wi-Fi Print", "Accepted Document Formats Request Failed : "
						+ (e != null ? e.getMessage() : "UnExpected Error while parsing Printer Attr."));

				unregisterGcmReceiver();
				handlePrintFailure(e, true);
			}

			@Override
			public void onCancelled() {

			}
		});
	}

    /**
     * Cancels the server job and stops the service once that call has finished, whether it
     * succeeded or failed. With no job id it returns without stopping the service. printJobId is
     * cleared at once, so a second cancel sends no second request.
     */
    private void stopIfDone() {
		// job never created
        if (printJobId == -1) {
            return;
        }

        PrintApiService.getInstance().cancelDocumentAsync(printJobId, new CallbackTask() {

			@Override
			public void onSuccess() {}

			@Override
			public void onError(Exception e) {}

			@Override
			public void onFinished() {

				PrintService.this.stopSelf();
			}
		});
        printJobId = -1;
    }

	/**
	 * Cancels the submitted documents one at a time, each callback starting the next one, and
	 * stops the service when none are left. It relies on loadMultipleDocumentIds having created
	 * the stack. If 11 and 12 were submitted, it cancels 12, then 11, then stops.
	 */
	private void cancelUqJobs() {
		if (printedJobIds != null &&
				printedJobIds.size() == 0) {
			stopSelf();
			return;
		}

		// cancel the most recently submitted job, then the rest one by one
		PrintApiService.getInstance().cancelDocumentAsync(printedJobIds.pop(), new CallbackTask() {

			@Override
			public void onSuccess() {
				LogUtils.log(Log.DEBUG, "Breezy Print Service", "Successfully Canceled Print Job");
				cancelUqJobs();
			}

			@Override
			public void onError(final Exception e) {
				LogUtils.log(Log.DEBUG, "Breezy Print Service",
						(e == null ? "Something went wrong while cancelling a Print Job for UQ Document" : e.getMessage()));
				cancelUqJobs();
			}

			@Override
			public void onFinished() {

			}
		});
    }

	/**
	 * Same chain as printNextUqDocument, but each post names the Printer target's endpoint instead
	 * of a fax number.
	 */
	private void printNextPage() {

		if (pendingDocumentIds.size() > 0) {

			if (progressListener != null && progressListener.isCancelled()) {
				return;
			}

			int docId = pendingDocumentIds.pop();
			printedJobIds.push(docId);
			final Printer mobile = (Printer) printTarget;
			final PrintJobStatus jobStatus = buildDocumentJobStatus(mobile.getEndPointId(), printOptions);
			PrintApiService.getInstance().postJobStatusAsync(jobStatus, docId, new PageProgressCallback());
		}
	}

    /**
     * Job status for a UQ document sent to a fax number: it carries the fax number and the options
     * but no endpoint id.
     */
    private PrintJobStatus buildEndpointJobStatus(final String recipientName,
                                                  final PrintOptions finishingOptions) {

        return new PrintJobStatus.PrintJobStatusBuilder()
                .withClientUploadDocument(null)
                .withMessageType(MessageType.ClientSelectedUQEndpoint)
                .withEndpointCode(null)
                .withFaxNumber(recipientName)
                .withErrorMessage(null)
                .withFinishingOptions(finishingOptions)
                .withSuccess(true)
                .withProcessingEngineUploadDocument(null)
                .withReleaseCode(null)
                .withRenderingEngineUploadDocument(null)
                .build();
    }

    /**
     * Called from printNextPage with the printer's endpoint id, which it sets as the endpoint id
     * of a ClientSelectedUQEndpoint status.
     */
    private PrintJobStatus buildDocumentJobStatus(int documentId,
                                                  final PrintOptions finishingOptions) {

        return new PrintJobStatus.PrintJobStatusBuilder()
                .withClientUploadDocument(null)
                .withMessageType(MessageType.ClientSelectedUQEndpoint)
                .withEndpointCode(null)
                .withEndpointId(documentId)
                .withErrorMessage(null)
                .withFinishingOptions(finishingOptions)
                .withSuccess(true)
                .withProcessingEngineUploadDocument(null)
                .withReleaseCode(null)
                .withRenderingEngineUploadDocument(null)
                .build();
    }

    /**
     * Asks the server to render the document into one of the printer's accepted formats and return
     * it to this device, with no endpoint.
     */
    private PrintJobStatus buildMobileJobStatus(final String[] supportedFormats,
                                                final PrintOptions finishingOptions) {

        return new PrintJobStatus.PrintJobStatusBuilder()
                .withClientUploadDocument(null)
                .withMessageType(MessageType.MobileClientRequestedDocument)
                .withEndpointCode(null)
                .withEndpointId(null)
                .withErrorMessage(null)
                .withFinishingOptions(finishingOptions)
                .withSuccess(true)
                .withProcessingEngineUploadDocument(null)
                .withReleaseCode(null)
                .withRenderingEngineUploadDocument(null)
                .withRenderAndReturn(true)
                .withAcceptedFormats(supportedFormats)
                .build();
    }

    /**
     * Tells the server that the Wi-Fi printer accepted the document with this job id.
     */
    private PrintJobStatus buildOtherPrintStatus(final int documentId) {

        return new PrintJobStatus.PrintJobStatusBuilder()
                .withClientUploadDocument(null)
                .withMessageType(MessageType.OtherPrint)
                .withDocumentId(documentId)
                .withEndpointId(null)
                .withSuccess(true)
                .build();
    }

    /**
     * Failure counterpart of buildOtherPrintStatus; it carries the error text and a false success
     * flag.
     */
    private PrintJobStatus buildOtherJobStatus(final int documentId,
                                               final String errorMessage) {
        return new PrintJobStatus.PrintJobStatusBuilder()
                .withClientUploadDocument(null)
                .withMessageType(MessageType.OtherPrint)
                .withDocumentId(documentId)
                .withEndpointId(null)
                .withErrorMessage(errorMessage)
                .withSuccess(false)
                .build();
    }

    /**
     * Client-upload status for the Wi-Fi path. The length is cast to int, so a file larger than
     * 2147483647 bytes is reported with a wrapped, negative size.
     */
    private PrintJobStatus buildLocalFileRequest() {

		final FileDetails details = new FileDetails();
		details.setFileSize((int) ((DocumentFile)document).length());
		details.setFriendlyName(((DocumentFile) document).getName());
		details.setFileType(FilenameUtils.getExtension(((DocumentFile) document).getName()));

		final PrintJobRequest printJobRequest = new PrintJobRequest.Builder()
				.setPrintOptions(printOptions)
				.setFile(details)
				.build();

		final PrintJobStatus status = new PrintJobStatus.PrintJobStatusBuilder()
				.withClientUploadDocument(printJobRequest)
				.withMessageType(MessageType.ClientUpload)
				.withEndpointId(null)
				.withSuccess(true)
				.build();

		return status;
	}

	/**
	 * The (Integer) null cast picks the endpoint-id constructor with no endpoint, which a UQ
	 * target uses. Other targets use their Printer endpoint id.
	 */
	private PrintRequest buildLocalUploadRequest(final ConnectionType target) {

		// create request
		final PrintRequest request;
		if (target == ConnectionType.UQ) {
			request = new PrintRequest((Integer) null);
		} else {
			request = new PrintRequest(((Printer) printTarget).getEndPointId());
		}

		// file details
		final FileDetails fileDetails = new FileDetails();
		fileDetails.setFileSize((int) ((DocumentFile)document).length());
		fileDetails.setFriendlyName(((DocumentFile) document).getName());
		fileDetails.setFileType(FilenameUtils.getExtension(((DocumentFile) document).getName()));
		request.setFile(fileDetails);

		request.setFinishingOptions(printOptions);
		return request;
	}

	/**
	 * Request with no endpoint that asks the server to render into one of the printer's formats
	 * and return the file.
	 */
	private PrintRequest buildLocalWifiRequest(final String[] supportedFormats) {

		final PrintRequest request = new PrintRequest();
		request.setRenderAndReturn(true);
		request.setAcceptedFormats(supportedFormats);

		final FileDetails fileDetails = new FileDetails();
		fileDetails.setFileSize((int) ((DocumentFile)document).length());
		fileDetails.setFriendlyName(((DocumentFile) document).getName());
		fileDetails.setFileType(FilenameUtils.getExtension(((DocumentFile) document).getName()));
		request.setFile(fileDetails);

		request.setFinishingOptions(printOptions);
		return request;
	}

	/**
	 * Fax upload request addressed to the recipient number, with file details but no finishing
	 * options.
	 */
	private PrintRequest buildFaxPrintRequest() {

		// create request
		final PrintRequest request = new PrintRequest(((FaxPrintTarget) printTarget).getRecipientName());

		// file details
		final FileDetails fileDetails = new FileDetails();
		fileDetails.setFileSize((int) ((DocumentFile)document).length());
		fileDetails.setFriendlyName(((DocumentFile) document).getName());
		fileDetails.setFileType(FilenameUtils.getExtension(((DocumentFile) document).getName()));
		request.setFile(fileDetails);
		return request;
	}

	/**
	 * Upload status for the endpoint path. The IV and key are empty strings, and the endpoint id
	 * is null for a UQ target.
	 */
	private PrintJobStatus buildUploadJobStatus(final ConnectionType target) {

		final FileDetails details = new FileDetails();
		details.setFileSize((int) ((DocumentFile)document).length());
		details.setFriendlyName(((DocumentFile) document).getName());
		details.setFileType(FilenameUtils.getExtension(((DocumentFile) document).getName()));

		final PrintJobRequest printJobRequest = new PrintJobRequest.Builder()
				.setPrintOptions(printOptions)
				.setEncryptedSymmetricIv("")
				.setEncryptedSymmetricKey("")
				.setFile(details)
				.build();

		final PrintJobStatus status = new PrintJobStatus.PrintJobStatusBuilder()
				.withClientUploadDocument(printJobRequest)
				.withMessageType(MessageType.ClientUpload)
				.withEndpointId(target == ConnectionType.UQ ?
                        null : ((Printer) printTarget).getEndPointId())
				.withErrorMessage("")
				.withSuccess(true)
				.build();

		return status;
	}

	/**
	 * Fax upload status that carries only the file details and the fax number.
	 */
	private PrintJobStatus buildFaxJobStatus() {

		final FileDetails details = new FileDetails();
		details.setFileSize((int) ((DocumentFile)document).length());
		details.setFriendlyName(((DocumentFile) document).getName());
		details.setFileType(FilenameUtils.getExtension(((DocumentFile) document).getName()));

		// create request
		final PrintJobRequest printJobRequest = new PrintJobRequest.Builder()
				.setFile(details)
				.build();

		final PrintJobStatus status = new PrintJobStatus.PrintJobStatusBuilder()
				.withClientUploadDocument(printJobRequest)
				.withMessageType(MessageType.ClientUpload)
				.withFaxNumber(((FaxPrintTarget) printTarget).getRecipientName())
				.withSuccess(true)
				.build();

		return status;
	}

	private SavedPrinter buildSavedPrinter(final PrintOptions printOptions, final boolean isFavorite) {

		final SavedPrinter printer = new SavedPrinter();
		printer.setFavorite(isFavorite);
		printer.setSettings(printOptions);
		return printer;
	}

    /**
     * Removes only the current notification, then drops both references so later progress updates
     * are skipped.
     */
    private void cancelNotification() {
        if (notificationBuilder == null || notificationManager == null) {
            return;
        }

        notificationManager.cancel(notificationId);
        notificationBuilder = null;
        notificationManager = null;
    }

	/**
	 * Removes every notification this app has posted but keeps the builder, so later progress
	 * calls still post.
	 */
	private void clearNotifications() {

		if (notificationManager == null) {
			return;
		}
		notificationManager.cancelAll();
	}

	/**
	 * Takes a new id so the result shows as its own notification; showNotification's cancelAll
	 * clears the progress one. showNotification copies the state and error text into the tap
	 * intent, so every caller sets the state before calling this.
	 */
	private void showCompletionNotification() {

		notificationId = (int) System.currentTimeMillis();
		showNotification(notificationId, false);
		notificationBuilder.setContentText(completionMessage());
		notificationBuilder.setProgress(0, 0, false);
		notificationManager.notify(notificationId, notificationBuilder.build());
		stopForeground(true);
	}

	/**
	 * Any state other than SUCCESS or FAILURE gives an empty text.
	 */
	private String completionMessage() {
		switch (status) {
			case SUCCESS: final String message = printTarget.getPrintTargetType() == ConnectionType.FAX ?
					getString(R.string.fax_job_success_notification) :
					getString(R.string.print_job_success_notification);
				return message;
			case FAILURE: final String failMsg = printTarget.getPrintTargetType() == ConnectionType.FAX ?
					getString(R.string.fax_job_failure_notification) :
					getString(R.string.print_job_failure_notification);
				return failMsg;
		}
		return "";
	}

    /**
     * A determinate bar out of 100, for example 40 shows two fifths filled.
     */
    private void updateNotificationProgress(int progress) {
        if (notificationBuilder == null || notificationManager == null) {
            return;
        }

        notificationBuilder.setProgress(100, progress, false);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

	/**
	 * An indeterminate bar for the rendering stage, whose length is not known. The next two
	 * methods do the same for the sending and downloading stages.
	 */
	private void showRenderingProgress() {
		if (notificationBuilder == null || notificationManager == null) {
			return;
		}

		notificationBuilder.setProgress(100, 0, true);
		notificationBuilder.setContentText(getString(R.string.wifi_direct_rendering_document_in_cloud));
		notificationManager.notify(notificationId, notificationBuilder.build());
	}

	private void showSendingProgress() {
		if (notificationBuilder == null || notificationManager == null) {
			return;
		}

		notificationBuilder.setProgress(100, 0, true);
		notificationBuilder.setContentText(getString(R.string.wifi_direct_sending_print_to_wifi_printer));
		notificationManager.notify(notificationId, notificationBuilder.build());
	}

	private void showDownloadingProgress() {
		if (notificationBuilder == null || notificationManager == null) {
			return;
		}

		notificationBuilder.setProgress(100, 0, true);
		notificationBuilder.setContentText(getString(R.string.wifi_direct_downloading_rendered_file));
		notificationManager.notify(notificationId, notificationBuilder.build());
	}

    /**
     * Rebuilds the manager and builder on every call. With frontService true it shows an empty bar
     * and makes the service a foreground service; with false it posts a notification that closes
     * when tapped.
     */
    private void showNotification(int pendingId, boolean frontService) {

        // Only logs this; the notification is still built and posted.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            LogUtils.logToSlf4j(Log.INFO, getClass().getSimpleName(), "NOTIFICATIONS ARE BLOCKED BY USER");
        }

        // Create the notification so that the user knows what is
		// happening in the background.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
				BreezyApplication.getInstance().getSession().getNotificationChannelId());
		notificationBuilder.setOnlyAlertOnce(true);
		// Notification channels exist only from Android O on, and the builder's channel id must
		// match the one created here.
		if (SdkUtils.isOreoOrLater()) {
			final NotificationChannel notificationChannel = new NotificationChannel(
					BreezyApplication.getInstance().getSession().getNotificationChannelId(),
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
        // Clears every notification this app has posted, including the progress and completion
        // notifications of earlier jobs.
        notificationManager.cancelAll();
		final String contentTitle = getString(R.string.app_name);
		notificationBuilder.setContentTitle((CharSequence) contentTitle);

		// content text depends on print vs fax
		notificationBuilder.setContentText((printTarget.getPrintTargetType() == ConnectionType.FAX ?
				getString(R.string.faxing) :
				getString(R.string.printing)));

		final int iconId = printTarget.getPrintTargetType() == ConnectionType.FAX ?
				R.drawable.ic_fax_white_48dp :
				R.drawable.ic_print_white_48dp;

		notificationBuilder.setSmallIcon(iconId);
		notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon));

		notificationBuilder.setColor(ContextCompat.getColor(this, R.color.breezy_blue));
		notificationBuilder.setAutoCancel(!frontService);
		if (frontService) {
			// empty progress bar
			notificationBuilder.setProgress(100, 0, false);
		}

		// Opens the welcome screen in a new task with the job details
        Intent pendingIntent = new Intent(this, WelcomeActivity.class);
        pendingIntent.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle notificationExtras = new Bundle();
        notificationExtras.putString("Activity_Navigation_Actions",
                "extra_action_navigated_from_Upload_Service");
        notificationExtras.putSerializable("navigation_extras_upload_status", status);
        notificationExtras.putSerializable("navigation_extras_selected_print_target", printTarget);
        notificationExtras.putString("navigation_extras_error_message", errorMessage);
        notificationExtras.putInt("notification_Id_InTenT", pendingId);
        pendingIntent.putExtras(notificationExtras);

        // Using the notification id as the request code keeps each notification's PendingIntent
        // separate, and FLAG_CANCEL_CURRENT replaces any older intent with the same code together
        // with its extras.
        final PendingIntent launchIntent = PendingIntent.getActivity(this, pendingId, pendingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(launchIntent);
        notificationManager.notify(pendingId, notificationBuilder.build());
        if (frontService) {
			startForeground(pendingId, notificationBuilder.build());
		}
    }

	/**
	 * Each stage method sets the state, tells the client, and switches the notification text to
	 * that stage.
	 */
	private void onRenderingStarted() {
		// send status
		LogUtils.log(Log.INFO, PrintService.class
                .getSimpleName(), "On Rendering Started");
		status = PrintJobState.RENDERING;
		sendStatusToClient();
        showRenderingProgress();
    }

	private void onIppRequestStarted() {
		// send status
		status = PrintJobState.IPP_REQUEST;
		sendStatusToClient();
        showSendingProgress();
	}

	private void onDownloadStarted() {
		// send status
		status = PrintJobState.DOWNLOADING;
		sendStatusToClient();
        showDownloadingProgress();
	}

	/**
	 * The server is told of the success under printJobId with no callback, so the result of that
	 * report is ignored.
	 */
	private void onWifiPrintSuccess() {

        LogUtils.log(Log.DEBUG, "Wi-Fi Printing", "Wi-Fi Printing Successful : ");

		// send status
        status = PrintJobState.SUCCESS;
        sendStatusToClient();
		showCompletionNotification();

		// inform server
		PrintApiService.getInstance().postJobStatusAsync(buildOtherPrintStatus(printJobId), printJobId, null);
	}

	/**
	 * sendOtherFailure is true for errors on this device (IPP, download, bad push data), which are
	 * then reported to the server under printJobId. It is false for errors that came from the
	 * server, through the push error extra or the upload and queue callbacks.
	 */
	private void handlePrintFailure(final Exception e, final boolean sendOtherFailure) {

		// send status
		status = PrintJobState.FAILURE;
		errorMessage = e.getMessage();
        LogUtils.logWithException(Log.DEBUG, "Wi-Fi Printing", "Wi-Fi Printing Failed : "
				+ errorMessage, e);

        sendStatusToClient();
		showCompletionNotification();

		if (!sendOtherFailure) {
			return;
		}

		// inform server
		PrintApiService.getInstance().postJobStatusAsync(buildOtherJobStatus(printJobId, errorMessage), printJobId, null);
	}

	/**
	 * A message without a download link fails the job. A set cancel flag stops the flow without
	 * any report. Otherwise the stages run in order: download, decrypt, then an IPP print job.
	 */
	private void handleGcmMessage(final GcmMessage gcmMessage) {
		if (gcmMessage == null || gcmMessage.getDownloadUrl() == null) {
			final Exception e = new Exception("Print Job Failed. GCM Message was either empty or didn't include a download link for the encrypted file");
			handlePrintFailure(e, true);
			LogUtils.logWithException(Log.DEBUG, "Wi-Fi Printing",
                    "Error in GCM Download Message Data : "
					+ (gcmMessage == null ? "Download Data is Null" : gcmMessage.toString()), e);
			return;
		}

		if (progressListener != null &&
				progressListener.isCancelled()) {
			return;
		}

        LogUtils.log(Log.DEBUG, "Wi-Fi Printing", "File Rendered, now downloading ...");
		// send to download file
		onDownloadStarted();
        downloadEncryptedFile(gcmMessage, progressListener, new ValueTask<File>() {

			@Override
			public void onSuccess(File file) {
				// create IPP Request
                LogUtils.log(Log.DEBUG, "Wi-Fi Printing", "Sending IPP Print Job to Wifi Printer ....");
				onIppRequestStarted();
				// send file to printer
				sendFileToPrinter(file, gcmMessage.getDocumentFormat());
			}

			@Override
			public void onError(Exception e) {
				if (e != null) {
					e.printStackTrace();
				}
				// A NetworkException ends the flow without a failure, so the state stays
				// DOWNLOADING.
				if (e instanceof NetworkException) {
                    return;
                }
                LogUtils.logWithException(Log.ERROR, "Wifi Print", (e == null ?
                                "Unexpected Error while downloading the File" : e.getMessage()),
                        e);
				handlePrintFailure(e, true);
			}

			@Override
			public void onCancelled() {

			}
		});

	}

	/**
	 * Sends the rendered file to the printer target over IPP. IppRequests.isSuccess decides the
	 * result, and on failure describeResult supplies the error text.
	 */
	private void sendFileToPrinter(final File renderedFile, final String encryptionKey) {

		final String printerUrl = ((Printer) printTarget).getIpAddress();
		final String printerPort = ((Printer) printTarget).getSupportedPrinterUri();

        new IppRequests().printFile(renderedFile, encryptionKey,
                printerUrl, printerPort, printOptions,
				new ValueTask<IppResponse>() {
					@Override
					public void onSuccess(IppResponse result) {
						if (progressListener != null &&
								progressListener.isCancelled()) {
							return;
						}
						// A reply that arrives after a cancel is ignored, so a cancelled job is
						// not reported as done.
						if (IppRequests.isSuccess(result)) {
                            onWifiPrintSuccess();
						} else {
                            final Exception failure = new Exception
                                    (IppRequests.describeResult(result));
                            handlePrintFailure(failure, true);
                        }
					}

					@Override
					public void onError(Exception e) {
						handlePrintFailure(e, true);
					}

					@Override
					public void onCancelled() {

					}
				});
	}

	/**
	 * The progressListener parameter hides the field: the field is used for the cancel check and
	 * the parameter is handed to the download. The encrypted file is always written to the same
	 * name, so each job overwrites the previous one.
	 */
	private void downloadEncryptedFile(final GcmMessage gcmMessage,
									   final StatusListener progressListener,
									   final ValueTask<File> callback) {

		if (this.progressListener != null && this.progressListener.isCancelled()) {
			return;
		}

		// When the push carries a blank name, the decrypted file is named rendered_file.
		final String fileName = AppUtils.isBlank(gcmMessage.getFileName())
                ? "rendered_file" : gcmMessage.getFileName();

		// create encryption file
		final DocumentFile documentFile = new DocumentFile(FileUtils.getBreezyEncryptedDir(),
				"rendered_encrypted_file");
		final QueueMessage message = new QueueMessage(gcmMessage.getEncryptedSymmetricIv(),
				gcmMessage.getEncryptedSymmetricKey(), documentFile);

        // Retrofit requires a base URL to build; the download call is given the URL from the push
        // message.
        final Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl("https://myBaseUrl/");

		final Retrofit retrofit = builder.build();
        StreamingDownloadApi downloadService =
                retrofit.create(StreamingDownloadApi.class);
		Call<ResponseBody> call = downloadService.downloadFile(gcmMessage.getDownloadUrl());

		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
				if (response.isSuccessful()) {
					LogUtils.log(Log.DEBUG, "Wi-Fi Printing", "File Downloaded Successfully && Now Decrypting ...");
                    // Writing, decrypting and decompressing run through AsyncRunner and not on
                    // Retrofit's callback thread; the file or the exception goes to callback.
                    AsyncRunner.submitWithResult(
                            () -> decryptResponse(response, documentFile,
                                    progressListener, message, fileName,
                                    gcmMessage), callback);
                } else {
					LogUtils.log(Log.DEBUG, "Wifi Print", "File Download : Error Connecting to Server : "
							+ response.errorBody().toString());
                    if (callback != null) {
                        callback.onError(new Exception("File Download : Error Connecting to Server : "
                                + response.errorBody().toString()));
                    }
                }
            }
			// The steps must stay in this order: write the body to the encrypted file while
			// reporting progress, decrypt with the IV and key in message, then decompress only
			// when the flag parses as true, for example "TRUE".
			private File decryptResponse(final Response<ResponseBody>
                                                        response,
                                                final DocumentFile documentFile,
                                                final StatusListener progressListener,
                                                final QueueMessage message,
                                                final String fileName,
                                                final GcmMessage gcmMessage)
                    throws Exception {

                FileUtils.downloadResponseBody(response.body(), documentFile,
                        progressListener);
                File decrypted = PrintFileHelper.decryptFile(message, fileName);
                if (gcmMessage.getCompressFlag() != null && Boolean.parseBoolean(gcmMessage.getCompressFlag())) {
                    decrypted = FileCompressor.decompressFile(decrypted);
                }
                return decrypted;
                }

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable throwable) {
				// A transport failure is wrapped in a plain Exception before it reaches the
				// callback.
				LogUtils.log(Log.DEBUG, "Wifi Print", "Download Failed : " + throwable.getMessage());
				if (callback != null) {
					callback.onError(new Exception(throwable));
				}
			}
		});
	}

	/**
	 * The receiver object is reused when it already exists. The action string must match the one
	 * the broadcast is sent with.
	 */
	private void registerGcmReceiver() {
		if (gcmReceiver == null) {
			gcmReceiver = new GcmDownloadReceiver();
		}

		final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		final IntentFilter filter = new IntentFilter("GCM_Download_Push_Message_Received_Action");
		manager.registerReceiver(gcmReceiver, filter);
	}

	/**
	 * Nulling the field makes the next register call create a new receiver.
	 */
	private void unregisterGcmReceiver() {
		if (gcmReceiver != null) {
			final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
			manager.unregisterReceiver(gcmReceiver);
			gcmReceiver = null;
		}
	}

    /**
     * Handles the local broadcast that follows a rendered-file push. Extras with a message start
     * the download, and an error string fails the job. A job takes one message: once a push has
     * brought it, the job's SQS poll still ends in a timed-out error, which must not reach the job.
     */
    private class GcmDownloadReceiver extends BroadcastReceiver {
        /**
         * The receiver is unregistered before anything else, so each job handles one broadcast. A
         * message extra wins over an error extra, and an error ends the job without a report to
         * the server.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null &&
                    intent.getAction().equals("GCM_Download_Push_Message_Received_Action")) {
                unregisterGcmReceiver();
                if (intent.getSerializableExtra("GCM_Download_Push_Message_Extras") != null) {
                    final GcmMessage message = (GcmMessage) intent.getSerializableExtra
                            ("GCM_Download_Push_Message_Extras");
                    handleGcmMessage(message);
				} else if (intent.getStringExtra
						("GCM_Download_Push_Message_Error") != null) {
					final String error = intent.getStringExtra
							("GCM_Download_Push_Message_Error");
					handlePrintFailure(new Exception(error), false);
				}
			}
		}
	}

	/**
	 * pageIndex receives the document id submitted by printUqWifi. On success it counts that
	 * document toward progress, enters the rendering stage and starts polling the queue on a new
	 * thread.
	 */
	private class UqPageCallback extends ValueTask<MessageQueueConfig> {

		private int pageIndex;

		UqPageCallback(int pageIndex) {
			super(ThreadMode.MAIN_THREAD);
			this.pageIndex = pageIndex;
		}

		@Override
		public void onSuccess(MessageQueueConfig result) {

			if (progressListener != null &&
					progressListener.isCancelled()) {
				return;
			}

			donePages++;
			// With totalPages 1 this gives (1 / 1) * 100 = 100.
			int progress = (int) ((donePages / totalPages) * 100);
			if (progressListener != null) {
				progressListener.onProgress(progress);
			}
			onRenderingStarted();

			printConsumer = new SqsQueueReceiver(PrintService.this, result, pageIndex);
			// The poll runs on its own thread so that it does not block the main thread.
			new Thread(() -> consumeMessages()).start();

		}

		private void consumeMessages() {
			try {
				printConsumer.poll();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.logWithException(Log.ERROR, PrintService.class.getSimpleName(),
						"Exception thrown while consuming SQS Messages", e);
				// Called on the polling thread, so handlePrintFailure and its notification update
				// run off the main thread here.
				onError(e);
			}
		}

		@Override
		public void onError(Exception e) {
			handlePrintFailure(e, false);
		}

		@Override
		public void onCancelled() {

		}
	}

    /**
     * Moves the endpoint and fax document chains along. Each success counts one document and sends
     * the next; the job is marked done only when the counters match.
     */
    private class PageProgressCallback extends CallbackTask {

		PageProgressCallback() {
			super(ThreadMode.MAIN_THREAD);
		}

		@Override
		public void onSuccess() {

			if (progressListener != null &&
					progressListener.isCancelled()) {
				return;
			}

			donePages++;
			// With 4 documents, the third success gives (3 / 4) * 100 = 75.
			int progress = (int) ((donePages / totalPages) * 100);
			if (progressListener != null) {
				progressListener.onProgress(progress);
			}
			// A FAX target continues with the fax-number chain and any other target with the
			// endpoint chain.
			if (printTarget.getPrintTargetType() == ConnectionType.FAX) {
				printNextUqDocument();
			} else {
				printNextPage();
			}
		}

		@Override
		public void onError(Exception e) {
			// One failed post ends the job; no further documents are sent, because only onSuccess
			// continues the chain.
			status = PrintJobState.FAILURE;
			errorMessage = e.getMessage();
			sendStatusToClient();
			showCompletionNotification();
		}

		@Override
		public void onFinished() {
			// Success is reported only after the last document, for example 3 == 3. The float
			// counters hold these small whole numbers exactly, so the comparison is reliable.
			if (totalPages == donePages) {
				status = PrintJobState.SUCCESS;
				sendStatusToClient();
				showCompletionNotification();
			}
		}
	}

	/**
	 * Ends the single-upload flows of printUploadedFile and printLocalFile.
	 */
	private class FinishCallback extends CallbackTask {

		FinishCallback() {
			super(ThreadMode.MAIN_THREAD);
		}

		@Override
		public void onSuccess() {
			status = PrintJobState.SUCCESS;
			sendStatusToClient();
			showCompletionNotification();

		}

		@Override
		public void onError(Exception e) {
			// A NetworkException cancels the job (and the server job, when one exists) instead of
			// reporting a failure.
			if (e instanceof NetworkException) {
				cancelPrint();
				return;
			}

			status = PrintJobState.FAILURE;
			errorMessage = e.getMessage();
			sendStatusToClient();
			showCompletionNotification();
		}

		@Override
		public void onFinished() {

		}
	}

    /**
     * The receiver is removed first, so a late push cannot restart the download. Then the state is
     * cleared, the cancel flag is set for every pending callback and queue polling is shut down.
     * UQ documents are cancelled one by one; other jobs are cancelled by printJobId. Both paths
     * stop the service once the cancels have finished.
     */
    private void cancelPrint() {
		unregisterGcmReceiver();
        status = PrintJobState.NONE;
        if (progressListener != null) {
            progressListener.cancel();
        }
        if (printConsumer != null) {
			printConsumer.shutdown();
		}
        if (document.getDocumentType() == DocumentSource.UQ) {
            cancelUqJobs();
        } else {
            stopIfDone();
        }
		clearNotifications();
    }

	/**
	 * Started by printLocalWifi's upload. It begins polling the queue named in the upload result,
	 * keyed by that result's document id, and only then switches to the rendering stage.
	 */
	private class UploadPrintCallback extends ValueTask<UploadDetails> {

		UploadPrintCallback() {
			super(ThreadMode.MAIN_THREAD);
		}

		@Override
		public void onSuccess(UploadDetails result) {

			if (progressListener != null &&
					progressListener.isCancelled()) {
				PrintService.this.cancelPrint();
				return;
			}

			printConsumer = new SqsQueueReceiver(PrintService.this,
					result.getMessageQueueConfig(), result.getDocumentId());
			new Thread(() -> consumeMessages()).start();

			onRenderingStarted();
		}

		private void consumeMessages() {
			try {
				printConsumer.poll();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.logWithException(Log.ERROR, PrintService.class.getSimpleName(),
						"Exception thrown while consuming SQS Messages", e);
				onError(e);
			}
		}

		@Override
		public void onError(Exception e) {

			// A NetworkException cancels the job; any other error fails it without a report to the
			// server.
			if (e instanceof NetworkException) {
				cancelPrint();
			} else {
				handlePrintFailure(e, false);
			}
		}

		@Override
		public void onCancelled() {

		}
	}

	/**
	 * Started by printFaxWifi's submission. It records the job id before the cancel check, then
	 * switches to the rendering stage and polls the queue for the rendered file.
	 */
	private class FaxPrintCallback extends ValueTask<UploadDetails> {

		FaxPrintCallback() {
			super(ThreadMode.MAIN_THREAD);
		}

		@Override
		public void onSuccess(UploadDetails result) {
			if (result != null) {
				onProgress(result.getDocumentId());
			}

			if (progressListener != null &&
					progressListener.isCancelled()) {
				PrintService.this.cancelPrint();
				return;
			}

			onRenderingStarted();

			printConsumer = new SqsQueueReceiver(PrintService.this,
					result.getMessageQueueConfig(), result.getDocumentId());
			new Thread(() -> consumeMessages()).start();
		}

		private void consumeMessages() {
			try {
				printConsumer.poll();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.logWithException(Log.ERROR, PrintService.class.getSimpleName(),
						"Exception thrown while consuming SQS Messages", e);
				onError(e);
			}
		}

		@Override
		public void onError(Exception e) {

			// A NetworkException is ignored, and the state stays at whatever stage the job had
			// reached.
			if (e instanceof NetworkException) {
				return;
			}
			handlePrintFailure(e, false);
		}

		@Override
		public void onCancelled() {

		}
	}

	/**
	 * The outcome of saving default settings is only logged and has no effect on the print job.
	 */
	private class SettingsOverrideCallback extends CallbackTask {

		SettingsOverrideCallback() {
			super(ThreadMode.MAIN_THREAD);
		}

		@Override
		public void onSuccess() {
			LogUtils.log(Log.DEBUG, "Breezy Print Service", "Overriding Printer Settings : Successful");
		}

		@Override
		public void onError(Exception e) {
			LogUtils.log(Log.DEBUG, "Breezy Print Service", "Overriding Printer Settings : Failure : " +
					(e == null ? "Error Message Empty" : e.getMessage()));
		}

		@Override
		public void onFinished() {

		}
	}
}
