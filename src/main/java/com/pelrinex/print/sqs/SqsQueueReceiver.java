/*
 * Long-polls an Amazon SQS queue for a reply meant for one user and relays it to the app through a
 * local broadcast. The constructor builds the client from the config's keys. poll repeats receive
 * calls, parses the first message of each batch and deletes messages for other users. On a
 * matching message it broadcasts the document or an error text, then deletes the message and
 * returns. If no attempt finds a match, a timeout error is broadcast.
 */
package com.pelrinex.print.sqs;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.pelrinex.print.R;
import com.pelrinex.print.gcm.GcmMessage;
import com.pelrinex.print.models.RequestType;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.LogUtils;
import com.google.gson.GsonBuilder;

public class SqsQueueReceiver {
    private Context context = null;
    private MessageQueueConfig config = null;
    private AmazonSQSClient sqsClient = null;
    private int userId = 0;

    public SqsQueueReceiver(Context context, MessageQueueConfig config, int userId) {
        if ( config == null )
            return;
        this.context = context;
        this.config = config;
        this.userId = userId;

        String accessKey = config.getAccessKey();
        String secretKey = config.getSecretKey();
        BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
        ClientConfiguration clientConfig = new ClientConfiguration();
        // Up to three retries, with 30-second connect and read timeouts, longer than the 10-second
        // long-poll wait set in poll.
        clientConfig.setMaxErrorRetry(3);
        clientConfig.setConnectionTimeout(30000);
        clientConfig.setSocketTimeout(30000);
        sqsClient = new AmazonSQSClient(credentials, clientConfig);
    }

    public void shutdown() {
        sqsClient.shutdown();
    }

    public void poll() throws Exception {
        int loopNum = 12;
        ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest();
        receiveMessageRequest.setQueueUrl( config.getQueueUrl() );
        receiveMessageRequest.setWaitTimeSeconds( 10 );
        receiveMessageRequest.setMaxNumberOfMessages( 10 );
        // Twelve attempts of up to 10 seconds each give about two minutes of waiting before the
        // timeout error. An empty long poll returns only when its wait expires.
        for(int k=0; k<loopNum; k++) {
            ReceiveMessageResult receiveMessageResult = sqsClient.receiveMessage( receiveMessageRequest );
            GcmMessage message = parseMessage( receiveMessageResult );
            if(message == null)
                continue;
            if(!matchesUser(message)) {
                // Deleting another user's message keeps it from showing up again on later
                // receives.
                deleteMessage( config.getQueueUrl(), message.getReceiptHandle() );
                continue;
            }
            // The request type is a numeric string; a non-numeric value throws
            // NumberFormatException out of poll.
            if( Integer.parseInt(message.getRequestType()) == RequestType.GetDocument.getValue()) {
                broadcastDocument(message);
            } else if( Integer.parseInt(message.getRequestType()) == RequestType.StopWaitingForDocument.getValue()) {
                String errMsg = message.getErrorMessage();
                if(AppUtils.isBlank(errMsg))
                    errMsg = context.getString(R.string.wifi_print_rendering_failed_error_message);
                broadcastError(errMsg);
            }
            // a message addressed to this user ends the polling, whatever its type
            deleteMessage( config.getQueueUrl(), message.getReceiptHandle() );
            return;
        }
        //reach here when the loop is over, no match has been found
        String msg = context.getString( R.string.wifi_print_rendering_timed_out_error_message );
        broadcastError( msg );
    }

    private boolean matchesUser(GcmMessage message) {
        String messageUserId = message.getUserId();
        // The user id must parse as an int; a null or non-numeric id throws and ends the poll.
        return userId == Integer.parseInt(messageUserId);
    }

    private void deleteMessage(String queueUrl, String token) {
        sqsClient.deleteMessage( queueUrl, token );
    }

    private GcmMessage parseMessage(ReceiveMessageResult result) {
        if(result == null || result.getMessages() == null)
            return null;
        if(result.getMessages().size() == 0)
            return null;
        // Only the first message of a batch is parsed, though the request allows ten; the others
        // are neither parsed nor deleted here.
        Message msg = result.getMessages().get( 0 );
        String jsonMsg = msg == null ? "" : msg.getBody();
        LogUtils.log(Log.INFO, this.getClass().getSimpleName(), "SQS Message Body : " + jsonMsg );

        if(AppUtils.isBlank(jsonMsg))
            return null;
        // Get GcmMessage instance from JSON info
        GcmMessage gcmMessage = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation().create()
                .fromJson( jsonMsg, GcmMessage.class);

        // The receipt handle comes from the SQS message rather than the JSON, and deleteMessage
        // needs it later.
        gcmMessage.setReceiptHandle( msg.getReceiptHandle() );
        return gcmMessage;
    }

    private void broadcastDocument(GcmMessage message){
        Intent bIntent = new Intent();
        bIntent.setAction("GCM_Download_Push_Message_Received_Action");
        // Success and error use the same action and differ only in extra key, so one receiver
        // handles every outcome.
        bIntent.putExtra("GCM_Download_Push_Message_Extras", message);
        LocalBroadcastManager.getInstance( context ).sendBroadcast( bIntent );
    }

    private void broadcastError(String message){
        Intent bIntent = new Intent();
        bIntent.setAction("GCM_Download_Push_Message_Received_Action");
        bIntent.putExtra("GCM_Download_Push_Message_Error", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(bIntent);
    }
}
