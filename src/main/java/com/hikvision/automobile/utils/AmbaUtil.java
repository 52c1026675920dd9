/*
 * Keeps one shared connection to the device at serverAddress, turns app commands into JSON
 * requests for it, and hands its JSON replies to registered listeners by message id. InitThread
 * builds an RTSPClient and polls until it connects, switching the local port halfway through its
 * tries, then sends an opening request. CloseThread sends a disconnect command, closes the client
 * and may start a new InitThread. HeartBeatThread sends a periodic request and forces a reconnect
 * when clearBeatTime() is not called for about ten seconds. Incoming text goes through callback,
 * which reassembles and splits frames and passes each object to sendClientResult. Device file
 * names and paths are also turned into models, timestamps and download URLs.
 */
package com.hikvision.automobile.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hikvision.automobile.MyApplication;
import com.hikvision.automobile.R;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.listener.CallBack;
import com.hikvision.automobile.model.ChangeWIFIJson;
import com.hikvision.automobile.model.DeviceFileModel;
import com.hikvision.automobile.model.GridItemModel;
import com.hikvision.automobile.model.NotificationJson;
import com.hikvision.automobile.model.SendParamsJson;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AmbaUtil{
	private static final String TAG = AmbaUtil.class.getSimpleName();

	/**
	 * Shared instance; getInstance() creates it lazily, and a CloseThread run with isFinish set
	 * clears it, so the next call builds a fresh object with default fields.
	 */
	private static AmbaUtil util;
	private RTSPClient client;
	/**
	 * Cleared by endClient() and destroyClient() and set to true again at the start of each
	 * InitThread run; the connect loop stops as soon as it turns false.
	 */
	private boolean isRun = true;
	/**
	 * Written into every command built without an explicit token, and into the disconnect command.
	 */
	private int tokenNumber;
	/**
	 * Counts connect checks across InitThreads; it is reset by initClient(), restartInitThread()
	 * and a successful connect, but not by CloseThread.
	 */
	private int initCount;
	private InitThread initThread;
    private HeartBeatThread heartBeatThread;
    private Context context;

	private String serverAddress = com.hikvision.automobile.constant.Config.DEVICE_IP;     // server address
    public boolean changeLocalPort = false;     // used to solve "port In Use" Exception
    /**
     * Raised once a second by HeartBeatThread and reset by clearBeatTime(); above 10 it triggers a
     * reconnect.
     */
    private int beatTime;                                 // check the timeout of heartbeat

	String tmp="";
	/**
	 * Frames from the client can arrive glued together or cut short. An unparseable tail is kept
	 * in tmp and put in front of the next chunk, so a message split across two reads is handled
	 * once it is complete. Failure sentinels are not put behind it, and a new connection starts
	 * with tmp empty.
	 */
	private CallBack callback = new CallBack() {
		@Override
		public void getMessage(String result, int errorMsgId) {
			
			HikLog.infoLog(TAG, "get result is " + result);
			 if(!StringUtil.isEmpty(tmp) && !"amba_connect_failed".equals(result)
					 && !"amba_send_failed".equalsIgnoreCase(result)){
				// Example: tmp holding {"a":1,"b and a new chunk ":2} join to {"a":1,"b":2}, which
				// then parses as one object.
				result=tmp+result;
				tmp="";				
			}
            /*
			1.增加字符串拆分以解决粘包问题
			2.增加tmp字段以解决超大数据分片问题
			*/
            if (result.contains("}{")) {
                String[] strs = result.split("\\}\\{");
                HikLog.debugLog(TAG, "split " + strs.length);
                for (int i = 0; i < strs.length; i++) {
                    String tmpresult;
                    if (i == 0) {
                        tmpresult = strs[i] + "}";
                        HikLog.debugLog(TAG, "split " + i + tmpresult);
                        try {
                            // The parse only checks that the piece is complete JSON and its result
                            // is discarded; getMsgId reads the text again.
                            JSON.parseObject(tmpresult);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failing piece replaces anything already in tmp and is not
                            // delivered.
                            tmp = tmpresult;
                            continue;
                        }
                        int mid = AnalysicResult.getMsgId(tmpresult);
                        sendClientResult(mid, tmpresult);
                    } else if (i == strs.length - 1) {
                        // The last piece is the one most often cut off by a read, so when it fails
                        // to parse it waits in tmp for the rest.
                        tmpresult = "{" + strs[i];
                        HikLog.debugLog(TAG, "split " + i + tmpresult);
                        try {
                            JSON.parseObject(tmpresult);
                        } catch (Exception e) {
                            e.printStackTrace();
                            tmp = tmpresult;
                            continue;
                        }
                        int mid = AnalysicResult.getMsgId(tmpresult);
                        sendClientResult(mid, tmpresult);
                    } else {
                        tmpresult = "{" + strs[i] + "}";
                        HikLog.debugLog(TAG, "split " + i + tmpresult);
                        try {
                            JSON.parseObject(tmpresult);
                        } catch (Exception e) {
                            e.printStackTrace();
                            tmp = tmpresult;
                            continue;
                        }
                        int mid = AnalysicResult.getMsgId(tmpresult);
                        sendClientResult(mid, tmpresult);
                    }
                }
            } else {
                // Failure sentinels bypass parsing. A connect failure is delivered under id -9,
                // and a send failure under the id of the request that failed, so only listeners
                // subscribed to that id see it.
                if ("amba_connect_failed".equals(result)) {
                    sendClientResult(-9, "amba_connect_failed");
                } else if ("amba_send_failed".equalsIgnoreCase(result)) {
                    sendClientResult(errorMsgId, "amba_send_failed");
                } else {
                    try {
                        JSON.parseObject(result);
                    } catch (Exception e) {
                        HikLog.debugLog(TAG, e.getMessage());
                        // An unparseable chunk is held back whole and nothing is delivered until a
                        // later chunk completes it.
                        tmp = result;
                        return;
                    }
                    int mid = AnalysicResult.getMsgId(result);
                    sendClientResult(mid, result);
                }
            }
		}
	} ;

	// Replies are delivered on the socket thread while screens register and remove listeners.
	private Map<String, SubscribeEntity> listenerMap = new ConcurrentHashMap<String, SubscribeEntity>();

	private String normalPath, eventPath, imgPath;
	private String normalType, eventType, imgType;

	private AmbaUtil(){
	}

	/**
	 * Not synchronized; callers get whichever instance util holds at that moment.
	 */
	public static AmbaUtil getInstance(){
		if(util == null)
			util = new AmbaUtil();
		return util;
	}

	public boolean isClientEnable(){
		// Every sender checks this same condition before queuing data.
		return client != null && client.isConnected();
	}

	public void clearAll(){
		// Listeners and the attempt counter are cleared at once; destroyClient() then closes the
		// client on a separate thread and clears util there.
		listenerMap.clear();
		initCount = 0;
		stopHeartBeat();
		destroyClient();
	}

	public void initClient(Context context){
		// Only the first call during a connect attempt starts a thread; later calls are logged and
		// dropped until isConnecting is cleared by InitThread.
		if(context != null && callback != null){
			if(initThread != null && initThread.isConnecting){
				HikLog.infoLog(TAG, "client is connecting,please wait the connecting finish");
			}else{
                // The context is kept for the local Wi-Fi address used by InitThread and for the
                // preference writes in the path setters.
                this.context = context;
				initCount = 0;
				initThread = new InitThread();
				initThread.start();
			}
		}else{
			HikLog.errorLog(TAG, "param can not be null!");
		}
	}

	public void setTokenNumber(int token){
		this.tokenNumber = token;
	}
	
	public int getTokenNumber(){
		return tokenNumber;
	}

	public void startHeartBeat() {
		if (heartBeatThread != null) {
			// HeartBeatThread's interrupt() also clears its loop flag, so the old thread stops
			// instead of running beside the new one.
			heartBeatThread.interrupt();
		}
		heartBeatThread = new HeartBeatThread();
		heartBeatThread.start();
	}

	// when receive heartbeat, clear the beat time
    public void clearBeatTime() {
        HikLog.infoLog(TAG, "clear beat time");
        // Keeps HeartBeatThread's counter below its limit of 10 one-second ticks.
        beatTime = 0;
    }

	public void stopClient() {
		// The heartbeat stops first so its timeout check cannot start a reconnecting CloseThread
		// while the client is being ended.
		stopHeartBeat();
		endClient();
	}

	// used by stopClient() and clearAll()
	public void stopHeartBeat() {
		if (heartBeatThread != null) {
			heartBeatThread.interrupt();
			heartBeatThread = null;
		}
	}

	public void restartInitThread(Context context) {
        // Flipping the flag makes the next InitThread bind the other local port; CloseThread(true,
        // false) closes the current client and then starts that InitThread.
        changeLocalPort = !changeLocalPort;     // used to resolve port in use
		initCount = 0;
        this.context = context;
        HikLog.debugLog(TAG, "restartInitThread close thread");
		new CloseThread(true, false).start();
	}

    public void endClient(){
        // Stops any connect loop in progress; CloseThread(false, false) closes the client and
        // drops initThread without reconnecting, and the listeners stay registered.
        isRun = false;
        HikLog.debugLog(TAG, "endClient close thread");
        new CloseThread(false, false).start();
    }

    // differs from endClient() as this will clear the listeners and the instance
	public void destroyClient() {
		// With isFinish set, CloseThread also empties listenerMap and clears util after closing.
		isRun = false;
        HikLog.debugLog(TAG, "destroyClient close thread");
		new CloseThread(false,true).start();
	}

	public void registerAmbaListener(String key,  List<Integer> list, AmbaListener lis){
		// A listener with no ids could never be called, so empty or null lists are rejected; a
		// null key makes ConcurrentHashMap throw NullPointerException.
		if (list == null || lis == null || list.size() == 0){
			Log.e(TAG, "register param should not be null and list should contain values");
			return ;
		}
		
		if(listenerMap.containsKey(key)){

			listenerMap.get(key).listener = lis;
			listenerMap.get(key).subscribeList = list;
		}
		// Either way the key ends up mapped to a new SubscribeEntity holding lis and list.
		listenerMap.put(key, new SubscribeEntity(lis, list));
	}

	public void removeAmbaListener(String key){
		if(listenerMap.containsKey(key)){
			// Removing a key that is not registered does nothing.
			listenerMap.remove(key);
		}
	}
	/***********************************
	* method name: sendRequest
	* description:  使用指定的token发送消息
	* @param token  要发送的token
	* @param messageID  消息id
	* @param param  要发送的参数值
	* @param type  要发送的指令类型
	* ***********************************/
	public void sendRequest(int token, int messageID, String param, String type) {
		SendParamsJson spjson = new SendParamsJson();
		spjson.setToken(token);
		spjson.setMsg_id(messageID);
		spjson.setParam(param);
		spjson.setType(type);

		String str = JSON.toJSONString(spjson);
		HikLog.infoLog(TAG, "send json is " + str);		
		// When the client is down, the failure goes through callback on the caller's thread, so
		// subscribers of messageID get "amba_send_failed" before this method returns.
		if(client!=null && client.isConnected()){
			client.addSendData(str.getBytes(Charset.forName("UTF-8")));

		}else{

		    callback.getMessage("amba_send_failed", messageID);
        }
		
	}


	public void sendRequest(int nmsg_id,String param,String type){
		SendParamsJson spjson = new SendParamsJson();
		// Same as the explicit-token overload, except that it uses the token stored by
		// setTokenNumber().
		spjson.setToken(tokenNumber);
		spjson.setMsg_id(nmsg_id);
		spjson.setParam(param);
		spjson.setType(type);
		
		String str = JSON.toJSONString(spjson);
		HikLog.infoLog(TAG, "send json is " + str);

		if(client!=null && client.isConnected()){
			client.addSendData(str.getBytes(Charset.forName("UTF-8")));
		}else{
			callback.getMessage("amba_send_failed", nmsg_id);
		}
	}
	
	public void sendRequestForWifi(int nmsg_id, String name, String passwd){
		ChangeWIFIJson json = new ChangeWIFIJson();
		json.setToken(tokenNumber);
		json.setSsid(name);
		json.setPasswd(passwd);
		json.setMsg_id(1554);
		
		String str = JSON.toJSONString(json);
		HikLog.infoLog(TAG, "send json, msg_id is 1554");

		// From here on the builders drop the command when the client is not connected; unlike
		// sendRequest, no failure reaches any listener.
		if(client!=null && client.isConnected()){
			client.addSendData(str.getBytes(Charset.forName("UTF-8")));
		}
	}
	
	/**
	 * 让设备以STA方式连接指定的wifi
	 * @param name
	 * @param pwd
	 */
	public void sendRequestForSta(String name,String pwd){
		// Built as a raw JSONObject, so its keys are exactly the strings given here.
		JSONObject obj = new JSONObject();
		obj.put("token", tokenNumber);
		obj.put("msg_id", 1552);
		obj.put("ssid",name);
		obj.put("passwd", pwd);
		
		String str = JSON.toJSONString(obj);
		HikLog.infoLog(TAG, "send json, msg_id is 1552");

		if(client!=null && client.isConnected()){
			client.addSendData(str.getBytes(Charset.forName("UTF-8")));
		}
	}
	
	/**
	 * 设置智能车的wifi属性为STA/AP
	 * @param type
	 */
	public void sendRequestForWifiMode(String type){
		JSONObject obj = new JSONObject();
		obj.put("token", tokenNumber);
		obj.put("msg_id", 2);
		obj.put("chan_no", "1");
		obj.put("type", "wifi_mode");
		obj.put("param", type);
		
		String str = JSON.toJSONString(obj);
		HikLog.infoLog(TAG, "send json is " + str);
		
		if(client!=null && client.isConnected()){
			client.addSendData(str.getBytes(Charset.forName("UTF-8")));
		}
	}
	
	/**
	 * The overloads that take term_id and transport_id build a different message id with those
	 * keys in place of id.
	 */
	public void sendRequestForSetPlatform(String enable, String ip, int port, String ID){
		JSONObject obj = new JSONObject();
		obj.put("token", tokenNumber);
		obj.put("msg_id", 2049);
		obj.put("enable", enable);
		obj.put("ip", ip);
		obj.put("port", port);
		obj.put("id", ID);
		
		String str = JSON.toJSONString(obj);
        HikLog.infoLog(TAG, "send json is " + str);

		if(client!=null && client.isConnected()){
            client.addSendData(str.getBytes(Charset.forName("UTF-8")));
        }
	}

	public void sendRequestForSetPlatformWithType(String enable, String ip, int port, String ID, int type){
		JSONObject obj = new JSONObject();
		obj.put("token", tokenNumber);
		obj.put("msg_id", 2049);
		obj.put("enable", enable);
		obj.put("ip", ip);
		obj.put("port", port);
		obj.put("id", ID);
		obj.put("type", type);

		String str = JSON.toJSONString(obj);
		HikLog.infoLog(TAG, "send json is " + str);

		if(client!=null && client.isConnected()){
			client.addSendData(str.getBytes(Charset.forName("UTF-8")));
		}
	}

	public void sendRequestForSetPlatform(String enable, String IP, int port, String term_id, String transport_id){
		JSONObject obj = new JSONObject();
		obj.put("token", tokenNumber);
		obj.put("msg_id", 2056);
		obj.put("enable", enable);
		obj.put("ip", IP);
		obj.put("port", port);
		obj.put("term_id", term_id);
		obj.put("transport_id", transport_id);

		String str = JSON.toJSONString(obj);
		HikLog.infoLog(TAG, "send json is " + str);

		if(client!=null && client.isConnected()){
			client.addSendData(str.getBytes(Charset.forName("UTF-8")));
		}
	}

	public void sendRequestForSetPlatformWithType(String enable, String IP, int port, int type, String term_id, String transport_id){
		JSONObject obj = new JSONObject();
		obj.put("token", tokenNumber);
		obj.put("msg_id", 2056);
		obj.put("enable", enable);
		obj.put("ip", IP);
		obj.put("port", port);
		obj.put("type",type);
		obj.put("term_id", term_id);
		obj.put("transport_id", transport_id);

		String str = JSON.toJSONString(obj);
		HikLog.infoLog(TAG, "send json is " + str);

		if(client!=null && client.isConnected()){
			client.addSendData(str.getBytes(Charset.forName("UTF-8")));
		}
	}
	
	public void sendRequestForSet4G(String enable, String apn, String phoneNumber, String user, String psd, int verify, int mtu){
		JSONObject obj = new JSONObject();
		obj.put("token", tokenNumber);
		obj.put("msg_id", 1569);
		obj.put("private_enable", enable);
		obj.put("apn", apn);
		obj.put("telephone", phoneNumber);
		obj.put("username", user);
		obj.put("password", psd);
		obj.put("verify", verify);
		obj.put("mtu", mtu);
		
		String str = JSON.toJSONString(obj);
		HikLog.infoLog(TAG, "send json, msg_id is 1569");

		if(client!=null && client.isConnected()){
			// getBytes() without a charset uses the platform default, which on Android is UTF-8,
			// so the bytes match the other senders.
			client.addSendData(str.getBytes());
		}
	}
	
	public void sendRequestForStatus(String sd_status, String formate){
		JSONObject obj = new JSONObject();
		obj.put("token", tokenNumber);
		obj.put("msg_id", 102);
		obj.put("sd_status", sd_status);
		obj.put("format", formate);
		
		String str = JSON.toJSONString(obj);
		HikLog.infoLog(TAG, "send json is " + str);

		if(client!=null && client.isConnected()){
			client.addSendData(str.getBytes(Charset.forName("UTF-8")));
		}
	}
	
	public void sendRequestForPassword(String passwd){
		JSONObject obj = new JSONObject();
		obj.put("token", tokenNumber);
		obj.put("msg_id", 104);
		obj.put("sd_passwd", passwd);
		
		String str = JSON.toJSONString(obj);
		HikLog.infoLog(TAG, "send json, msg_id is 104");
		if(client!=null && client.isConnected()){
			client.addSendData(str.getBytes(Charset.forName("UTF-8")));
		}
	}
	
	public void sendRequestForTimezone(String timeZone){
		JSONObject obj = new JSONObject();
		obj.put("token", tokenNumber);
		obj.put("msg_id", 114);
		obj.put("time_zone", timeZone);

		String str = JSON.toJSONString(obj);
		HikLog.infoLog(TAG, "send json is " + str);
		if(client!=null && client.isConnected()){
			client.addSendData(str.getBytes(Charset.forName("UTF-8")));
		}
	}
	
	public void sendRequestForSummerTime(String daylightSaving, String startDate, String startTime, String endDate, String endTime, String dstBias){
		JSONObject obj = new JSONObject();
		obj.put("token", tokenNumber);
		obj.put("msg_id", 112);
		obj.put("daylight_saving", daylightSaving);
		obj.put("start_date", startDate);
		obj.put("start_time", startTime);
		obj.put("end_date", endDate);
		obj.put("end_time", endTime);
		obj.put("DST_Bias", dstBias);
				
		String str = JSON.toJSONString(obj);
		HikLog.infoLog(TAG, "send json is " + str);
		
		if(client!=null && client.isConnected()){
			client.addSendData(str.getBytes(Charset.forName("UTF-8")));
		}
	}
	
	public void sendClientResult(int msg_id, String params){

		// Example: with key a subscribed to [1, 2] and key b to [2], msg_id 2 reaches both
		// listeners and msg_id 3 reaches none; contains() boxes msg_id and compares Integer
		// values.
		Iterator<Map.Entry<String, SubscribeEntity>> iter = listenerMap.entrySet().iterator();
		
	    // Delivery runs on the thread that calls this. listenerMap may change meanwhile, from
	    // another thread or from inside receiverMessage, without breaking the iteration.
	    while (iter.hasNext()) {
	    	Map.Entry<String, SubscribeEntity> entry = iter.next();
	    	List<Integer> subscribeList = entry.getValue().subscribeList;
	    	if (subscribeList.contains(msg_id)){
	    		entry.getValue().listener.receiverMessage(msg_id, params);
	    	}
        }
	}
	
	public String getNormalPath() {
		// The in-memory value comes first; when it is empty the value stored by setNormalPath() is
		// read back, so it outlasts a fresh instance.
		if(StringUtil.isEmpty(normalPath)){
			return PreferencesUtils.getString(MyApplication.getAppContext(),"normalPath","");
		}else{
			return normalPath;
		}
	}

	public void setNormalPath(String normalPath) {
		this.normalPath = normalPath;
		// Writes through the context saved by initClient() or restartInitThread().
		PreferencesUtils.putString(context,"normalPath", normalPath);
	}

	public String getNormalType() {
		// The type fields are kept only in memory, so after a fresh instance they are null and
		// getDeviceFilePath() returns null for every path.
		return normalType;
	}

	public void setNormalType(String normalType) {
		this.normalType = normalType;
	}

	public String getEventPath() {
		if(StringUtil.isEmpty(eventPath)){
			return PreferencesUtils.getString(MyApplication.getAppContext(),"eventPath","");
		}else
			return eventPath;
	}

	public void setEventPath(String eventPath) {
		this.eventPath = eventPath;
		PreferencesUtils.putString(context,"eventPath", eventPath);
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getImgPath() {
		if(StringUtil.isEmpty(imgPath)){
			return PreferencesUtils.getString(MyApplication.getAppContext(),"imgPath","");
		}else
			return imgPath;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
		PreferencesUtils.putString(context,"imgPath",imgPath);
	}

	public String getImgType() {
		return imgType;
	}

	public void setImgType(String imgType) {
		this.imgType = imgType;
	}

	public void setServerAddress(String address) {
        this.serverAddress = address;
    }

    public String getServerAddress() {
        return serverAddress;
    }

	/**
     * 获取设备的文件信息
     * @param result
     * @param path
     * @return
     */
    public DeviceFileModel getDeviceFileList(String result,String path) {
    	DeviceFileModel devicemodel = new DeviceFileModel();
    	List<GridItemModel> fileList = new ArrayList<GridItemModel>();
    	JSONObject jsonObj = JSON.parseObject(result);
    	
    	// fastjson's getIntValue gives 0 for a missing key, so a reply without these fields yields
    	// total and index 0.
    	devicemodel.setTotal(jsonObj.getIntValue("totalFileNum"));
    	devicemodel.setCurrIndex(jsonObj.getIntValue("param"));
    	
		JSONArray jarry = jsonObj.getJSONArray("listing");
		// A missing or empty listing gives an empty file list, not null.
		if(jarry !=null && jarry.size()>0){
			for (int i = 0; i < jarry.size(); i++) {
				JSONObject obj = jarry.getJSONObject(i);
				GridItemModel item = new GridItemModel();
				item.setRemoteType(path);

				String name = obj.getString("name");
				// The full path depends on path matching one of the type fields; otherwise it is
				// null and the thumbnail path is built from null.
				item.setPath(getDeviceFilePath(path,name));

				// video files for normal and event types, images otherwise
				if (path.equals(normalType) || path.equals(eventType)) {
					item.setFileType(3);
					item.setThumbPath(FileUtil.getThumbPath(item.getPath()));
				}else{
					item.setFileType(2);
					item.setThumbPath(FileUtil.getThumbPath(item.getPath()));
				}

				item.setTime(getFileTime(name));
				fileList.add(item);
			}
		}
		devicemodel.setFileList(fileList);
    	return devicemodel;
	}

    public static long getFileTime(String fileName) {
        long time = 0;
        int sec = 0;
        Calendar cal = Calendar.getInstance();
        // The extension is dropped and the rest is split on underscores. Three or four parts are
        // accepted, with part 1 being eight digits of year, month and day and part 2 being four
        // digits (HHmm, seconds 0) or six digits (HHmmss).
        String baseName = fileName.substring(0, fileName.lastIndexOf("."));
        String[] subs = baseName.split("_");
        if (subs.length == 4 || subs.length == 3) {
            if (subs[1].length() == 8 && subs[2].length() == 4) { //yyyyMMdd_hhmm.mp4
                sec = 0;
            } else if (subs[1].length() == 8 && subs[2].length() == 6) { //yyyyMMdd_HHmmss.mp4
                sec = StringUtil.str2Int(subs[2].substring(4, 6));
            } else {
                HikLog.errorLog(TAG, "time format is error");
                return 0;
            }
            int year = StringUtil.str2Int(subs[1].substring(0, 4));
            // Calendar months are zero-based, so the two digits read as 1 become 0.
            int month = StringUtil.str2Int(subs[1].substring(4, 6)) - 1;
            int day = StringUtil.str2Int(subs[1].substring(6, 8));
            int hour = StringUtil.str2Int(subs[2].substring(0, 2));
            int minute = StringUtil.str2Int(subs[2].substring(2, 4));
            cal.set(year, month, day, hour, minute, sec);
            // Milliseconds are zeroed because Calendar.getInstance() carries the current time's
            // milliseconds, which would otherwise leak into the result.
            cal.set(Calendar.MILLISECOND, 0);
            // The fields are read in the device's default time zone.
            time = cal.getTimeInMillis();
        } else {
            HikLog.errorLog(TAG, "get device file time error:" + fileName);
        }
        return time;
    }

	/**
	 * @param path
	 * @param fileName
	 * @return
	 */
	public String getDeviceFilePath(String path,String fileName){
		// The types are tried in order normal, event, image; the matching directory and the file
		// name are joined with File.separator.
		if(path.equals(normalType)){
			return normalPath + File.separator + fileName;
		}else if(path.equals(eventType)){
			return eventPath + File.separator + fileName;
		}else if (path.equals(imgType)){
			return imgPath + File.separator + fileName;
		} else {
			return null;
		}
	}

	public static NotificationJson getNotificationJSON(String result){
		// fastjson maps the reply's keys onto NotificationJson's properties.
		return JSON.parseObject(result, NotificationJson.class);
	}
	
	//车机升级失败返回的原因
	public static String getUpgradeErr(Resources resource,String str) {
		
		String result = resource.getString(R.string.upgrade_fail);
		
		// The code is the text between the first "(" and the first ")". For example, "...(-3)"
		// gives -3, so the language error text is appended to the general failure text.
		int openIndex = str.indexOf("(");
    	int closeIndex = str.indexOf(")");
    	int errNumber = 0;
    	String errStr = "";
    	try {
    		errNumber = Integer.parseInt(str.substring(openIndex + 1,closeIndex));
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    	
    	// Codes other than -1 to -5 add nothing to the general failure text.
    	switch(errNumber) {
    	
    	case -1:
    		errStr = resource.getString(R.string.system_err);
    		break;
    	case -2:
    		errStr = resource.getString(R.string.file_err);
    		break;
    	case -3:
    		errStr = resource.getString(R.string.language_err);
    		break;
    	case -4:
    		errStr = resource.getString(R.string.type_err);
    		break;
    	case -5:
    		errStr = resource.getString(R.string.oem_code_err);
    		break;
    	}
    	
    	result += errStr;  	
		return result;
	}

	/**
	 * builds the HTTP download url of a device file
	 * @param path
	 * @return
	 */
	public static String getHTTPUrl(String path) {
		String httpPath;
		if (path != null) {
			httpPath = "http://" + getInstance().getServerAddress() + "/SMCAR/DOWNLOAD" + path;
		} else {
			httpPath = null;
		}
		return httpPath;
	}

	public static boolean isHistoryFile(String path) {
		// This is a substring test against the saved directory; it is false when either the path
		// or the saved directory is empty.
		if (StringUtil.isEmpty(path) || StringUtil.isEmpty(AmbaUtil.getInstance().getNormalPath())) {
			return false;
		} else {
			return path.contains(getInstance().getNormalPath());
		}
	}

	public static boolean isImageFile(String path) {
		if (StringUtil.isEmpty(path) || StringUtil.isEmpty(AmbaUtil.getInstance().getImgPath())) {
			return false;
		} else {
			return path.contains(getInstance().getImgPath());
		}
	}

	public static boolean isEventFile(String path) {
		if (StringUtil.isEmpty(path) || StringUtil.isEmpty(AmbaUtil.getInstance().getEventPath())) {
			return false;
		} else {
			return path.contains(getInstance().getEventPath());
		}
	}
	
	/**
	 * Connects on its own thread; only one is meant to be connecting at a time, which initClient()
	 * enforces through isConnecting.
	 */
	private class InitThread extends Thread{

		/**
		 * Both checks in the loop advance initCount, so the limit and the halfway switch are
		 * reached after fewer sleeps than the constant suggests.
		 */
		static final int MAX_TRY_COUNT = 10;
		boolean isConnecting = true;

		@Override
		public void run() {
			boolean isFinish = false;
			// Set here so that a stop requested before this attempt does not end it at once.
			isRun = true;
                // 当返回false表示没有在运行或者还没有初始化
                try{
                    // Any earlier client is closed before a new one is bound, because a second
                    // socket on the same local port would clash.
                    if (client != null) {
                        HikLog.debugLog(TAG, "close rtsp in init thread");
                        client.closeRtsp();
                        client = null;
                    }
                    HikLog.debugLog(TAG, "change local port " + changeLocalPort);
                    tmp = "";
                    // The device is reached on port 7878 from the local Wi-Fi address, and
                    // changeLocalPort chooses between the two local ports.
                    final RTSPClient own = new RTSPClient(new InetSocketAddress(serverAddress, 7878), new InetSocketAddress(NetworkUtil.getLocalWifiIP(context), changeLocalPort ? 9696 : 9695));
                    // Keeping own lets the loop notice when a CloseThread has replaced or cleared
                    // client.
                    client = own;
                    client.setCallBackListener(callback);
                    client.start();

                    HikLog.infoLog(TAG, " --->InitThread run");
                    // The loop ends early when isRun is cleared by endClient() or destroyClient(),
                    // or when a CloseThread has closed this thread's client. In that case nothing
                    // is sent below.
                    while (isRun && client == own && !own.isConnected()) {

                        if(initCount++ > MAX_TRY_COUNT){
                            HikLog.errorLog(TAG, "init count is max than MAX_TRY_COUNT");
                            isConnecting = false;
                            callback.getMessage("amba_connect_failed", -9);
                            return;
                        }

                        // halfway through the attempts, retry on the other local port
                        if (initCount++ == 5) {
                            HikLog.errorLog(TAG, "init count is max than half of MAX_TRY_COUNT");
                            changeLocalPort = !changeLocalPort;
                            // isFinish is always false here, so the CloseThread reconnects and
                            // keeps the listeners.
                            new CloseThread(true, isFinish).start();
                            return ;
                        }
                        sleep(1*1000);
                    }

                    // A thread whose client was replaced while it slept must not reset the counter
                    // or send on another thread's client.
                    if(isRun && client == own) {
                        initCount = 0;
                        HikLog.debugLog(TAG, "InitThread Connected success");
                        // isConnecting is cleared here and when the tries run out, so initClient()
                        // can start again.
                        isConnecting = false;

                        // The opening request goes through the explicit-token sendRequest with
                        // token 0 and no param or type.
                        sendRequest(0, 0x101, null, null);

                    }

                }catch(InterruptedException e){
                    HikLog.errorLog(TAG, "InterruptedException ");
                }
		}
	}

	// sends the disconnect command, closes the client and optionally reconnects
	private class CloseThread extends Thread {

        private boolean isReconnect = false;
		private boolean isFinish = false;

		public CloseThread(boolean isReconnect, boolean isFinish) {
            this.isReconnect = isReconnect;
			this.isFinish = isFinish;
		}

		@Override
		public void run() {

			SendParamsJson spjson = new SendParamsJson();
			// The disconnect command carries the current token.
			spjson.setToken(tokenNumber);
			spjson.setMsg_id(258);

			String str = JSON.toJSONString(spjson);
			HikLog.debugLog(TAG, "disconnect command:" + str);
			if (client != null){
				client.clearQueue();
				client.addSendData(str.getBytes(Charset.forName("UTF-8")));
                HikLog.debugLog(TAG, "close rtsp in close thread");
				client.closeRtsp();
				// Clearing client makes isClientEnable() and every sender treat the link as down,
				// and makes a sleeping InitThread's client == own check fail.
				client = null;
			}

            if (isReconnect) {
                // The new InitThread keeps the current initCount, so a reconnect does not restart
                // the try budget.
                initThread = new InitThread();
                initThread.start();
            }

			if (!isReconnect) {
				// Dropping initThread lets initClient() start a new connection afterwards.
				initThread = null;
			}

			if(isFinish) {
				listenerMap.clear();
				// Cleared last, after the client is closed, so the next getInstance() returns a
				// fresh object.
				util = null;
			}
		}
	}

	/**
	 * Ticks once a second: it sends the periodic request and counts ticks since the last
	 * clearBeatTime().
	 */
	class HeartBeatThread extends  Thread{

        /**
         * Cleared by the overridden interrupt(), so the loop ends even when the interrupt arrives
         * while the thread is not sleeping.
         */
        private boolean isRuning = true;
        private int getTime = 0;

		@Override
		public void interrupt() {
			isRuning = false;
			super.interrupt();
		}

		public void run(){
			while (isRuning){
				try {

                    // getTime starts at 0, so the first request goes out on the fifth tick, and
                    // one follows every fourth tick after that.
                    if (getTime == 4) {
                        sendRequest(AmbaUtil.getInstance().getTokenNumber(), 0x01, null, "date_time");
                        getTime = 0;
                    }
                    getTime++;

                    // beatTime belongs to the outer instance and is not reset when a new
                    // HeartBeatThread starts.
                    beatTime++;
					sleep(1 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// check the case of timeout
                if (isRuning && beatTime > 10) {
                    HikLog.debugLog(TAG, "heartbeatthread close thread");
					new CloseThread(true, false).start();
					isRuning = false;
				}

			}
		}
	}

	/**
	 * Holds one key's listener and its message ids; sendClientResult() reads both fields on every
	 * delivery.
	 */
	private static class SubscribeEntity{
		public SubscribeEntity(AmbaListener listener, List<Integer> subList) {
			this.listener = listener;
			this.subscribeList = subList;
		}
		
		public AmbaListener listener;
		public List<Integer> subscribeList;
	}

}
