/*
 * Turns raw GATT payloads from a BLE device into listener callbacks, decrypting them with the
 * session key when that key is marked valid, and runs the split-PDU protocol in both directions.
 * parsePdu checks the length and decrypts, then either handles split start, end and data frames
 * itself or hands a whole PDU to dispatchResponse. dispatchResponse picks a message class by the
 * command byte, maps the device reqId to a caller id through the transport, and writes an
 * acknowledgment back for received-type commands. Outgoing splits go createSendBuffer, sendStart,
 * sendPacket, and sendAll only transmits the chunks and end frame once the device answers the
 * start frame. Incoming splits collect in a ReceiveBuffer keyed by reqId until the end frame or a
 * 60-second timer reassembles and dispatches them, with the parser monitor, a lock on the
 * pending-task map and one Timer thread coordinating the shared state.
 */
package app.ble.connect;

import app.ble.util.ByteDump;
import app.ble.util.BleLog;

import ble.message.BindBeforeDevInfoResponse;
import ble.message.BinVersionResponse;
import ble.message.BleFrame;
import ble.message.EventIntMessage;
import ble.message.EventStrReceived;
import ble.message.GetProfileResponse;
import ble.message.NoConnectPwdMessage;
import ble.message.PingResponse;
import ble.message.PwdReceived;
import ble.message.RefreshPwdResponse;
import ble.message.ResultMessage;
import ble.message.TransmitMessage;

import ble.pdu.EndSplitPduMessage;
import ble.pdu.SendSessionKeyMessage;
import ble.pdu.SplitPduMessage;
import ble.pdu.StartSplitPduMessage;

import ble.slave.GetSlaveResponse;

import com.norterix.ble.dao.BlePingListener;
import com.norterix.ble.dao.ZYBleMsgListener;
import com.norterix.ble.dao.ZYBleSlaveMsgListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import crypto.PduCrypto;

public class BlePduParser {

    /**
     * One Timer thread, created per parser, runs every split timeout; its callbacks run off the
     * caller's thread, which is why the receive timeout takes the parser lock.
     */
    public Timer timer ;
    private BleFrame frame;
    private String logTag=getClass().getSimpleName();
    /**
     * Gates decryption in parsePdu; setSessionKey always resets it to false, so
     * setSessionKeyValid(true) must follow a new key before incoming PDUs are decrypted.
     */
    private boolean sessionKeyValid;
    private String sessionKey;
    private BleTransport callbackHandler;
    private ZYBleMsgListener bleMsgListener;
    private BlePingListener pingListener;
    private ZYBleSlaveMsgListener slaveListener;
    private byte[] pdu;//当前处理的pdu(加密时为解密后的内容)
    private AtomicInteger reqIdGen = new AtomicInteger(1); // 发送分包任务的序号
    /**
     * Changes are made under this map's own monitor; one reqId can hold several SendBuffers,
     * appended in creation order, and insertion order keeps the logged key list in arrival order.
     */
    private LinkedHashMap<Integer ,ArrayList<SendBuffer>> pendingTasks = new  LinkedHashMap<Integer,ArrayList<SendBuffer>>(); //reqId->tasks
    /**
     * Filled only by ReceiveBuffer.register and emptied by clearChunks or setSessionKey(null); a
     * second start frame with the same reqId replaces the earlier buffer in the map.
     */
    private HashMap<Integer, ReceiveBuffer> splitBuffers =new HashMap<>(); //reqId->task
    private int randomId ;
    private ByteBuffer buffer = ByteBuffer.allocate(2000);

    /**
     * Most dispatch branches call these listeners without a null check; only checkPduLength, the
     * unknown-command branch and SendBuffer.clearTask test the message listener for null.
     */
    public BlePduParser(BleTransport bleMsgHandlerCallback,ZYBleMsgListener bleMsgListener, BlePingListener pingListener ,ZYBleSlaveMsgListener slaveMsgListener){
        this.callbackHandler = bleMsgHandlerCallback;
        this.bleMsgListener = bleMsgListener;
        this.pingListener = pingListener;
        this.slaveListener = slaveMsgListener;
        timer= new Timer() ;
    }

    /**
     * These static accessors hand private state out as raw types; the inner buffers reach the task
     * map, receive map, id counter, key and listener through them.
     */
    public static String sessionKeyOf(BlePduParser parser) {
        return parser.sessionKey;
    }

    public static LinkedHashMap taskMapOf(BlePduParser parser) {
        return parser.pendingTasks;
    }

    public static HashMap sessionBufferMapOf(BlePduParser parser) {
        return parser.splitBuffers;
    }

    public static AtomicInteger reqIdGenOf(BlePduParser parser) {
        return parser.reqIdGen;
    }

    public static BleTransport callbackOf(BlePduParser parser) {
        return parser.callbackHandler;
    }

    public static ZYBleMsgListener listenerOf(BlePduParser parser) {
        return parser.bleMsgListener;
    }

    public  String getSessionKey() {
        return sessionKey;
    }
    public  void setSessionKeyValid(boolean sessionKeyValid) {
        this.sessionKeyValid =  sessionKeyValid;
    }
    public  boolean isSessionKeyValid() {
        return sessionKeyValid;
    }

    // 解析设备传来的pdu(有效sessionKey且长度为16的倍数时先解密)
    // return -1 校验失败; -2 分包数据已处理; -3 无接收缓存; -4 分包启动/结束响应; 其余为dispatchResponse结果
    public synchronized int parsePdu(byte[] gatts) {
        // The array is not copied; this.pdu first holds the raw frame and is replaced by the
        // plaintext after decryption, and every later step reads this.pdu.
        byte[] gattCopy = gatts ;
        pdu = gattCopy ;
        if( !checkPduLength(gattCopy)){
            return -1;
        }
        byte[] tempPDU = gattCopy ;
        // Decryption is tried only when the key is marked valid and the length is a multiple of
        // 16: a 32-byte frame is decrypted, while a 20-byte frame is taken as plaintext even with
        // a valid key.
        if (isSessionKeyValid() &&  gattCopy.length % 16==0) {
            try {
                tempPDU = PduCrypto.decrypt(gattCopy, this.sessionKey);
                pdu =  tempPDU ;
                // Byte 0 is the reqId and byte 1 the command; both are read unsigned with &0xFF,
                // so 0xB6 compares as 182 rather than a negative value.
                int cmdInt = tempPDU[1]&0xFF;
                // Split data frames are logged only when bytes 2 and 3 read 0 and 1, so the
                // remaining chunks of a long transfer do not each produce a plaintext dump.
                if(!(cmdInt==CmdCode.CMD_Split_PDU_received.getCode() && (tempPDU[2]!=0 || tempPDU[3]!=1) ) ) {
                    BleLog.warn( logTag+"-0x"+Integer.toHexString(tempPDU[1]&0xFF).toUpperCase()  , "\uD83C\uDE51\uFE0FparseMessagePdu" + ".reqId=" + (tempPDU[0]&0xFF)  + ": len=" + tempPDU.length + "  " +
                            ".解密后的明文 pdu: " + ByteDump.toHex(tempPDU, true) + (cmdInt==CmdCode.CMD_Start_Split_PDU_resp.getCode()||cmdInt==CmdCode.CMD_End_Split_PDU_resp.getCode()||cmdInt==CmdCode.CMD_Start_Split_PDU_req.getCode()||cmdInt==CmdCode .CMD_End_Split_PDU_reqORreceived.getCode() ?("，分包的启动结束✅密文："+ ByteDump.toHex(gatts, true)):""));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any decryption failure rejects the frame with -1 and makes no listener callback.
                return -1;
            }
            gattCopy = tempPDU ;
        } else { //明文
            BleLog.warn( logTag+"-0x"+Integer.toHexString(gattCopy[1]&0xFF).toUpperCase()  , "parseMessagePdu" + ".reqId=" + (gattCopy[0]&0xFF) + ": len=" + gattCopy.length + "  " + ". " + "明文 " );
            int cmdInt = gattCopy[1]&0xFF;
            String cmd =Integer.toHexString(cmdInt).toUpperCase();
            int reqIDForSplitBefore=(gattCopy[0])&0xFF;
            ByteDump.toHex(gattCopy, true);
        }

        // Checked again because the decrypted plaintext may be shorter than the ciphertext.
        if( !checkPduLength(gattCopy)){
            return -1;
        }
        // From here the plaintext in this.pdu is used; on the plaintext path it is the same array
        // as gattCopy.
        tempPDU = this.pdu;
        int cmdInt = tempPDU[1]&0xFF;
        int reqIdInt=tempPDU[0]&0xFF;
        //设备响应的启动和结束包
        CmdCode smsStart = CmdCode.CMD_Start_Split_PDU_resp;
        CmdCode smsEnd = CmdCode.CMD_End_Split_PDU_resp;
        // Device answers to our own start and end frames drive the SendBuffer state machine and
        // never reach dispatchResponse.
        if (cmdInt==smsStart.getCode() || cmdInt==smsEnd.getCode() ) {
            ResultMessage resultMsg = new ResultMessage(this.pdu, cmdInt,callbackHandler);
            // A malformed response counts as a failure.
            boolean isSuccess= resultMsg.isValid()&&resultMsg.getSuccess();
            // findTask chooses which of possibly several tasks under this reqId the answer belongs
            // to, using the progress each task has reached.
            SendBuffer atask = findTask(reqIdInt,cmdInt);
            if(cmdInt==smsStart.getCode() ) {
                if(isSuccess){
                    if(atask!=null){
                        // Progress is set to 2, then sendAll transmits and moves it to 1;
                        // sendAll's hadExeTask flag makes a repeated start response do nothing.
                        atask.markProgress();
                        atask.sendAll();
                    }

                }else{
                    if(atask!=null){
                        // A rejected start fails the task, which reports an error to the listener
                        // when the pre-split reqId still maps to a caller id.
                        atask.finish(false,"开始分包响应status："+false);
                    }

                }
            }else if(cmdInt==smsEnd.getCode() ){
                if (atask != null) {
                    // On the end answer the task leaves pendingTasks; clearTask only logs on
                    // success and calls the error listener on failure.
                    atask.markEnd();
                    atask.clearTask(isSuccess, "结束分包响应status：" + isSuccess);
                }
            }

            BleLog.warn(logTag, "parseMessagePdu" + ".bufferSendTask " + ("getTask=" + atask)+". \n ReqIdHex=0x"+Integer.toHexString(this.pdu[0]&0xFF) +",task.size="+this.pendingTasks.size());
            // An unmatched answer is only logged, together with the reqIds still pending.
            if(atask==null){
               int reqIdUser = callbackHandler.getUserReqIdForResponse(this.pdu[0], reqIdInt);
                BleLog.warn(logTag, "parseMessagePdu" + ".bufferSendTask " + ("is null") +". ReqIdHex=0x"+Integer.toHexString(this.pdu[0]&0xFF) +",task.size="+this.pendingTasks.size()+".reqIds::"+ Arrays.toString(this.pendingTasks.keySet().toArray()));
            }
            return -4;
        }

        // 解析，接收设备传来的分包.
        if (cmdInt==CmdCode.CMD_Start_Split_PDU_req.getCode()) {
            // The device announces an incoming split; the start response is written back before
            // any buffer exists, and an invalid announcement gets a negative response.
            StartSplitPduMessage startMsg = new StartSplitPduMessage(this.pdu, callbackHandler);
            boolean valid = startMsg.isValid();
            byte[] startRespArray = startMsg.buildResponse(reqIdInt, valid);
            // The response uses the encrypt type parsed from the device's own frame.
            callbackHandler.writeData(startMsg.getEncryptType(), startRespArray);
            BleLog.warn(logTag, reqIdInt + ".PDU_Split 开始分包.....接收...count=" + startMsg.getPacketTotalCount()
                    + ",len=" + startMsg.getPacketDataLen() + ",pdu=" + ByteDump.toHex(gattCopy, true));
            if (valid && startMsg.getPacketDataLen() > 0) {
                // The constructor registers the buffer in splitBuffers and arms its 60-second
                // timeout, so no local reference is kept.
                new ReceiveBuffer(reqIdInt, startMsg.getPacketDataLen(), startMsg.getPacketTotalCount());
            } else {
                bleMsgListener.onErrorBleMsg(reqIdInt, "解析初始化分包数据出错：count=" + startMsg.getPacketTotalCount());
            }
        } else if (cmdInt==CmdCode.CMD_End_Split_PDU_reqORreceived.getCode()) {
            EndSplitPduMessage endMsg = new EndSplitPduMessage(this.pdu, callbackHandler);
            endMsg.isValid();
            BleLog.warn(logTag, reqIdInt + ".PDU_Split 合并包.... ");
            // The end frame triggers reassembly of whatever chunks arrived; finish then clears the
            // buffer and writes the end response.
            if (splitBuffers.containsKey(reqIdInt)) {
                ReceiveBuffer sb = splitBuffers.get(reqIdInt);
                // Success for the device needs a dispatch result of 1, while any result above 0,
                // including 2, is logged as a successful parse.
                int res = dispatchResponse(sb.assemble());
                sb.finish(res == 1, res > 0 ? "解析合包内容成功" : "解析合包内容失败:" + res);
            } else {
                // Without a buffer (timed out, already finished or never started) the device gets
                // a failure end response and the caller an error.
                byte[] endRespArray = endMsg.buildResponse(reqIdInt, false);
                callbackHandler.writeData(endMsg.getEncryptType(), endRespArray);
                int reqIdUser = callbackHandler.getUserReqIdForResponse(this.pdu[0], reqIdInt);
                bleMsgListener.onErrorBleMsg(reqIdUser, "合并分包数据出错： 分包内容数据已丢失（已超时或未收到start包）");
            }
        } else if (cmdInt==CmdCode.CMD_Split_PDU_received.getCode()) {
            // Chunks for an unknown reqId are dropped with -3, and nothing is written back to the
            // device.
            if (!splitBuffers.containsKey(reqIdInt)) {
                BleLog.warn(logTag, "reqId=" + reqIdInt  +
                        ", exception received split pdu：no buffer to received data(maybe timeout or no start pdu pkt) ");
                return -3;
            }
            SplitPduMessage smr = new SplitPduMessage( tempPDU,callbackHandler);
            if (smr.isValid()) {
                // Index, declared length and payload come from the SplitPduMessage parse; a chunk
                // that would exceed the announced total is logged and not stored inside putData.
                splitBuffers.get(reqIdInt).putData(smr.getPacketIndex(),smr.getPacketDataLen(),smr.getPayload());
            } else {
                bleMsgListener.onErrorBleMsg(reqIdInt, "接收分包数据出错： 分包内容数据错误（解析异常）" );
            }
        }else{
          // Any other command is a complete PDU.
          return dispatchResponse(gattCopy);
        }
        // Split-protocol frames that do not return earlier end here with -2.
        return -2;
    }

    // 解析pdu内容并执行
    // return -1 校验失败; -2 无效cmd; 1 业务处理成功; 2 解析失败
    public int dispatchResponse(byte[] gatts){
        // The result starts at 1 and becomes 2 only when the chosen message fails its own validity
        // check; the listener still hears about that case, as an error.
        int res = 1;
        if( !checkPduLength(gatts)){
            return -1;
        }
        String cmd;
        // Overwrites the shared pdu field that the branches below read; the method is not
        // synchronized itself, but parsePdu and ReceiveBuffer.onTimeout hold the parser lock when
        // they call it.
        pdu =gatts;
        int cmdInt = pdu[1]&0xFF;
        cmd=Integer.toHexString(cmdInt).toUpperCase();
        byte[] tempPdu = pdu;
        int reqId=tempPdu[0]&0xFF;//0-255
        if (cmdInt==CmdCode.CMD_ConnectPwd_received.getCode()) {
            PwdReceived msg = new PwdReceived(this.pdu ,callbackHandler);
            // Responses to our requests translate the device reqId into the caller's id through
            // the transport; received-type commands such as transmit data and events pass the raw
            // device reqId instead.
            int reqIdUser= callbackHandler.getUserReqIdForResponse(this.pdu[0],reqId );
                if (msg.isValid()) {
                    bleMsgListener.onBleRefreshPasswordResp(reqIdUser,msg.getPwd());
                }else{
                    bleMsgListener.onErrorBleMsg(reqIdUser,"receive new password exp");
                }

                // The acknowledgment is built with the mapped caller id and carries the validity
                // flag of the parse.
                byte[] resultPdu = msg.buildResponse(reqIdUser, msg.isValid());
                callbackHandler.writeData(msg.getEncryptType(),resultPdu);
                if(!msg.isValid()) {
                    res=2;
                }

        } else if (cmdInt==CmdCode.CMD_Send_Transmit_Data_resp.getCode()
                ||
                cmdInt==CmdCode.CMD_Send_Transmit_Data_req.getCode()) {

            // The request code and the response code of send-transmit are both accepted here and
            // read as a success flag.
            ResultMessage rMsg = new ResultMessage(this.pdu,cmdInt,callbackHandler);
            int reqIdUser= callbackHandler.getUserReqIdForResponse(this.pdu[0],reqId );
            if(rMsg.isValid()){
                bleMsgListener.onBleSendTransmitDataResp(reqIdUser, rMsg.getSuccess());
            }else{
                bleMsgListener.onErrorBleMsg(reqIdUser, "response: send transmit data exp ");
            }
            if(!rMsg.isValid()) {
                res=2;
            }

        }
        else if (cmdInt==CmdCode.CMD_Transmit_Data_received.getCode()) {
            TransmitMessage rMsg = new TransmitMessage(this.pdu,callbackHandler);

            if(rMsg.isValid()) {
                bleMsgListener.onBleReceivedTransmitData(reqId, rMsg.getPayload());
            }else{
                bleMsgListener.onErrorBleMsg(reqId, "received: transmit data exp ");
            }

            // Received-type commands are acknowledged on both paths, positively or negatively
            // according to the parse.
            byte[] resultPdu = rMsg.buildReceivedResponse(reqId, rMsg.isValid());
            callbackHandler.writeData(rMsg.getEncryptType(),resultPdu);

            if(!rMsg.isValid()) {
                res=2;
            }

        }
        else if (cmdInt==CmdCode.CMD_Event_Str_received.getCode() ) {
            EventStrReceived eMsg = new EventStrReceived(this.pdu,callbackHandler);

            if(eMsg.isValid()) {
                bleMsgListener.onBleReceivedZYStringAttr (reqId,eMsg.getEventName(),eMsg.getEventValue(),eMsg.getCreatedAt());
            }else{
                bleMsgListener.onErrorBleMsg( reqId, "received: event-string exp ");
            }

            byte[] resultPdu = eMsg.buildResponse(reqId, eMsg.isValid());
            callbackHandler.writeData(eMsg.getEncryptType(),resultPdu);

            if(!eMsg.isValid()) {
                res=2;
            }
        }
        else if (cmdInt==CmdCode.CMD_Send_Event_Str_resp.getCode()) {
            ResultMessage rMsg = new ResultMessage(this.pdu,cmdInt,callbackHandler);
            int reqIdUser= callbackHandler.getUserReqIdForResponse(this.pdu[0],reqId );
            if(rMsg.isValid()){
                bleMsgListener.onBleSendStringAttrResp(reqIdUser, rMsg.getSuccess());
            }else{
                bleMsgListener.onErrorBleMsg(reqIdUser, "response: send event-string exp ");
            }
            if(!rMsg.isValid()) {
                res=2;
            }
        }
        else if (cmdInt==CmdCode.CMD_GetProfile_resp.getCode() ) {
            GetProfileResponse rMsg = new GetProfileResponse(this.pdu,callbackHandler);
            int reqIdUser= callbackHandler.getUserReqIdForResponse(this.pdu[0],reqId );
            if(rMsg.isValid()){
                bleMsgListener.onBleGetDeviceProfileInfoResp(reqIdUser, rMsg.getKeyhash(),rMsg.getDevType(),rMsg.getTenantId(),rMsg.getFotaPort(),rMsg.getFotaHost(),rMsg.getFotaSecondary(),rMsg.getFotaTertiary(),rMsg.getPfver());
            }else {
                bleMsgListener.onErrorBleMsg(reqIdUser, "response: get profileInfo exp ");
            }
            if(!rMsg.isValid()) {
                res=2;
            }
        }
        else if (cmdInt==CmdCode.CMD_GetBinVersion_resp.getCode() ) {
            BinVersionResponse rMsg = new BinVersionResponse(this.pdu,callbackHandler);


            int reqIdUser= callbackHandler.getUserReqIdForResponse(this.pdu[0],reqId );
            if(rMsg.isValid()){
                bleMsgListener.onBleGetDeviceBinVersionResp(reqIdUser, rMsg.getBinVersion(),rMsg.getFlag());
            }else{
                bleMsgListener.onErrorBleMsg(reqIdUser, "response: get binVersion exp ");
            }
            if(!rMsg.isValid()) {
                res=2;
            }

        }else if (cmdInt==CmdCode.CMD_Send_Event_Int_resp.getCode()){
            ResultMessage rMsg = new ResultMessage(this.pdu,cmdInt,callbackHandler);
            int reqIdUser= callbackHandler.getUserReqIdForResponse(this.pdu[0],reqId );
            if(rMsg.isValid()){
                bleMsgListener.onBleSendIntAttrResp(reqIdUser, rMsg.getSuccess());
            }else{
                bleMsgListener.onErrorBleMsg(reqIdUser, "response: send event-int exp ");
            }
            if(!rMsg.isValid()) {
                res=2;
            }
        } else if (cmdInt==CmdCode.CMD_SetConnectPwd_resp.getCode()){
            RefreshPwdResponse rMsg = new RefreshPwdResponse(this.pdu,callbackHandler);
            int reqIdUser= callbackHandler.getUserReqIdForResponse(this.pdu[0],reqId );

            if(rMsg.isValid()){
                bleMsgListener.onBleRefreshPasswordResp(reqIdUser,rMsg.getPwd() );
            }else{
                bleMsgListener.onErrorBleMsg(reqIdUser, "response:to set refresh password exp ");
            }
            if(!rMsg.isValid()) {
                res=2;
            }
        }
        else if (cmdInt==CmdCode.CMD_Notify_Ble_Pwd_Valid_resp.getCode()){
            ResultMessage rMsg = new ResultMessage(this.pdu,cmdInt,callbackHandler);
            int reqIdUser= callbackHandler.getUserReqIdForResponse(this.pdu[0],reqId );
            if(rMsg.isValid()){
                bleMsgListener.onBleNotifyPasswordValidResp(reqIdUser, rMsg.getSuccess());
            }else{
                bleMsgListener.onErrorBleMsg(reqIdUser, "response:valid to set use new password exp ");
            }
            if(!rMsg.isValid()) {
                res=2;
            }
        }
        else if (cmdInt==CmdCode.CMD_ConfigWifi_resp.getCode()){
            ResultMessage rMsg = new ResultMessage(this.pdu,cmdInt,callbackHandler);
            int reqIdUser= callbackHandler.getUserReqIdForResponse(this.pdu[0],reqId );
            if(rMsg.isValid()){
                bleMsgListener.onBleConfigWifiResp(reqIdUser, rMsg.getSuccess());
            }else{
                bleMsgListener.onErrorBleMsg(reqIdUser, "response: config wifi exp ");
            }
            if(!rMsg.isValid()) {
                res=2;
            }
        }
        else if (cmdInt==CmdCode.CMD_Set_Profile_resp.getCode() ){
            ResultMessage rMsg = new ResultMessage(this.pdu,cmdInt,callbackHandler);
            int reqIdUser= callbackHandler.getUserReqIdForResponse(this.pdu[0],reqId );
            if(rMsg.isValid()){
                bleMsgListener.onBleSetProfileResp(reqIdUser, rMsg.getSuccess());
            }else{
                bleMsgListener.onErrorBleMsg(reqIdUser, "response: set profile exp ");
            }
            if(!rMsg.isValid()) {
                res=2;
            }
        }
        else if (cmdInt==CmdCode.CMD_Event_Int_received.getCode() ){
            EventIntMessage msg = new EventIntMessage(this.pdu,callbackHandler);
            if(msg.isValid()) {
                bleMsgListener.onBleReceivedZYIntAttr (reqId,msg.getEventName(),msg.getEventValue(),msg.getCreatedTime());
            }else{
                bleMsgListener.onErrorBleMsg( reqId, "received: event-int exp ");
            }

            byte[] resultPdu = msg.buildReceivedResponse(reqId, msg.isValid());
            callbackHandler.writeData(msg.getEncryptType(),resultPdu);

            if(!msg.isValid()) {
                res=2;
            }
        }
        else if (cmdInt==CmdCode.CMD_NoConnectPwd_received.getCode() ){
            NoConnectPwdMessage msg = new NoConnectPwdMessage(this.pdu,callbackHandler);
            int reqIdUser= callbackHandler.getUserReqIdForResponse(this.pdu[0],reqId );
            if(msg.isValid()){
                bleMsgListener.onNeedSetBlePassword(reqIdUser, msg.getNoConnectPwd());
            }else{
                bleMsgListener.onErrorBleMsg(reqIdUser, "received:notify need set password exp ");
            }
            if(!msg.isValid()) {
                res=2;
            }
        }
        else if (cmdInt==CmdCode.CMD_Get_DevBindInfo_resp.getCode() ){
            BindBeforeDevInfoResponse msg = new BindBeforeDevInfoResponse(this.pdu,callbackHandler);
            int reqIdUser= callbackHandler.getUserReqIdForResponse(this.pdu[0],reqId );
            if(msg.isValid()) {
                bleMsgListener.onBleGetDeviceBaseInfoResp (reqIdUser , msg.getKeyhash(),msg.getType(),msg.getTenantId());          } else {
                bleMsgListener.onErrorBleMsg(reqIdUser, "response:get devBaseInfo exp ");
            }
            if(!msg.isValid()) {
                res=2;
            }
        }
        else if (cmdInt==CmdCode.CMD_Ping_resp.getCode() ){
            PingResponse msg = new PingResponse(this.pdu,callbackHandler);
            int reqIdUser= callbackHandler.getUserReqIdForResponse(this.pdu[0],reqId );
            // A non-zero random value selects the random-id callback and zero the plain ping
            // callback; the ping listener is called even when the message is invalid.
            if(msg.getRandom() != 0){
                pingListener.onPingWithRandomId(reqIdUser,  msg.getPingFlag() ,msg.getRandom());
            } else {
                pingListener.onPing(reqIdUser,  msg.getPingFlag());
            }
            if(!msg.isValid()) {
                res=2;
            }
        }
        else if (cmdInt==CmdCode.CMD_Error_Msg_resp.getCode() ){
            BleFrame msg = new ResultMessage(this.pdu,cmdInt,callbackHandler);
            int reqIdUser= callbackHandler.getUserReqIdForResponse(this.pdu[0],reqId );
            // Any error-message response is reported as the same generic error, whatever its
            // contents.
            bleMsgListener.onErrorBleMsg(reqIdUser, "unknown exp ");
            if(!msg.isValid()) {
                res=2;
            }
        }
        else if (cmdInt==CmdCode.CMD_SendSessionKey_req.getCode() ){
            SendSessionKeyMessage msg = new SendSessionKeyMessage(this.pdu,callbackHandler);
            // A valid request produces a log entry and goes through the same acknowledgment path
            // as an invalid one, with the validity flag.
            if(msg.isValid()){
                BleLog.error(logTag, "pls parse sessionKey");
            }else{
                bleMsgListener.onErrorBleMsg(reqId, "request/received:sessionKey exp ");
            }

            byte[] resultPdu = msg.buildResponse(reqId, msg.isValid());
            callbackHandler.writeData(msg.getEncryptType(),resultPdu);

            if(!msg.isValid()) {
                res=2;
            }
        }
        // 从机
        else if (cmdInt==CmdCode.CMD_Slave_Get_Resp.getCode() ){
            GetSlaveResponse msg = new GetSlaveResponse(this.pdu,callbackHandler);
            int reqIdUser= callbackHandler.getUserReqIdForResponse(this.pdu[0],reqId );

            // A null slave list is reported as a total of 0; the slave listener gets the list and
            // count whether or not the message parsed.
            List list = msg.getSlaves();
            int total = 0;
            if(list!=null ){
                total = list.size();
            }

            if(msg.isValid()){
                BleLog.warn(logTag, "cmd=0x" + cmd + " , " + "获取的配件列表：" + total+","+pdu.length);
            }else{
             bleMsgListener.onErrorBleMsg(reqIdUser, "response:get all slave exp ");
            }
            slaveListener.onGetAllSlave(reqIdUser,  msg.isValid(),total,list);

            if(!msg.isValid()) {
                res=2;
            }
        }
        // sessionKey及从机操作的响应
        else if (cmdInt==CmdCode.CMD_SendSessionKey_resp.getCode()
                || cmdInt==CmdCode.CMD_Slave_Add_Resp.getCode()
                || cmdInt==CmdCode.CMD_Slave_DeleteOne__Resp.getCode()
                || cmdInt==CmdCode.CMD_Slave_DeleteAll_Resp.getCode()
                 ){
            ResultMessage msg = new ResultMessage(this.pdu,cmdInt,callbackHandler);
            int reqIdUser= callbackHandler.getUserReqIdForResponse(this.pdu[0],reqId );
            // Success needs both a valid parse and a set success flag; on failure the command hex
            // leads the error text, so for 0xB1 it reads "B1 response:send session Key exp ".
            boolean isSuccess = msg.isValid() && msg.getSuccess();

            if(msg.isValid()){
                String pp = ByteDump.toHex(gatts,true);
                int success =msg.getSuccess()?1:0;
            }

            String errorMsg0 = cmd + " response:";
            if(cmdInt==CmdCode.CMD_SendSessionKey_resp.getCode()){
                if(isSuccess){
                    // Session-key success goes to the ping listener, not to the message listener.
                    pingListener.onSessionKeyUpdate(isSuccess);
                } else {
                    errorMsg0 += "send session Key exp ";
                }
            }
            else if(cmdInt==CmdCode.CMD_Slave_Add_Resp.getCode()){

                if(isSuccess){
                    slaveListener.onAddSlave(reqIdUser, isSuccess);
                } else {
                    errorMsg0 += "add slave exp ";
                }
            }
            else if(cmdInt==CmdCode.CMD_Slave_DeleteOne__Resp.getCode()){

                if(isSuccess){
                    slaveListener.onDeleteSlave(reqIdUser, isSuccess);
                } else {
                    errorMsg0 += "delete slave exp ";
                }
            }
            else if(cmdInt==CmdCode.CMD_Slave_DeleteAll_Resp.getCode()){

                if(isSuccess){
                    slaveListener.onDeleteAllSlave(reqIdUser, isSuccess);
                } else {
                    errorMsg0 += "delete all slave exp ";
                }
            }
            // A failed session-key, add or delete response reaches the caller only through
            // onErrorBleMsg, never through the success callbacks.
            if(!isSuccess){
                bleMsgListener.onErrorBleMsg(reqIdUser, errorMsg0);
            }
            if(!msg.isValid()) {
                res=2;
            }
        }
        else{
            BleLog.warn(logTag, "0x" + cmd.toUpperCase()
                    + ". invalid cmd .error pdu: " + ByteDump.toHex(gatts, true));
            if(bleMsgListener!=null) {
                // The raw reqId is passed as both the byte key and the fallback value.
                int reqIdUser= callbackHandler.getUserReqIdForResponse((byte)reqId,reqId );
                bleMsgListener.onErrorBleMsg(reqIdUser, "invalid cmd:" + cmd);
            }
            res=-2;
        }
        return res;
    }

    // sessionKey变更；置空时结束所有分包任务并清空缓存
    public synchronized void setSessionKey(String sessionKey) {
        // Every call marks the key invalid, so a new key is not used for decryption until
        // setSessionKeyValid(true).
        this.sessionKey = sessionKey;
        setSessionKeyValid(false);
        // A null key ends all split work: every send task fails and every receive buffer is
        // discarded.
        if (sessionKey == null) {
            // The collections are copied first because clearTask and clearChunks remove entries
            // from the same maps, which would break iteration over the live views.
            ArrayList<SendBuffer> sendTasks = new ArrayList<>();
            ArrayList<ArrayList<SendBuffer>> taskLists = new ArrayList<>();
            synchronized (pendingTasks) {
                taskLists.addAll(pendingTasks.values());
            }
            for (ArrayList<SendBuffer> tasks : taskLists) {
                if (tasks != null) {
                    sendTasks.addAll(tasks);
                }
            }
            for (SendBuffer task : sendTasks) {
                if (task != null) {
                    // clearTask cancels the task's timer, and the failure may reach the error
                    // listener if the pre-split reqId still maps to a caller id.
                    task.clearTask(false, "maybe ble device is disconnect");
                }
            }
            ArrayList<ReceiveBuffer> receiveTasks = new ArrayList<>();
            receiveTasks.addAll(splitBuffers.values());
            for (ReceiveBuffer task : receiveTasks) {
                if (task != null) {
                    // clearChunks cancels the 60-second timer, so no later timeout dispatches
                    // stale data.
                    task.clearChunks();
                }
            }
            splitBuffers.clear();
            synchronized (pendingTasks) {
                pendingTasks.clear();
            }
        }
    }

    public void setRandomId(int randomID) {
        this.randomId = randomID ;
    }

    public int  getRandomId() {
        return randomId ;
    }

    // 创建发送分包任务，同一reqId的任务叠加保存
    public synchronized SendBuffer createSendBuffer(int  reqIDForSplitBefore, int cmdForSplitBefore
            , BleTransport.EncryptMode encryptType, int reqId, int totalLen, int count ) {

        // The constructor draws a fresh indexReqId; no timeout is armed until sendStart.
        SendBuffer sendTask = new SendBuffer(reqIDForSplitBefore, cmdForSplitBefore,encryptType ,reqId, totalLen, count);

        // With command 0, findTask returns the first task under this reqId, or null when the reqId
        // has none.
        SendBuffer task = findTask(reqId,0);
        ArrayList<SendBuffer> tasks=null;
        if(task==null){
            tasks= new ArrayList<>();
        }else {
            synchronized (pendingTasks) {
                tasks= pendingTasks.get(reqId) ;
                if(tasks==null){
                    tasks= new ArrayList<>();
                }
            }
        }
        // The task is appended to a new list or to the existing one, so tasks for a reused reqId
        // queue in creation order.
        synchronized (pendingTasks) {
            tasks.add(sendTask);
            pendingTasks.put(reqId, tasks);
        }

        return sendTask ;
    }

    // 按pduReqId和响应cmd查找发送分包任务
    // cmdInt==0时返回最早的任务；否则返回第一个进度不超过该响应阶段的任务
    private synchronized SendBuffer findTask(int pduReqId, int cmdInt) {
        synchronized (pendingTasks) {
            if( pendingTasks.containsKey(pduReqId)){
                ArrayList<SendBuffer> tasks = pendingTasks.get(pduReqId);
                // Each response stage sets a progress ceiling: start gives 2, end gives 3, and any
                // other command gives 0.
                boolean start = cmdInt== CmdCode.CMD_Start_Split_PDU_resp.getCode();
                boolean end=  cmdInt== CmdCode.CMD_End_Split_PDU_resp.getCode();
                int staC = start ? 2 : end? 3 : 0;

                if(tasks==null){
                    BleLog.warn(logTag, cmdInt+" invalid Tasks="+pduReqId+"(0x"+Integer.toHexString(pduReqId)+")"+",find Tasks is null");
                    return  null;

                }
                // Command 0 comes from createSendBuffer, which only needs to know whether a list
                // already exists.
                if(cmdInt==0){
                    return tasks.get(0);
                }
                SendBuffer  task0=  tasks.get(0);
                // Example: with tasks [A progress 3, B progress 1], a start response (ceiling 2)
                // skips A and returns B, and an end response (ceiling 3) returns A; when every
                // task exceeds the ceiling the first task is returned.
                for(SendBuffer task:tasks){
                    if(task.progress>staC){
                        continue;
                    }
                    return task;
                }
                return task0;

            } else {
                BleLog.warn(logTag, cmdInt+" invalid ReqId="+pduReqId+"(0x"+Integer.toHexString(pduReqId)+")"+",find Task is null" +
                        ". tasksMap="+pendingTasks.size()+"::"+ pendingTasks.keySet());
                return null ;
            }
        }
    }

    // pdu长度校验
    // return true 通过；false 失败(回调和提示)
    private boolean checkPduLength(byte[]  pdu) {
        final String msg  ;
        // Frames under four bytes are rejected, and the error uses reqId -1 because no reqId can
        // be read from them.
        if (pdu == null || pdu.length < 4) {//至少4字节
            msg= "data len invalid("+(pdu==null?"null":"too short")+" )";
            if(bleMsgListener !=null){
                bleMsgListener.onErrorBleMsg(-1, msg);
            }
        }else{//基本校验合法
            return true ;
        }

        if(pdu!=null) {
            BleLog.warn(logTag, "data too short" + ". error pdu: " + ByteDump.toHex(pdu, true));
        }
        return false ;
    }

    /**
     * Collects one incoming split transfer keyed by device reqId: it is created on a start frame,
     * filled by data frames, and closed by the end frame or its timeout, both ending in finish,
     * which writes the end response.
     */
    public class ReceiveBuffer extends SplitBuffer {
        // 毫秒
        public final int timeoutMs = 60 * 1000;

        /**
         * lastIndex starts at 0, so a first chunk with index 1 counts as in order, while a first
         * chunk with index 0 gives 0-0=0 and sets outOfOrder.
         */
        public int lastIndex = 0 ;
        public boolean outOfOrder = false;

        public ReceiveBuffer(int reqId
                , int pktDataLenTotal, int pktTotal) {
            super(true ,reqId, pktDataLenTotal, pktTotal
            );
            register();
        }
        /**
         * Runs on the Timer thread, so it takes the parser lock to avoid racing parsePdu; a
         * partial transfer is still assembled and dispatched, and success means dispatch returned
         * 1.
         */
        private void onTimeout() {
            synchronized (BlePduParser.this) {
                byte[] origMessage = assemble();
                int res = dispatchResponse(origMessage);
                boolean success = res == 1;
                String reason = "received split pdu timeout:" + timeoutMs ;
                finish(success, reason);
            }
        }
        public byte [] assemble() {
              ArrayList indexList =new ArrayList();
              indexList.addAll(chunks.keySet());
              if (outOfOrder) {
                   BleLog.warn(logPrefix, (outOfOrder?"乱序":"完全顺序")
                            + " test 序列号排序："+indexList);
              }
              // Capacity is writtenLen, the sum of all lengths passed to putData, so tail bytes
              // that no chunk fills stay zero in the returned array.
              ByteBuffer reassembled = ByteBuffer.allocate(writtenLen);
               int div =  this.pktTotal ;
               if (div != indexList.size() ) {
                   BleLog.error(logPrefix+"-"+reqId , (outOfOrder?"乱序接收":"完全顺序接收") + "   接收的分包个数不正确：应有指定"+ div +"!=实际接收"+indexList.size());
               }
            int end  = this.pktTotal ;
            int start ;
            // The index base comes from the keys: with pktTotal 3, keys {0,1,2} are read as 0..2
            // and keys {1,2,3} as 1..3.
            if(indexList.contains(0)){
                // 序号从0开始
                end =     this.pktTotal-1 ;
                start = 0 ;
            }else{
                start = 1 ;
            }
            int lenTemp  =  0 ;
             boolean valid= true;
             for (int index = start ;  index <=end  ; index++){
                byte[] data = chunks.get(index);
                // A missing index is logged and skipped; the remaining chunks are still joined in
                // index order.
                if(data==null){
                    BleLog.warn(logPrefix, index + "/" + div + " , test 序列号解析data is null："+chunks.containsKey(index));
                    valid = false ;
                }else{
                    int wtLen = lenTemp + 0 ;
                    if(wtLen > this.writtenLen){
                        BleLog.error(logPrefix, "合时.check..分包接收出错……溢出长度："+ (this.writtenLen-this.pktDataLenTotal)+" "+(wtLen-this.writtenLen));
                    }else{
                        int len = data.length;
                        lenTemp += len ;
                        reassembled.put(data);
                    }
                }
            }
             BleLog.warn(logPrefix, indexList.size()+"/"+div+ (valid ? "  ,正确合并包 " : "    ,无法合并包"));
            // The whole backing array is returned even when some chunks were missing.
            return reassembled.array();
        }
        @Override
        public synchronized void putData(int index, int len  ,byte[] data){
            super.putData(index,len, data);
            if ((index==0||index==1 )&& data!=null) { // 序列号为0或1的包带有分包前的reqId和cmd
                 // pktIndexTotal holds the command from before the split, not a count, and feeds
                 // the log prefix.
                 this.reqIdBeforeSplit = data[0]&0xFF;
                 this.pktIndexTotal = data[1]&0xFF;
                 this.logPrefix ="Split/Recv-"+reqId+"/0x" +Integer.toHexString(this.pktIndexTotal).toUpperCase()+"_"+this.reqIdBeforeSplit;
            }
            // Order is tracked only while the written total stays within the announced length.
            if(this.pktDataLenTotal >= writtenLen) {
                if(index - this.lastIndex != 1){
                    outOfOrder = true ;
                    BleLog.warn(logPrefix, (outOfOrder?"乱序接收":"顺序接收") + " test PDU_Split: 序列号index："+index +"/"+pktTotal+","+"lastIndex="+lastIndex + ", "+ ByteDump.toHex(data, true));
                }
                this.lastIndex = index ;
            }
        }

        public void register() {
            // Resets the written count, stores this buffer under its reqId (replacing any buffer
            // already there), then arms a 60 000 ms timer.
            writtenLen = 0 ;
            sessionBufferMapOf(BlePduParser.this).put(reqId,ReceiveBuffer.this);
           scheduleTimeout(60000, () -> onTimeout());
        }
        @Override
        public void clearChunks() {
            // Besides cancelling the timer and dropping chunks, unregisters the buffer so later
            // data frames for this reqId return -3.
            super.clearChunks();
            sessionBufferMapOf(BlePduParser.this).remove(reqId) ;
        }

        @Override
        public  void finish(boolean success, String msg) {
            BleLog.warn(logPrefix, "接收分包end："+msg);
            clearChunks();
            this.outOfOrder = false;
            // The end response is encrypted according to whether a session key is set at all, not
            // whether it is marked valid.
            EndSplitPduMessage ep = new EndSplitPduMessage(sessionKeyOf(BlePduParser.this)==null? BleTransport.EncryptMode.NOEncrypt: BleTransport.EncryptMode.EncryptAllPdu, reqId,callbackHandler);
            byte[] pp = ep.buildResponse(reqId, success);
            callbackHandler.writeData(ep.getEncryptType(), pp);
        }
    }

    /**
     * Holds one outgoing split transfer: sendStart arms the timeout and writes the start frame,
     * sendPacket only stores chunks, sendAll transmits them once the device answers the start
     * frame, and clearTask removes the task from pendingTasks.
     */
    public class SendBuffer extends SplitBuffer {// 发送(写)数据包
        public int progress ; // 0:default; 1:had send all pkt; 2:had Start response; 3:had End response
        /**
         * Base timeout of 45 000 ms, raised by scheduleTimeout.
         */
        public int timeoutMs = 15 * 3 * 1000;
        /**
         * Set on the first sendAll so that a repeated start response does not resend.
         */
        public boolean hadExeTask = false;
        public BleTransport.EncryptMode encryptMode ;
        /**
         * Drawn from reqIdGen, which starts at 1, so the first task gets 2; in this class it
         * appears only in toString.
         */
        public int indexReqId ;

        public SendBuffer(int reqIDForSplitBefore, int cmdForSplitBefore
                ,BleTransport.EncryptMode encryptMode
                , int reqId
                , int pktDataLenTotal, int pktTotal
        ) {
            super(false ,reqId, pktDataLenTotal, pktTotal
            );
            this.encryptMode = encryptMode;
            this.pktIndexTotal= cmdForSplitBefore;
            this.reqIdBeforeSplit= reqIDForSplitBefore;
            this.indexReqId = reqIdGenOf(BlePduParser.this).incrementAndGet();
            this.logPrefix ="Split/Send-"+reqId+"/0x" +Integer.toHexString(cmdForSplitBefore).toUpperCase()+"_"+reqIDForSplitBefore;
        }

        /**
         * Reports the progress reached, and finish fails the task through clearTask.
         */
        private void onTimeout() {
            String reason ="to send split pdu timeout:" + timeoutMs+",progress="
                    + (progress==3?"had End response" : progress==2?"had Start response" : progress==1?"had send all pkt":"Default ") ;
            finish( false,  reason);
        }
        public void scheduleTimeout(  ) {
            // Adds one second per pending reqId, so with 3 keys in pendingTasks 45 000 becomes 48
            // 000; the result is stored back into timeoutMs, so each call builds on the last.
            int timeoutTemp = timeoutMs+taskMapOf(BlePduParser.this).size() * 1000 ;
            timeoutMs = timeoutTemp ;
            // Raises the length limit by 6 bytes per packet before chunks are stored: 400 bytes in
            // 4 packets gives 424, and the start frame subtracts the same amount to announce 400.
            this.pktDataLenTotal += pktTotal * 6; //每个分包prefix 6
            this.progress = 0 ;
            // Resets progress and the written count, so sendStart must come before sendPacket or
            // earlier lengths stop counting against the limit.
            this.writtenLen = 0 ;
            scheduleTimeout(timeoutTemp, () -> onTimeout());
        }

        // 发送启动包、全部分包和结束包
        public byte[] sendAll() {
            // Returns an empty array on every path.
            if (hadExeTask) return new byte[0];
            hadExeTask = true;
            int divStart = 0;
            int divEnd = this.pktTotal;
            StartSplitPduMessage smStart = new StartSplitPduMessage(encryptMode  , reqId,pktDataLenTotal-(pktTotal)*6  , pktTotal ,callbackHandler);
            // The index base is taken from the stored keys as in ReceiveBuffer.assemble: a key 0
            // means indices 0..pktTotal-1, otherwise 1..pktTotal.
            if(this.chunks.containsKey(0)){
                divEnd=    this.pktTotal-1 ;
            }else{
                divStart = 1 ;
            }

            boolean validAll = true;
            int wtLen = 0 ;
            for (int div = divStart; div <= divEnd  ; div++) {
                byte[] subPayload = this.chunks.get(div);
                if(subPayload==null){
                    BleLog.warn(logPrefix, div   + "  序列号解析data is null："+ this.chunks.containsValue(div));
                    validAll = false;
                }else{
                    int writtenLenTemp = wtLen + 0 ;
                    if(writtenLenTemp > this.writtenLen){
                        BleLog.error(logPrefix, "send时.check..分包出错……溢出长度："+ (this.writtenLen-this.pktDataLenTotal)+" "+(writtenLenTemp-this.writtenLen));
                    }else{
                        int len = subPayload.length;
                        BleLog.warn(logPrefix, div  + " " + " 序列号send len："+len);
                        // Each chunk goes out as its own split-data frame with this task's encrypt
                        // mode and reqId.
                        new SplitPduMessage(encryptMode  ,reqId,div,len, subPayload,callbackHandler ).send();

                        wtLen += len;
                    }
                }
            }
            // The end frame is written even when a chunk was missing.
            sendEnd(validAll);

            // Progress 1 overwrites the 2 that markProgress set just before.
            this.progress = 1 ;

            BleLog.warn(logPrefix, "分包前的reqId="+reqIdBeforeSplit+",cmd="+Integer.toHexString(pktIndexTotal)+(validAll? " 正确send all包:"+pktTotal : "无法send all包"));
            return new byte[0];
        }
        public void markProgress() {
            this.progress = 2;
        }
        @Override
        public String toString() {
            return "ZYBleMessageBufferSend{" +
                    "reqId=" + reqId + "(0x"+Integer.toHexString(reqId)+")"+
                    ",reqIDForSplitBefore=" + reqIdBeforeSplit + "(0x"+Integer.toHexString(reqIdBeforeSplit)+")"+
                    "timeout=" + timeoutMs +
                    ", hadExeTask=" + hadExeTask +
                    ", progress=" + progress +
                    ",indexReqId=" + indexReqId +
                    '}';
        }
        @Override
        public synchronized void putData(int index, int len, byte[] data) {
            super.putData(index,len,data);
        }
        public void markEnd() {
            progress=3;
        }
        public void sendEnd(boolean success) {
            new EndSplitPduMessage(encryptMode, reqId,callbackHandler ).send();
        }
        public void sendStart() {
            scheduleTimeout();
            new StartSplitPduMessage(encryptMode, reqId, pktDataLenTotal - pktTotal * 6, pktTotal, callbackHandler).send();
        }
        public void sendPacket(int index, int len, byte[] data) {
            putData(index, len, data);
        }
        // the packets and the end frame go out in sendAll, on the device's start response
        public void sendEnd() {
        }

        @Override
        public void finish( boolean success, String reason) {
          clearTask(success, reason);
        }
         /**
          * Cancels the timeout and removes only this task when its reqId holds other tasks; with a
          * single-task or missing list the whole key is removed.
          */
         public void clearTask(boolean success, String reason) {
                    super.clearChunks();
                    synchronized (taskMapOf(BlePduParser.this)) {
                        ArrayList<SendBuffer> tasks = (ArrayList<SendBuffer>) taskMapOf(BlePduParser.this).get(reqId);
                        if(tasks!=null && tasks.size()!=1) {
                            BleLog.warn(logPrefix, "endToClear.remove Task one before:" + tasks.size()  +"::"+ tasks );
                            tasks.remove(this);
                            taskMapOf(BlePduParser.this).put(reqId, tasks);
                        }
                        else{
                            taskMapOf(BlePduParser.this).remove(Integer.valueOf(reqId));
                            BleLog.warn(logPrefix, "endToClear.remove Task all:" + tasks+".  map_task.size=" +taskMapOf(BlePduParser.this).size()+".reqIds::"+ Arrays.toString(taskMapOf(BlePduParser.this).keySet().toArray()));
                        }
                    }
                    int designatedReqId ;
                    designatedReqId = callbackHandler.getUserReqIdForResponse((byte)(this.reqId),this.reqId);
                  // Success is only logged, and no listener callback is made here.
                  if(success) {
                        BleLog.warn(logPrefix, "等候响应");
                        return;
                    }else{
                        // 未找到用户reqId时返回默认值reqIdBeforeSplit+300
                        int userId = callbackHandler.getUserReqIdForResponse((byte)(this.reqIdBeforeSplit),this.reqIdBeforeSplit+300);
                        BleLog.warn(logPrefix , "0x"+Integer.toHexString(reqId) +"->find.reqIdUser="+userId+" ,send 分包异常:"+reason);
                        // The fallback reqIdBeforeSplit+300 means no mapping was found (305 for
                        // pre-split reqId 5), and in that case no error is reported.
                        if(userId==this.reqIdBeforeSplit+300 || listenerOf(BlePduParser.this)==null) {
                            BleLog.warn(logPrefix, "maybe had response, so that invalid reqIdUser:"+userId);
                            return ;
                        }
                        listenerOf(BlePduParser.this).onErrorBleMsg(userId,  reason);
                    }
                }

    }

    /**
     * Shared state for both directions: chunks keyed by packet index, a running written length
     * checked against the announced total, and one cancellable TimerTask on the parser's Timer.
     */
    public abstract class SplitBuffer{

        public int pktIndexTotal ;
        public TimerTask timeoutTask ;
        public int reqIdBeforeSplit ;
        public int writtenLen ;
        public String logPrefix = "PDU/Split-";
        /**
         * Kept in insertion order, but the readers walk indices numerically, not in arrival order.
         */
        public LinkedHashMap<Integer, byte[]> chunks = new LinkedHashMap<Integer, byte[]> ();
        public int pktTotal ;
        public int reqId;
        public int pktDataLenTotal  ;
        public long startTime ;
        public boolean isReceived ;


        public SplitBuffer(boolean isReceived,int reqId, int pktDataLenTotal, int pktTotal
        ) {
            this.pktTotal =pktTotal;
            this.reqId =reqId;
            this.pktDataLenTotal = pktDataLenTotal;
            startTime = System.currentTimeMillis();
            logPrefix = logPrefix  + reqId ;
            this.isReceived = isReceived ;
        }

        /**
         * When the delay expires, the task logs the progress reached and then runs the runnable on
         * the Timer thread.
         */
        public void scheduleTimeout(int timeout, Runnable runnable) {
            this.timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    String msg = "分包处理……" +
                            "" +"超时"+timeout/1000+"秒:";
                    BleLog.warn(logPrefix,  (isReceived ? "接收" : "发送") + " " +msg+":hadReadPktLen=" + writtenLen +"/"+ pktDataLenTotal
                            + ", "
                            +"分包前的reqId="+reqIdBeforeSplit+",cmd="+Integer.toHexString(pktIndexTotal)
                    );
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            };
            timer.schedule(timeoutTask, timeout);
        }

        public synchronized void putData(int index, int len, byte[] data) {
            // The length is counted before the limit check, so a rejected chunk still raises
            // writtenLen: with a limit of 100, chunks of 60 then 50 give 110, the second is logged
            // and not stored, and every later chunk is rejected too.
            writtenLen+=data.length;
            int reallyWrite = data.length;
            if(this.pktDataLenTotal >= writtenLen) {
                // A repeated index replaces the stored bytes.
                chunks.put( index, data);
            }else{
                BleLog.error(logPrefix, "分包putData出错……溢出长度："+ (writtenLen-this.pktDataLenTotal));
            }
        }
        public void clearChunks() {
            // Cancelling first keeps a pending timeout from firing after the buffer has been
            // closed.
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
            chunks.clear();
            BleLog.warn(logPrefix, ": split end："+ (
                                "end"+"To"+"Clear")
            );
        }

        /**
         * Each subclass defines closing: ReceiveBuffer writes the end response to the device, and
         * SendBuffer removes itself from pendingTasks.
         */
        public abstract void finish(boolean success, String msg);
    }

    /**
     * Command byte values compared against the unsigned second byte of each PDU; in most
     * request/response pairs the two codes differ by one.
     */
    public enum CmdCode {

        CMD_Send_Transmit_Data_req(0xE2),
        CMD_Send_Transmit_Data_resp(0xE3),
        CMD_Transmit_Data_received(0xE4),
        CMD_Transmit_Data_received_resp(0xE5),

        CMD_Send_Event_Str_req(0x04),
        CMD_Send_Event_Str_resp(0x08),
        CMD_Event_Str_received(0xF0),
        CMD_Event_Str_received_resp(0xF1),

        CMD_GetProfile_req(0xF2),
        CMD_GetProfile_resp(0xF3),

        CMD_GetBinVersion_req(0xF6),
        CMD_GetBinVersion_resp(0xF7),

        CMD_Send_Event_Int_req(0xD0),
        CMD_Send_Event_Int_resp(0xD1),

        CMD_SetConnectPwd_req(0xD2),
        CMD_SetConnectPwd_resp(0xD3),

        CMD_Notify_Ble_Pwd_Valid_req(0xE0),
        CMD_Notify_Ble_Pwd_Valid_resp(0xE1),

        CMD_ConfigWifi_req(0xD4),
        CMD_ConfigWifi_resp(0xD5),

        CMD_Event_Int_received(0xD6),
        CMD_Event_Int_received_resp(0xD7),

        CMD_Get_DevBindInfo_req(0xDD),
        CMD_Get_DevBindInfo_resp(0XDE),

        CMD_ConnectPwd_received(0xD8),
        CMD_ConnectPwd_received_resp(0xDC),

        CMD_NoConnectPwd_received(0xDB),
        CMD_Error_Msg_resp(0xdf),

        CMD_Set_Profile_req(0xE6),
        CMD_Set_Profile_resp(0xE7),

        CMD_Ping_req(0xE8),
        CMD_Ping_resp(0xE9),

        CMD_SendSessionKey_req(0xB0),
        CMD_SendSessionKey_resp(0xB1),

        CMD_Start_Split_PDU_req(0xB2),
        CMD_Start_Split_PDU_resp(0xB3),
        CMD_Split_PDU_received(0xB6),
        CMD_End_Split_PDU_reqORreceived(0xB4),
        CMD_End_Split_PDU_resp(0xB5),


        CMD_Slave_Add_Req(0xC6),
        CMD_Slave_Add_Resp(0xC7),
        CMD_Slave_Get_Req(0xEE),
        CMD_Slave_Get_Resp(0xEF),
        CMD_Slave_DeleteAll_Req(0xEA),
        CMD_Slave_DeleteAll_Resp(0xEB),
        CMD_Slave_DeleteOne_Req(0xEC),
        CMD_Slave_DeleteOne__Resp(0xED);

        private int code ;
        CmdCode(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

    }
}
