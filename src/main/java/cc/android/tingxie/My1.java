/*
 * Shows the user center: a twelve-row menu whose rows either open an activity or pass a URL to
 * My2, plus a header. The header shows the masked phone when logged in and opens Login1 otherwise.
 * onCreate creates user.xml and a second private file if they are absent and fills lists. onResume
 * calls init, which rereads the login state and rebuilds the header and list, so returning from
 * Login1 refreshes the screen. Logout overwrites user.xml and reruns init, and the options menu
 * offers logout only while isLogin is true.
 */
package cc.android.tingxie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * 用户中心
 */
public class My1 extends ActionBarActivity {
	private int listLength = 0;
	private String[] demos;
	private Context mContext;
	/**
	 * Row 0 holds titles and row 1 targets. "Money", "Lesson" and "Recommend" pick an activity,
	 * and anything else is passed to My2 as a URL; listLength must match the number of filled
	 * columns.
	 */
	private String[][] lists;
	private String imei,mac;	
	private Boolean isLogin = false;
	/**
	 * Message 1 only shows the log-in prompt for rows that require a login.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Toast.makeText(mContext, "请登录后查询！",Toast.LENGTH_LONG).show();
			    break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my1);
		mContext = this;		
		imei = Tool.Imei(mContext);
		mac = Tool.MAC(mContext);				
		File file = new File(mContext.getFilesDir(), "user.xml");
		// Copied from the bundled raw resource on first run, so later reads of user.xml find a
		// file.
		if(!file.exists()){
		   String strs = Tool.readStream(getResources().openRawResource(R.raw.user));
		   Tool.writeFile(mContext, "user.xml", strs, Context.MODE_PRIVATE);
		}
		file = new File(mContext.getFilesDir(), "ChuanCheng.cc");
		if(!file.exists()){
		   Tool.writeFile(mContext, "ChuanCheng.cc","", Context.MODE_PRIVATE);
		}
		listLength  = 12;
		lists = new String[2][listLength];		
		lists[0][0] = "我的钱包";
		lists[1][0] = "Money";	
		lists[0][1] = "听写作业";
		lists[1][1] = "Lesson";	
		lists[0][2] = "优惠活动";
		lists[1][2] = "http://www.company.example/tingxie/benefit.asp";	
		lists[0][3] = "下载列表";
		// The device identifiers are appended as query parameters.
		lists[1][3] = "http://a.company.example/tingxie/downlist.php?imei=" + imei +"&mac=" + mac;
		lists[0][4] = "帮助信息";
		lists[1][4] = "http://www.company.example/tingxie/help.asp";	
		lists[0][5] = "意见反馈";
		lists[1][5] = "http://www.company.example/WeiXin.asp";		
		lists[0][6] = "更多软件";
		lists[1][6] = "http://www.company.example/APP.asp";
		lists[0][7] = "微信公众号";
		lists[1][7] = "http://www.company.example/WeiXin.asp";
		lists[0][8] = "示例教育";
		lists[1][8] = "http://www.company.example/partner.asp";
		lists[0][9] = "示例科技";
		lists[1][9] = "http://www.company.example/company.asp";
		lists[0][10] = "关于学生听写";
		lists[1][10] = "http://www.company.example/tingxie/about.asp?v=" + Tool.AppVersion(mContext);
		lists[0][11] = "我的推荐人";
		lists[1][11] = "Recommend";
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Item 1 is removed before any re-add, so preparing the menu repeatedly never stacks two
		// logout items.
		menu.removeItem(1);
		if(isLogin){
		   menu.add(0, 1, 0, "退出登录");
		}
		return true;
	}
		
	public boolean onOptionsItemSelected(MenuItem item) {	
	    super.onOptionsItemSelected(item);
		switch (item.getItemId()) {			
		    case R.id.updates:
				Tool.update(mContext, true);
				break;
		    case R.id.action_settings:
				Intent intent = new Intent(this , Setting.class);
				startActivity(intent);
				break;
		    case 1:
				Logout();
				break;
	  	}
		return true;			
	}
	@Override
	protected void onResume() {			
		// Runs on every resume, so the header and list reflect a login or logout done in another
		// screen.
		init();
		super.onResume();
	}	
	private void init(){
		// Read from the stored files; Logout affects this result by rewriting user.xml.
		isLogin = Tool.LoginSuccess(mContext,imei,mac);
		TextView tv1 = (TextView)findViewById(R.id.textView1);
		if(isLogin){
			String myPhone = Tool.MyPhoneNumber(mContext,imei,mac);
			tv1.setText(Tool.HidePhone(myPhone));	
			tv1.setOnClickListener(new View.OnClickListener() { 
				    public void onClick(View v) { 
				    	startActivity(new Intent(My1.this, My5.class));
				 } 
   
		      }); 			
		}else{
			tv1.setText("登录");
			tv1.setOnClickListener(new View.OnClickListener() { 
			    public void onClick(View v) {
			    	Intent intent = new Intent(My1.this, Login1.class);
			    	Bundle bundle = new Bundle();
				    // False keeps Login1 on its plain login labels.
				    bundle.putBoolean("register", false);  
				    intent.putExtras(bundle);	
			        startActivity(intent);	
				}
			}); 
		}		
		ListView mListView = (ListView) findViewById(R.id.listView1);
		try {
		   demos = new String[listLength];
		   // demos copies the titles from lists[0] so the adapter can show them.
		   for(int i=0;i<listLength;i++)demos[i]=lists[0][i];
		   DemoListAdapter mDemoListAdapter = new DemoListAdapter();
		   mListView.setAdapter(mDemoListAdapter);
		   mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View view,int index, long arg3) {
				   // The list position maps one-to-one to the columns of lists because the adapter
				   // serves demos in order. Example: tapping row 0 reads "Money" and opens My4 if
				   // logged in, otherwise it shows the prompt.
				   if(lists[1][index].equals("Recommend")){
					    if(isLogin){
						    Intent intent = new Intent(My1.this, My3.class);
						    startActivity(intent);
					    }else{
					    	Message message = new Message();
							message.what = 1;
							handler.sendMessage(message);
					    }   
				   }else if(lists[1][index].equals("Money")){
					    if(isLogin){
						    Intent intent = new Intent(My1.this, My4.class);
						    startActivity(intent);
					    }else{
					    	Message message = new Message();
							message.what = 1;
							handler.sendMessage(message);
					    }   
				   }else if(lists[1][index].equals("Lesson")){
						    Intent intent = new Intent(My1.this, My6.class);
						    startActivity(intent);
				   }else{					   
				       Intent intent = new Intent(My1.this, My2.class);
				       Bundle bundle = new Bundle();
				       bundle.putString("URL", lists[1][index]);
				       intent.putExtras(bundle);
				       startActivity(intent);
				   }   				   
				}
			});		
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 客户退出
	 */
	private void Logout(){
		// Cleared first so the next menu preparation drops the logout item.
		isLogin = false;
        String strs = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n";
        strs += "<user>\r\n";
        // Fixed literal username and verification values overwrite the stored account, and init
        // then rereads the login state.
        strs += "<username>username</username>\r\n";
        strs += "<verification>verification</verification>\r\n";		      
        strs += "</user>";
        Tool.writeFile(mContext, "user.xml", strs, Context.MODE_PRIVATE); 
        init();
	}

	private class DemoListAdapter extends BaseAdapter {
				
		public DemoListAdapter() {
		}

		@SuppressLint("ViewHolder")
		public View getView(int index, View convertView, ViewGroup parent) {
			// Inflates a new row on every call without reusing convertView, which is what the
			// ViewHolder lint suppression covers.
			View view = View.inflate(mContext, R.layout.info4_item, null);
			
			TextView title =(TextView) view.findViewById(R.id.title);
			try {
				title.setText(demos[index]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}

		public int getCount() {
			// The count follows demos, which each init rebuilds.
			return demos.length;
		}

		public Object getItem(int position) {
			return demos[position];
		}

		public long getItemId(int position) {
			return position;
		}
	}
}
