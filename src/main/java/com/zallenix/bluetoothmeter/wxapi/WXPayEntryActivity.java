/*
 * Receives the WeChat SDK's payment response, confirms the result with the server and reports it
 * to the app by broadcasting the "com.zallenix.bluetoothmeter.buysuccess" action with a boolean
 * "success" extra and, on failure, a "reason". onCreate hands the launching intent to the SDK,
 * which calls onResp. An OK result starts onPaySuccess, which posts a DES-encrypted query for the
 * stored trade number and retries through mHandler while the server answers with plain JSON. A
 * card-info query follows the same encrypt, post and decrypt steps and broadcasts the returned
 * hex. Most branches finish the activity once the outcome is broadcast.
 */
package com.zallenix.bluetoothmeter.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zallenix.bluetoothmeter.bean.GetCardInfo;
import com.zallenix.bluetoothmeter.bean.GetCardInfoBean;
import com.zallenix.bluetoothmeter.bean.GetSalesResultBean;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.config.ServerConfig;
import com.zallenix.bluetoothmeter.okgo.OkGo;
import com.zallenix.bluetoothmeter.okgo.callback.StringCallback;
import com.zallenix.bluetoothmeter.okgo.request.PostRequest;
import com.zallenix.bluetoothmeter.util.Security;
import com.zallenix.bluetoothmeter.util.SharedPreferencesUtils;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{

	/**
	 * Counts plain-JSON replies from the sales-result query. It is never reset, so the count spans
	 * every retry made by this activity instance.
	 */
	private int repeatTimes = 0;
	private static final int REPEAT_GET_RESULT = 3;//重复获取支付结果的消息


	/**
	 * Created on the activity's thread, so a delayed retry re-enters onPaySuccess there, not on a
	 * network thread.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case REPEAT_GET_RESULT: {
					onPaySuccess();
					break;
				}
			}
			return true;
		}
	});
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The app ID comes from the "BLUEMETER" preferences, so it must be saved there before this
		// activity is launched.
		IWXAPI api = WXAPIFactory.createWXAPI(this, SharedPreferencesUtils.getString(WXPayEntryActivity.this,"BLUEMETER","WXAPPID",""));
		// The SDK dispatches the intent back to onReq or onResp on this object.
		api.handleIntent(getIntent(), this);
    }

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Any other error code falls to default, which neither broadcasts nor finishes.
		switch (resp.errCode){
			case BaseResp.ErrCode.ERR_OK:
				//支付成功
				onPaySuccess();
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				//用户支付取消
				Toast.makeText(WXPayEntryActivity.this, "用户取消支付", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.putExtra("success", false);
				intent.putExtra("reason", "用户取消支付");
				intent.setAction("com.zallenix.bluetoothmeter.buysuccess");
				sendBroadcast(intent);
				finish();
				break;
			case BaseResp.ErrCode.ERR_COMM:
				//支付失败
				Toast.makeText(WXPayEntryActivity.this, "支付失败："+resp.errStr, Toast.LENGTH_SHORT).show();
				Intent failIntent = new Intent();
				failIntent.putExtra("success", false);
				failIntent.putExtra("reason", "支付失败："+resp.errStr);
				failIntent.setAction("com.zallenix.bluetoothmeter.buysuccess");
				sendBroadcast(failIntent);
				finish();
				break;
			default:
				break;
		}
	}
	/**
	 * 支付成功后，获取支付结果查看是否支付成功(重复查询，直到返回正常结果)
	 * @return void
	 */
	private void onPaySuccess() {
		// The trade number must be stored under WX_TRADE_NUM before payment starts. The server
		// looks up the order by this number together with the client ID.
		String sOut_trade_no = SharedPreferencesUtils.getString(WXPayEntryActivity.this,"BLUEMETER","WX_TRADE_NUM","");
		try {
			GetSalesResultBean baseResult = new GetSalesResultBean();
			baseResult.setClientID(AppConstant.sClientID);
			baseResult.setOut_trade_no(sOut_trade_no);
			Gson gson = new Gson();
			String json = gson.toJson(baseResult);
			// The body is the Gson JSON encrypted with the shared key. The device ID is sent in
			// the query string instead.
			String result = Security.desEncode(json, AppConstant.sKey);
			PostRequest post = OkGo
					.post(ServerConfig.GET_SALES_RESULT + "?" + AppConstant.sDevId)//
					.upString(result);
			post.execute(new StringCallback() {

				@Override
				public void onSuccess(String s, Call call, Response response) {

					try {
						Log.i("ContentValues", s);
						// Reply forms: empty means a network problem, the literal "NULL" a server
						// fault, and a leading "{" an unencrypted status meaning not yet
						// confirmed. Anything else is an encrypted result and is treated as
						// success.
						if (TextUtils.isEmpty(s)) {
							Toast.makeText(WXPayEntryActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
						} else if ("NULL".equals(s)) {
							Toast.makeText(WXPayEntryActivity.this, "程序异常，请联系管理员", Toast.LENGTH_SHORT).show();
						} else if ("{".equals(s.substring(0, 1))) {
							repeatTimes++;
							// Example: the first five JSON replies each schedule a retry 500 ms
							// later. The sixth raises the count to 6, so its "message" is shown
							// and broadcast as the failure reason.
							if (repeatTimes > 5) {
								JSONObject jsonObject = new JSONObject(s);
								String message = jsonObject.getString("message");
								Toast.makeText(WXPayEntryActivity.this, message, Toast.LENGTH_SHORT).show();
								Intent intent = new Intent();
								intent.putExtra("success", false);
								intent.putExtra("reason", message);
								intent.setAction("com.zallenix.bluetoothmeter.buysuccess");
								sendBroadcast(intent);
								// Returning here skips the finish() below.
								return;
							} else {
								mHandler.sendEmptyMessageDelayed(REPEAT_GET_RESULT, 500);
							}
						} else {
							// The decrypted result is only logged; reaching this branch is itself
							// the success signal.
							String baseResult = Security.desDecode(s, AppConstant.sKey);
							Log.i("ContentValues", baseResult);
							Intent intent = new Intent();
							intent.putExtra("success", true);
							intent.setAction("com.zallenix.bluetoothmeter.buysuccess");
							sendBroadcast(intent);
						}
						finish();
					}catch (Exception e) {
						e.printStackTrace();
						finish();
					}
				}

				@Override
				public void onError(Call call, Response response, Exception e) {
					super.onError(call, response, e);
					// Only a toast is shown; no broadcast is sent and the activity stays open.
					Toast.makeText(WXPayEntryActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onDelayed(String s, Call call, Response response) {
					super.onDelayed(s, call, response);
				}
			});
		} catch (Exception e) {
			finish();
			e.printStackTrace();
		}
	}

	/**
	 * 获取卡信息
	 * @param hardWareId 表头硬件ID
	 * @return void
	 */
	private void getBlueToothCardInfo(final String hardWareId) {
		try {
			// Same request pattern as onPaySuccess, but keyed by the meter hardware ID instead of
			// a trade number.
			GetCardInfoBean cardInfoBean = new GetCardInfoBean();
			cardInfoBean.setClientID(AppConstant.sClientID);
			cardInfoBean.setMeterHardwareID(hardWareId);
			Gson gson = new Gson();
			String json = gson.toJson(cardInfoBean);
			String result = Security.desEncode(json, AppConstant.sKey);
			Log.i("json", json);
			PostRequest post = OkGo
					.post(ServerConfig.GET_CARD_INFO + "?" + AppConstant.sDevId)//
					.upString(result);
			post.execute(new StringCallback() {
				@Override
				public void onSuccess(String s, Call call, Response response) {

					Log.i("ContentValues", s);
					try {
						// An empty reply still reaches the finish() below, without sending any
						// broadcast.
						if (TextUtils.isEmpty(s)) {
							//返回为空，不处理

						} else if ("NULL".equals(s)) {
							Toast.makeText(WXPayEntryActivity.this, "程序异常，请联系管理员", Toast.LENGTH_SHORT).show();
						} else if ("{".equals(s.substring(0, 1))) {
							JSONObject jsonObject = new JSONObject(s);
							String message = jsonObject.getString("message");
							// Here the JSON message is only shown, not broadcast, before the
							// activity finishes.
							Toast.makeText(WXPayEntryActivity.this, message, Toast.LENGTH_SHORT).show();
						} else {
							String baseResult = Security.desDecode(s, AppConstant.sKey);
							Log.i("cardinfo", baseResult);
							GetCardInfo cardInfo = new Gson().fromJson(baseResult, GetCardInfo.class);
							// The card data string is passed on unchanged as the "hex" extra.
							String hex = cardInfo.getCardInfo();
							Intent intent = new Intent();
							intent.putExtra("success", true);
							intent.putExtra("hex", hex);
							intent.setAction("com.zallenix.bluetoothmeter.buysuccess");
							sendBroadcast(intent);
						}
						finish();
					}catch (Exception e) {
						e.printStackTrace();
						finish();
					}
				}

				@Override
				public void onDelayed(String s, Call call, Response response) {
					super.onDelayed(s, call, response);
					try {
						// A delayed reply starts a fresh request with the same hardware ID. This
						// repeats for as long as replies keep arriving delayed.
						getBlueToothCardInfo(hardWareId);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
