/*
 * Collects a top-up amount and lets the user pay with WeChat Pay (payment 1) or Alipay (payment
 * 2). For WeChat, wechat_pay posts a unified-order XML signed by Wechat_Sign1, pulls prepay_id
 * from the reply, signs a PayReq with Wechat_Sign2 and hands it to the WeChat app; the trade
 * number is stored in the "WechatPay" preferences, and onResume reports it once its result flag
 * reads 0. For Alipay, alipay signs an order string and runs PayTask on a worker thread, and the
 * outcome comes back to mHandler. Both paths end with doPost sending an encrypted "payresult" JSON
 * to Tool.urlPath, and the server's JSON array reaches Refill through message 2 on mHandler.
 */
package cc.android.tingxie;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cc.android.tingxie.wxapi.HttpUtils;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class PayActivity extends FragmentActivity {
	
	/**
	 * what value that marks Alipay results posted to mHandler; the other codes it handles are 2, 3
	 * and 9.
	 */
	private static final int SDK_PAY_FLAG = 1;	
	private EditText edt1;
	private TextView tv1, tv2;
	private Button payBtn;
	private IWXAPI api;

	/**
	 * Amount shown in edt1 when the "Difference" extra is present; otherwise it stays 5 and edt1
	 * keeps its layout text.
	 */
	private float difference = 5;
	
	private Context mContext;
	private String imei, mac;
	private Boolean isLogin = false;
	private String myPhone = "";
	
	/**
	 * Server reply from its first '[' onward; written in the HTTP callback and read by Refill
	 * after message 2.
	 */
	private String Down = "";	
	public CustomDialog Buffer = null;
	/**
	 * Created by the first BufferShow call and never reset, so the 15-second timer thread starts
	 * at most once.
	 */
	private Thread	BufferThread = null;
	/**
	 * 1 selects WeChat and 2 selects Alipay, set by the imageView3 and imageView5 click listeners.
	 */
	int	payment = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_main);		

		mContext = this;
		imei = Tool.Imei(mContext);
		mac = Tool.MAC(mContext);
		
		edt1 = (EditText) findViewById(R.id.edtInput1);
		tv1 = (TextView) findViewById(R.id.textView1);
		tv2 = (TextView) findViewById(R.id.textView2);
		Buffer = new CustomDialog(mContext, R.style.dialog);
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// getExtras returns null when the Intent carries no extras; the call then throws, and the
		// catch leaves difference at 5, as it does when "Difference" is not a number.
		try {
			Bundle bundle = this.getIntent().getExtras();		
			if (bundle.getString("Difference") != null) {
				difference = Float.parseFloat(bundle.getString("Difference"));				
				edt1.setText(String.valueOf(difference));
			}
			if (bundle.getString("Use") != null) {
				tv2.setText(bundle.getString("Use"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		imageView3 = (ImageView) findViewById(R.id.imageView3);
		imageView5 = (ImageView) findViewById(R.id.imageView5);
		// The two image views work as a radio pair: each click sets payment and swaps the on and
		// off check drawables.
		imageView3.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				payment = 1;
				imageView3.setImageDrawable(getResources().getDrawable(R.drawable.btn_check_on_normal));
				imageView5.setImageDrawable(getResources().getDrawable(R.drawable.btn_check_off_normal));
			}
		});
		imageView5.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				payment = 2;
				imageView3.setImageDrawable(getResources().getDrawable(R.drawable.btn_check_off_normal));
				imageView5.setImageDrawable(getResources().getDrawable(R.drawable.btn_check_on_normal));
			}
		});
		
		payBtn = (Button) findViewById(R.id.pay);		
		// The API must be registered with the app id before api.sendReq in wechat_pay can reach
		// the WeChat app.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		api.registerApp("YOUR_WECHAT_APP_ID");		
		// When the login check fails, myPhone stays "" and pay() sends the user to Login1 instead
		// of paying.
		isLogin = Tool.LoginSuccess(mContext, imei, mac);
		if (isLogin) {
			myPhone = Tool.MyPhoneNumber(mContext, imei, mac);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();				
		Buffer.dismiss();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		SharedPreferences sp = getSharedPreferences("WechatPay", MODE_PRIVATE);
		try {
			// A stored WeChat trade is reported only when the trade string is non-empty, the total
			// is positive and result is 0; result defaults to 1 when the key is absent, so empty
			// preferences never trigger a report.
			if (sp.getString("trade", "").length() > 0 
					&& sp.getFloat("total", 0) > 0.0f
					&& sp.getInt("result", 1) == 0 ) {
			
				SharedPreferences.Editor editor = sp.edit();
				// result goes back to 1 before the post, so a later onResume does not report the
				// same trade twice.
				editor.putInt("result", 1);
				editor.commit();
				BufferShow();
				// Values are inserted into the JSON text as-is; Location is decrypted from the
				// Location.txt file.
				String post = "{\"act\":\"payresult\",\"phone\":\"" + myPhone + "\",\"trade\":\"" + sp.getString("trade", "") + "\",\"Location\":\"" + AES.decrypt(Tool.readFile(mContext, "Location.txt")) + "\"}";
				doPost(Tool.urlPath, AES.encrypt(post));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Sends the encrypted body without blocking. Replies that are null, 5 characters or shorter,
	 * or lack '[' are dropped and send no message. Otherwise Down keeps the text from the first
	 * '[', so "ok[\"success\"]" gives "[\"success\"]", and message 2 runs Refill on the main
	 * thread.
	 */
	private void doPost(String post_url, String posts) {
		try {
			HttpUtils.doPostAsyn(
					post_url,
					posts,
					new HttpUtils.CallBack() {
						@Override
						public void onRequestComplete(byte[] buf) {
							if (buf != null && buf.length > 0) {
								String content = new String(buf);
								if (content.length() > 5) {
									int i = content.indexOf("[");
									if (i > -1) {
										Down = content.substring(i);
										if (Tool.D)
											Log.d("PayActivity", Down);
										mHandler.sendEmptyMessage(2);
									}
								}								
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes a View so it can serve as a click handler; it checks login and amount before
	 * dispatching on payment.
	 */
	public void pay(View v) {
		// A user who is not logged in is sent to Login1 with register false, and this screen
		// closes.
		if (!isLogin) {					
			Toast.makeText(this, "请登录后再充值！", Toast.LENGTH_LONG).show();	
			Intent intent = new Intent(this, Login1.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("register", false);
			intent.putExtras(bundle);
			startActivity(intent);		
			finish();
			return;
		} 
		
		try {
			// Empty or non-numeric input throws and shows the enter-amount toast; a zero or
			// negative amount shows the invalid-amount toast.
			if (Float.parseFloat(edt1.getText().toString()) <= 0) {
				Toast.makeText(this, "输入的金额有误！", Toast.LENGTH_SHORT).show();
				return;				
			}
		} catch (Exception e) {
			Toast.makeText(this, "请输入需要充值的金额！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// WeChat runs only if the installed WeChat app reports an API level at least
		// Build.PAY_SUPPORTED_SDK_INT.
		if (payment == 1) {
				// minimum WeChat API level that supports payment
				if (api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT) {
					wechat_pay();
				} else {
					Toast.makeText(PayActivity.this, "本机不支持微信支付！", Toast.LENGTH_LONG).show();
				}			
		} else if (payment == 2){
			alipay();
		} else {
			Toast.makeText(PayActivity.this, "支付方式有误！", Toast.LENGTH_LONG).show();
		}
	}
	
	public void wechat_pay() {		
		// The button is enabled again right after the request is queued, not when the reply
		// arrives.
		payBtn.setEnabled(false);
		Toast.makeText(this, "获取订单中...", Toast.LENGTH_SHORT).show();
			
		String outTradeNo = getOutTradeNo();		
	
		String ip = Tool.getLocalIpAddress(mContext);
		// Converts yuan to fen, truncating the fraction, so 12.5 gives 1250 and 12.345 gives 1234.
		int total = (int) (Float.parseFloat(edt1.getText().toString().trim()) * 100);
		
		SharedPreferences sp = getSharedPreferences("WechatPay", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("trade", outTradeNo);
		// Stores the amount in yuan, so 1250 fen is saved as 12.5, which satisfies onResume's
		// check that total is above 0.
		editor.putFloat("total", total / 100.0f);
		// result 1 keeps onResume from reporting this trade until the flag becomes 0.
		editor.putInt("result", 1);		
		editor.commit();
		
		// Every field here must carry the same value as in Wechat_Sign1, with body trimmed the
		// same way, or the signature will not match.
		String post = "<xml>\n";		
		post += "<appid>YOUR_WECHAT_APP_ID</appid>\n";
		post += "<mch_id>YOUR_MCH_ID</mch_id>\n";
		post += "<device_info>WEB</device_info>\n";
				
		// The phone number is used as nonce_str here and in the signature.
		post += "<nonce_str>" + myPhone + "</nonce_str>\n";
		post += "<sign>" + Wechat_Sign1(outTradeNo, ip, total) + "</sign>\n";
		post += "<body>" + tv2.getText().toString().trim() + "</body>\n";
		post += "<attach>Android</attach>\n";
		post += "<out_trade_no>" + outTradeNo +"</out_trade_no>\n";
		post += "<total_fee>" + String.valueOf(total) + "</total_fee>\n";
		post += "<spbill_create_ip>" + ip + "</spbill_create_ip>\n";
		post += "<notify_url>http://server.example/tingxie/wechat.php</notify_url>\n";
		post += "<trade_type>APP</trade_type>\n";
		post += "</xml>";		

		try {
			HttpUtils.doPostAsyn("https://api.mch.weixin.qq.com/pay/unifiedorder",
					post,
					new HttpUtils.CallBack() {										
						@Override
						public void onRequestComplete(byte[] buf) {							
							if (buf != null && buf.length > 0) {
								String content = new String(buf);
								// A reply without prepay_id, or one that starts with the tag at
								// index 0, is ignored and shows no message.
								if (content.indexOf("<prepay_id>") > 0) {
									// strip "<prepay_id><![CDATA[" and "]]></prepay_id>"
									String prepay_id = content.substring(content.indexOf("<prepay_id>") + 20);
									// 20 is the 11 characters of "<prepay_id>" plus the 9 of
									// "<![CDATA["; subtracting 3 drops "]]>", so
									// "<prepay_id><![CDATA[wx1]]></prepay_id>" yields "wx1".
									prepay_id = prepay_id.substring(0, prepay_id.indexOf("</prepay_id>") - 3);									
									
									// The nonce is an MD5 of a fresh trade-number string,
									// unrelated to outTradeNo.
									String nonceStr = Tool.MD5(getOutTradeNo());									
									long time = System.currentTimeMillis() / 1000;
									String timeStamp = String.valueOf(time);
									
									PayReq req = new PayReq();
									req.appId = "YOUR_WECHAT_APP_ID";
									req.partnerId = "YOUR_MCH_ID";
									req.prepayId = prepay_id;
									req.nonceStr = nonceStr;
									req.timeStamp = timeStamp;
									req.packageValue = "Sign=WXPay";
									// The signature covers exactly these request values, so any
									// change to a req field must be made in Wechat_Sign2 too.
									req.sign = Wechat_Sign2(prepay_id, nonceStr, timeStamp);
				
							        api.sendReq(req);
								}								
							}						
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
		payBtn.setEnabled(true);
	}
	
	/**
	 * Joins the order fields as key=value pairs with '&', in ascending key order, appends key=
	 * with a value from AES.decrypt of a fixed string, and returns Tool.MD5 of the result; the
	 * field values must match the XML in wechat_pay.
	 */
	public String Wechat_Sign1(String outTradeNo, String ip, int total) {
		
		String strs = "appid=YOUR_WECHAT_APP_ID&";
		strs += "attach=Android&";
		strs += "body=" + tv2.getText().toString().trim() + "&";
		strs += "device_info=WEB&";
		strs += "mch_id=YOUR_MCH_ID&";
		strs += "nonce_str=" + myPhone + "&";
		strs += "notify_url=http://server.example/tingxie/wechat.php&";
		strs += "out_trade_no=" + outTradeNo + "&";
		strs += "spbill_create_ip=" + ip + "&";
		strs += "total_fee=" + String.valueOf(total) + "&";
		strs += "trade_type=APP&";
		strs += "key=" + AES.decrypt("DD0ECF6B001B2937D61EB31D6B5318D004FA8E18CAF539327A21892C7BCE35CD12C5451B135132708E545940B85A4915");
		
		return Tool.MD5(strs);
	}
	
	/**
	 * Signs the client PayReq fields with the same scheme; the package value "Sign=WXPay" is
	 * included literally, '=' and all.
	 */
	public String Wechat_Sign2(String prepay_id, String nonceStr, String timeStamp) {
		
		String strs = "appid=YOUR_WECHAT_APP_ID&";
		strs += "noncestr=" + nonceStr + "&";
		strs += "package=Sign=WXPay&";
		strs += "partnerid=YOUR_MCH_ID&";
		strs += "prepayid=" + prepay_id + "&";
		strs += "timestamp=" + timeStamp + "&";
		strs += "key=" + AES.decrypt("DD0ECF6B001B2937D61EB31D6B5318D004FA8E18CAF539327A21892C7BCE35CD12C5451B135132708E545940B85A4915");
		
		return Tool.MD5(strs);
	}
	
	
	// *** 下面是支付宝 ***
    public void alipay() {
		// If any of the three configuration strings is empty, a dialog appears whose button closes
		// the screen.
		if (TextUtils.isEmpty("YOUR_ALIPAY_PARTNER_ID") || TextUtils.isEmpty("05844BB3488D1EA7D664D13DCCCB5A7B229BB39BBE4AFA715AF77D904942570A6B0FDC496BAACAAD5C06DB5CEE6013E2F2DF26DE503EE2E4B5FAD220DB7360AD443F1327A1B2B5C45E1803AE3A1073B8AA7F4A854DA7F1C6F74B3987BE1CA9EBC966027330B2F9B4ED67D3EC00973727CC442F36128C12216A24C0A3563E4440233518FA1801D79C3D2A733E4BDECE56ED2A7EF48371E352DD633D9B00C1CC8C2DE656AE3C6CB931524CA61409E2ECA8472B2B2985709A9F0D87B7A911057F20FD4E71777EAE3CBA53167850D0D0DA65D3774A9790E70A26E01FA8826A38707DF0BDE66FD14000657775225B3A9781A19C06302606001D274FD0BAB4DFC3A521A23399B3213F17385068A29B54DE68B7EDB890E6CE9BA733C78F126EB77930657699BED01A5990B7908915DC4429AECB9A0A71A0DCBE005493EDE81548A74A2619577ED3515BC5CA271BDB6F84803C7F726F206DFBA090E0C70EE0AE7C79D94E8D57A392A85AE0128244CC21D8D1D9790983255A51C0EC096181161E6EF8F09412DE3D5CD68ECAF871E828C524450A5861F81BBCE269D20CCF23E9A312FA80F1C014DD9FCA25DB31B3CE305B297A97AF8A30C03E2020587F0038274FC49C37822D1919AA2AECF2194FDE261701C6F0D4A985655972DACB3B8D2CE27404AD14BB0AF55CBD7D5D5AF6BBB085293E060B093ADE807C43C7B4F53D73B57977158D2BEE6ECBD16087BDABE9E0ADD296513D35910AF8F9EFC8A287219CAAD45E829A80E3ACE2117503F8E621C6B0AAF2D28EA3378E5EC4DA00A68E5477996218A3FB837E2BBAD68D21AC06906D9059F86115B73819B9CBA531CBF36E902D9FC0918684066C5B3D8E6ED9CEA4CDD4BB88DE61B8E0118E4494CE6ED171FC88D0DE83ED476D2157327C325BF7B30283B314578D350A43880A15CCFC7883C8E3280FC7164E7266187E4E791153B4FEDC5A84A78A1C714803D03A7720EBCC566C1A0C24D19A89413C965E0EE980E9C0863314FD2444BF8912449741A4B2B8D2B6D9167999840687683A93417B4F916D76D2C4BC22357F9CB3B3569968549CBF868A7FF8D9DA7C2D6DDC31F0517CB70387ADB3D6875B1A1C1AC11B2C35428DDA83142F77F6268A5F9092E5A4BD470773BEDFA68115D295BD63E7419798E171DF0F3B4D2BCCF39AD5759ECDD8E48DF516C649372F1BDB12C5451B135132708E545940B85A4915") || TextUtils.isEmpty("seller@mail.example")) {
			new AlertDialog.Builder(this).setTitle("警告")
					.setMessage("需要配置PARTNER | RSA_PRIVATE| SELLER")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialoginterface, int i) {
							finish();
						}
					}).show();
			return;
		}
		// subject is the phone number, body is tv1's text, and price is edt1's raw text.
		String orderInfo = getOrderInfo(myPhone, tv1.getText().toString(), edt1.getText().toString());		
		String sign = Alipay_Sign(orderInfo);
		try {
			// The signature is URL-encoded because it is placed inside the quoted parameter
			// string.
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Gives orderInfo&sign="..."&sign_type="RSA".
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();
		
		Runnable payRunnable = new Runnable() {			
			@Override
			public void run() {
				// PayTask.pay blocks until Alipay returns, so it runs on its own thread and posts
				// the result string to mHandler under SDK_PAY_FLAG.
				PayTask alipay = new PayTask(PayActivity.this);
				String result = alipay.pay(payInfo, true);			
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
    }
	
    /**
     * Shows the Alipay SDK version in a toast.
     */
    public void getSDKVersion() {
        PayTask payTask = new PayTask(this);
        String version = payTask.getVersion();
        Toast.makeText(this, version, Toast.LENGTH_SHORT).show();
    }
   
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
	            case SDK_PAY_FLAG: {
	                PayResult payResult = new PayResult((String) msg.obj);	             
	                String resultInfo = payResult.getResult();	                
	                String resultStatus = payResult.getResultStatus();
	                // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
	                if (TextUtils.equals(resultStatus, "9000")) {
	                	// The server is told only when the result's "body" value equals myPhone
	                	// and its "partner" matches the configured partner id.
	                	if (myPhone.equals(getValue(resultInfo, "body")) && 
	                			getValue(resultInfo, "partner").equals("YOUR_ALIPAY_PARTNER_ID")) {
		                	// Down is cleared so Refill never acts on a reply left over from an
		                	// earlier post.
		                	Down = "";
		                	BufferShow();		                	
		                	String post = "{\"act\":\"payresult\",\"phone\":\"" + myPhone + "\",\"trade\":\"" + getValue(resultInfo, "out_trade_no") + "\",\"Location\":\"" + AES.decrypt(Tool.readFile(mContext, "Location.txt")) + "\"}";
		                	doPost(Tool.urlPath, AES.encrypt(post));
	                	}
	                } else {
	                    // “8000”代表支付结果确认中
	                    if (TextUtils.equals(resultStatus, "8000")) {
	                        Toast.makeText(PayActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

	                    } else {
	                        // 其他值判断为支付失败
	                        Toast.makeText(PayActivity.this, "支付失败 (请检查本机是否安装支付宝)", Toast.LENGTH_SHORT).show();

	                    }
	                }
	                break;
	            }
	            // Posted by doPost's callback once a server reply has been stored in Down.
	            case 2:
	            	Buffer.hide();
	            	Refill();
	            	break;
	          //fail 
	          case 3:
	        	  Buffer.hide();
	        	  Toast.makeText(mContext, "获取微信订单号失败，请联系管理员。", Toast.LENGTH_LONG).show();
				  break;
	          //error 
	          case 9:
	        	  Buffer.hide();
	        	  Toast.makeText(mContext, "服务器连接失败，请联系管理员。", Toast.LENGTH_LONG).show();
	        	  break;	            
	            default:
	                break;
            }
        };
    };    	
    
    /**
     * Signs the order string with SignUtils.sign, using a value from AES.decrypt of a fixed
     * string.
     */
    private String Alipay_Sign(String content) {
    	return SignUtils.sign(content, AES.decrypt("05844BB3488D1EA7D664D13DCCCB5A7B229BB39BBE4AFA715AF77D904942570A6B0FDC496BAACAAD5C06DB5CEE6013E2F2DF26DE503EE2E4B5FAD220DB7360AD443F1327A1B2B5C45E1803AE3A1073B8AA7F4A854DA7F1C6F74B3987BE1CA9EBC966027330B2F9B4ED67D3EC00973727CC442F36128C12216A24C0A3563E4440233518FA1801D79C3D2A733E4BDECE56ED2A7EF48371E352DD633D9B00C1CC8C2DE656AE3C6CB931524CA61409E2ECA8472B2B2985709A9F0D87B7A911057F20FD4E71777EAE3CBA53167850D0D0DA65D3774A9790E70A26E01FA8826A38707DF0BDE66FD14000657775225B3A9781A19C06302606001D274FD0BAB4DFC3A521A23399B3213F17385068A29B54DE68B7EDB890E6CE9BA733C78F126EB77930657699BED01A5990B7908915DC4429AECB9A0A71A0DCBE005493EDE81548A74A2619577ED3515BC5CA271BDB6F84803C7F726F206DFBA090E0C70EE0AE7C79D94E8D57A392A85AE0128244CC21D8D1D9790983255A51C0EC096181161E6EF8F09412DE3D5CD68ECAF871E828C524450A5861F81BBCE269D20CCF23E9A312FA80F1C014DD9FCA25DB31B3CE305B297A97AF8A30C03E2020587F0038274FC49C37822D1919AA2AECF2194FDE261701C6F0D4A985655972DACB3B8D2CE27404AD14BB0AF55CBD7D5D5AF6BBB085293E060B093ADE807C43C7B4F53D73B57977158D2BEE6ECBD16087BDABE9E0ADD296513D35910AF8F9EFC8A287219CAAD45E829A80E3ACE2117503F8E621C6B0AAF2D28EA3378E5EC4DA00A68E5477996218A3FB837E2BBAD68D21AC06906D9059F86115B73819B9CBA531CBF36E902D9FC0918684066C5B3D8E6ED9CEA4CDD4BB88DE61B8E0118E4494CE6ED171FC88D0DE83ED476D2157327C325BF7B30283B314578D350A43880A15CCFC7883C8E3280FC7164E7266187E4E791153B4FEDC5A84A78A1C714803D03A7720EBCC566C1A0C24D19A89413C965E0EE980E9C0863314FD2444BF8912449741A4B2B8D2B6D9167999840687683A93417B4F916D76D2C4BC22357F9CB3B3569968549CBF868A7FF8D9DA7C2D6DDC31F0517CB70387ADB3D6875B1A1C1AC11B2C35428DDA83142F77F6268A5F9092E5A4BD470773BEDFA68115D295BD63E7419798E171DF0F3B4D2BCCF39AD5759ECDD8E48DF516C649372F1BDB12C5451B135132708E545940B85A4915"));
    }
    
    private String getSignType() {
    	return "sign_type=\"RSA\"";
    }
    
    
    /**
     * create the order info. 创建订单信息
     */
    private String getOrderInfo(String subject, String body, String price) {
    	// Each value is wrapped in double quotes and joined with '&'; out_trade_no is generated
    	// fresh, so each call gets a new number.
    	String orderInfo = "partner=" + "\"" + "YOUR_ALIPAY_PARTNER_ID" + "\"";
		// 签约卖家支付宝账号
		orderInfo += "&seller_id=" + "\"" + "seller@mail.example" + "\"";
		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + getOutTradeNo() + "\"";
		// 商品名称
		orderInfo += "&subject=" + "\"" + subject + "\"";
		// 商品详情
		orderInfo += "&body=" + "\"" + body + "\"";
		// 商品金额
		orderInfo += "&total_fee=" + "\"" + price + "\"";
		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\"" + "http://server.example/tingxie/alipay.php" + "\"";
		// 接口名称
		orderInfo += "&service=" + "\"" + "mobile.securitypay.pay" + "\"";
		// 支付类型
		orderInfo += "&payment_type=" + "\"1\"";
		// 参数编码
		orderInfo += "&_input_charset=\"utf-8\"";
		// 设置未付款交易的超时时间，30分钟
		orderInfo += "&it_b_pay=\"30m\"";
		// 支付宝处理完请求后，当前页面跳转到商户指定页面的路径
		orderInfo += "&return_url=\"www.server.example\"";
		return orderInfo;
	}
    /**
     * get the out_trade_no for an order. 生成商户订单号
     */
    private String getOutTradeNo() {
		// The 14-character timestamp is followed by the random number's digits; substring(2,17)
		// drops the first two year digits and keeps 12 timestamp characters plus 3 random ones. A
		// random value under 100 leaves the string shorter than 17, and substring throws.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.getDefault());
		Date date = new Date();
		String key = format.format(date);

		Random r = new Random();
		key = key + Math.abs(r.nextInt());
		return key.substring(2, 17);
	}
	
    /**
     * Returns the text between key=" and the next quote, so key "body" in a="1"&body="138" gives
     * "138".
     */
    private String getValue(String str, String key) {
    	String temp = key + "=\"";
    	int i = str.indexOf(temp);
    	return str.substring(i + temp.length(), str.indexOf("\"", i + temp.length()));
    }
    
  
	 /**
	  * Waits 15 seconds, then sends message 4, which mHandler's switch leaves to its default
	  * branch.
	  */
	 Runnable BufferRunnable = new Runnable(){
		    @Override
		    public void run(){			    	
		    	try {
		            Thread.sleep(15000);
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		    	mHandler.sendEmptyMessage(4);		    		    		
		    }
	  };
	  
	/**
	 * Shows the waiting dialog on every call; the timer thread starts only on the first.
	 */
	private void BufferShow() {
		Buffer.show();
		if (BufferThread == null) {
			BufferThread = new Thread(BufferRunnable);
			BufferThread.start();
		}
	}
	
	/**
	 * A first element of "success" shows success and closes the screen; "error" reports the result
	 * as pending; any other value, or JSON that fails to parse, shows nothing, with the dialog
	 * already hidden by message 2.
	 */
	private void Refill() {
		if (Down.length() > 0 ) {
			try {
				JSONArray json = new JSONArray(Down);
				if (json.getString(0).equals("success")) {
					Toast.makeText(mContext, "充值成功！", Toast.LENGTH_LONG).show();
					finish();
				} else if (json.getString(0).equals("error")) {
					Toast.makeText(mContext, "充值结果确认中!", Toast.LENGTH_LONG).show();
				} 
			} catch (JSONException e) {				
				e.printStackTrace();
			}	
		}
	}
	/**
	 * Payment-method check images, assigned in onCreate.
	 */
	ImageView imageView3, imageView5;
	
}
