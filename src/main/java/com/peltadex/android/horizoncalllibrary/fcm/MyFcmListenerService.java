/*
 * Receives push messages and dispatches them by their body_loc_key. Call pushes go through routing
 * and ringing, message pushes through payload decoding and a notification, conference pushes
 * straight to an invitation screen, and transfer pushes through transfer routing and ringing.
 * Call, message and transfer pushes leave the delivery thread through IncomingCallThread,
 * MessageRunnable and TransferRunnable, which call back into startRinging, postMessageNotification
 * and startTransferRinging. The routing methods write the server address, ports, server name and
 * call index into CallState and zero the Session quality figures, and the ring steps run
 * afterwards on that state, so routing must come first.
 */
package com.peltadex.android.horizoncalllibrary.fcm;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.peltadex.android.horizoncalllibrary.AppSettings;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.StringHelper;
import com.peltadex.android.horizoncalllibrary.call.state.CallState;
import com.peltadex.android.horizoncalllibrary.chat.AudioMessage;
import com.peltadex.android.horizoncalllibrary.chat.ChatMessage;
import com.peltadex.android.horizoncalllibrary.layout.ConferenceRingingActivity;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.layout.RingingActivity;
import com.peltadex.android.horizoncalllibrary.model.Account;
import com.peltadex.android.horizoncalllibrary.model.MessageType;
import com.peltadex.android.horizoncalllibrary.notification.MessageNotifier;
import com.peltadex.android.horizoncalllibrary.protocol.ProtocolMessage;
import com.peltadex.android.horizoncalllibrary.protocol.RoutingFactory;
import com.peltadex.android.horizoncalllibrary.protocol.TransferRouting;
import com.peltadex.android.horizoncalllibrary.routing.RouteInfo;
import com.peltadex.android.horizoncalllibrary.routing.ServerRouting;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.PushServiceMonitor;
import com.peltadex.android.horizoncalllibrary.transport.MessageSender;
import com.peltadex.android.horizoncalllibrary.voicecall.MessagingClient;
import com.peltadex.android.horizoncalllibrary.voip.CallResult;
import com.peltadex.android.horizoncalllibrary.voip.VoipServer;

import java.io.IOException;
import java.net.InetAddress;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String logTag = MyFcmListenerService.class.getName();

    /**
     * Sends the locally chosen progress-media file to the caller as an audio chat message. Nothing
     * is sent when no file is chosen or its name does not end in .mp3 or .spx, so a choice such as
     * clip.wav is skipped without a log entry. The caller number from routing gets a leading plus,
     * both as the message address and for the lookup that decides whether data is used.
     */
    private void showProgressMedia(ServerRouting routingRequest) {
        // Get the progressMedia to play
        String localFile = AppSettings.getString(SettingKey.ChosenCustomProgressMedia);
        if (StringHelper.isNotEmpty(localFile) && (localFile.endsWith(".mp3") || localFile.endsWith(".spx"))) {
            String timeStamp = DateFormatter.format(GregorianCalendar.getInstance());
            ChatMessage audioMessage =
                    new AudioMessage("+" + routingRequest.getCallerNumber(), 1, "", MessageType.ProgressMedia.getValue(),
                            timeStamp, 5, true, localFile,
                            "", Account.getCurrentId(), 0L, false,
                            null, 0);
            boolean useData = Session.useDataForNumber("+" + routingRequest.getCallerNumber());
            MessageSender sender = new MessageSender(MainActivity.getInstance(), 0L, audioMessage, audioMessage.getContent(), useData, 0);
            sender.send();
        }
    }

    /**
     * Shows a message notification unless notifications are disabled for the sender
     * or the conversation is already open.
     */
    private void postNotification(String userExt, String previewMsg, String groupNumber, String idNotification) {

        // Group numbers start with 999
        String comparationGroupNumber = "00" + groupNumber;
        // Both the settings key and the open-conversation check use the number with 00 in front:
        // groupNumber 999123 becomes 00999123, which matches the 00999 test and is kept as
        // prefixGroup, while 447700 becomes 00447700 and leaves prefixGroup empty.
        String prefixGroup = "";
        if (!comparationGroupNumber.startsWith("00999") && !comparationGroupNumber.startsWith("999")) {
            prefixGroup = "";
        }else{
            prefixGroup = comparationGroupNumber;
        }

        boolean isExistNumberSession;
        boolean numberIsEnabled = false;
        boolean isMessageRightNow = false;

        // Individual conversation: in the example the setting read is
        // NotificationsEnabled00447700, and the open conversation is matched by comparing the
        // normalised number with MessagesActivity's remote user, a blank remote user being read as
        // 0.
        if (StringHelper.isEmpty(prefixGroup)){
            numberIsEnabled = AppSettings.getBoolean("NotificationsEnabled" + comparationGroupNumber);
            isMessageRightNow = MessagesActivity.isActive;
            String remoteUserTempSession;
            long idRemoteUserTempSession;
            long idCurrentSession;
            String remoteUserCurrentSession;
            remoteUserCurrentSession = MessagesActivity.getRemoteUser();
            remoteUserCurrentSession = StringHelper.isBlank(remoteUserCurrentSession) ? "0" : remoteUserCurrentSession;
            remoteUserTempSession = MessagesActivity.tempRemoteUser;
            remoteUserTempSession = StringHelper.isBlank(remoteUserTempSession) ? "0" : remoteUserTempSession;
            // tempRemoteUser is parsed on this path too, so it has to be blank or numeric here as
            // well; blank becomes 0.
            idRemoteUserTempSession = Long.parseLong(remoteUserTempSession);
            // prefixGroup is empty in this branch, so control goes to the normalised-number
            // comparison.
            if (StringHelper.isNotEmpty(prefixGroup)){
                idCurrentSession = Long.parseLong(prefixGroup);
                isExistNumberSession = idCurrentSession != idRemoteUserTempSession;
            } else {
                isExistNumberSession = !Session.normaliseNumber(comparationGroupNumber).equals(remoteUserCurrentSession);
            }
        }else{
            // Group conversation: the setting key uses the full 00-prefixed number, and the open
            // conversation is matched numerically, so 00999123 parses to 999123 and is compared
            // with MessagesActivity.tempRemoteUser parsed the same way, blank counting as 0.
            numberIsEnabled = AppSettings.getBoolean("NotificationsEnabled" + prefixGroup);
            isMessageRightNow = MessagesActivity.isActive;
            String remoteUserTempSession;
            long idRemoteUserTempSession;
            long idCurrentSession;
            String remoteUserCurrentSession;
            remoteUserCurrentSession = MessagesActivity.getRemoteUser();
            remoteUserCurrentSession = StringHelper.isBlank(remoteUserCurrentSession) ? "0" : remoteUserCurrentSession;
            remoteUserTempSession = MessagesActivity.tempRemoteUser;
            remoteUserTempSession = StringHelper.isBlank(remoteUserTempSession) ? "0" : remoteUserTempSession;
            idRemoteUserTempSession = Long.parseLong(remoteUserTempSession);
            if (StringHelper.isNotEmpty(prefixGroup)){
                idCurrentSession = Long.parseLong(prefixGroup);
                isExistNumberSession = idCurrentSession != idRemoteUserTempSession;
            } else {
                isExistNumberSession = !Session.normaliseNumber(comparationGroupNumber).equals(remoteUserCurrentSession);
            }
        }

        // The notification is posted only when it is enabled for this number and either
        // MessagesActivity is not active or the number differs from the one recorded there.
        if (!numberIsEnabled || (isMessageRightNow && !isExistNumberSession)) {
            return;
        }

        // The notifier gets groupNumber without the 00 added for the checks above.
        MessageNotifier.show(Session.getContext(), groupNumber,
                previewMsg, idNotification);

    }

    /**
     * Performs the routing exchange with the server given by fqdn and port, and then, if the
     * device is free, copies the address, ports, server name and call index from the reply into
     * CallState. Returns a CallResult code: Busy when a call is active or ringing here or on the
     * phone itself, Error when any step throws, OK otherwise. Send and receive run before the busy
     * check, so a busy device still completes the exchange.
     */
    protected int handleRouting(byte instruction, String fqdn, long conversationId, long numberDialled, short tcpPort) {
        ServerRouting serverRouting;
        try {
          serverRouting = new ServerRouting(instruction, fqdn, conversationId, numberDialled, tcpPort);
            serverRouting.send();
            serverRouting.receive();

            TelephonyManager mgr = (TelephonyManager) Session.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // TelephonyManager reports the phone's own call state, so an ongoing regular phone
            // call also makes this return Busy.
            if (Session.isInCall() || Session.isRinging() || mgr.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                // If we are already in a call or ringing reject new call requests
                return CallResult.Busy.getCode();
            }
            CallState.setRemoteNumber(serverRouting.getCallerNumber());

            // Quality figures are zeroed only once the device is known to be free, so a rejected
            // call leaves the figures of the current call untouched.
            Session.callQuality = 0.0f;
            Session.callQualityAverage = 0.0f;
            Session.callQualityPeak = 0.0f;
            // The textual IP from getHostAddress is what CallState stores; a failure in any of
            // these steps lands in the catch and yields Error.
            InetAddress voipServer = serverRouting.getServerAddress();
            CallState.setServerAddress(voipServer.getHostAddress());
            CallState.setPort(serverRouting.getTcpPort());
            CallState.udpPort = serverRouting.getUdpPort();
            CallState.setServerName(serverRouting.getServerName());
            CallState.callIndex = serverRouting.getCallIndex();

            // A progressMediaState of -1 turns progress media off; with any other value the chosen
            // file is sent before OK is returned, and a send that throws turns the result into
            // Error even though CallState is already filled.
            if (Session.progressMediaState == -1)
                Session.logDebug(logTag, "(5) DONT SEND PROGRESS");
            else {
                Session.logDebug(logTag, "(5) SEND PROGRESS");
                showProgressMedia(serverRouting);
            }


            return CallResult.OK.getCode();
        } catch (Exception e) {
            Session.logError(logTag, "ServerRouting", e);
        }

        return CallResult.Error.getCode();
    }

    /**
     * Prepares CallState for a transfer from routing data the push already carries, so unlike
     * handleRouting there is no server exchange and no progress media. The server name plus
     * VoipServer.domainSuffix is resolved to an address; if that fails, only a debug line is
     * logged and the local host address fetched first is used instead. Busy and Error are decided
     * as in handleRouting.
     */
    protected int handleTransferRouting(TransferRouting transferRouting) {
        try {
        InetAddress voipServer = InetAddress.getLocalHost();
        try {
            voipServer = InetAddress.getByName(VoipServer.resolveHost(transferRouting.getServerName() + VoipServer.domainSuffix));
        } catch (Exception e) {
                Session.logDebug(logTag, "Error while resolving voip server for transfer request");
        }

        TelephonyManager mgr = (TelephonyManager) Session.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (Session.isInCall() || Session.isRinging() || mgr.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            // If we are already in a call or ringing reject new call requests
            return CallResult.Busy.getCode();
        }
        CallState.setRemoteNumber(transferRouting.getRemoteNumber());

        Session.callQuality = 0.0f;
        Session.callQualityAverage = 0.0f;
        Session.callQualityPeak = 0.0f;
        CallState.setServerAddress(voipServer.getHostAddress());
        CallState.setPort(transferRouting.getTcpPort());
        CallState.udpPort = transferRouting.getUdpPort();
        CallState.setServerName(transferRouting.getServerName());
        CallState.callIndex = transferRouting.getCallIndex();

        return CallResult.OK.getCode();
                } catch (Exception e) {
            Session.logError(logTag, "ServerRouting", e);
        }

        return CallResult.Error.getCode();
    }

    /**
     * Dispatches on body_loc_key, compared ignoring case. NPC gets its own thread, and NPM and NPT
     * each get a one-off single-thread executor, so those three return at once; NPCC runs
     * startConferenceRinging on the delivering thread. Missing data, a missing key or an unknown
     * value is only logged.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        // instructions for each push type

        Map<String, String> data = message.getData();

        if (data != null) {

            String bodyLocKey = data.get("body_loc_key");

            if (bodyLocKey != null) {

                if (bodyLocKey.equalsIgnoreCase("NPC")) {
                    IncomingCallThread thread = new IncomingCallThread(this, message);
                    thread.start();

                } else if (bodyLocKey.equalsIgnoreCase("NPM")) {
                    ExecutorService backgroundRunner = Executors.newSingleThreadExecutor();
                    backgroundRunner.execute(new MessageRunnable(this, message));
                    // shutdown lets the queued task finish and then ends the executor's thread, so
                    // no executor is kept from one push to the next.
                    backgroundRunner.shutdown();

                } else if (bodyLocKey.equalsIgnoreCase("NPCC")) {
                    startConferenceRinging(message);

                } else if (bodyLocKey.equalsIgnoreCase("NPT")) {
                    ExecutorService backgroundRunner = Executors.newSingleThreadExecutor();
                    backgroundRunner.execute(new TransferRunnable(this, message));
                    backgroundRunner.shutdown();
                } else {
                    Session.logDebug(logTag, "Unknown instruction in Push!");
                }
            } else {
                Session.logDebug(logTag, "No body_loc_key in Push!");
            }

        } else {
            Session.logDebug(logTag, "No Data in Push!");
        }

    }

    /**
     * Builds a preview from the push title, decodes an attached payload through the messaging
     * client, then posts a notification and refreshes the conversation list. The group number
     * starts empty and falls back to the sender extension if it is still empty after processing,
     * so a push without a payload is notified under its sender.
     */
    protected void postMessageNotification(RemoteMessage message) {

        Map<String, String> data = message.getData();

        final String userExt = data.get(PushDataKey.senderUserExt.getValue());
        final String shortNumber = Session.shortenNumber(userExt);
        final String gcmTitle = message.getNotification().getTitle();
        final String idNotification = data.get(PushDataKey.messageId.getValue());


        String fullNumber;
        // When shortenNumber leaves the extension unchanged a plus is put in front, so 447700
        // becomes +447700; a shortened value is used as it is.
        if (shortNumber.equals(userExt)) {
            fullNumber = "+" + shortNumber;
        } else {
            fullNumber = shortNumber;
        }

        NotificationPreviewSource cachedNotificationPreview = new NotificationPreview();
        cachedNotificationPreview.setGroupNumber("");
        cachedNotificationPreview.setGroup(false);
        cachedNotificationPreview.setPreview(gcmTitle);
        // The ProtocolMessage fields are parsed outside the try below, so a missing or non-numeric
        // field throws out of this method before any notification is posted.
        if (data.containsKey(PushDataKey.payload.getValue())) {
            // Decode the message
            ProtocolMessage msg = new ProtocolMessage(
                    Long.parseLong(data.get(PushDataKey.recipientUserExt.getValue())),
                    Long.parseLong(data.get(PushDataKey.senderUserExt.getValue())),
                    Long.parseLong(data.get(PushDataKey.headerId.getValue())),
                    Long.parseLong(data.get(PushDataKey.messageId.getValue())),
                    Long.parseLong(data.get(PushDataKey.cdrToken.getValue())),
                    Integer.parseInt(data.get(PushDataKey.senderNodeId.getValue())),
                    0, "");
            msg.setPayload(data.get(PushDataKey.payload.getValue()));
            msg.setPayloadLength(msg.getPayload().length);
            msg.setRoute(new RouteInfo(8, 2660146828L));
            msg.setDescription("");
            Session.logDebug(logTag, "Push notification for message received with payload: " + msg.toString());

            try {
                // A messaging client is created, prepared and started on demand when none exists,
                // so the payload can be processed even when no client is running; errors during
                // processing are only logged and the notification is still posted.
                if (!CallManager.hasMessagingClient()) {
                    CallManager.messagingClient = new MessagingClient();
                    CallManager.messagingClient.prepare();
                    CallManager.messagingClient.start(new Void[0]);
                }

                // The preview object is passed in here, and its group number is read back
                // afterwards to choose the notification's number.
                CallManager.messagingClient.processMessage(msg, false, cachedNotificationPreview);
                Session.logDebug(logTag, "Push notification for message processed");
            } catch (IOException e) {
                Session.logError(logTag, "IOException while processing GCM data message", e);
            } catch (Exception e) {
                Session.logError(logTag, "Exception while processing GCM data message", e);
            }
        }

        if (StringHelper.isEmpty(cachedNotificationPreview.getGroupNumber())) {
            cachedNotificationPreview.setGroupNumber(userExt);
        }

        PushServiceMonitor.stop();

        Session.logDebug(logTag, "About to post notification from FCM: " + cachedNotificationPreview);
        postNotification(fullNumber, cachedNotificationPreview.getPreview(), cachedNotificationPreview.getGroupNumber(), idNotification);
        MainActivity.refreshConversations();
    }

    /**
     * Parses the call push, applies routing, and rings once routing returns OK; otherwise routing's
     * Busy or Error is returned. RingingActivity is shown only when ring() returns OK.
     */
    protected CallResult startRinging(RemoteMessage message) {

        Map<String, String> data = message.getData();

        // Instruction, conversation id, number dialled and port must be present and parse, or the
        // method throws uncaught; the port must fit a signed short, so 40000 is rejected.
        byte instruction = Byte.valueOf(data.get(PushDataKey.instruction.getValue()));
        // The fqdn entry is used when the push has one; otherwise the ip entry is passed in its
        // place.
        String fqdn = data.containsKey(PushDataKey.fqdn.getValue()) ? data.get(PushDataKey.fqdn.getValue()) : data.get(PushDataKey.ip.getValue());
        long conversationId = Long.valueOf(data.get(PushDataKey.conversationId.getValue()));
        long numberDialled = Long.parseLong(data.get(PushDataKey.numberDialled.getValue()));

        short tcpPort = Short.valueOf(data.get(PushDataKey.tcpPort.getValue()));

        String callerExtension = data.get(PushDataKey.callerUserExt.getValue());

        int routingCode = handleRouting(instruction, fqdn, conversationId, numberDialled, tcpPort);
        if (routingCode != CallResult.OK.getCode()) {
            Session.logDebug(logTag, "(12) Routing failed - Error Code: " + routingCode);
            // The int code is mapped back to the enum: the Busy code gives CallResult.Busy and any
            // other non-OK code gives CallResult.Error.
            return routingCode == CallResult.Busy.getCode() ? CallResult.Busy : CallResult.Error;
        }

        // The caller extension is the display number until ringing succeeds, and then the
        // formatted remote number from routing replaces it.
        CallState.setDisplayNumber(callerExtension);

        CallResult ringResult = Session.callHandler.ring();

        if (ringResult != CallResult.OK) {
            Session.logDebug(logTag, "(13) Ringing Failed - Error Code: " + ringResult);
        } else {
            Session.logDebug(logTag, "(13) Ringing finished with " + ringResult);

            // formatNumber runs on the remote number that routing put into CallState, not on the
            // caller extension from the push.
            String formattedNumber = CallState.formatNumber(CallState.getRemoteNumber());
            CallState.setDisplayNumber(formattedNumber);

            CallState.continuedRinging = instruction == 11 || instruction == 12;

            Context ctx = Session.getContext();
            Session.logDebug(logTag, "(14) Showing ringing screen");
            Intent intent = new Intent(ctx, RingingActivity.class);
            intent.putExtra("PhoneNumber", formattedNumber);
            // NEW_TASK is required because the activity is started from a service context, not
            // from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }


        return ringResult;
    }

    /**
     * Shows the conference invitation screen only when no call is active or ringing here or on the
     * phone; otherwise the push is dropped without a log entry. The data coefficient and number
     * dialled are only logged. The raw conference number goes to PushServiceMonitor, while the
     * screen gets the formatted conference and inviter numbers.
     */
    protected void startConferenceRinging(RemoteMessage message) {
        // only ring when no call is active or ringing
        TelephonyManager mgr = (TelephonyManager) Session.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (!Session.isInCall() && !Session.isRinging() && (mgr.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {
            // parse out the message details
            Map<String, String> data = message.getData();

            // The parses run only on the idle path, and a missing or non-numeric field throws on
            // the delivering thread.
            byte instruction = Byte.valueOf(data.get(PushDataKey.instruction.getValue()));
            long conversationId = Long.valueOf(data.get(PushDataKey.conversationId.getValue()));
            String dataCoefRealtime = data.get(PushDataKey.dataCoefRealTime.getValue());
            long numberDialled = Long.parseLong(data.get(PushDataKey.numberDialled.getValue()));
            String callerExtension = data.get(PushDataKey.callerUserExt.getValue());

            PushServiceMonitor.stop();

            // get the conference number (data)
            String formattedConferenceNumber = data.get(PushDataKey.conferenceNumber.getValue());
            Session.logDebug(logTag, "ClientJoinConference push notification received: instruction: " + instruction +
                    ", callerUserExt:" + callerExtension +
                    ", conversationId:" + conversationId +
                    ", dataCoefRealTime:" + dataCoefRealtime +
                    ", conferenceNumber:" + formattedConferenceNumber +
                    ", numberDialled:" + numberDialled );


            Context ctx = Session.getContext();

            String showableConferenceNumber = CallState.formatNumber(formattedConferenceNumber);
            String showableCallerNumber = CallState.formatNumber(callerExtension);
          
            PushServiceMonitor.setConferenceNumber(formattedConferenceNumber);

            Intent intent = new Intent(ctx, ConferenceRingingActivity.class);
            intent.putExtra("ExtraConferenceNumber", showableConferenceNumber);
            intent.putExtra("ExtraInviterNumber", showableCallerNumber);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);

        }
    }

    /**
     * Parses the transfer push, applies its routing, and rings once routing returns OK; otherwise
     * routing's Busy or Error is returned. The ringing screen is shown whatever ringTransfer
     * returns, and that result is passed back to the caller.
     */
    protected CallResult startTransferRinging(RemoteMessage message) {

        Map<String, String> data = message.getData();

        // The eleven numeric fields must be present and fit their types, with bytes from -128 to
        // 127 and ports from -32768 to 32767, or the method throws from the executor task before
        // any routing.
        byte instruction = Byte.valueOf(data.get(PushDataKey.instruction.getValue()));
        long transferInitiatorUserExt = Long.parseLong(data.get(PushDataKey.transferInitiatorUserExt.getValue()));
        String transferVoIPServer = data.get(PushDataKey.transferVoIPServer.getValue());
        short transferVoIPServerTcpPort = Short.valueOf(data.get(PushDataKey.transferVoIPServerTcpPort.getValue()));
        short transferVoIPServerUdpPort = Short.valueOf(data.get(PushDataKey.transferVoIPServerUdpPort.getValue()));
        byte transferVoIPServerCallIndex = Byte.parseByte(data.get(PushDataKey.transferVoIPServerCallIndex.getValue()));
        long transferConversationId = Long.parseLong(data.get(PushDataKey.transferConversationId.getValue()));
        byte transferCallerIdType = Byte.parseByte(data.get(PushDataKey.transferCallerIdType.getValue()));
        long transferCallerId = Long.parseLong(data.get(PushDataKey.transferCallerId.getValue()));
        byte transferQuality = Byte.parseByte(data.get(PushDataKey.transferQuality.getValue()));
        long transferNumberDialled = Long.parseLong(data.get(PushDataKey.transferNumberDialled.getValue()));
        byte transferRole = Byte.parseByte(data.get(PushDataKey.transferCallRole.getValue()));

        TransferRouting transferRouting = RoutingFactory.createTransferRouting(instruction,
                transferInitiatorUserExt,
                transferVoIPServer,
                transferVoIPServerTcpPort,
                transferVoIPServerUdpPort,
                transferVoIPServerCallIndex,
                transferConversationId,
                transferCallerIdType,
                transferCallerId,
                transferQuality,
                transferNumberDialled,
                transferRole
        );

        int routingCode = handleTransferRouting(transferRouting);
        if (routingCode != CallResult.OK.getCode()) {
            Session.logDebug(logTag, "(12) Transfer routing failed - Error Code: " + routingCode);
            return routingCode == CallResult.Busy.getCode() ? CallResult.Busy : CallResult.Error;
        }

        // Set again from the transfer's routing, as handleTransferRouting did.
        CallState.setRemoteNumber(transferRouting.getRemoteNumber());

        CallResult ringResult = Session.callHandler.ringTransfer(transferRouting);

        String formattedNumber = CallState.formatNumber(CallState.getRemoteNumber());
        CallState.setDisplayNumber(formattedNumber);
        // continuedRinging is cleared for transfers, so a value left by an earlier call does not
        // carry over to this screen.
        CallState.continuedRinging = false;

        Context ctx = Session.getContext();
        Session.logDebug(logTag, "(14) Showing ringing (transfer) screen");
        Intent intent = new Intent(ctx, RingingActivity.class);
        intent.putExtra("PhoneNumber", formattedNumber);

        intent.putExtra("ExtraIsTransfer", true);
        intent.putExtra("ExtraCallRole", transferRouting.getCallRole());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ctx.startActivity(intent);

        return ringResult;
    }
}
