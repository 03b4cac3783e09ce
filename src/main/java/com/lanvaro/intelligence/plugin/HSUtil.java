/*
 * Bridges calls from the web layer to native Android work as a Cordova plugin, dispatching each
 * action name in execute. Most actions either store and read single records through SQLiteHelper
 * (login user, last server, leaflet) or start a system intent, toast or version lookup. Saving a
 * login or server also writes WebView cookies for that server's URL. WebSocket control rests on
 * static state: the connectWebSocket action sets canConnectWebSocket and keeps its
 * CallbackContext, and only then does the static connectWebSocket send its broadcast;
 * stopWebsocket clears the flag and stops WebSocketService.
 */
package com.lanvaro.intelligence.plugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.lanvaro.intelligence.MainActivity;
import com.lanvaro.intelligence.WebSocketService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HSUtil extends CordovaPlugin {
	public static final String ACTION_SAVETOKEN="saveToken";
	public static final String ACTION_GETTOKEN="getToken";
	public static final String ACTION_SAVELASTSERVER = "saveLastServer";
	public static final String ACTION_GETLASTSERVER = "getLastServer";
	public static final String ACTION_WEBSOCKET="connectWebSocket";
	public static final String ACTION_MAKECALL="makeCall";
	public static final String ACTION_SENDEMAIL = "sendEmail";
	public static final String ACTION_TOAST = "toast";
	public static final String ACTION_GET_VERSION = "getVersion";
	public static final String ACTION_STOP_WEBSOCKET = "stopWebsocket";
	public static final String ACTION_OPEN_APPSTORE = "openAppStore";
	public static final String ACTION_SAVELEAFLET = "saveLeaflet";
	public static final String ACTION_GETLEAFLET = "getLeaflet";
	public static final String BROADCAST_CONNECT_WEBSOCKET="com.lanvaro.intelligence.WebSocketConnectAction";
	/**
	 * Read by the launching intent's notificationId extra when the WebSocket action runs; a null
	 * entry means no push jump is made.
	 */
	public static Map<Integer,String> pushMessage =new HashMap<Integer,String>();
	/**
	 * False until the connectWebSocket action runs and false again after stopWebsocket, so the
	 * static connectWebSocket does nothing outside that window.
	 */
	private static boolean canConnectWebSocket = false;
	/**
	 * Holds the context of the latest connectWebSocket action, which execute does not answer
	 * itself.
	 */
	public static CallbackContext callback = null;
	/**
	 * Static so it can be called with any Context; setPackage limits the broadcast to receivers in
	 * this app's package.
	 */
	public static void connectWebSocket(Context context){
		if(canConnectWebSocket){
			Intent intent=new Intent(BROADCAST_CONNECT_WEBSOCKET);
	        intent.setPackage("com.lanvaro.intelligence");
	        context.sendBroadcast(intent);
		}
	}
	@Override
	@TargetApi(Build.VERSION_CODES.O)
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// The old user row is deleted first, so getUser's first row is always the latest save; if
		// any of the three keys is missing, the user is cleared, nothing is stored, and success is
		// still sent.
		if(action.equals(ACTION_SAVETOKEN)){
			SQLiteHelper helper=new SQLiteHelper(cordova.getActivity());
			helper.deleteUser();
			JSONObject jo=new JSONObject(args.getString(0));
			if(jo.has("username") && jo.has("token") && jo.has("url")){
				String url=jo.getString("url");
				String username=jo.getString("username");
				String token=jo.getString("token");
				// Only the username is URL-encoded in its cookie; UTF-8 is a charset every Java
				// runtime must support, so the catch is not reached in practice.
				try {
					((MainActivity) cordova.getActivity()).getCookieManager().setCookie(url,"username="+URLEncoder.encode(username, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
				}
				((MainActivity) cordova.getActivity()).getCookieManager().setCookie(url,"token="+token);
		    	helper.addUser(username,token,url);
			}
			helper.close();
			callbackContext.success("success!");
		}else if(action.equals(ACTION_GETTOKEN)){
			// Replies with "{}" when no user row exists, so the caller always receives a
			// JSON-looking string.
			SQLiteHelper helper=new SQLiteHelper(cordova.getActivity());
			User user=helper.getUser();
			if(user == null){
				callbackContext.success("{}");
			}else{
				callbackContext.success(user.toString());
			}
			helper.close();
		}else if(action.equals(ACTION_SAVELASTSERVER)){
			// args[0] is both the stored server and the cookie URL; args[1] becomes the HS.locale
			// cookie for that server.
			SQLiteHelper helper=new SQLiteHelper(cordova.getActivity());
			helper.deleteLastServer();
			String lastServer=args.getString(0);
			helper.addLastServer(lastServer);
			String language=args.getString(1);
			CookieManager.getInstance().setCookie(lastServer,"HS.locale="+language);
			callbackContext.success("success!");
			helper.close();
		}else if(action.equals(ACTION_GETLASTSERVER)){
			SQLiteHelper helper=new SQLiteHelper(cordova.getActivity());
			AppConfig appconfig=helper.getLastServer();
			if(appconfig == null){
				callbackContext.success("{}");
			}else{
				callbackContext.success(appconfig.toString());
			}
			helper.close();
		}else if(action.equals(ACTION_WEBSOCKET)){
			// The flag must be set before the static call, or no broadcast would go out.
			canConnectWebSocket = true;
			HSUtil.connectWebSocket(cordova.getActivity());
			HSUtil.callback = callbackContext;
			if(cordova.getActivity().getIntent()!=null && cordova.getActivity().getIntent().getExtras()!=null){
				// Bundle.getInt returns 0 for a missing key, so a jump needs both a stored message
				// for that id and the extra notification equal to 1.
				int notificationId = cordova.getActivity().getIntent().getExtras().getInt("notificationId");
				if(HSUtil.pushMessage.get(notificationId)!=null && cordova.getActivity().getIntent().getExtras()!=null && cordova.getActivity().getIntent().getExtras().getInt("notification") == 1){
					((MainActivity) cordova.getActivity()).handlePushMessageJump(HSUtil.pushMessage.get(notificationId), notificationId);
				}
			}
		}else if(action.equals(ACTION_MAKECALL)){
			// ACTION_DIAL only opens the dialer with the number filled in; the user still places
			// the call.
			Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+args.getString(0)));
			cordova.getActivity().startActivity(intent);
			callbackContext.success("{}");
		}else if(action.equals(ACTION_SENDEMAIL)){
			Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.parse("mailto:"+args.getString(0)));
			cordova.getActivity().startActivity(intent);
			callbackContext.success("{}");
		}else if(action.equals(ACTION_TOAST)){
			String content=args.getString(0);
			Toast.makeText(cordova.getActivity(),content,Toast.LENGTH_LONG).show();
			callbackContext.success("{}");
		}else if(action.equals(ACTION_GET_VERSION)){
			// The version name is sent as a plain string; on failure "{}" is sent as success, so
			// callers tell the two apart by content.
			try{
				Activity activity=cordova.getActivity();
				PackageManager pManager=activity.getPackageManager();
	            PackageInfo pInfo=pManager.getPackageInfo(activity.getPackageName(), 0);
	            String version = pInfo.versionName;
	            callbackContext.success(version);
			}catch(Exception e){
				e.printStackTrace();
				callbackContext.success("{}");
			}
			
		}else if(action.equals(ACTION_STOP_WEBSOCKET)){
			canConnectWebSocket = false;
			// Clearing the flag first means a broadcast from elsewhere after this point is not
			// sent.
			cordova.getActivity().stopService(new Intent(cordova.getActivity(),WebSocketService.class));
			callbackContext.success("{}");
		}else if(action.equals(ACTION_OPEN_APPSTORE)){
			callbackContext.success("{}");
		}else if(action.equals(ACTION_SAVELEAFLET)){
			SQLiteHelper helper=new SQLiteHelper(cordova.getActivity());
			// Delete then insert keeps a single leaflet row for getLeaflet.
			helper.deleteLeaflet();
			String leaflet=args.getString(0);
			helper.addLeaflet(leaflet);
			callbackContext.success("success!");
			helper.close();
		}else if(action.equals(ACTION_GETLEAFLET)){
			SQLiteHelper helper=new SQLiteHelper(cordova.getActivity());
			AppConfig appconfig=helper.getLeaflet();
			if(appconfig == null){
				callbackContext.success("{}");
			}else{
				callbackContext.success(appconfig.toString());
			}
			helper.close();
		}
		// Every action, known or not, returns true; an unknown action gets no reply on its
		// callback.
		return true;
	}
}
