/*
 * Keeps one non-blocking TCP connection from a given local address to a remote peer and carries
 * byte messages both ways. The constructor opens the selector and channel and starts the inner
 * SendThread, and the caller then starts this thread. Its run loop polls the selector and
 * dispatches connect and read events back to this object, which is attached to the key as its
 * IEvent handler. addSendData tags each message with its JSON msg_id and queues it, and SendThread
 * copies each message into sendBuf and writes it. Received bytes are decoded as UTF-8 and handed
 * to mCall, so setCallBackListener must be called before traffic flows, and closeRtsp stops both
 * threads.
 */
package com.hikvision.automobile.utils;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.hikvision.automobile.listener.CallBack;
import com.hikvision.automobile.listener.IEvent;
import com.hikvision.automobile.model.SendDataModel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class RTSPClient extends Thread implements IEvent{
	/**
	 * connect uses this limit with count to call finishConnect again on every eleventh connectable
	 * event once the channel is connected.
	 */
	static final int MAX_TRY_COUNT = 10;
	private static final int BUFFER_SIZE = 8192;
	private final InetSocketAddress localAddress ;
	private final InetSocketAddress remoteAddress; 
	
	private AtomicBoolean shutdown;
	private SendThread sendThread;
	private final ByteBuffer receiveBuf;
	/**
	 * Written and drained only from SendThread, which swaps in a larger direct buffer when a
	 * message exceeds its capacity.
	 */
	private ByteBuffer sendBuf;
	
	int count = 0;
	private Selector selector;
	private SocketChannel socketChannel;
	
	static final String TAG = "lenovo";
	public CallBack mCall = null;
	 
	public RTSPClient(InetSocketAddress remoteAddr,InetSocketAddress localAddr) {
		this.remoteAddress = remoteAddr;
		this.localAddress = localAddr;
		sendThread = new SendThread();
		sendBuf = ByteBuffer.allocateDirect(BUFFER_SIZE);
		receiveBuf = ByteBuffer.allocateDirect(BUFFER_SIZE);
		if(selector==null){
			try {
				selector= Selector.open();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// startup registers the channel with the selector opened above, so the selector must be
		// opened first.
		startup();
		sendThread.start();
		shutdown = new AtomicBoolean(false);
	}
	
	private void startup(){
		// open socket
		Log.d(TAG, "startup");
		try {
			socketChannel = SocketChannel.open();
			socketChannel.socket().setSoTimeout(9000);
			socketChannel.configureBlocking(false);
		    socketChannel.socket().setReuseAddress(true);
		    socketChannel.socket().bind(localAddress);
			// A non-blocking connect usually returns false; the connection completes later, when
			// the selector reports OP_CONNECT and connect(SelectionKey) calls finishConnect.
			if(socketChannel.connect(remoteAddress)){
				Log.d(TAG, "success connect to :" + remoteAddress);
			}else{
				Log.d(TAG, "try to connect:");
			}
			// The client itself is the key's attachment, which select() casts to IEvent to route
			// events back here.
			socketChannel.register(selector, SelectionKey.OP_CONNECT|SelectionKey.OP_READ|SelectionKey.OP_WRITE, this);
			Log.d(TAG, "socket open success");
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "IOException:  " + e.toString());
		}
	}
	
	public void clearQueue(){
		sendThread.clearQueue();
	}
	public void addSendData(byte[] out) {

		// Null or empty input is dropped. Input that is not JSON still gets queued: the parse
		// error is caught and the msg_id is left unset.
		if(out==null||out.length<1){
			return;
		}
		SendDataModel data = new SendDataModel();
		data.setData(out);
		try{
			String jsonStr = new String(out, Charset.forName("UTF-8"));
			JSONObject jsonObject = JSON.parseObject(jsonStr);
			if(jsonObject != null && jsonObject.containsKey("msg_id")){
				data.setMsgId(jsonObject.getIntValue("msg_id"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendThread.addData(data);
	}
	
	
	@Override
	public void write() throws IOException {
		Log.v(TAG, " --->write");
		if(isConnected() ){
			// A non-blocking write may take only part of the buffer, so it is repeated until all is sent.
			while (sendBuf.hasRemaining()) {
				int ret = socketChannel.write(sendBuf);
				Log.d(TAG, "WRITE RET:"+ret);
			}
		}else{
			throw new IOException("socket is null or device not connected");
		}
	}


	/**
	 * Reads until read returns 0 or -1, which also covers a full 8192-byte buffer, since read then
	 * returns 0. It returns the bytes gathered, or null when nothing was read, on an IOException,
	 * or when the channel is not connected. After the peer closes, the next call returns null.
	 */
	public byte[] recieve(){
		Log.v(TAG, " --->recieve");
		if(isConnected()){
			int readBytes = 0;
			try {
				synchronized(receiveBuf) {
					receiveBuf.clear();
					try {
						while(true){
							int len = socketChannel.read(receiveBuf);
							if(len>0) {
								readBytes += len;
							}else {
								break;
							}
						}
						HikLog.infoLog(TAG, "read size is "+readBytes);
						
						
					}finally {
						// The flip in finally sets the limit to the bytes read, so get(bs) below
						// copies exactly readBytes bytes from the start.
						receiveBuf.flip();
					}
					if(readBytes>0) {
						byte[] bs = new byte[readBytes];
						receiveBuf.get(bs);
						return bs;
					}
					else {
						Log.d(TAG, "receiver buffer is empty");
						return null;
					}
					
				}
			} catch (IOException e) {
				Log.d(TAG, "receiver msg error:");
				e.printStackTrace();
			}
		}else{
			Log.d(TAG, "socket is not connect");
		}
		
		return null;
	}
	
	public boolean isConnected(){
		if(socketChannel == null){
			Log.d(TAG, "socket channel is null");
		}
 		if(socketChannel!= null && !socketChannel.isConnected()){
 			Log.d(TAG, "socket is not connected!");
 		}
		Log.d(TAG, "isConnected return" +(socketChannel != null 
				&& socketChannel.isConnected()));
		return socketChannel != null 
				&& socketChannel.isConnected();
	}
	/**
	 * Waits up to 1 second for ready keys and removes each key from the selected set so it is not
	 * handled twice. Only connect and read events are dispatched, since sending is driven by
	 * SendThread. An exception from a handler goes to error, and the key is cancelled, which ends
	 * all events for the channel.
	 */
	private void select() {
		int n = 0;
		try {
			if(selector==null){
				return;
			}
			n = selector.select(1000);
		} catch (Exception e) {
		    e.printStackTrace();
		}
			if (n > 0) {
				Iterator<SelectionKey> it = selector.selectedKeys().iterator();
				
				while (it.hasNext()) {
				      SelectionKey sk = it.next();
				      it.remove();
				      if (sk.isValid()) {
					      IEvent handler = (IEvent) sk.attachment();
	
							try {
								if (sk.isConnectable()) {
									handler.connect(sk);
								} else if (sk.isReadable()) {
									handler.read(sk);
								}
							} catch (Exception e) {
								handler.error(e);
								sk.cancel();
							}
					      }
				    }
				}
	}

	public void closeRtsp() {
		Log.d(TAG, "closeRtsp");
		// run calls closeRtsp again after its loop ends. The second call finds socketChannel null
		// and only logs; closing the closed selector again does nothing.
		sendThread.interrupt();
		shutdown.set(true);
		if(selector != null){
			try {
				selector.close();
			} catch (IOException e) {
				Log.d(TAG, "selector close failed");
			}
		}
		
		if(socketChannel == null){
			Log.d(TAG, "socketChannel is null");
		}
		else
		{
			try {
				socketChannel.close();
				Log.d(TAG, "socket close success");
			} catch (IOException e) {
				Log.d(TAG, "socket close failed");
			}finally{
				// Clearing the field makes later isConnected calls return false, so a queued write
				// throws IOException and is reported as a send failure.
				socketChannel = null;
				Log.d(TAG, "finish close socket");
			}
		}
		
	}
	
	/**
	 * Consumer of the message queue: it waits on syncObj while the queue is empty, takes one
	 * message at a time, and writes it through the outer write(), pausing 100 ms after each send.
	 */
	private class SendThread extends Thread{
		private final Object syncObj = new Object();
		private DataQueue dataQueue = new DataQueue();
		private boolean isRunning;
		private int ambaType;
		private static final long MIN_SEND_MILLIONS = 0;
		private long preSendTime;
		public SendThread(){
			isRunning = true;
			ambaType = -1;
			preSendTime = 0;
		}
		public void addData(SendDataModel data){
			dataQueue.queue(data);
			// run checks the queue size and waits inside this same lock, so a message queued just
			// before its wait still gets its notify.
			synchronized (syncObj) {
				syncObj.notify();
			}
		}
		
		public void clearQueue(){
			dataQueue.clear();
		}
		
		@Override
		public void run() {
			while(isRunning){
				try {
					synchronized (syncObj) {
						if(dataQueue.size()==0){
							syncObj.wait();	
						}
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					break;
				}
				if (!dataQueue.hasRequest()){
					continue;
				}
				SendDataModel sendDataModel = dataQueue.dequeue();
				if(sendDataModel == null){
					continue;
				}
				
				HikLog.infoLog(TAG, "send msg id is "+sendDataModel.getMsgId());
				//同一个消息在一定时间内只发一次
				if((ambaType == sendDataModel.getMsgId())
						&&(System.currentTimeMillis()-preSendTime < MIN_SEND_MILLIONS)
						){
					continue;
				}else{
					ambaType = sendDataModel.getMsgId();
					preSendTime = System.currentTimeMillis();
				}
				
				byte[] out = sendDataModel.getData();
				// A message larger than the buffer, say 10000 bytes against 8192, replaces it with
				// a direct buffer of exactly that size, which is kept for later messages.
				if(out.length > sendBuf.capacity()){
					sendBuf = ByteBuffer.allocateDirect(out.length);
				}
				sendBuf.clear();
				sendBuf.put(out);
	            sendBuf.flip();  
				try {
					// write drains sendBuf fully or throws when the channel is not connected; the
					// failure is reported to mCall as a send-failure message carrying the msg_id.
					RTSPClient.this.write();
					sleep(100);
				} catch (IOException e) {
					HikLog.errorLog(TAG, "write data failed");
					e.printStackTrace();
					mCall.getMessage("amba_send_failed", ambaType);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
		@Override
		public void interrupt() {
			isRunning = false;
			
			super.interrupt();
		}
	}
	
	@Override
	public void run() {
			// Each pass waits up to 1 second in select and then 50 ms more. After shutdown is set
			// the loop ends, and closeRtsp runs once more on this thread.
			while (shutdown.get() == false) {
				try {
					select();
					try {
						Thread.sleep(50);
					}
					catch(Exception e) {
						HikLog.debugLog(TAG, e.toString());
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			HikLog.debugLog(TAG, "close rtsp in rtsp client thread");
			closeRtsp();
	}
	@Override
	public void connect(SelectionKey key) throws IOException {
		Log.v(TAG, " --->connect");
		// isConnected is tested first, so count advances only while connected, and the eleventh
		// such event resets it and calls finishConnect again. While not yet connected, this blocks
		// the selector thread and retries every 300 ms; a refused connection makes finishConnect
		// throw, and select then cancels the key.
		if(!isConnected() || count++ >= MAX_TRY_COUNT){
			count = 0;
			socketChannel.finishConnect();
			while (!socketChannel.isConnected()) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				socketChannel.finishConnect();
			} 
		}
	}
	@Override
	public void error(Exception e) {
		e.printStackTrace();
	}
	@Override
	public void read(SelectionKey key) throws IOException {
		byte[] msg;
		
		msg = recieve();
		// A null result, as after the peer closes, cancels the key so the channel gets no more
		// read events.
		if(msg != null) {
			String tmp = new String(msg,Charset.forName("UTF-8"));
			// Each chunk is passed whole as one string with 0 as the second argument, so a message
			// split across reads reaches the callback in pieces.
			mCall.getMessage(tmp, 0);
		}else{
			key.cancel();
		}
		
	}
	
	public void setCallBackListener(CallBack listener) {  
        this.mCall = listener;
    } 
}
