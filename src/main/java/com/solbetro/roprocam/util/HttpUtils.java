/*
 * Builds HTTP command URLs for a camera at a fixed base address, sends them, and returns the
 * replies as strings, streams or bitmaps. Most device queries go through submitGetData and pass
 * the reply text to ParseXml, which turns it into a map, a status code or parameter models.
 * getNVTDeviceSSID also records in SocketService.g_isRORODevice which device family answered.
 * getDeviceBasicParams merges the basic parameter list with a separate video-resolution query and
 * falls back to built-in defaults when both come back empty. The request methods report network
 * failures as an empty string or null instead of throwing, so callers must check for those values.
 */
package com.solbetro.roprocam.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.solbetro.roprocam.service.SocketService;
import com.solbetro.roprocam.util.NVTDataCenter.LuRTSPParamModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import x1.Studio.Xml.ParseXml;

/**
 * Holds only static members, so every caller shares the same base address and the same url field.
 */
public class HttpUtils {
    /**
     * Read once from the camera.url system property, with the literal address as the default.
     * Every command string below is concatenated from it when the class initializes, so assigning
     * HTTP_URL later changes only setValueForCmd, which formats the URL at call time.
     */
    public static String HTTP_URL = System.getProperty("camera.url", "http://192.168.1.254/");
    public static String RTSP_URL = "rtsp://192.168.1.254/xxxx.mov";
    
    private static String Tag = "HttpUtils";
    /**
     * Overwritten by submitPostData, getInptStream and getInptStreamFW on each call just before
     * they open it; its value between calls is whichever URL was used last.
     */
    private static URL url;
    
/**拍照**/
    public static String Captrue = HTTP_URL+"?custom=1&cmd=1001";
    
    /**录像开始和停止**/
    public static String RecordStart = HTTP_URL+"?custom=1&cmd=2001&par=1";
    /**
     * The start and stop pair send the same cmd 2001 and differ only in par, 1 to start and 0 to
     * stop.
     */
    public static String RecordStop = HTTP_URL+"?custom=1&cmd=2001&par=0";
    
    /**打开或关闭录像音频**/
    public static String AudioStart = HTTP_URL+"?custom=1&cmd=2007&par=0";
    /**
     * These send the same cmd 2007 with the same par values as setYinpingON and setYinpingOFF
     * below. Here par=0 is the "on" value.
     */
    public static String AudioStop = HTTP_URL+"?custom=1&cmd=2007&par=1";
    /**
     * 获取录像状态
     */
    public static String GetRecordStatus = HTTP_URL+"?custom=1&cmd=2016";
    
    
    /**模式切换**/
    public static String ChangeModeCaptrue = HTTP_URL+"?custom=1&cmd=3001&par=0";
    public static String ChangeModeRecord = HTTP_URL+"?custom=1&cmd=3001&par=1";
    public static String ChangeModeBackPlay = HTTP_URL+"?custom=1&cmd=3001&par=2";
    /**设置录像质量**/
    public static String SetRecordSize = HTTP_URL+"?custom=1&cmd=2002&par=";
    
    /**格式化**/
    public static String Format= HTTP_URL + "?custom=1&cmd=3010&par=1";
    
    /**获取SD卡文件列表**/
    public static String getSDFiles= HTTP_URL + "?custom=1&cmd=3015";
    
    /**获取视频文件预览图**/
    public static String getVideoFilesImage= HTTP_URL + "FileNameXXX?custom=1&cmd=4001";
    /**
     * The video and image preview URLs are identical. Both carry the literal text FileNameXXX in
     * the path, and nothing in this class replaces it.
     */
    public static String getImageFilesImage= HTTP_URL + "FileNameXXX?custom=1&cmd=4001";
    
    /**删除某个文件**/
    public static String deleteOneFile= HTTP_URL + "?custom=1&cmd=4003&str=FileNameXXX";
    
    
    /**下载图片文件**/
    public static String downLoadImageFile= HTTP_URL + "FileNameXXX";
    
    /**下载视频文件**/
    public static String downLoadVideoFile= HTTP_URL + "FileNameXXX";
    public static String downLoadLockVideoFile= HTTP_URL + "FileNameXXX";
    
    /**获取电池电量**/
    public static String getBatteryLevel= HTTP_URL + "?custom=1&cmd=3019";
    
    /**修改设备SSID**/
    public static String SetSSID = HTTP_URL + "?custom=1&cmd=3003&str=";
    
    /**修改设备密码**/
    public static String SetPassword = HTTP_URL + "?custom=1&cmd=3004&str=";
    
    /**wifi信号重新连接**/
    public static String ReconnectWIFI=HTTP_URL+"?custom=1&cmd=3018";
    
    /**获取相机状态**/
    public static String getStatus=HTTP_URL+"?custom=1&cmd=3014";
    
    /**打开和关闭移动检测**/
    public static String setMotionDetectionON=HTTP_URL+"?custom=1&cmd=2006&par=1";
    public static String setMotionDetectionOFF=HTTP_URL+"?custom=1&cmd=2006&par=0";
    
    /**打开和关闭录像引平**/
    public static String setYinpingON=HTTP_URL+"?custom=1&cmd=2007&par=0";
    public static String setYinpingOFF=HTTP_URL+"?custom=1&cmd=2007&par=1";
    
    /**打开和关闭日期和时间水印**/
    public static String setShuiYingON=HTTP_URL+"?custom=1&cmd=2008&par=1";
    public static String setShuiYingOFF=HTTP_URL+"?custom=1&cmd=2008&par=0";
    
    /**reset**/
    public static String SetReset=HTTP_URL+"?custom=1&cmd=3011";
    
    /**打开和关闭屏幕**/
    public static String ShutUpScreen=HTTP_URL+"?custom=1&cmd=2015&par=0";
    public static String StartUpScreen=HTTP_URL+"?custom=1&cmd=2015&par=1";
    
    /**获取版本**/
    public static String getCurrVersion=HTTP_URL+"?custom=1&cmd=3012";
    
    /**设置宽动态**/
    public static String setWDRON=HTTP_URL+"?custom=1&cmd=2004&par=1";
    public static String setWDROFF=HTTP_URL+"?custom=1&cmd=2004&par=0";
    
    /**空余容量**/
    public static String getFreeCapacity=HTTP_URL+"?custom=1&cmd=3017";
   
    /**同步时间**/
    public static String SynchronizeDate=HTTP_URL+"?custom=1&cmd=3005&str=";
    public static String SynchronizeTime=HTTP_URL+"?custom=1&cmd=3006&str=";
    
    /**获取总容量**/
    public static String ROPROgetTotalCapacity=HTTP_URL+"?custom=1&cmd=8106";
    /**
     * Each ROPRO/RORO pair asks for the same information with a different cmd number, one per
     * device family; g_isRORODevice, set by getNVTDeviceSSID, records which family was detected.
     */
    public static String ROROgetTotalCapacity=HTTP_URL+"?custom=1&cmd=3028";
    
    /**获取video剪切时间**/
    public static String ROPROclyceRecodTime=HTTP_URL+"?custom=1&cmd=8104";
    public static String ROROclyceRecodTime=HTTP_URL+"?custom=1&cmd=2023";
    
    /**获取video heartstack时间**/
    public static String ROPROHeartStack=HTTP_URL+"?custom=1&cmd=8113&par=0";
    public static String ROROHeartStack=HTTP_URL+"?custom=1&cmd=3036&par=0";
    
    /**获取是否正在录像**/
    public static String ROPROisOnRecord=HTTP_URL+"?custom=1&cmd=8105";
    public static String ROROisOnRecord=HTTP_URL+"?custom=1&cmd=2024";
    
    /**
     * Uses cmd 3028, the same command as ROROgetTotalCapacity.
     */
    public static String changePipe=HTTP_URL+"?custom=1&cmd=3028";
    
    //相机拍摄图片
    public static String capture_Picture = HTTP_URL + "?custom=1&cmd=2017&par=1";

    /**获取SSID**/
    public static String getSSIDInfo = HTTP_URL + "?custom=1&cmd=3029";
    
    /**获取movie size**/
    public static String getMovieSizeCmd = HTTP_URL + "?custom=1&cmd=3030";
    
    /**获取非LuRTSP 基本参数**/
    public static String getBasicParamCmd = HTTP_URL + "?custom=1&cmd=3031&str=all"; //所有参数
    
    /**获取播放链接**/
    public static String getPlayUrlCmd = HTTP_URL + "?custom=1&cmd=2019";
    
    /**
     * Sends GetRecordStatus once and prints the reply, or an empty string on failure.
     */
    public static void main(String args[])
    {
    	String result=submitGetData(GetRecordStatus);
    	System.out.println("-------------------connected--------:"+result);
    }
  
    /**
     * POST请求
     * @param   targetURL   为提交的URL地址
     * @param   params   为提交两参数，map集合
     * @param   charset  为字符集编码，例如"UTF-8"、"GBK"
     * */
    public static String submitPostData(String targetURL,Map<String,String> params,String charset) {

        // getRequestData URL-encodes the values with charset, but getBytes() here turns the body
        // into bytes with the platform default charset.
        byte[] data = getRequestData(params, charset).toString().getBytes();
        try {
        	 url = new URL(targetURL);
            HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
            //设置连接超时为5秒
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");   
            httpURLConnection.setRequestProperty("Charset", charset);
            httpURLConnection.setUseCaches(false); 	// Post 请求不能使用缓存
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            //写请求参数
            OutputStream os = httpURLConnection.getOutputStream();
            os.write(data);
            os.close();
            // getResponseCode sends the request and blocks until the status line arrives.
            int response = httpURLConnection.getResponseCode();
            System.out.println(response+"..");
            if(response == HttpURLConnection.HTTP_OK) {
                try (InputStream inptStream = httpURLConnection.getInputStream()) {
                    // The try-with-resources closes the input stream, because dealResponseResult
                    // reads it to the end but does not close it.
                    return dealResponseResult(inptStream);     //处理服务器的响应结果
                }
            }
            // Reached only for a status other than 200; a 200 reply returns above without calling
            // disconnect.
            httpURLConnection.disconnect();
        } catch (Exception e) {
           e.printStackTrace();
        }	
		return "";
    }

    /**
     * Joins the entries as key=encodedValue pairs separated by "&", in the map's iteration order.
     * For example {a:"1 2"} with "UTF-8" gives "a=1+2", because URLEncoder encodes a space as '+'.
     */
    public static StringBuffer getRequestData(Map<String, String> params, String encode) {
        StringBuffer stringBuffer = new StringBuffer();        //存储封装好的请求体信息
        try {
            for(Map.Entry<String, String> entry : params.entrySet()) {
                stringBuffer.append(entry.getKey())
                    .append("=")
                    .append(URLEncoder.encode(entry.getValue(), encode))
                    .append("&");
            }
            // With an empty map the buffer is empty, so deleteCharAt(-1) throws; the catch below
            // absorbs it and an empty buffer is returned.
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);    //删除最后的一个"&"
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuffer;
    }
  
    /**
     * 通过地址获取 流
     * @param urlPath
     * @return
     */
    public static InputStream getInptStream(String urlPath){
    	try {
			url = new URL(urlPath);
			Log.i("DownLoadFile", "URL_PATH:"+urlPath);
			HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
			urlConn.getContentLength();
			int response = urlConn.getResponseCode();
            System.out.println(response+"..");
            if(response == HttpURLConnection.HTTP_OK) 
            {
            	InputStream inptStream = urlConn.getInputStream();
            	return inptStream;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
    	
    }
    
    /**
     * Same as getInptStream, but also reports the content length. contentLength must have at least
     * one element.
     */
    public static InputStream getInptStreamFW(String urlPath,int[] contentLength){
    	try {
			url = new URL(urlPath);
			Log.i("DownLoadFile", "URL_PATH:"+urlPath);
			HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
			 // The content length goes back to the caller in contentLength[0].
			 contentLength[0] = urlConn.getContentLength();
			int response = urlConn.getResponseCode();
			Log.i("DownLoadFile", "response:"+response);
            if(response == HttpURLConnection.HTTP_OK) 
            {
            	InputStream inptStream = urlConn.getInputStream();
            	return inptStream;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
    	
    }
    
    // 获取相机SSID信息
    public static String getNVTDeviceSSID(Context context)
    {
    	String result = HttpUtils.submitGetData(HttpUtils.getSSIDInfo);
		String devName = null;
        ParseXml parseXml = new ParseXml();
        Map<String, String> dict = parseXml.parseToDict(result);
        if (dict != null && dict.containsKey("SSID"))
        {
        	devName = dict.get("SSID");
        }
        
        if (devName == null)
        {
        	// LuRTSP ，设置 g_isRORODevice 为 true
        	SocketService.g_isRORODevice = true;
        	devName = "LTG-CAM";
        }
        else
        {
        	// ROPRO ，设置 g_isRORODevice 为 false
        	SocketService.g_isRORODevice = false;
        }
        
        return devName;
    }
    
    // 获取当前状态
    public static Map<Integer, Integer> getDeviceCurrentStatus()
    {
    	String result = HttpUtils.submitGetData(HttpUtils.getStatus);
    	ParseXml parseXml = new ParseXml();
		// Returns whatever ParseXml.parse builds from the reply, which is an empty string when the
		// request fails.
		return parseXml.parse(result);
    }
    
    // 获取播放链接
    public static Map<String, String> getDevicePlayUrl()
    {
    	String result = HttpUtils.submitGetData(HttpUtils.getPlayUrlCmd);
    	ParseXml parseXml = new ParseXml();
		return parseXml.parseToDict(result);
    }
    
    // 获取 基本参数
    public static  Map<String, LuRTSPParamModel> getDeviceBasicParams() {
    	String result = HttpUtils.submitGetData(HttpUtils.getBasicParamCmd);
    	ParseXml parseXml = new ParseXml();
    	Map<String, LuRTSPParamModel> basicParamDict = parseXml.parseBasicSetting(result);
    	
    	//获取视频分辨率
    	LuRTSPParamModel videoResModel = getVideoResInfo();
    	if (videoResModel != null)
    	{
    		// A resolution entry with the same name as one parsed from the basic settings replaces
    		// it.
    		basicParamDict.put(videoResModel.name, videoResModel);
    	}
    	
    	Log.d(Tag, "basicParamDict count "+basicParamDict.size());
    	// This runs after the resolution model is added, so the local defaults are used only when
    	// both queries yield nothing.
    	if (basicParamDict.size() == 0)
    	{
    		// 获取不到 ，使用本地默认的
    		basicParamDict = getLocalBasicParams();
    	}
    	
    	return basicParamDict;
    }
    
    /**
     * Builds eleven default models, each created with argument 1 and keyed by its own name; a
     * later model with a duplicate name would replace an earlier one.
     */
    public static Map<String, LuRTSPParamModel> getLocalBasicParams()
    {
    	Map<String, LuRTSPParamModel> localDict = new HashMap<String, LuRTSPParamModel>();
    	
    	LuRTSPParamModel photoResDictModel = LuRTSPParamModel.localPhotoResModel(1);
    	localDict.put(photoResDictModel.name, photoResDictModel);
    	
    	LuRTSPParamModel videoResModel = LuRTSPParamModel.localVideoResModel(1);
    	localDict.put(videoResModel.name, videoResModel);
    	
    	LuRTSPParamModel cycleRecordModel = LuRTSPParamModel.localCycleRecordModel(1);
    	localDict.put(cycleRecordModel.name, cycleRecordModel);
    	
    	LuRTSPParamModel recordAudioModel = LuRTSPParamModel.localRecordAudioModel(1);
    	localDict.put(recordAudioModel.name, recordAudioModel);
    	
    	LuRTSPParamModel movieTimeStampModel = LuRTSPParamModel.localMovieTimestampModel(1);
    	localDict.put(movieTimeStampModel.name, movieTimeStampModel);
    	
    	LuRTSPParamModel exposureModel = LuRTSPParamModel.localExposureModel(1);
    	localDict.put(exposureModel.name, exposureModel);
    	
    	LuRTSPParamModel wdrModel = LuRTSPParamModel.localWDRModel(1);
    	localDict.put(wdrModel.name, wdrModel);
    	
    	LuRTSPParamModel tvModel = LuRTSPParamModel.localTVModel(1);
    	localDict.put(tvModel.name, tvModel);
    	
    	LuRTSPParamModel frequencyModel = LuRTSPParamModel.localFrequencyModel(1);
    	localDict.put(frequencyModel.name, frequencyModel);
    	
    	LuRTSPParamModel parkingModel = LuRTSPParamModel.localParkingModel(1);
    	localDict.put(parkingModel.name, parkingModel);
    	
    	LuRTSPParamModel gSensorModel = LuRTSPParamModel.localGSensorModel(1);
    	localDict.put(gSensorModel.name, gSensorModel);
    	
    	return localDict;
    }
    
    // 获取视频分辨率
    public static LuRTSPParamModel getVideoResInfo()
    {
    	String result = HttpUtils.submitGetData(HttpUtils.getMovieSizeCmd);
    	ParseXml parseXml = new ParseXml();
		return parseXml.parseResCapacityXMLData(result);
    }
    
    // 设置HTTP 设备参数
    public static int setValueForCmd(int cmd, String par)
    {
    	// For example cmd 2002 and par "1" give HTTP_URL + "?custom=1&cmd=2002&par=1". par is
    	// inserted as given, without URL encoding.
    	String tempURL = String.format("%s?custom=1&cmd=%d&par=%s", HttpUtils.HTTP_URL, cmd, par);
    	String result=submitGetData(tempURL);
    	ParseXml parseXml = new ParseXml();
    	// The reply's XML is reduced to one int by readStringXmlOut, and that value is returned
    	// unchanged.
    	int status = parseXml.readStringXmlOut(result);
    	return status;
    }
    
    /**
     * get的请求方式
     * @param   url   为提交的URL地址
     * */
    public static String submitGetData(String url){
    	try {
    		Log.i("HTTPUtils", "submitGetData URL:"+url);
            URL mUrl=new URL(url);
            HttpURLConnection connection=(HttpURLConnection) mUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            int responseCode=connection.getResponseCode();
            if(responseCode==HttpURLConnection.HTTP_OK){
                InputStream inputStream=connection.getInputStream();
                String response=StreamUtils.streamToString(inputStream);
                Log.i("HTTPUtils", "result:"+response);
                return response;    
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    	Log.i("HTTPUtils", "result:''");
		return "";
    }
    
    public static String submitGetDataTimeOut(final String url){
    	Log.e("HTTPUtils", "request: "+url);
    	// 创建HTTP Get请求
    	HttpGet httpGet = new HttpGet(url);
    	// Connecting and reading are each limited to 3 seconds.
    	httpGet.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
    	httpGet.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 3000);
    	// 创建HttpClient对象
    	HttpClient httpClient = new DefaultHttpClient();
    	try
    	{
    	// 发送Get请求
    	HttpResponse httpResponse = httpClient.execute(httpGet);
    	// 如果服务端返回的响应成功
    	if (httpResponse.getStatusLine().getStatusCode()==200)
    	{
    		// 获得服务端的响应内容
    		String strResult = EntityUtils.toString(httpResponse.getEntity());
    		return strResult;
    	}
    	}
    	catch (ClientProtocolException e1) {
    		e1.printStackTrace();
    	} catch (IOException e1) {
    		e1.printStackTrace();
    	} finally {
    		// Runs on every path, including the successful return, so no client outlives the call.
    		httpClient.getConnectionManager().shutdown();
    	}
    	return "";

    	}
    
    /**
     * delete请求方式
     * @param   URL_PATH   为提交的baseURL地址
   
     * @param   fileName   为提交的文件名
     *  */
    public static String submitDelData(String URL_PATH,String fileName) {
    	HttpClient httpClient = new DefaultHttpClient(); 
    	HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 6000);  
    	HttpDelete delete = new HttpDelete(URL_PATH+fileName);
   
    	try {
			HttpResponse httpResponse = httpClient.execute(delete);
			
			if (httpResponse.getStatusLine().getStatusCode() == 200) {  
				String strResult = EntityUtils.toString(httpResponse.getEntity());   
				return strResult;   
			} else {        
				System.out.println("连接失败");           
			}
		} catch (Exception e) {   
			
			e.printStackTrace();       
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
    	return "";

    	}

    /**
     * Reads in 1024-byte chunks until read returns -1, then decodes with the platform default
     * charset. If an IOException occurs, the bytes read so far are still returned; the stream is
     * left open.
     */
    public static String dealResponseResult(InputStream inputStream){
        String resultData = null;      //存储处理结果
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int len = 0;
        try{
			while((len = inputStream.read(data)) != -1) {
			    byteArrayOutputStream.write(data, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
        resultData = new String(byteArrayOutputStream.toByteArray());
        return resultData;
    }
    
    //根据url获取图片资源
    public static Bitmap getbitmap(String imageUri)
    {
    	 	Log.v(Tag, "getbitmap:"+imageUri); 
            Bitmap bitmap = null;
            try {
            //Construct the URL
              URL myFileUrl = new URL(imageUri);
            //Open you  urlConnection
              HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
              conn.setDoInput(true);
              conn.connect();
              InputStream is = conn.getInputStream();
             
              bitmap = BitmapFactory.decodeStream(is);
              // Closed only on success; when decodeStream or an earlier step throws, the stream is
              // not closed here.
              is.close();
              Log.v(Tag, "image download finished."+imageUri);
             } catch (IOException e) {
                   e.printStackTrace();
             }
            return bitmap;
     }
}
