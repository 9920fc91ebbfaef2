package com.pelrinex.android.view.printer.wifi;

import android.util.Log;

import com.pelrinex.android.encoding.EncodableTable;
import com.pelrinex.android.encoding.IppBinaryPart;
import com.pelrinex.android.encoding.IppClient;
import com.pelrinex.android.encoding.IppResponse;
import com.pelrinex.android.encoding.IppStatusUtil;
import com.pelrinex.android.encoding.TlvElement;
import com.pelrinex.android.ipp.core.client.api.result.IppResult;
import com.pelrinex.android.xml.tree.Attribute;
import com.pelrinex.android.xml.tree.Element;
import com.pelrinex.android.xml.tree.Group;
import com.pelrinex.android.settings.DefaultSettings;
import com.pelrinex.print.api.AsyncRunner;
import com.pelrinex.print.models.ColorMode;
import com.pelrinex.print.models.Orientation;
import com.pelrinex.print.models.PrintOptions;
import com.pelrinex.print.models.PrinterCapabilities;
import com.pelrinex.print.models.SavedPrinter;
import com.pelrinex.print.models.Sides;
import com.pelrinex.print.oauth.ClientSettingsStore;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class handle Ipp Requests to and from the Printer
 */
public class IppRequests extends AsyncRunner {


    // region Print File

    /**
     * Initiates the process of printing a file to the wireless printer
     *
     * @param file              The file to print
     * @param docFormat         The document format, if known
     * @param ip                The ip address of the wireless printer
     * @param printerPath       The resource path value to append to the IP for a full URL
     * @param settings          The print settings
     * @param completionHandler The handler to be notified when the method execution is complete
     */
    public void printFile(final File file, final String docFormat, final String ip, final String printerPath, PrintOptions settings, final ValueTask<IppResponse> completionHandler) {

        // Perform the processing
        this.executeWithResult(() -> sendPrintRequest(ip, printerPath, docFormat, file, settings), completionHandler);
    }


    /**
     * Perform the process of sending the actual print file request for IPP printers
     *
     * @param ip          The IP address of the target printer
     * @param printerPath The path of the printer to use for the reason, if any
     * @param docFormat   The format of the document to print (or null if not specified)
     * @param file        The file to send
     * @param settings    The print settings, sent as the job's attributes
     * @return The IppResponse object that encapsulates the status of the send
     */
    private IppResponse sendPrintRequest(final String ip, final String printerPath, final String docFormat, final File file, final PrintOptions settings) throws Exception {

        // Build the URI to use in the request
        URI serviceUri = buildUri(ip, printerPath);

        // Create an IPP Client manager for the request
        IppClient wifiPrinterService = new IppClient(serviceUri, ClientSettingsStore.getLastUserEmail());

        // Log item
        LogUtils.log(Log.DEBUG, "IPP-Request", "URI : " + wifiPrinterService.getUri().toString());
        LogUtils.log(Log.DEBUG, "IPP-Request", "Document Format : " + docFormat);

        // Open the stream to read
        FileInputStream inputStream = new FileInputStream(file);
        // The stream is handed to IppBinaryPart and read while sendPrintJob sends the job.
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

        // A null or blank format falls back to application/octet-stream, which in IPP leaves the
        // printer to detect the document type.
        String formatToUse = (AppUtils.isBlank(docFormat) ? "application/octet-stream" : docFormat);
        // The file name is used as the document name here and as the job name below.
        IppBinaryPart document = new IppBinaryPart(file.getName(), formatToUse, bufferedInputStream);

        IppResponse response = wifiPrinterService.sendPrintJob(file.getName(), document, jobAttributes(settings));
        // A missing response is thrown as an exception rather than returned as null.
        if (response == null) {

            // Log it
            LogUtils.log(Log.DEBUG, "IPP-Request", "Request Failed");
            throw new Exception("Print Request Failed. No response received from the Printer");

        } else {

            // Log it
            LogUtils.log(Log.DEBUG, "IPP-Request", "Request ID " + response.getRequestId());
            LogUtils.log(Log.DEBUG, "IPP-Request", "Status Code " + response.getStatusCode());
            LogUtils.log(Log.DEBUG, "Wifi Printing", "Result Code Description : " + describeResult(response));
        }

        //return the response
        return response;
    }

    /**
     * The settings as Print-Job job attributes (RFC 8011, 5.2) in IPP's keywords and enums, ordered
     * after the operation attributes. No settings send none.
     */
    private EncodableTable jobAttributes(PrintOptions settings) {
        EncodableTable table = new EncodableTable();
        if (settings == null) {
            return table;
        }
        table.put("job-attributes-tag", new TlvElement(100, TlvElement.JOB_ATTRIBUTES_TAG));
        table.put("copies", TlvElement.integer(101, TlvElement.INTEGER, "copies", settings.getNumberOfCopies()));
        table.put("sides", TlvElement.string(102, TlvElement.KEYWORD, "sides", Sides.toString(settings.getDuplexing())));
        table.put("print-color-mode", TlvElement.string(103, TlvElement.KEYWORD, "print-color-mode", ColorMode.toString(settings.getColor())));
        table.put("orientation-requested", TlvElement.integer(104, TlvElement.ENUM, "orientation-requested", Orientation.toIppEnum(settings.getOrientation())));
        return table;
    }
    // endregion

    // region Get Printer Attributes Methods

    /**
     * Initiates the non-blocking process of getting the supported
     * document formats for a given printer
     *
     * @param ip        The IP address of the printer
     * @param printPath The update path for the actual print-services resource
     * @param task      The completion handler for status
     */
    public void getPrinterAttributes(final String ip, final String printPath, final ValueTask<String[]> task) {

        // Perform the update
        this.executeWithResult(() -> fetchAttributes(ip, printPath), task);
    }

    /**
     * Perform the actual connection and retrieval of the printer formats
     *
     * @param ip        The IP address to connect to
     * @param printPath The path for the configured print-services resource, if any
     * @return The discovered printer formats
     */
    private String[] fetchAttributes(String ip, String printPath) throws Exception {

        // Request the supported document formats
        DefaultSettings settings = new DefaultSettings();
        // Port 631 is the IPP default. This request asks only for document-format-supported.
        IppResult ippResult = settings.request(buildHttpUrl(ip, printPath), formatsRequest());

        // Log diagnostics
        LogUtils.log(Log.DEBUG, "Ipp Request", "Printer Attributes : Http Status Response : " + ippResult.getHttpStatus());
        LogUtils.log(Log.DEBUG, "Ipp Request", "Printer Attributes : Ipp Status Response : " + ippResult.getIppStatus());

        // Extract the supported formats
        String[] formats = extractFormats(ippResult);

        // Return them
        return formats;
    }

    // endregion

    // region Setup Printer Capabilities Methods

    /**
     * Initiates the non-blocking process of getting the printer capabilities
     * for a given printer instance
     *
     * @param printerHost The IP address of the printer
     * @param printerPath The resource path of the printer
     * @param resultTask  The completion handler for status
     */
    public void getDynamicPrinter(String printerHost, String printerPath, ValueTask<SavedPrinter> resultTask) {

        // Perform the update
        this.executeWithResult(() -> buildDynamicPrinter(printerHost, printerPath), resultTask);
    }

    /**
     * Perform the actual connection and retrieval of the printer capabilities
     *
     * @param host The IP address of the printer
     * @param path The resource path of the printer
     * @return The printer with the default capabilities and print options
     */
    private SavedPrinter buildDynamicPrinter(String host, String path) throws Exception {

        // Build the service URL
        URL url = buildHttpUrl(host, path);

        // Log it
        LogUtils.log(Log.DEBUG, "Ipp Request", "Dynamic Printer URL " + url.toString());
        DefaultSettings settings = new DefaultSettings();
        // The reply is only logged. The capabilities built below are fixed lists and are not read
        // from ippResult.
        IppResult ippResult = settings.request(url, capabilitiesRequest());

        // Log diagnostics
        LogUtils.log(Log.DEBUG, "Ipp Request", "Printer Attributes : Http Status Response : " + ippResult.getHttpStatus());
        LogUtils.log(Log.DEBUG, "Ipp Request", "Printer Attributes : Ipp Status Response : " + ippResult.getIppStatus());

        // Create the printer capabilities
        PrinterCapabilities capabilities = this.buildPrintCapabilities();

        // Create the base/default print options for the printer
        PrintOptions defaultOptions = defaultPrintOptions();

        // Setup a new saved printer
        SavedPrinter result = new SavedPrinter();
        result.setCapabilities(capabilities);
        result.setSettings(defaultOptions);

        return result;
    }

    // endregion

    // region Helper Methods

    /**
     * Build the HTTP URL for the Printer's Ipp Web Resource
     *
     * @param ip         The IP Address
     * @param updatePath The post-port update path, if any
     * @return The URL to the IPP Web Resource
     * @throws MalformedURLException
     */
    private URL buildHttpUrl(String ip, String updatePath) throws MalformedURLException {

        return new URL("http://" + ip + ":631/" + updatePath);
    }

    /**
     * Build the HTTP URI for the Printer's Ipp Web Resource
     *
     * @param ip   The IP Address
     * @param path The post-port update path, if any
     * @return The URI to the IPP Web Resource
     * @throws URISyntaxException
     */
    private URI buildUri(String ip, String path) throws URISyntaxException {

        // Same address form as buildHttpUrl, but as the URI that IppClient takes. An ip or path
        // with characters illegal in a URI throws URISyntaxException.
        return new URI("http://" + ip + ":631/" + path);
    }

    /**
     * Build the Ipp Printer Capabilities Request
     *
     * @return Dictionary containing data for capabilities request
     */
    private Map<String, String> capabilitiesRequest() {

        // requested-attributes is sent as one space-separated value: "color-supported
        // sides-supported orientation-requested-supported".
        StringBuilder values = new StringBuilder();
        values.append("color-supported");
        values.append(" ");
        values.append("sides-supported");
        values.append(" ");
        values.append("orientation-requested-supported");

        Map<String, String> result = new HashMap<>();
        result.put("requested-attributes", values.toString());
        return result;

    }


    /**
     * Build the Ipp Document Formats Request
     *
     * @return Dictionary containing data for format request
     */
    private Map<String, String> formatsRequest() {

        Map<String, String> result = new HashMap<>();
        result.put("requested-attributes", "document-format-supported");
        return result;
    }

    /**
     * Constructs the Printer Capabilities object for the dynamic
     * Printer object
     *
     * @return The Printer Capabilities object
     */
    private PrinterCapabilities buildPrintCapabilities() {

        // Every dynamic printer gets these same fixed lists, whatever the printer answered.
        PrinterCapabilities capabilities = new PrinterCapabilities();

        // Set the value lists
        capabilities.setColorModes(new int[]{1, 3});
        capabilities.setDuplexModes(new int[]{1, 2, 3});
        capabilities.setOrientations(new int[]{1, 2});
        capabilities.setCoverpageAvailable(true);

        return capabilities;
    }

    /**
     * Constructs the default Print Options for the dynamic
     * Printer object
     *
     * @return The Print Options object
     */
    private PrintOptions defaultPrintOptions() {

        PrintOptions defaultOptions = new PrintOptions();

        // Initialize
        defaultOptions.setColor(ColorMode.Monochrome.getValue());
        // Defaults are monochrome, one-sided, portrait and one copy. The cover page is off even
        // though the capabilities mark it available.
        defaultOptions.setDuplexing(Sides.OneSided.getValue());
        defaultOptions.setOrientation(Orientation.Portrait.getValue());
        defaultOptions.setNumberOfCopies(1);
        defaultOptions.setIncludeCoverpage(false);

        return defaultOptions;
    }

    /**
     * Convert the Ipp Response into the raw format list
     *
     * @param result The Ipp Result object
     * @return The format list
     */
    private String[] extractFormats(final IppResult result) {

        // Every attribute of every group is logged. If several groups are named
        // printer-attributes-tag, only the last one is kept.
        ArrayList<Group> printerGroups = new ArrayList<>(result.getGroups());
        List<Element> printerAdvertisementItems = new ArrayList<>();

        for (Group group : printerGroups) {

            List<Element> elements = group.getElements();
            for (Element element : elements) {

                List<Attribute> attributes = element.getAttributes();
                for (Attribute attribute : attributes) {
                    LogUtils.log(Log.DEBUG, "Ipp Result", group.getName() + " --> " + element.getName() + " --> " + attribute.getSyntax() + " : " + attribute.getValue());
                }
            }

            if (group.getName().equals("printer-attributes-tag")) {

                printerAdvertisementItems = group.getElements();
            }
        }

        // Verify we have the data
        if (printerAdvertisementItems.isEmpty()) {

            // Returns null, not an empty array, when no printer attributes came back, so callers
            // must check for null.
            return null; // No need to continue
        }

        // Retrieve the Doc Formats
        List<Attribute> docFormatAttributes = new ArrayList<>();
        // The last document-format-supported element wins. If there is none, the result is an
        // empty array.
        for (Element element : printerAdvertisementItems) {

            if (element.getName().equals("document-format-supported")) {
                docFormatAttributes = element.getAttributes();
            }
        }

        // Retrieve the mime types
        List<String> mimes = new ArrayList<>();
        for (Attribute attr : docFormatAttributes) {
            // The MIME type is taken from each attribute's value, not its syntax.
            mimes.add(attr.getValue());
        }

        // Return the result
        String[] formats = new String[mimes.size()];
        // toArray fills the presized array, so three formats give a length-3 array.
        formats = mimes.toArray(formats);
        return formats;
    }

    /**
     * Returns the stack trace of the given exception as text
     *
     * @param ex The Exception object
     * @return The stack trace
     */
    public static String stackTraceOf(Exception ex) {

        // Renders the full stack trace, including any causes, as a String.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Return the description of the IPP
     *
     * @param response The response to describe
     * @return The status description
     */
    public static String describeResult(IppResponse response) {

        if (response == null) {

            return "Ipp Response was empty, something went wrong";
        }

        return IppStatusUtil.getStatusDescription(response.getStatusCode());
    }

    /**
     * Returns true if the indicated response is considered "success"
     *
     * @param response The response object to test
     * @return True if success, false otherwise
     */
    public static boolean isSuccess(IppResponse response) {

        if (response == null) {

            return false;
        }

        short statusCode = response.getStatusCode();
        // IPP success codes are 0x0000–0x03FF, so successful-with-warnings replies such as 0x0001
        // count as success. Codes of 0x8000 and up are negative as a short and count as failure.
        return (statusCode >= 0x0000 && statusCode < 0x0400);
    }

    // endregion
}
