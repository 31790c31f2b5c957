/*
 * Runs HTTP requests on one background worker thread and hands each result back through an Android
 * Handler. singleton creates the instance and starts the worker on first use. appendGetRequst and
 * appendPostRequst queue a KGRequstItem and wake the worker. The worker takes items in FIFO order,
 * calls the blocking requestURL, stores the body in the item and sends the item to its handler
 * with what = 7. When the queue is empty the worker sets a suspend flag and waits on the thread
 * object; stopRequestServer ends the loop.
 */
package com.dorderia.kgame;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class KGRequestHelper {

	/**
	 * One queued request: the URL, the response body filled in by the worker (null on failure), a
	 * caller tag, the handler that receives the result, and whether to use GET.
	 */
	public final static class KGRequstItem{
		public String m_strRequest = null;
		public String m_strResponse = null;
		public String m_strTag = null;
		public Handler m_hResHandler = null;
		public boolean m_bGetVerb = false;
	}
	
	///////////////////////////////////////////
	// 单件模式
	///////////////////////////////////////////
	private static KGRequestHelper m_This = null;
	/**
	 * Shared between callers and the worker; explicit blocks also lock it around each add, get and
	 * remove.
	 */
	protected Vector<KGRequstItem> m_vecRequest = new Vector<KGRequstItem>();
	protected Thread m_threadRequest = null;
	protected boolean m_bTerminated = false;
	protected boolean m_bTheadSuspend = false;
	
	public static KGRequestHelper singleton(){
		if( m_This == null ){
			m_This = new KGRequestHelper();
			m_This.startRequestServer();
		}
		
		return m_This;
	}	
	
	///////////////////////////////////////////////////////////////////////////////////////
	//获得到URL请求结果，这是一个阻塞的调用过程，不能放到主线程来执行
	///////////////////////////////////////////////////////////////////////////////////////
	public static final String requestURL(String strURL, boolean bByGet){
		// Returns the body only for HTTP 200; any other status, or any exception, leaves null.
		String strResult = null;
		try{
			if( bByGet ){
				HttpGet httpRequest = new HttpGet(strURL);
				HttpParams httpParam = new BasicHttpParams();
				// The same 16-second limit applies to connecting and to waiting for data; the POST
				// branch sets neither limit.
				int nTimeout = 16000;
				HttpConnectionParams.setConnectionTimeout(httpParam, nTimeout);
				HttpConnectionParams.setSoTimeout(httpParam, nTimeout);
				HttpClient httpClient = new DefaultHttpClient(httpParam);
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				/////////////////////////////////////////
				// 检查返回的状态
				/////////////////////////////////////////
				int nStatus = httpResponse.getStatusLine().getStatusCode();
				if( nStatus == HttpStatus.SC_OK ){
					strResult = EntityUtils.toString(httpResponse.getEntity());
				}else if( nStatus  == HttpStatus.SC_REQUEST_TIMEOUT ){
					Toast.makeText(null, "请求超时", Toast.LENGTH_SHORT).show();
				}
			}
			else{//////////////////////将url进行分解提取成hostURL和参数包部分
				String [] urls = strURL.split("[?]");
				String strHost = urls[0];
				List<NameValuePair> params=new ArrayList<NameValuePair>();	
				String  strQuery = urls[1];
				if(strQuery.length() > 0){
					String [] queries = strQuery.split("&");
					for(String item : queries){
						String []  keyvalue = item.split("[=]");
						params.add(new BasicNameValuePair(keyvalue[0], keyvalue[1]));
					}
				}

				HttpPost httpRequest = new HttpPost(strHost);
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
				/////////////////////////////////////////
				// 检查返回的状态
				/////////////////////////////////////////
				int nStatus = httpResponse.getStatusLine().getStatusCode();
				if( nStatus == HttpStatus.SC_OK ){
					strResult = EntityUtils.toString(httpResponse.getEntity());
				}else if( nStatus  == HttpStatus.SC_REQUEST_TIMEOUT ){
					Toast.makeText(null, "请求超时", Toast.LENGTH_SHORT).show();
				}				
			}
		}catch(Exception e){
			Log.v("cocos2d-x", "" + e.getMessage());
		}
		
		return strResult;
	}
	
	/////////////////////////////////////////
	// 启动HTTP请求的服务器线程
	/////////////////////////////////////////
	public void startRequestServer(){
		m_threadRequest = new Thread(){
			@Override
			public void run(){
				while( !m_bTerminated ){
					synchronized( m_threadRequest ){
						while( m_bTheadSuspend ){
							try{
								m_threadRequest.wait();
							}catch( Exception e){
							}
						}
					}
					
					KGRequstItem rItem = null;
					if( !m_vecRequest.isEmpty() ){
						synchronized( m_vecRequest ){
							// The head is read but stays in the queue until its request completes,
							// so the queue is non-empty while a request is in flight.
							rItem = m_vecRequest.get(0);
						}
						if( rItem != null ){
							rItem.m_strResponse = requestURL(rItem.m_strRequest,rItem.m_bGetVerb);
							Message msg = new Message();
							msg.obj = rItem;
							// Receivers recognise the result by what = 7 and by the m_strTag
							// carried in the item.
							msg.what = 7;
							rItem.m_hResHandler.sendMessage(msg);
						}
						synchronized( m_vecRequest ){
							m_vecRequest.remove(0);
						}
					}
					else{	
						// With the queue empty, set the suspend flag and loop back to wait. The
						// next append or stop clears the flag; the check is made again under the
						// monitor resumeThread takes, so one that lands first is not lost.
						synchronized( m_threadRequest ){
							if( m_vecRequest.isEmpty() && !m_bTerminated )
								suspendThread();
						}
						continue;
					}
					try{
						Thread.sleep(10);
					}catch(Exception e){
						Log.v("cocos2d-x", e.getMessage());
					}
				}
			}
		};
		m_bTerminated = false;
		m_threadRequest.start();
	}
	
	/**
	 * Returns false and queues nothing if any argument is null; otherwise it adds the item and
	 * wakes the worker, even if the worker was not suspended.
	 */
	synchronized public boolean appendGetRequst(String strRequest,String strTag, Handler handler){
		boolean bResult = true;
		if( strRequest == null || handler == null || strTag == null)
			bResult = false;
		else{
			KGRequstItem  rItem = new KGRequstItem();
			rItem.m_strRequest = strRequest;
			rItem.m_strTag = strTag;
			rItem.m_hResHandler = handler;
			rItem.m_bGetVerb = true;
			synchronized( m_vecRequest ){
				m_vecRequest.addElement(rItem);
			}
			
            resumeThread();

		}
		return bResult;
	}
	
	/**
	 * Same as appendGetRequst, but marks the item for POST, so requestURL turns its query string
	 * into form fields.
	 */
	synchronized public boolean appendPostRequst(String strRequest,String strTag, Handler handler){
		boolean bResult = false;
		if( strRequest != null && handler != null && strTag != null){
			KGRequstItem  rItem = new KGRequstItem();
			rItem.m_strRequest = strRequest;
			rItem.m_strTag = strTag;
			rItem.m_hResHandler = handler;
			rItem.m_bGetVerb = false;
			synchronized( m_vecRequest ){
				m_vecRequest.addElement(rItem);
			}
			
            resumeThread();
            bResult = true;
		}
		
		return bResult;
	}	
	
	/**
	 * Sets the terminate flag, then wakes the worker so its loop can see the flag and exit, and
	 * waits for it to end.
	 */
	public void stopRequestServer(){
		m_bTerminated = true;
		try
		{
			resumeThread();
			// The short sleep gives the worker time to leave its loop; join then waits with no
			// limit, which includes any request still in progress.
			Thread.sleep(100);
			if(m_threadRequest.isAlive())
				m_threadRequest.join();
		}catch(Exception e){
			Log.v("cocos2d-x", e.getMessage());
		}
	}
	/**
	 * Only sets the flag; the worker waits on m_threadRequest when it next checks the flag, so a
	 * caller on another thread does not stop a request already running.
	 */
	public void suspendThread() {
		m_bTheadSuspend = true;
	}
	
	public void resumeThread(){
		// Clearing the flag and notifying under the same monitor the worker waits on means the
		// wake-up cannot slip in between the worker's flag check and its wait.
		synchronized( m_threadRequest ){
			m_bTheadSuspend = false;
			m_threadRequest.notify();		
		}			
	}
	
}
