/*
 * Runs a dictation session over entries passed in the launching Intent. Each entry is spoken by
 * cloud speech synthesis while its text is hidden or shown, and the user moves on with buttons,
 * with an automatic play count, or by saying a "next" phrase to the recognizer. A playback loop
 * ties the parts together: the Runnable starts synthesis, and the synthesizer's completion
 * callback clears mThread and posts message 1 to handler. The handler then listens for a voice
 * command (shibie, then Yuyinshibie), replays the entry, or advances it through auNext. ID,
 * mNumber, mThread and bt2's label "停止" (which marks an active dictation) are shared across these
 * steps. The activity also sends a one-time statistics post, applies the reply to the share text
 * and lookup URLs, and checks for updates.
 */
package cc.android.tingxie;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cc.android.tingxie.wxapi.HttpUtils;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.speech.util.JsonParser;
import com.iflytek.sunflower.FlowerCollector;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class Online4 extends ActionBarActivity {
    /**
     * Serves as the log tag and as the page name given to FlowerCollector in onResume and onPause.
     */
    private static String TAG = Online4.class.getSimpleName();
    private IWXAPI api;
    private TextView tv1,tv2,tv3,tv4,tv6,tv7;
    /**
     * Number of loaded entries; it stays 0 when init cannot parse words, and ButtonClick2 and
     * ButtonClick3 return early in that case.
     */
    private int lengths=0;
    private Button bt2,bt4;
    private ImageButton ib1;
    private String words="",total="";
    /**
     * Set before the statistics post is sent, so each activity instance posts at most once.
     */
    private Boolean isTotal=false;	
    private EditText ed1;
    /**
     * Three parallel rows indexed by ID: row 0 is the first '＃' section, row 1 the second with
     * commas removed, row 2 the third or "" when that section is shorter.
     */
    private String[][] character;
    private Context mContext;
    /**
     * Down holds the trimmed server reply for handler message 3; charUrl and wordUrl are prefixes
     * for the lookup page and may be replaced by that reply.
     */
    private String Down="",charUrl="http://hanyu.baidu.com/s?from=zici&wd=",
  		   wordUrl="http://www.baidu.com/s?wd=";
    /**
     * ID is the current entry, from 0 to lengths-1; maxNumber is how many times auto mode plays
     * each entry; mNumber counts plays of the current entry and is reset to 1 whenever the entry
     * changes.
     */
    private int ID=0,maxNumber=3,mNumber=1;//每个词最多播放次数
    private Boolean autoNext=false;  //自动跳转下一个
    /**
     * Non-null while a playback has been started and not yet completed; the synthesis completion
     * callback only drives the next step when it is still set.
     */
    private Thread mThread = null;
    private Boolean remind = false; 
    private String share="";       //分享内容
    private Toast mToast;
	private SpeechRecognizer mIat;
    /**
     * Partial recognition results keyed by their "sn" value; the linked map keeps arrival order,
     * so concatenating the values rebuilds the sentence.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();	
    private Boolean mIatLast = false;
	private SpeechSynthesizer mTts;
	private String[] mCloudVoicersEntries,  mCloudVoicersValue;
	private SharedPreferences  mSharedPreferences;
	private String voicer="vixy";
	/**
	 * Index of the checked item in the voice dialog; it must stay aligned with mCloudVoicersValue
	 * so that voicer matches the checked entry.
	 */
	private int selectedNum=2;
	private int mPercentForBuffering = 0;
	private int mPercentForPlaying = 0;
	private String mEngineType = "cloud";	
	/**
	 * distinguish makes each finished playback wait for a spoken command; composePrompt asks for
	 * confirmation before synthesizing over mobile data.
	 */
	private Boolean distinguish=true,composePrompt = false;

    @SuppressLint("ShowToast") 
    protected void onCreate(Bundle savedInstanceState) {
    	 super.onCreate(savedInstanceState);
    	 ActionBar actionBar = getSupportActionBar();
    	 actionBar.hide();
    	 // The WeChat API object is registered once here and reused by both share paths.
    	 api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
	 	 api.registerApp("YOUR_WECHAT_APP_ID");
	 	 setContentView(R.layout.online4);
	 	 mContext=this;
	 
	 	 tv1 = (TextView) findViewById(R.id.textView1);
	 	 Typeface mFace = Typeface.createFromAsset(getAssets(),
                 "font/segoeui.ttf");
	 	 tv1.setTypeface(mFace);
	 	 
	 	 tv2 = (TextView) findViewById(R.id.textView2);
	 	 tv3 = (TextView) findViewById(R.id.textView3);
	 	 tv4 = (TextView) findViewById(R.id.textView4);
	 	 ed1= (EditText) findViewById(R.id.edtInput1);	
	 	 tv6 = (TextView) findViewById(R.id.textView6);
	 	 tv7 = (TextView) findViewById(R.id.textView7);	 
	 	 bt2= (Button) findViewById(R.id.button2);
	 	 bt4= (Button) findViewById(R.id.button4);
	 	 ib1= (ImageButton) findViewById(R.id.imageButton1);
	 	 
	 	 // A tap looks up the shown text only when it has at most one character, opening My2 on
	 	 // charUrl plus the URL-encoded text.
	 	 tv2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tv2.getText().toString().length()<=1) {
						Intent intent = new Intent(Online4.this, My2.class);
		            	Bundle bundle = new Bundle();
		       			bundle.putString("URL", charUrl+URLEncoder.encode(tv2.getText().toString()));
		       			intent.putExtras(bundle);
		            	startActivity(intent);
			    	}
					
				}
	        });
	 	 // Also keyed on tv2's text, with " 成语" appended and sent to the wordUrl search page.
	 	 tv3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tv2.getText().toString().length()<=1) {
						Intent intent = new Intent(Online4.this, My2.class);
		            	Bundle bundle = new Bundle();
		       			bundle.putString("URL", wordUrl+URLEncoder.encode(tv2.getText().toString()+" 成语"));
		       			intent.putExtras(bundle);
		            	startActivity(intent);
			    	}
					
				}
	        });
	 	 // tv6 and tv7 keep maxNumber between 1 and 10 and mirror the new value in ed1.
	 	 tv6.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (maxNumber>1) {
						maxNumber--;
						ed1.setText(String.valueOf(maxNumber));
			    	}
					
				}
	        });
	 	 tv7.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (maxNumber<10) {
						maxNumber++;
						ed1.setText(String.valueOf(maxNumber));
			    	}
					
				}
	        });
	 	 
	 	// A missing extras bundle throws here and is only printed, leaving words empty so init
	 	// loads nothing.
	 	try {   
        	Bundle bundle = getIntent().getExtras();     
        	words=bundle.getString("words");       
        	total=bundle.getString("total");
        	// The check uses indexOf(...)>0, so "英语" at position 0 does not switch to voice
        	// "xiaoyan" and dialog index 0.
        	if (total.indexOf("英语")>0) {
        		voicer="xiaoyan";
        		selectedNum=0;
        	}
          }  
         catch (Exception e) {     
	         e.printStackTrace();     
	     }
		 
		 // The three flags are applied only when getSet returns exactly four values; otherwise the
		 // field defaults stay.
		 Sets s = new Sets(mContext);
	 	 Boolean[] sets=s.getSet();
	 	 if (sets.length==4) {
	 		 distinguish=sets[0];
	 		 autoNext=sets[1];
	 		 composePrompt=sets[2];
	 	 }
	 	 
	 	 if (autoNext) {
	 		 ed1.setVisibility(View.VISIBLE);
	 		 tv6.setVisibility(View.VISIBLE);
	 		 tv7.setVisibility(View.VISIBLE);
	 	 }
	 	 // Must run after the extras are read, because it parses words into character and shows
	 	 // the first entry.
	 	 init();
	 	 
	 	
	 	 mToast = Toast.makeText(this,"", Toast.LENGTH_SHORT);
	 	 // Both engines start asynchronously; failures are reported through the init listeners
	 	 // below.
	 	 mIat = SpeechRecognizer.createRecognizer(this, mInitListener);	 	 
	 	 mTts = SpeechSynthesizer.createSynthesizer(this, mTtsInitListener);
	 	 mCloudVoicersEntries = getResources().getStringArray(R.array.voicer_cloud_entries);// 在线合成发音人名称列表
		 mCloudVoicersValue = getResources().getStringArray(R.array.voicer_cloud_values);
		 mSharedPreferences = getSharedPreferences("com.iflytek.setting",Context.MODE_PRIVATE);
		 checkUpdate(mContext, false);
		 
		 // The share text lists each item of total on its own line by turning "_" into line
		 // breaks; the server reply may later append a link.
		 String share="我刚刚用『学生听写APP』完成今天听写作业[强][强][强][强]\r\n听写内容为：\r\n";
		 share=share+total.replace("_", "\r\n");
		 this.share=share;
		 
		 String myPhone=Tool.MyPhoneNumber(mContext,Tool.Imei(mContext),Tool.MAC(mContext));
	     // A masked phone number is added only when the lookup yields exactly 11 characters.
	     if (myPhone.length()==11) {
	    	 this.share=this.share+"用户 "+Tool.HidePhone(myPhone)+" 分享。\r\n";   	
		 }  
	    
	     // Requires network at creation time; without it no statistics post is made for this
	     // instance.
	     if (!isTotal && Tool.getNetwork(mContext)) {
	    	 isTotal=true;
	    	 // Fields are joined with "_": decrypted Location.txt, brand, model, "Android_" plus
	    	 // app version, phone, then total.
	    	 String totals=AES.decrypt(Tool.readFile(mContext, "Location.txt"))+"_";  
	    	 totals=totals+Build.BRAND+"_"+Build.MODEL+"_"; 
	    	 totals=totals+"Android_"+Tool.AppVersion(mContext)+"_";
	    	 totals=totals+Tool.MyPhoneNumber(mContext,Tool.Imei(mContext),Tool.MAC(mContext))+"_"+total;
	    	//进行网络连接
	    	 String post="{\"act\":\"total\",\"total\":"+JSONObject.quote(totals)+"}";
	    	 doPost(Tool.urlPath, AES.encrypt(post));
	     }		 
	}
    
    /**
	 * 连接网络 返回结果
	 * 
	 * */
    private void doPost(final String post_url, final String posts) {
		// The reply is handled in the callback and passed to the main thread through message 3;
		// exceptions thrown while starting the request are only printed.
		try {
			HttpUtils.doPostAsyn(post_url, posts,
					new HttpUtils.CallBack() {
						@Override
						public void onRequestComplete(byte[] buf) {
							if (buf != null) {
								if (buf.length>0) {
									String content = new String(buf);
									if (content.length() > 5) {
										// Everything before the first "{" is dropped. Replies of 5
										// characters or fewer are ignored entirely.
										int i=content.indexOf("{");
										if(i>-1){
											Down=content.substring(i);
											if (Tool.D) Log.d("Online4",Down);
											handler.sendEmptyMessage(3);
										}
										else{
											Toast.makeText(mContext, "请点击菜单键重新加载", Toast.LENGTH_LONG).show();
										}
							        } 
								}
							}
						}
					});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
    
    
    /**
     * Builds the spoken prompt for entry ID. If row 1 is longer than one character, it speaks row
     * 1, "，", row 2. Otherwise it speaks row 0 followed by row 2 with each comma replaced by "的"
     * plus row 1 and "，". Example: rows "ab", "b", "x,y" give "ab，x的b，y". Index errors are caught
     * and printed, so nothing is spoken.
     */
    Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
       	 try {           		 
       		 if (character[1][ID].length()>1) {
						Yuyinhecheng(character[1][ID]+"，"+character[2][ID]);
				}
				else {
						Yuyinhecheng(character[0][ID]+"，"+character[2][ID].replace(",", "的"+character[1][ID]+"，"));
				}
       		 
       	 }
       	 catch (Exception e) {
				e.printStackTrace();
		 }
        }    
    };
    
    /**
     * Runs on the thread that created the activity. It handles the server reply (3) and the end of
     * one playback (1).
     */
    private Handler handler = new Handler()
	{
		@Override 
		public void handleMessage(Message msg)
		{ 
			super.handleMessage(msg);
			int msgId=msg.what;
			switch (msgId) {
				// Down holds the server reply from the first "{" onward. "result" is itself a JSON
				// string that is parsed a second time. Only a Total/OK reply appends the share
				// link and replaces the lookup URLs for characters and words.
				case 3:
					if (Down.length()>0) {
						if (Down.equals("LowVersion")) {
							Toast.makeText(mContext, "请更新软件！",
						               Toast.LENGTH_LONG).show();
							return;
						}
						if (Down.indexOf("\"result\":")>0) {
							try {
								JSONObject jsonObject;
								jsonObject = new JSONObject(Down);
								JSONObject jsonObjectR = new JSONObject(jsonObject.getString("result"));	
								if (jsonObjectR.getString("type").equals("Total") && jsonObjectR.getString("result").equals("OK")) {
									share=share+jsonObjectR.getString("Url");
									charUrl=jsonObjectR.getString("charUrl");
									wordUrl=jsonObjectR.getString("wordUrl");
								}							
							} catch (JSONException e) {
								// A malformed reply is only printed; share, charUrl and wordUrl
								// keep their previous values.
								e.printStackTrace();
							}
						}
					}
					break;
				// Sent by the synthesis completion callback. After a 500 ms pause it continues
				// only while dictation is running and auNext did not already move on or finish. It
				// then either listens for a voice command or replays the same entry.
				case 1:	
					try {
						Thread.sleep(500);
				    } catch (Exception e) {
				    	e.printStackTrace();
				    }
					if (bt2.getText().equals("停止") && !auNext()) {
						if (distinguish) {
							shibie();
						}
						else {
							// Starting a new thread only when mThread is null prevents two
							// overlapping playbacks.
							if(mThread==null){
								mThread= new Thread(runnable);
						    	mThread.start();
							}
						}
					}				
					break;
				default:
					break;
			}
		}
	};
    
   
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        // The recognizer is cancelled and the synthesizer stopped before each is destroyed, so no
        // callback is pending on a destroyed engine.
        mIat.cancel();
        mIat.destroy();
        mTts.stopSpeaking();
        mTts.destroy();
    }
    
    protected void onResume() {
        FlowerCollector.onResume(this);
        FlowerCollector.onPageStart(TAG);
        super.onResume();
    }
    
    protected void onPause() {
        FlowerCollector.onPageEnd(TAG);
        FlowerCollector.onPause(this);
        super.onPause();
    }
 
    /**
     * The item ids, FIRST to FIRST+3, are matched in onOptionsItemSelected.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(Menu.NONE, Menu.FIRST, 0, "选择发音人");
		menu.add(Menu.NONE, Menu.FIRST + 1, 0, "自动跳下一个");
		menu.add(Menu.NONE, Menu.FIRST + 2, 0, "分享给微信好友");
		menu.add(Menu.NONE, Menu.FIRST + 3, 0, "分享到微信朋友圈");
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case Menu.FIRST:
			//选择在线合成发音人
			new AlertDialog.Builder(this)
			.setTitle("在线合成发音人选项")
			.setSingleChoiceItems(mCloudVoicersEntries,selectedNum,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The new voice takes effect at the next synthesis, because setParam
							// reads voicer on each call.
							voicer = mCloudVoicersValue[which];
							selectedNum=which;
							dialog.dismiss();
						}
					}).show();
			break;
		case Menu.FIRST + 1:
			// Only enables auto mode; no menu item turns it off again.
			autoNext=true;
			ed1.setVisibility(View.VISIBLE);
	 		tv6.setVisibility(View.VISIBLE);
	 		tv7.setVisibility(View.VISIBLE);
	 		break;
		case Menu.FIRST + 2:
			Tool.WeiXin(api, share);
			break;
		case Menu.FIRST + 3:
			Tool.PengYouQuan(api, share);
			break;
		default:
			break;
		}
		return true;
	}
    
    /**
     * Expects words as three sections split by '＃', each split by ';'. The first two sections must
     * have equal counts, and the third may be shorter. Example: "a;b＃x,y;z＃p" gives lengths 2, row
     * 1 = "xy","z" and row 2 = "p","".
     */
    private void init(){
    	 if (words.length()>0) {
    		 String[] temp=words.split("＃");
    		 if (temp.length==3) {
    			 String[] temp1=temp[0].split(";");
    			 String[] temp2=temp[1].split(";");
    			 String[] temp3=temp[2].split(";");
    			 if (temp1.length==temp2.length) {
    				 lengths= temp1.length;
					 character= new String[3][temp1.length];
					 for (int i=0;i<temp1.length;i++) {
						   character[0][i]=temp1[i];
						   character[1][i]=temp2[i].replace(",", "");
						   if (i<temp3.length) {							   
							   character[2][i]=temp3[i];
						   }
						   else {
							   character[2][i]="";
						   }
					 }
					 
					 // ID is 0 here, so the first entry is shown. If the sections do not match,
					 // character stays null and lengths 0, so start and next do nothing.
					 tv1.setText(character[0][ID]);
					 tv2.setText(character[1][ID]);
					 tv3.setText(character[2][ID]);
					 tv4.setText(String.valueOf(lengths)+"-"+String.valueOf(ID+1));
					
				 }
    		 }		 
    	 }
    }
    
    /**
     * Moves back one entry; on the first entry it only shows a tip. PlayStart restarts playback
     * only while dictation is running.
     */
    public void ButtonClick1(View view){
    	 if(ID==0){
    		 showTip("已经是第一个啦！");
    	 }
    	 else{
    		 mNumber=1;
    		 ID--;
    		 myNext();
    		 PlayStart();
    	 }
    }
    /**
     * Toggles dictation. Stopping reveals the current entry and cancels playback. Starting needs
     * network, blanks the text with full-width spaces and starts playback.
     */
    public void ButtonClick2(View view){
    	 if (lengths==0) return;
    	 if(bt2.getText().equals("停止")){
    		 bt2.setText("开始");
    		 bt4.setText("隐藏");	
    		 bt4.setVisibility(View.INVISIBLE);
    		 tv1.setText(character[0][ID]);
    		 tv2.setText(character[1][ID]);
    		 tv3.setText(character[2][ID]);
    		 tv4.setText(String.valueOf(lengths)+"-"+String.valueOf(ID+1));
    		 if(mThread!=null){
			 	mThread.interrupt();
			 	mThread=null;
			 	mTts.stopSpeaking();
			 }
    	 }
    	 else{
    		 if (!Tool.getNetwork(mContext)) {
    			 showTip("无网络连接！");
    		 }
    		 else {
    			 mNumber=1;
    			 // With composePrompt set on mobile data, the dialog is shown and the block below
    			 // is skipped, so nothing starts. After the user confirms, composePrompt is false
    			 // and the next tap starts.
    			 if (composePrompt && !Tool.getWiFi(mContext) && Tool.getNetwork(mContext)) {
    				 HechengTishi(); 
    			 }
    	    	 if (!composePrompt || Tool.getWiFi(mContext)) {
    	    		 bt2.setText("停止");
        			 bt4.setVisibility(View.VISIBLE);
        			 bt4.setText("显示");
        			 tv1.setText("　");
        			 tv2.setText("　");
        			 tv3.setText("　");
        			 tv4.setText(String.valueOf(lengths)+"-"+String.valueOf(ID+1));
        			 if(mThread==null){
        				 mThread= new Thread(runnable);
        		    	 mThread.start();
        			 }
    	    	 }    	
    		 }   		 	 
    	 }
    }
    /**
     * Moves forward one entry, or finishes on the last one.
     */
    public void ButtonClick3(View view){
    	 // ID==lengths-1 means this is the last entry. An empty list (lengths 0) does nothing.
    	 if (lengths==0) return;
    	 if(ID==lengths-1){
    		 LastID();
    	 }
    	 else{
    		 mNumber=1;
     		 ID++;
     		 myNext();
     		 PlayStart();
    	 }
    }
    /**
     * The label "显示" means the entry is currently hidden, so a tap reveals it; otherwise it blanks
     * the text again.
     */
    public void ButtonClick4(View view){
    	 if(bt4.getText().equals("显示")){
    		 bt4.setText("隐藏");		 
    		 tv1.setText(character[0][ID]);
    		 tv2.setText(character[1][ID]);
    		 tv3.setText(character[2][ID]);
    		 tv4.setText(String.valueOf(lengths)+"-"+String.valueOf(ID+1));
    	 }
    	 else{
    		 bt4.setText("显示");	
    		 tv1.setText("　");
			 tv2.setText("　");
			 tv3.setText("　");
			 tv4.setText(String.valueOf(lengths)+"-"+String.valueOf(ID+1));
    	 }
    }
    
    @SuppressLint("InflateParams") 
    public void ImageClick1(View view){
    	LayoutInflater factory = LayoutInflater.from(this);  
      	final View imageEntryView = factory.inflate(R.layout.share, null ); 
      	ImageButton image2=(ImageButton) imageEntryView.findViewById(R.id.imageButton2);
      	ImageButton image3=(ImageButton) imageEntryView.findViewById(R.id.imageButton3);
      	final AlertDialog dialog=new AlertDialog.Builder(mContext).
          setTitle("微信分享").setView(imageEntryView).show();
      	image2.setOnClickListener(new View.OnClickListener() {	
  			@Override
  			public void onClick(View v) {
  				dialog.dismiss();
  				Tool.WeiXin(api, share);
  			}
      	});
      	
      	image3.setOnClickListener(new View.OnClickListener() {	
  			@Override
  			public void onClick(View v) {
  				dialog.dismiss();
  				Tool.PengYouQuan(api, share);
  			}
      	});
    }
   
    /**
     * Ends the session on the last entry: it resets the buttons, reveals the entry and shows the
     * share button. The R.raw.down sound plays only the first time, guarded by remind.
     */
    private void LastID(){
    	 Toast.makeText(mContext, "　　　　　　听写完成！\n戳右上角告诉家长或分享到朋友圈！",
	       		   Toast.LENGTH_LONG).show();
    	 bt2.setText("开始");
		 bt4.setText("隐藏");	
		 bt4.setVisibility(View.INVISIBLE);
		 ib1.setVisibility(View.VISIBLE);
		 tv1.setText(character[0][ID]);
		 tv2.setText(character[1][ID]);
		 tv3.setText(character[2][ID]);
		 tv4.setText(String.valueOf(lengths)+"-"+String.valueOf(ID+1));
		 if (!remind) {
				remind=true;
				Tool.Welcome(mContext, R.raw.down);
			}
    }
    
    /**
     * Refreshes the entry text only when it is visible (bt4 reads "隐藏"), so a hidden entry stays
     * blank; the counter "total-position" is always updated.
     */
    private void myNext(){
    	if(bt4.getText().equals("隐藏")){
    		 tv1.setText(character[0][ID]);
    		 tv2.setText(character[1][ID]);
    		 tv3.setText(character[2][ID]);
    	}
    	tv4.setText(String.valueOf(lengths)+"-"+String.valueOf(ID+1));
    }
    
    /**
     * Counts plays in auto mode and returns true once it has moved on or finished. Example with
     * maxNumber 3: the first two completions raise mNumber to 2 and 3 and return false, so the
     * entry replays. The third completion sees 3>=3, advances and returns true. Without auto mode
     * it always returns false.
     */
    private Boolean auNext(){
    	Boolean b=false;
    	if(autoNext){
    		if (mNumber>=maxNumber) {
				if(ID==lengths-1){
		    		 LastID();
		    	}
		    	else{
		    		ID++;
		    		mNumber=1;
		    		myNext();
		    		if(mThread==null){
				    	 mThread= new Thread(runnable);
				    	 mThread.start();
				     }
		    	}
				b=true;
			}
    		else {
    			mNumber++;
    		}
    	}
    	return b;
    }
    
    /**
     * Cancels any synthesis and recognition in progress, then restarts the current entry if
     * dictation is running. Because mThread is cleared first, the restart check only depends on
     * bt2's label.
     */
    private void PlayStart(){
    	if(mThread!=null){
		 	mThread.interrupt();
		 	mThread=null;
		 	mTts.stopSpeaking();
		}
    	try {
    		mIat.stopListening();
        } catch (Exception e) {
            e.printStackTrace();
        }
    	if(bt2.getText().equals("停止") && mThread==null){
		 	 mThread= new Thread(runnable);
	    	 mThread.start();
    	 }
    }
    
    /**
     * Called before every synthesis, so changes to preferences or to voicer apply to the next
     * prompt. Both engines are cleared with PARAMS null first, so no value from an earlier call
     * remains.
     */
    public void setParam() {
        // 清空参数
        mIat.setParameter(SpeechConstant.PARAMS, null);
  	    // 设置识别引擎
        mIat.setParameter(SpeechConstant.ENGINE_TYPE, mEngineType);
  	   // 设置返回结果格式
        mIat.setParameter(SpeechConstant.RESULT_TYPE, "json");
  	   
	    // "en_us" selects English recognition; any other value is used as the accent under zh_cn,
	    // with "mandarin" as the default.
	    String lag =  mSharedPreferences.getString("iat_language_preference","mandarin");
	    if(lag.equals("en_us")){
		   // 设置语言
		   mIat.setParameter(SpeechConstant.LANGUAGE, "en_us");
	   }else{
		   // 设置语言
		   mIat.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
		   // 设置语言区域
		   mIat.setParameter(SpeechConstant.ACCENT, lag);
	    }
        mIat.setParameter(SpeechConstant.VAD_BOS, mSharedPreferences.getString("iat_vadbos_preference", "3500"));
  	   // 设置语音后端点 
        mIat.setParameter(SpeechConstant.VAD_EOS, mSharedPreferences.getString("iat_vadeos_preference", "1000"));
  	   // 设置标点符号,默认：1
        mIat.setParameter(SpeechConstant.ASR_PTT, mSharedPreferences.getString("iat_punc_preference", "1"));
        // 设置音频保存路径
        mIat.setParameter(SpeechConstant.AUDIO_FORMAT,"wav");
        mIat.setParameter(SpeechConstant.ASR_AUDIO_PATH,  Environment.getExternalStorageDirectory()+"/tingxie/msc/iat.wav");
  		//2.合成参数设置
        mTts.setParameter(SpeechConstant.PARAMS, null);
        mTts.setParameter(SpeechConstant.ENGINE_TYPE, mEngineType);
        mTts.setParameter(SpeechConstant.VOICE_NAME, voicer);
        mTts.setParameter(SpeechConstant.SPEED, mSharedPreferences.getString("speed_preference", "20"));//设置合成语速
        mTts.setParameter(SpeechConstant.PITCH, mSharedPreferences.getString("pitch_preference", "50"));
        mTts.setParameter(SpeechConstant.VOLUME, mSharedPreferences.getString("volume_preference", "90"));
        // 设置播放器音频流类型
        mTts.setParameter(SpeechConstant.STREAM_TYPE,mSharedPreferences.getString("stream_preference", "3"));
        mTts.setParameter(SpeechConstant.KEY_REQUEST_FOCUS, "true");

  		// 设置播放器音频保存路径
        mTts.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");
        mTts.setParameter(SpeechConstant.TTS_AUDIO_PATH, Environment.getExternalStorageDirectory()+"/tingxie/msc/tts.wav");
    }
        
	/**
	 * Adds one partial result and rebuilds the full text from every stored part. The command is
	 * acted on only once mIatLast is set by the final result. A result whose JSON fails to parse
	 * is stored under a null key.
	 */
	private void printResult(RecognizerResult results) {
       String text = JsonParser.parseIatResult(results.getResultString());     
       String sn = null;
       try {
          JSONObject resultJson = new JSONObject(results.getResultString());
          sn = resultJson.optString("sn");
       }
       catch (JSONException e) {
         e.printStackTrace();
       }
       mIatResults.put(sn, text);
       StringBuffer resultBuffer = new StringBuffer();
       for (String key : mIatResults.keySet()) {
          resultBuffer.append(mIatResults.get(key));
       }
       String strs=resultBuffer.toString();
       if (mIatLast) {
    	   showTip(strs); 
		   Yuyinshibie(strs);
       }
    }
    /**
     * Posts to the UI thread and reuses one Toast, so each new tip replaces the text of the
     * previous one.
     */
    private void showTip(final String str) {
    	runOnUiThread(new Runnable(){    
           @Override    
           public void run() {    
		        mToast.setText(str);
		   		mToast.show();
           }    
        });
	}
    
    //初始化监听。
    private InitListener mInitListener = new InitListener() {
       public void onInit(int code) {
          Log.d(TAG, "SpeechRecognizer init() code = " + code);
          if (code != ErrorCode.SUCCESS) {
        	 showTip("初始化失败，错误码："+code);
        	 // If the recognizer fails to initialise, PlayStart restarts the current entry while a
        	 // dictation is running.
        	 PlayStart();
          }	
       }
    };
    
    //听写监听器。
    private RecognizerListener mRecognizerListener = new RecognizerListener() {
        @Override
        public void onBeginOfSpeech() {
        	showTip("开始说话");
            mIatLast=false;
        }
        
        // Any recognition error replays the current entry instead of stopping dictation.
        @Override
        public void onError(SpeechError error) {
        	PlayStart();
        }
        
        @Override
        public void onEndOfSpeech() {
        	showTip("结束说话");
        }
        
        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            Log.d(TAG, results.getResultString());
            // The flag must be set before printResult, because printResult reads it to decide
            // whether to act on the text.
            if (isLast) {
            	mIatLast=true;
            }
            printResult(results);
        }
        
        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        }
    	@Override
    	 public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
    	}
    };
    
  //合成监听器
  	private SynthesizerListener mTtsListener = new SynthesizerListener() {
  		@Override
  		public void onSpeakBegin() {
  		    showTip("开始播放");
  		}
  		@Override
  		public void onSpeakPaused() {
  			showTip("暂停播放");
  		}
  		@Override
  		public void onSpeakResumed() {
  			showTip("继续播放");
  		}
  		@Override
  		public void onBufferProgress(int percent, int beginPos, int endPos,String info) {
  			mPercentForBuffering = percent;
  		 }
  		@Override
  		public void onSpeakProgress(int percent, int beginPos, int endPos) {
  			mPercentForPlaying = percent;
  		}
  		@Override
  		public void onCompleted(SpeechError error) {
  			if (error == null) {
  				showTip("播放完成");
  			} else if (error != null) {
  				showTip(error.getPlainDescription(true));
  			}
  			
  			if(mThread!=null){
  			 	mThread.interrupt();
  			 	mThread=null;
  			 	Message message2 = new Message();
				message2.what = 1;
				handler.sendMessage(message2);
  			 }
  		}
  		@Override
  		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
  			
  		}
  	};
    
  //合成语音监听器。
  	private InitListener mTtsInitListener = new InitListener() {
  		@Override
  		public void onInit(int code) {
  			Log.d(TAG, "InitListener init() code = " + code);
  			if (code != ErrorCode.SUCCESS) {
        		showTip("初始化失败,错误码："+code);
        	} 
  		}
  	};
  	
  	@SuppressLint("DefaultLocale")
  	private void Yuyinshibie(String jieguo) {
  		try {
        	if(jieguo.indexOf("下一个")>-1 || jieguo.toLowerCase().indexOf("next")>-1){
        		if(ID<lengths-1){
        			 ID++;
        			 myNext();
        			 PlayStart();
        		}
        		else{
        			LastID();
        			if(mThread!=null){
        			 	mThread.interrupt();
        			 	mThread=null;
        			}
        		}
        	}
        	else{
        		PlayStart();
        	}
  		}
  		catch (Exception e) {
  			e.printStackTrace();
        }
  	}
  	
  	/**
  	 * Applies the parameters, then starts synthesis with mTtsListener, whose completion callback
  	 * continues the loop. Without network it only shows a tip, so no completion arrives and the
  	 * loop stops.
  	 */
  	private void Yuyinhecheng(String neirong){
  		setParam();	
    	if (Tool.getNetwork(mContext)) {
    		FlowerCollector.onEvent(Online4.this, "tts_play");
    		int code = mTts.startSpeaking(neirong, mTtsListener);
    		 if (code != ErrorCode.SUCCESS) {
    			 showTip("合成语音错误:"+code);
    		 }	
        }
        else {
          	showTip("无网络连接！");
        }
    }
  	
  	/**
  	 * Plays the R.raw.di tone and starts listening only after the tone completes. Without network
  	 * it replays the current entry instead of listening.
  	 */
  	public void shibie(){
  		if (Tool.getNetwork(mContext)) {
  			MediaPlayer mediaPlayer= MediaPlayer.create(mContext, R.raw.di);
  			try {
  				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {           
  					@Override           
  					public void onCompletion(final MediaPlayer mp) {
  						mp.release();
  						// 每次识别前清空上一次的结果
  						mIatResults.clear();
  						mIat.startListening(mRecognizerListener);
  					}
  				});
  				mediaPlayer.start();
  			} catch (IllegalArgumentException e) {
  				e.printStackTrace();
  			} catch (SecurityException e) {
  				e.printStackTrace();
  			} catch (IllegalStateException e) {
  				e.printStackTrace();
  			}
  		}
  		else {
  			PlayStart();
  		}  		
  	}
  	
  	/**
  	 * Confirming clears composePrompt for this activity instance only; cancelling leaves it set,
  	 * so the next start tap asks again.
  	 */
  	private void HechengTishi(){
  		new AlertDialog.Builder(this).setTitle("语音合成").setMessage("合成语音会消耗移动数据流量：")
  	 	 .setPositiveButton("确定", new DialogInterface.OnClickListener() {	 
	         	@Override
	         	public void onClick(DialogInterface dialog, int i) {
	         		composePrompt=false;
	         	}
	     })
	     .setNegativeButton("取消",null)
	     .show();
  	}
  	
  //每3天检查一次更新
 	private void checkUpdate(Context context,Boolean toast){
		//判断是否更新
		if (Tool.getWiFi(context)) {
			// update.txt is decrypted and split into lines; with exactly two lines, the second is
			// the time of the last check. The threshold is 3*60*60*24 = 259200 in diffTime's
			// units. Any other line count triggers a check straight away. Nothing happens without
			// WiFi.
			String[] temp=AES.decrypt(Tool.readFile(context, "update.txt")).split("\n");
			if (temp.length==2) {
				if (Tool.diffTime(Tool.NowString(),temp[1])>3*60*60*24) {
					Tool.update(context, toast);
				}
			}
			else {
				//进行版本更新检查
				Tool.update(context, toast);
			}
		}	
	}
}
