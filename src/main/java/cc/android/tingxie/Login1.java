/*
 * Signs a user in by phone number and SMS code. ButtonClick1 checks the number, starts a 60-step
 * countdown on the code button and posts an encrypted "sms" request, while submit posts an
 * encrypted "login" request with the phone, code, imei and mac. Both requests go through doPost,
 * which keeps the bracketed part of the reply in Down and sends message 1, so the handler runs
 * Result on the thread that built the activity. A content observer, registered only after a valid
 * number is sent, reads an incoming SMS, fills in the code and calls submit itself.
 */
package cc.android.tingxie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cc.android.tingxie.wxapi.HttpUtils;

import org.json.JSONArray;

/**
 * 登录
 *
 */
public class Login1 extends ActionBarActivity {
	private Context mContext;
	private Button bu1;
	private EditText edt1,edt2;
	private String imei,mac;
	private Thread timeThread = null;
	/**
	 * Countdown steps left: ButtonClick1 resets it to 60 and each message 2 lowers it by one.
	 */
	private int Seconds = 60;
	/**
	 * Server reply cut from its first "[", which Result parses as a JSON array; it stays empty
	 * until a usable reply arrives.
	 */
	private String Down = "";
	private Boolean register = false;
	public  CustomDialog Buffer = null;
	/**
	 * One countdown tick sleeps a second, clears timeThread and sends message 2, and the handler
	 * starts a new thread while Seconds is above 0.
	 */
	Runnable timeRun = new Runnable() {
		  public void run() {
			try {
			    Thread.sleep(1000);    
		    } catch (Exception e) {    
	            e.printStackTrace(); 
	        } 
			if(timeThread != null){
			   timeThread.interrupt();
			   timeThread = null;
			   Message message = new Message();
			   message.what = 2;
			   handler.sendMessage(message);
			}
		  }
    };
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 1 is a usable reply, 2 a countdown tick and 9 a missing or malformed reply.
			// Example for 2: from 60 the first tick shows 59, and the tick that shows 0 still
			// starts one more thread, so the next tick re-enables the button after about 61
			// seconds.
			switch (msg.what) {
			case 1:
				Buffer.hide();
				Result();
				break;
			case 2:
				if(Seconds > 0){
					Seconds -= 1;
					bu1.setText("获取验证码 " + String.valueOf(Seconds));
					if(timeThread == null){
					   timeThread = new Thread(timeRun);
					   timeThread.start();
					}
				}else{
					bu1.setEnabled(true);
					bu1.setText("获取验证码");
				}
				break;
			case 9:
				Buffer.hide();
				Toast.makeText(mContext, "服务器连接失败，请稍后再试。", Toast.LENGTH_LONG).show();
				break;
			}

		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login1);
		mContext = this;
		imei = Tool.Imei(mContext);
		mac = Tool.MAC(mContext);
		bu1 = (Button)findViewById(R.id.button1);
		edt1 = (EditText)findViewById(R.id.edtInput1);	
		edt1.setText(Tool.getPhoneNumber(mContext));
		edt2 = (EditText)findViewById(R.id.edtInput2);	
		edt2.addTextChangedListener(new TextWatcher(){
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    }              
		    public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		    }              
		    // Typing a code disables the send-code button and clearing the field enables it again,
		    // even while a countdown runs.
		    public void afterTextChanged(Editable s) {
		    	if(s.toString().trim().length() > 0){
		    	    bu1.setEnabled(false);
		    	}else{
		    		bu1.setEnabled(true);
		    	}
		    }
		}
      );
		Buffer = new CustomDialog(mContext,R.style.dialog);
		try{
			// Built here but registered only in ButtonClick1, after the phone number passes
			// Tool.isMobile.
			mObserver = new SmsObserver(new Handler());
			Bundle bundle = this.getIntent().getExtras();
			// Without extras the method returns here, so the register labels below are applied
			// only when extras exist.
			if(bundle == null){
				return;
			}
			register = bundle.getBoolean("register");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(register){
	       TextView tv1 = (TextView) findViewById(R.id.textView1);
	       TextView tv2 = (TextView) findViewById(R.id.textView2);
	       Button   bu2 = (Button) findViewById(R.id.button2);
		   tv1.setText("手机号：");
		   tv2.setText("验证码：");
		   bu2.setText("注册");
		}
	}	
	
	protected void onDestroy() {
		super.onDestroy();
		Buffer.dismiss();
		try{
		   // Wrapped because the observer is never registered if no valid number was sent.
		   getContentResolver().unregisterContentObserver(mObserver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	 }	
	private void doPost(String post_url,String posts){
	    try{
	    	HttpUtils.doPostAsyn(post_url,posts,
	    			new HttpUtils.CallBack() {
						@Override
						public void onRequestComplete(byte[] result) {
							// A reply counts only if it is longer than 5 characters and contains
							// "[". For example, a reply "ok[...]" leaves Down as "[...]". Anything
							// else, including a null result, ends in message 9.
							if(result != null && result.length > 0){
							    String content = new String(result);
							    if(content.length() > 5){
							        int i = content.indexOf("[");
							        if(i > -1){
							           Down = content.substring(i);
							           if(Tool.D)Log.d("Login1",Down);
							           handler.sendEmptyMessage(1);
							           return;
							        }	
							      }
							    }				
							    handler.sendEmptyMessage(9);
					    }                    
			});
	    } catch (Exception e) {
			e.printStackTrace();
		} 
	}
	public void ButtonClick1(View v) {
		String phone = edt1.getText().toString().trim();
		if(Tool.isMobile(phone)){
		   try{
		       getContentResolver().registerContentObserver(
				Uri.parse("content://sms"), true, mObserver);											
		   } catch (Exception e) {
			e.printStackTrace();
		   }
		   bu1.setEnabled(false);
		   Seconds = 60;
		   // Keeps a running countdown rather than starting a second tick chain, but Seconds is
		   // still reset to 60.
		   if(timeThread == null){
			  timeThread = new Thread(timeRun);
			  timeThread.start();
		   }
		   Buffer.show();
		   String post = "{"+"\"act\":"+"\"sms\",";
		   post += "\"phone\":"+"\"" + phone  + "\"";
		   post += "}";
		   doPost(Tool.urlPath,AES.encrypt(post));
		}else{
			Toast.makeText(Login1.this , "手机号码输入有误！", Toast.LENGTH_LONG).show();
		}		
	}
	public void ButtonClick2(View v) {
		submit();
	}
	public void submit() {
		String ed1 = edt1.getText().toString().trim();
		String ed2 = edt2.getText().toString().trim();
	    // Needs an 11-character phone and a code of at least 6 characters; the 6-character code
	    // the SMS observer extracts meets this.
	    if(ed1.length() == 11 && ed2.length() > 5){
	    	Buffer.show();
		   String post = "{\"act\":\"login\",";
		   post += "\"phone\":"+"\"" + ed1  + "\",";
		   post += "\"code\":"+"\"" + ed2  + "\",";
		   post += "\"imei\":"+"\"" + imei + "\",";
		   post += "\"mac\":"+"\"" + mac + "\"";
		   post += "}";
		   doPost(Tool.urlPath,AES.encrypt(post));
	    }else{
			Toast.makeText(Login1.this , "输入有误，请重新输入！", Toast.LENGTH_LONG).show();
	    }			
	}	
	private void Result(){
	    // Array layout is [status, text, ...]. "error" shows element 1, and "success" with element
	    // 2 equal to "sms" also shows element 1. Any other success is a login that must pass a
	    // check: element 3 must equal the MD5 of imei, mac, element 1 and element 2. Only then are
	    // the files written and the screen closed, and a mismatch does nothing.
	    if(Down.length() > 0){
			try{
		       JSONArray jsonArray = new JSONArray(Down);
		       if(jsonArray.getString(0).equals("error")){
		    	   Toast.makeText(Login1.this, jsonArray.getString(1), Toast.LENGTH_LONG).show();
		       }else if(jsonArray.getString(0).equals("success")){
		    	   if(jsonArray.getString(2).equals("sms")){
		    		   Toast.makeText(Login1.this, jsonArray.getString(1), Toast.LENGTH_LONG).show();
		    	   }else{
		    		   String MD5 = Tool.MD5(imei+mac+jsonArray.getString(1)+jsonArray.getString(2));
		    		   if(MD5.equals(jsonArray.getString(3))){
		    			   Tool.writeFile(mContext, "ChuanCheng.cc",AES.encrypt(jsonArray.getString(2)), Context.MODE_PRIVATE);
		    			   String strs = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n";
		    			   strs += "<user>\r\n";
		    			   strs += "<username>" +AES.encrypt(jsonArray.getString(1)) + "</username>\r\n";
			    		   strs += "<verification>" + jsonArray.getString(3) + "</verification>\r\n";		      
			    		   strs += "</user>";
			    		   Tool.writeFile(mContext, "user.xml", strs, Context.MODE_PRIVATE);
			    		   finish();
		    		   }		    		   
		    	   }	    	   
		       }	
		    } catch (Exception e) {
				e.printStackTrace();
			}
	    }
	 }
	public ContentObserver mObserver;
	    
	private class SmsObserver extends ContentObserver {
		public SmsObserver(Handler handler) {
			super(handler);
		}
	        
		public void onChange(boolean selfChange) {
			Cursor cursor = getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null);
			if(cursor != null){
			   if (cursor.moveToNext()){
			       String content = cursor.getString(cursor.getColumnIndex("body"));
			       String number = cursor.getString(cursor.getColumnIndex("address"));
			       int i = content.indexOf("【学生听写】验证码是：");
	               // Acts only for senders whose number starts with "106" and bodies holding the
	               // app's prefix. A body too short for the substring throws, and the exception is
	               // caught below.
	               if(number != null && number.startsWith("106") && i > -1){
	            	  try{
	            	     // 验证码紧跟在提示文字之后，共 6 位
	            	     edt2.setText(content.substring(i+11,i+17));
	            	     submit();
			          } catch (Exception e) {
			             e.printStackTrace();
		              }	            	  
	               }
			    }
		        cursor.close();
				super.onChange(selfChange);
			}
		}
	}
}
