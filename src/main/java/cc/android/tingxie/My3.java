/*
 * Runs a screen where a logged-in user looks up or sets the phone number of the person who
 * recommended them, and can share an invitation text to WeChat. init sends a SearchRecommend
 * request and ButtonClick2 sends AddRecommend; each builds the JSON request in Up on the UI
 * thread, shows the waiting dialog and starts runnable on a worker thread. The worker resolves the
 * server address if needed, stores the reply in Down and posts message 1, so the handler runs
 * TuiJian on the UI thread to update the views. ButtonClick1 lists the phone book's contacts in a
 * dialog, and tapping one fills the input field. mThread, Up, Down and IP are shared between the
 * UI thread and the worker.
 */
package cc.android.tingxie;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class My3 extends ActionBarActivity{
	private IWXAPI api;
	private Context mContext;
	/**
	 * An empty IP means no server address is known yet; the worker then resolves the host name and
	 * stores the result with Tool.setIP.
	 */
	private String IP = "";
	private String imei;
	private String mac;
	private String myPhone = "";
	/**
	 * Up is written on the UI thread before the worker starts. Down is written by the worker and
	 * read by TuiJian after message 1.
	 */
	private String Up = "";
	private String Down = "";
	private Boolean isLogin = false;
	private AlertDialog mAlertDialog = null;
	/**
	 * Filled by books; a list row's position is the index into this array, for both the adapter
	 * and the item click handler.
	 */
	private DemoInfo[] demos;
	private String share = "";
	public CustomDialog Buffer = null;
	/**
	 * While non-null, BufferShow starts no new timer; it is cleared only in the handler's case 4.
	 */
	private Thread BufferThread = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		// 将应用的appId注册到微信
		api.registerApp("YOUR_WX_APP_ID");
		setContentView(R.layout.my3);
		mContext = this;
		IP = Tool.getIP(mContext);
		imei = Tool.Imei(mContext);
		mac = Tool.MAC(mContext);
		Buffer = new CustomDialog(mContext,R.style.dialog);
	    // If the user is not logged in, init calls finish, but the rest of onCreate still runs.
	    init();
	    share = "免费使用『学生听写』APP\r\n"
	    		+ "可以学习拼音、生字、组词、成语，练习发音，完成听写作业。\r\n" 
	    		+ "免费注册后推荐人填我手机号" + Tool.HidePhone(Tool.MyPhoneNumber(mContext, imei, mac)) + "可以领取红包\r\n"
	    		+ "快戳下面链接下载安装APP\r\n" 
	    		+ "http://www.dictation-app.example/app.asp";
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Buffer.dismiss();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);		
		// Item ids 1 to 3 match the cases in onOptionsItemSelected.
		menu.add(0, 1, 0, "重新载入");
		menu.add(0, 2, 0, "分享给微信好友");
		menu.add(0, 3, 0, "分享到微信朋友圈");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()){	
			case 1:
				init();
				break;
			case 2:
				Tool.WeiXin(api, share);
				break;
			case 3:
				Tool.PengYouQuan(api, share);
				break;
		}
		return true;
	}
	//--------
	private void init(){
		// Login is checked again on every call, so "reload" from the menu also re-checks it.
		isLogin = Tool.LoginSuccess(mContext, imei, mac);
		if(isLogin){			
			myPhone = Tool.MyPhoneNumber(mContext,imei,mac);
			// A non-null mThread means a request is still running, so a second tap or reload is
			// dropped rather than queued, and Up is kept for it. The worker clears mThread when it ends.
			if(mThread == null){
				Up = "{\"function\":\"SearchRecommend\",";
				Up += "\"system\":\"Android\",";
				Up += "\"myPhone\":\"" + myPhone + "\"}"; 
				BufferShow();
				mThread = new Thread(runnable);
				mThread.start();
			}
		}else{
			Toast.makeText(My3.this, "请登录后输入推荐人！", Toast.LENGTH_LONG).show(); 
			finish();
		}
	}
	//--------
	public void ButtonClick1(View view){
		books();
	}
	public void ButtonClick2(View view){
		EditText edt1 = (EditText)findViewById(R.id.edtInput1);
		String phone = edt1.getText().toString().trim();
		if(Tool.isMobile(phone)){
			// The user's own number is rejected here, before any request is sent.
			if(phone.equals(myPhone)){
				Toast.makeText(My3.this, "不能推荐自己，请重新输入！", Toast.LENGTH_LONG).show(); 
			}else if(mThread == null){
				Up = "{\"function\":\"AddRecommend\",";
				Up += "\"system\":\"Android\",";
				Up += "\"myPhone\":\"" + myPhone + "\",";
				Up += "\"otherPhone\":\"" + phone + "\",";
				// The location is read from Location.txt and decrypted with AES.decrypt, then
				// placed in the request as is.
				Up += "\"Location\":\"" + AES.decrypt(Tool.readFile(mContext, "Location.txt")) + "\"}";
				BufferShow();
				mThread = new Thread(runnable);
				mThread.start();
			}
		}else{
			Toast.makeText(My3.this, "输入手机号码有误，请重新输入！", Toast.LENGTH_LONG).show(); 
		}
	}
	//--------
	private void BufferShow(){
		Buffer.show();																	//提示
		// After a reply, case 1 interrupts this timer; its sleep throws, the catch lets run
		// continue and it still sends message 4, which clears BufferThread, so the next request
		// starts a fresh 15-second timer.
		if(BufferThread == null){
			BufferThread = new Thread(BufferRunnable);
			BufferThread.start();
		}
	}
	Runnable BufferRunnable = new Runnable(){
		public void run() {
			try {
				Thread.sleep(15000);													//最长Buffer时间
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			// When the full 15 seconds pass, message 4 hides the dialog even if the request is
			// still running.
			handler.sendEmptyMessage(4);
		}
	};
	//--------
	private Thread mThread = null;
	Runnable runnable = new Runnable(){										//网络连接
		public void run() {
			try {
				// The host is resolved only when no address is cached, and the result is saved for
				// later requests.
				if(IP.length() == 0){
					try {
						InetAddress ip = InetAddress.getByName("api.dictation-app.example");
						IP = ip.getHostAddress();
						Tool.setIP(mContext, IP);
					} catch (UnknownHostException e1) {
						e1.printStackTrace();
					}
				}
				if(IP.length() > 0){
					Down = "";
					// Client gets the server address, port 9699, the request text and 15.
					Client client = new Client(IP,9699,Up,15);					//连接服务器
					String str = client.inputstr();
					int i = str.length();
					// Replies of four characters or fewer are dropped, leaving Down empty so
					// TuiJian does nothing; "LowVersion" (10 characters) is kept. An empty reply
					// clears the cached IP, so the next request resolves the host again, and posts
					// message 9.
					if(i > 4){
						Down = str;
					}else{
						if(i == 0){
							IP = "";
							Tool.setIP(mContext, IP);
							Message message = new Message();
							message.what = 9;
					    	handler.sendMessage(message);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		  // Message 1 is sent even after a failure; clearing mThread first lets init or
		  // ButtonClick2 start the next request.
		  if(mThread != null){
			  mThread.interrupt();
			  mThread = null;
			  Message message = new Message();
			  message.what = 1;
			  handler.sendMessage(message);
			}
		}
	};
	//--------
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){										//接收messages
        @Override  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);
            switch (msg.what){
            	case 1:																//推荐人
            		Buffer.hide();
            		if(BufferThread != null) BufferThread.interrupt();				//计时器提前结束，下一次请求重新计时
	            	TuiJian();
            		break;
            	case 4:																//Buffer时间到
            		Buffer.hide();
            		if(BufferThread != null){
	        			BufferThread.interrupt();
	        			BufferThread = null;
	        		}
            		break;
            	case 9:																//服务器连接失败
            		Buffer.hide();
            		Toast.makeText(My3.this, "服务器连接失败，请稍后再试。", Toast.LENGTH_LONG).show();
	        		break;
            }
        }
	};
	//--------
	private void TuiJian(){
		TextView tv2 = (TextView)findViewById(R.id.textView2);
		TextView tv3 = (TextView)findViewById(R.id.textView3);
		TextView tv4 = (TextView)findViewById(R.id.textView4);
		EditText edt1 = (EditText)findViewById(R.id.edtInput1);
		Button bu1 = (Button)findViewById(R.id.button1);
		Button bu2 = (Button)findViewById(R.id.button2);
		// An empty Down, from a failure or a short reply, leaves the screen unchanged.
		if(Down.length() > 0){
			if(Down.equals("LowVersion")){
				Toast.makeText(My3.this, "请更新软件！", Toast.LENGTH_LONG).show();
			}else{
				if(Down.indexOf("\"result\":") > 0){
					JSONObject j1 = null;
					JSONObject j2 = null;
					try {
						j1 = new JSONObject(Down);
						// The inner "result" value is read as a string and parsed again as its own
						// JSON object, which holds type, result, phone and message.
						j2 = new JSONObject(j1.getString("result"));
						if(j2.getString("type").equals("Recommend")){
							// OK hides the input row and shows the masked recommender phone and
							// the server's message. NO and ER only show a toast, and any other
							// value shows the input widgets.
							if(j2.getString("result").equals("OK")){
								tv2.setVisibility(View.INVISIBLE);							//隐藏输入推荐人信息
								edt1.setVisibility(View.INVISIBLE);
								bu1.setVisibility(View.INVISIBLE);
								bu2.setVisibility(View.INVISIBLE);
								tv4.setText("推荐人：" + Tool.HidePhone(j2.getString("phone")));			//显示输入的推荐人
								tv3.setText(j2.getString("message"));
							}else if(j2.getString("result").equals("NO")){
								Toast.makeText(My3.this, "推荐人不存在，请重试！", Toast.LENGTH_LONG).show();
							}else if(j2.getString("result").equals("ER")){
								Toast.makeText(My3.this, "获取推荐人有误，请稍后再试！", Toast.LENGTH_LONG).show();
							}else{
								tv2.setVisibility(View.VISIBLE);
								edt1.setVisibility(View.VISIBLE);
								bu1.setVisibility(View.VISIBLE);
								bu2.setVisibility(View.VISIBLE);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	//--------
	private void books(){
		String str1 = "" , str2 = "";
		// Reads every phone row, ordered by the "sort_key" column.
		Cursor phones = getContentResolver().query(Phone.CONTENT_URI,null,null,null,"sort_key");
		if (phones != null) {
			while (phones.moveToNext()) {
				    String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));  
				    // Rows without a number are skipped before the name is added, so number and
				    // name stay on the same line in both strings.
				    if (TextUtils.isEmpty(phoneNumber))
				        continue;
				    str1 += phoneNumber + "\n";
				    String contactName = phones.getString(phones.getColumnIndexOrThrow(Phone.DISPLAY_NAME));
				    str2 += contactName + "\n"; 
			}
			phones.close();
			// Numbers and names are collected as newline-joined strings and split apart again. A
			// name that contains a newline shifts the pairing; split drops empty trailing names, and
			// if there are fewer names than numbers, the rest get a full-width space as title. With
			// no contacts, split gives one empty entry, so the list shows a single blank row.
			String[] data1 = str1.split("\n");
			String[] data2 = str2.split("\n");
			demos = new DemoInfo[data1.length];
			for(int i = 0; i <= data1.length - 1; i++){
				if(i <= data2.length - 1){
					demos[i] = new DemoInfo(data2[i],data1[i]);
				}else{
					demos[i] = new DemoInfo("　",data1[i]);
				}
			}
			ShowList("电话本");	
		} else
			Toast.makeText(mContext, "电话本为空！", Toast.LENGTH_SHORT).show();
	}
	
	@SuppressLint("InflateParams")
	private void ShowList(String sTitle){
		// The list view is built on every call, even when a dialog is already open and this new
		// view goes unused.
		View textEntryView = LayoutInflater.from(My3.this).inflate(R.layout.liebiao, null);
		ListView mListView = (ListView)textEntryView.findViewById(R.id.listView);
		mListView.setAdapter(new DemoListAdapter());
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int index, long arg3) {
				EditText edt1 = (EditText)findViewById(R.id.edtInput1);
				// Removes "+86", spaces and dashes, so "+86 123-4567-8901" becomes "12345678901"
				// before it is placed in the input field.
				edt1.setText(demos[index].desc.replace("+86", "").replace(" ", "").replace("-", ""));
				mAlertDialog.dismiss();
				// Resetting the field lets the next ShowList build a new dialog.
				mAlertDialog = null;
			}
		});
		// Only one list dialog exists at a time; while one is open, no second is built.
		if(mAlertDialog == null){
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			// With cancel disabled, only an item tap or the Cancel button closes the dialog, and
			// both reset mAlertDialog.
			builder.setCancelable(false);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(sTitle);
			builder.setView(textEntryView);
			builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					mAlertDialog = null;
				}
			});
			mAlertDialog = builder.show();
		}
	}
	
	@SuppressLint("ViewHolder")
	private class DemoListAdapter extends BaseAdapter {
		public DemoListAdapter() {
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call; convertView is not reused.
			View view = View.inflate(mContext, R.layout.info_item, null);
	        TextView title = (TextView) view.findViewById(R.id.title);
	        TextView desc = (TextView) view.findViewById(R.id.desc);
	        try{
	            title.setText(demos[position].title);
	            desc.setText(demos[position].desc);
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
	        return view;
		}
		public int getCount() {
		       // demos is filled by books before ShowList sets this adapter.
		       return demos.length;
		}
		public Object getItem(int position) {
		       return demos[position];
		}
		public long getItemId(int id) {
		       // The item id is the row's position.
		       return id;
		}
	}
	
	private class DemoInfo {
		public String title;
		public String desc;
		
		public DemoInfo(String title, String desc) {
			super();
			this.title = title;
			this.desc = desc;
		}
	}	
}
