/*
 * Static helpers that work out which network the phone is on and push a file to a device over a
 * hand-written HTTP request. The WiFi checks read WifiManager and ConnectivityManager. They decide
 * whether the phone is on the device's network either by comparing the phone's WiFi address with
 * the subnet prefix of Config.DEVICE_IP or by matching the SSID against Config.WIFI_PRE_LIST. The
 * upload binds its socket to the address from getLocalWifiIP, writes the request headers, waits
 * for a first reply line containing OK, then streams the file and reports progress through
 * UploadFileCallBack. Other helpers test for a connected mobile network, pick a non-loopback IPv4
 * address, or run ping to test internet reach.
 */
package com.hikvision.automobile.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.listener.UploadFileCallBack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.Enumeration;

public class NetworkUtil {
    private static final String TAG = NetworkUtil.class.getSimpleName();

    /**
     * 获取本机WiFi的IP地址<br>
     * WiFi未打开时会先打开WiFi
     *
     * @param context
     *            上下文
     */
    public static String getLocalWifiIP(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if(!wm.isWifiEnabled()){
        	wm.setWifiEnabled(true);
        }
        WifiInfo wi = wm.getConnectionInfo();
        
        // The int holds the first octet in its lowest byte, which is the order intToIp decodes.
        int ipAdd = wi.getIpAddress();
      
        String ip = intToIp(ipAdd);
        HikLog.debugLog(TAG, "intToIp ip:"+ip);
        return ip;
    }

    public static String intToIp(int address) {
       return (address & 0xFF)  
	    + "." + ((address >> 8) & 0xFF)
	    + "." + ((address >> 16) & 0xFF)  
	    + "." + (address >> 24 & 0xFF);  
	}
    
    /**
     * 判断设备的WIFI网络是否可用
     * @param ctx
     */
    public static boolean isDeviceWifiAvailable(Context ctx) {
        boolean result = false;
        if (ctx != null) {
            ConnectivityManager conMan = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
            // Only the active network is inspected, so when mobile data is the active network this
            // returns false even if WiFi is also up.
            if (networkInfo != null
                    && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                NetworkInfo.State state = networkInfo.getState();
                if (NetworkInfo.State.CONNECTED == state) {
                    // Only an active, connected WiFi network whose local address lies in the
                    // device's network (Config.DEVICE_IP) counts. A null context gives false.
                    if (getLocalWifiIP(ctx).startsWith(Config.DEVICE_IP.substring(0, Config.DEVICE_IP.lastIndexOf('.') + 1))) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }
    /**
     * 判断是否连上设备的WIFI
     * @param ctx
     */
    public static boolean isDeviceWifiConnected(Context ctx){
    	WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);  
    	   // 取得WifiInfo对象  
    	   WifiInfo curConnection = wifiManager.getConnectionInfo();  
    	   // Android wraps a UTF-8 SSID in double quotes, so the quotes are stripped before the
    	   // prefix match.
    	   String currentSsid = curConnection.getSSID().replace("\"", "") ;
    	   
    	   // COMPLETED marks finished association and authentication and does not depend on an IP
    	   // address having been assigned.
    	   return curConnection.getSupplicantState() == SupplicantState.COMPLETED
    			&& isDeviceWifiSSID(currentSsid);
    }
    /**
     * 检查wifi名称是否是设备名称
     */
    public static boolean isDeviceWifiSSID(String ssid) {
    	boolean result = false;
    	// Compares the SSID against each prefix in order and stops at the first match; an empty
    	// list gives false.
    	for(String pre:Config.WIFI_PRE_LIST){
    		if(ssid.startsWith(pre)){
    			result = true;
    			break;
    		}
    	}
		return result;
	}

  
    /**
     * 上传文件到指定Url
     * @param context 为了能获得IP
     * @param uploadFile
     * @param actionUrl
     * @param callBack 回调
     * @return true成功false失败
     */
	public static boolean uploadFileViaSocket(Context context,String uploadFile, String actionUrl,final UploadFileCallBack callBack) {
    	// result becomes true whenever the exchange runs to the end without an exception, even if
    	// the reply lacked OK and onFailure was called, so only the callback tells success from
    	// failure.
    	boolean result = false;
    	InputStream is = null;
       	OutputStream  os = null;
       	SocketChannel socketChannel = null;
       	FileInputStream fis = null;
       try {
    	    
    	    File file = new File(uploadFile);
    	    // For a missing file this is 0, and the FileInputStream opened later throws, which the
    	    // generic catch reports through onFailure.
    	    long totalLength = file.length();
    	    HikLog.debugLog(TAG,String.valueOf(totalLength));
           URL url = new URL(actionUrl);

           int port;
           // URL.getPort returns -1 when the URL names no port, so HTTP's default port 80 is used.
           if(url.getPort() == -1){
              port = 80;
           }else{
              port = url.getPort();
           }

          //2. 使用NIO建立 socketchannel（和socket链接）
           socketChannel = SocketChannel.open();
           socketChannel.socket().setSoTimeout(30000);
           socketChannel.configureBlocking(true);
           socketChannel.socket().setReuseAddress(true);
           // Binding to the WiFi address on the fixed local port 9696 makes that address the
           // connection's source; setReuseAddress above lets a later upload bind the same port
           // while an earlier connection on it is still closing.
           socketChannel.socket().bind(new InetSocketAddress(getLocalWifiIP(context), 9696));
           socketChannel.connect(new InetSocketAddress(InetAddress.getByName(url.getHost()), port));

           //3. 获得socket
           Socket socket = socketChannel.socket();
           os = socket.getOutputStream();
          
          //4. write requestmethod header
          String requestmethod = "POST " + url.getPath() + " HTTP/1.1\r\n";
          os.write(requestmethod.getBytes(Charset.forName("UTF-8")));

          //5. 输出http header.
          String accept =   "Accept: image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*\r\n";
          os.write(accept.getBytes(Charset.forName("UTF-8")));
          String language = "Accept-Language: zh-CN\r\n";
          os.write(language.getBytes(Charset.forName("UTF-8")));
          String contenttype = "Content-Type: multipart/form-data; boundary=---------------------------7da2137580612\r\n";
          os.write(contenttype.getBytes(Charset.forName("UTF-8")));
          // Content-Length carries the raw file size, while the bytes written later are the file
          // content followed by one CRLF.
          String contentlength = "Content-Length: " + totalLength + "\r\n";
          os.write(contentlength.getBytes(Charset.forName("UTF-8")));
          String alive = "Connection: Keep-Alive\r\n";
          os.write(alive.getBytes(Charset.forName("UTF-8")));
          String host = "Host: " + url.getHost() + ":" + port + "\r\n";
          os.write(host.getBytes(Charset.forName("UTF-8")));

          //6. 手动设置http报头分隔符，每个报头后需要添加该分隔符
          os.write("\r\n".getBytes(Charset.forName("UTF-8")));

         //7. 读取返回信息
          is = socket.getInputStream();
          BufferedReader bfr = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
          String response = null;
          // Only the first reply line is read, for example "HTTP/1.1 200 OK"; any line containing
          // OK starts the file transfer, and any other reply is passed to onFailure.
          response=bfr.readLine();
          HikLog.debugLog("http",new StringBuilder().append(response).append("====").toString());

          if (!StringUtil.isEmpty(response)&&response.contains("OK")) {
             //8. 写文件内容
        	   fis = new FileInputStream(file);
        	   // Each chunk holds up to 262144 bytes, so a 600000-byte file goes out as 262144,
        	   // 262144 and 75712 bytes, with onUploading receiving the running total and
        	   // file.length() after each chunk.
        	   final int bufSize = 256 * 1024;
        	   byte[] buf = new byte[bufSize];
        	   int len;
        	   long current = 0;
        	   
        	   while ((len = fis.read(buf, 0, bufSize)) != -1) {
        	       os.write(buf,0,len);
        	       current += len;
        	       callBack.onUploading(current, file.length());
        	       Log.d(TAG,("len:" + len + ",current:" + current + " / " + file.length()));
        	   }
        	   Thread.sleep(2000);
        	   fis.close();
          
             os.write("\r\n".getBytes(Charset.forName("UTF-8")));
             os.flush();
             callBack.onSuccess(response);//上传完毕
          }else{
        	  callBack.onFailure(response);
          }
        
          //X.关闭资源
          Thread.sleep(2000);
          os.close();
          bfr.close();
          socket.close();
          result = true;
       } catch (SocketTimeoutException e) {
          e.printStackTrace();
          callBack.onFailure(e.getMessage());
       } catch (Exception e) {
    	   callBack.onFailure(e.getMessage());
    	   e.printStackTrace();
       } finally {
    	   // The channel is closed here on every path; the file stream may already be closed, and
    	   // closing it a second time does nothing.
    	   try {
    		   if (fis != null) {
    			   fis.close();
    		   }
    		   if (socketChannel != null) {
    			   socketChannel.close();
    		   }
    	   } catch (IOException e) {
    		   e.printStackTrace();
    	   }
       }
       return result;
    }
    
    public String getHostIP() {

        String hostIP = null;
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface
                    .getNetworkInterfaces();
            InetAddress ia = null;
            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                Enumeration<InetAddress> ias = ni.getInetAddresses();
                while (ias.hasMoreElements()) {
                    ia = ias.nextElement(); 
                    if (ia instanceof Inet6Address) {
                        continue;// skip ipv6
                    }
                    String ip = ia.getHostAddress();
                    if (!"127.0.0.1".equals(ip)) {
                        hostIP = ia.getHostAddress();
                        break;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return hostIP;

    }
    
    /**
     * Logs the state and type of every network and returns true at the first one that is both
     * CONNECTED and TYPE_MOBILE; a null manager or an empty list gives false.
     */
    public static boolean isMobileNetworkAvailable(Context context){
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null){
            return result;
        }
        NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
        if (networkInfo != null&& networkInfo.length > 0) { 
            for (int i = 0; i < networkInfo.length; i++) { 
                HikLog.debugLog(TAG, i + "===state===" + networkInfo[i].getState()); 
                HikLog.debugLog(TAG, i + "===type===" + networkInfo[i].getTypeName()); 
                if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED 
                        && networkInfo[i].getType() == ConnectivityManager.TYPE_MOBILE) { 
                    result = true;
                    break;
                } 
            } 
        } 
        return result;
    }
    
    /**
     * Runs ping with 3 packets and a 100-second deadline, and the exit status 0 that ping returns
     * when it gets a reply means true. The caller blocks for as long as ping runs, and the result
     * string only feeds the log in finally.
     */
    public static boolean isNetwordAvailable() {
    	Runtime runtime = Runtime.getRuntime();
    	String result = null;
    	Process p = null;
    	BufferedReader in = null;
    	try {
			String ip = "www.baidu.com";
			p = runtime.exec("ping -c 3 -w 100 " + ip);
			InputStream input = p.getInputStream();
			in = new BufferedReader(new InputStreamReader(
					input));
			StringBuffer stringBuffer = new StringBuffer();
			String content = "";
			// The output is read to its end before waitFor, so the child process cannot stall on a
			// full output pipe.
			while ((content = in.readLine()) != null) {
				stringBuffer.append(content);
			}
			HikLog.debugLog(TAG, "result content : " + stringBuffer.toString());
			int status = p.waitFor();

			if (status == 0) {
				result = "success";
				return true;
			} else {
				result = "failed";
			}
		} catch (IOException e) {
			result = "IOException";
		} catch (InterruptedException e) {
			result = "InterruptedException";
		} finally {
			HikLog.debugLog(TAG, "result = "+ result);
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (p != null) {
				p.destroy();
			}
		}
		return false;
	}
    
}
