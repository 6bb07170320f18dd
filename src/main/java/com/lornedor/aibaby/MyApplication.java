/*
 * Sets up process-wide state when the app process starts. onCreate stores the application in a
 * static context and installs ACRA crash reporting with a sender that writes logcat to local
 * files. It then loads the saved text size and logged-in user into Config, and reads a raw
 * properties resource to set the server and XMPP endpoints. Last, it configures the image loader
 * and the video cache before initializing VCamera. Static fields of Config, NetData and
 * XmppIMManager are filled here, so they keep their defaults until onCreate has run.
 */
package com.lornedor.aibaby;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.lornedor.aibaby.engine.XmppIMManager;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.UserChild;
import com.lornedor.aibaby.model.bean.UserInfo;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.utils.UserInfoUtils;
import com.yixia.camera.VCamera;
import com.yixia.camera.util.DeviceUtils;

import fwork.Prefer;
import fwork.net008.NetData;
import fwork.utils.DensityUtil;
import fwork.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA is told to collect only logcat into each report; YourOwnSender looks for exactly that
 * field.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
@ReportsCrashes(formKey = "", customReportContent = { ReportField.LOGCAT })
public class MyApplication extends Application{

	// Assigned in onCreate, so it is null until the application object has been created.
	public static Context context;
	
    public boolean flag;
    
    // Overwritten in loadProperties with the "test" property, which is null when the resource
    // lacks that key.
    public String testPhone = "";
    public List<Friend> friends = new ArrayList<Friend>();
    
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // ACRA is initialized before the other steps, so an uncaught exception in the later setup
        // already reaches its handler.
        initAcraConfig();
        readConfigInfo();
        initImageLoader(getApplicationContext());
        
        configVideo();
    }
    
    public void configVideo() {
        File dcim = new File(FileUtils.getTmpVideoPath(getApplicationContext()));
        // On ZTE devices with no existing temp video folder, the path is rewritten from /sdcard/
        // to /sdcard-ext/ and a camera subfolder is appended, e.g. /sdcard/v becomes
        // /sdcard-ext/v/Camera/VCameraDemo/.
        if (DeviceUtils.isZte()) {
            if (dcim.exists()) {
                VCamera.setVideoCachePath(dcim.getAbsolutePath());
            } else {
                VCamera.setVideoCachePath(dcim.getPath().replace("/sdcard/", "/sdcard-ext/") + "/Camera/VCameraDemo/");
            }
        } else {
            VCamera.setVideoCachePath(dcim.getAbsolutePath());
        }
        // The cache path is set before VCamera is initialized.
        VCamera.initialize(this);
    }
    
    private void initAcraConfig(){
        ACRA.init(this);
        // Replaces ACRA's sender with YourOwnSender, so reports are written to files on the
        // device.
        ACRA.getErrorReporter().setReportSender(new YourOwnSender(this));
    }
    
   // LIFO ordering loads the most recently requested images first; thread priority is
   // NORM_PRIORITY - 2, that is 3.
   public static void initImageLoader(Context context) {
       // This configuration tuning is custom. You can tune every option, you may tune some of them,
       // or you can create default configuration by
       //  ImageLoaderConfiguration.createDefault(this);
       // method.
       ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
               .threadPriority(Thread.NORM_PRIORITY - 2)
               .denyCacheImageMultipleSizesInMemory()
               .diskCacheFileNameGenerator(new Md5FileNameGenerator())
               .tasksProcessingOrder(QueueProcessingType.LIFO)
               .writeDebugLogs()
               .build();
       // Initialize ImageLoader with configuration.
       ImageLoader.getInstance().init(config);
   }
   
   // Any exception while restoring the user, such as malformed saved JSON, is printed and ignored;
   // loadProperties still runs because it sits outside the try.
   private void readConfigInfo()
   {
	   try {
		// Defaults to 0 when no text size has been saved.
		Config.text_size = Prefer.getInstense(this).getInt("text_size", 0);
		String loginfo = UserInfoUtils.readLoginfo(this);
		if (!TextUtils.isEmpty(loginfo)) {
            Config.userInfo = JSON.parseObject(loginfo,UserInfo.class);
            // The first child becomes the current baby; a null or empty list leaves babyInfo
            // untouched.
            List<UserChild> children = Config.userInfo.getChildren();
            if(children!=null&&children.size()>0)
            {
            	//加载宝宝信息
            	Config.userInfo.babyInfo = children.get(0);
            }
                
        }
	} catch (Exception e) {
		e.printStackTrace();
	}
	   
	   loadProperties();
   }
   
   private void loadProperties(){
       Properties props = new Properties();
       try {
           // getIdentifier returns 0 when the raw resource is missing; openRawResource then
           // throws, and the empty catch leaves props empty, so every property below reads as
           // null.
           int id = getResources().getIdentifier("androidpn", "raw",
                   getPackageName());
           props.load(getResources().openRawResource(id));
       } catch (Exception e) {
       }
       String url = props.getProperty("serUrl");
       String imgUrl = props.getProperty("imgUrl");
       // Server URLs are replaced only when serUrl is present; imgAction then takes imgUrl even if
       // that key is missing, and the avatar action appends a fixed path to serUrl.
       if(!TextUtils.isEmpty(url))
       {
    	   NetData.serUrl =url;
    	   NetData.imgAction = imgUrl;
    	   NetData.avatarAction = NetData.serUrl+"/space/space!showHead.action";
       }
       
       testPhone = props.getProperty("test");
       
       // HOST is assigned even when xmppHost is missing, making it null; a missing or non-numeric
       // xmppPort makes parseInt throw, which is caught and leaves PORT unchanged.
       XmppIMManager.HOST = props.getProperty("xmppHost");
       try { 
    	   XmppIMManager.PORT = Integer.parseInt(props.getProperty("xmppPort"));
       } catch(NumberFormatException e){
    	   e.printStackTrace();
       }
       
       DensityUtil.getDensity(this);
   }
}
