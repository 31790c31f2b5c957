/*
 * Hosts the game as a Cocos2dxActivity and carries out, on the thread that created it, work
 * requested through JniNativeHelper. onCreate sets up device info, the storage folder, saved
 * preferences, the JniNativeHelper bridge with this activity's handler, and the UMeng helper, in
 * that order. The handler turns message codes into a dialog, a purchase, a camera capture, a share
 * or the platform panel. A capture result leads to a crop, and the crop or a failed capture is
 * reported to native code through onFaceCaptured.
 */
package com.dorderia.kgame;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import org.cocos2dx.lib.Cocos2dxActivity;

@SuppressLint("HandlerLeak")
public class KGameActivity extends Cocos2dxActivity {
    /**
     * Message codes for m_MessageHandler; MESSAGE_PHOTO and MESSAGE_CUT also serve as request
     * codes for startActivityForResult.
     */
    public final static int MESSAGE_ALERT = 1;
    public final static int MESSAGE_PAY = 2;
    public final static int MESSAGE_PHOTO = 3;
    public final static int MESSAGE_CUT = 4;
    public final static int MESSAGE_SHARE = 5;
    public final static int MESSAGE_PLATFORM = 6;
    
    /**
     * Created with no Looper argument, so it is bound to the thread that constructs the activity,
     * and handleMessage runs there whichever thread posted the message.
     */
    private Handler m_MessageHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		switch( msg.what) {
    		case MESSAGE_ALERT:
    			AlertMessage aMessage = (AlertMessage)msg.obj;
    			Dialog dlg = new AlertDialog.Builder(KGameActivity.this)
		    	.setTitle(aMessage.m_strTitle)
		    	.setMessage(aMessage.m_strContent)
		    	.create();
				dlg.show();  
    			break;
    		case MESSAGE_PAY:{
				AlertMessage pMessage = (AlertMessage)msg.obj;
				String uid = pMessage.m_strTitle;
				String pid = pMessage.m_strContent;
				// A null helper means no payment is attempted; otherwise the helper is initialised
				// lazily before the first purchase.
				PaymentManager.IPayHelper helper = PaymentManager.getPayHelper(KGameActivity.this);
				if( helper != null ){
					if( !helper.isInitialized()){
						helper.initHelper(KGameActivity.this);
					}
					helper.buyChip(uid, pid);
				}
    		}
			break;
    		case MESSAGE_PHOTO:{
    			// 拍照保存到固定路径，结果以MESSAGE_PHOTO返回
    			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    			// The camera writes straight to a fixed file on external storage, the same path
    			// that is later cropped and reported; the folder is the one LocalDataMgr.initMgr
    			// creates.
    			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://"+Environment.getExternalStorageDirectory().getPath()+"/com.dorderia.kgame/myface.png"));
    			startActivityForResult(intent, MESSAGE_PHOTO);
    		}
    		break;
    		case MESSAGE_SHARE:{
				AlertMessage sMsg = (AlertMessage)msg.obj;
				// jniShareMessage stores the message as the content and the title as the title, so
				// the arguments come out here in message, title order.
				UMengHelper.shareMessage(sMsg.m_strContent, sMsg.m_strTitle);
    		}
    		break;
    		case MESSAGE_PLATFORM:{
    			UMengHelper.showPlatform();
    		}
    		break;
    		default:
    			break;
    		}
    	}
    };	
    
    static {
        // Loads the native library when the class is initialised, before any native method
        // declared in JniNativeHelper can be called.
        System.loadLibrary("kgame");
     }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		////////////////////////////////////////////////////////////////
		// 初始化设备信息
		////////////////////////////////////////////////////////////////
		DeviceHelper.initializeDeviceInfo(this);
		////////////////////////////////////////////////////////////////
		// 初始化本地SDcard上的保存目录
		////////////////////////////////////////////////////////////////
		LocalDataMgr.initMgr();
		////////////////////////////////////////////////////////////////
		// 初始化本地存储的数据信息
		////////////////////////////////////////////////////////////////
		LocalDataMgr.loadLocalData(this);		
		// Must come before any JniNativeHelper method that posts a message or reads preferences,
		// because those use the handler and activity stored here.
		JniNativeHelper.init(this, m_MessageHandler);
        JniNativeHelper.setPackageName(getPackageName());
        ////////////////////////////////////////////////////////////////
        // 初始化友盟相关功能
        ////////////////////////////////////////////////////////////////
        UMengHelper.initHelper(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        UMengHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        UMengHelper.onPause();
    }

    public void onActivityResult(int requestCode, final int resultCode, Intent data){
    	// A photo taken launches the crop. A finished crop reports the fixed PNG path to native
    	// code, a cancelled photo or crop reports failure. Both runnables run directly on the UI thread.
    	if(requestCode==MESSAGE_PHOTO && resultCode==RESULT_OK){
			Log.i("cocos2d-x","image captured");
			new Runnable(){
				public void run(){
					onImageCaptured();
				}
			}.run();
		}
    	else if(requestCode==MESSAGE_CUT || requestCode==MESSAGE_PHOTO){
    		new Runnable(){
				public void run(){
					JniNativeHelper.onFaceCaptured(Environment.getExternalStorageDirectory().getPath()+"/com.dorderia.kgame/myface.png", resultCode==RESULT_OK, "");
				}
			}.run();
    		
    	}
    }

    private void onImageCaptured(){
    	//切图    	
		String fileName = Environment.getExternalStorageDirectory().getPath()+"/com.dorderia.kgame/myface.png";
		Uri uri = Uri.parse("file://"+fileName);
		// Crops the captured file to a 92 x 92 square PNG and writes it back to the same URI; the
		// result returns with request code MESSAGE_CUT.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例  
		intent.putExtra("aspectX", 1);  
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪切的图片的宽高  
		intent.putExtra("outputX", 92);  
		intent.putExtra("outputY", 92);  
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", false);  
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());  
		intent.putExtra("noFaceDetection", true); // no face detection  
		startActivityForResult(intent,MESSAGE_CUT);
    }
}
