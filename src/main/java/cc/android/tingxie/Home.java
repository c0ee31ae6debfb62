/*
 * Builds the home tab as a fragment. It shows a looping two-image banner above a list that
 * combines a fixed word-search entry with entries read from three encrypted private files:
 * Dictation.txt, down.txt and lesson.txt. init() rebuilds the shared demos list and reattaches the
 * adapter and listeners; it runs when the view is created, on every resume, and after each delete.
 * A tap opens a screen chosen by the item's kind label, or a search dialog whose encrypted request
 * goes out through HttpUtils; the reply passes through Down to the handler, which opens Online3. A
 * long press on a stored item rewrites its file, and a short-lived worker thread then posts
 * message 1 so the list is rebuilt.
 */
package cc.android.tingxie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cc.android.tingxie.wxapi.HttpUtils;

import com.autoscrollview.adapter.ImagePagerAdapter;
import com.autoscrollview.utils.ListUtils;
import com.autoscrollview.widget.AutoScrollViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewHolder")
public class Home extends Fragment {
	private Context mContext;
	/**
	 * Root folder for offline data on external storage; it stays empty when no storage is mounted,
	 * so later paths become bare folder names.
	 */
	private String mSavePath = "";
	private View view;
	private String imei,mac;
	/**
	 * Positions in this list match list-view positions, which is why every click handler reads
	 * demos.get(index).
	 */
	private ArrayList<DemoInfo> demos=new ArrayList<DemoInfo>();//定义一个列表，中间放入DemoInfo类的实例来记录每个列表项
	private AutoScrollViewPager viewPager;
	private List<Integer> imageIdList;
	/**
	 * Pending delete-refresh worker; while it is non-null, further deletes within its 500 ms wait
	 * start no second thread.
	 */
	private Thread mThread=null;
	/**
	 * Server reply from its first '[' onward, written in the HTTP callback and read by the handler
	 * in case 2.
	 */
	private String Down="";
	public CustomDialog Buffer=null;
	private Thread BufferThread=null;
	/**
	 * Label such as "查询组词_春_" built from the searched character and forwarded to Online3 along
	 * with the results.
	 */
	private String total="";
	
	/**
	 * Waits 500 ms, then clears mThread and posts message 1 so the list is rebuilt on the
	 * handler's thread; clearing it lets the next delete start a new worker.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mThread != null) {
				mThread.interrupt();
				mThread = null;
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int msgId = msg.what;
			switch (msgId) {
			case 1: // 刷新数据
				init();
				Toast.makeText(mContext, "删除成功！", Toast.LENGTH_SHORT).show();
				break;
			case 2: // 收到服务器返回的组词查询结果
				Buffer.hide();
				if (BufferThread!=null) BufferThread.interrupt(); // 计时器提前结束，下一次查询重新计时
				if(Down.equals("LowVersion")){
					Toast.makeText(mContext, "请更新软件！",Toast.LENGTH_LONG).show();
				}else{
					try {
						 // The reply must be an array of rows with at least three strings each;
						 // each column is joined with ';' and the three columns with '＃', so
						 // [["a","b","c"],["d","e","f"]] becomes "a;d;＃b;e;＃c;f;＃".
						 JSONArray jsonArray = new JSONArray(Down);
						 if(jsonArray.length()>0){
							 String temp1="",temp2="",temp3="";
							 for (int i = 0; i < jsonArray.length(); i++) {
								 JSONArray json=jsonArray.getJSONArray(i);
								 temp1=temp1+json.getString(0)+";";
								 temp2=temp2+json.getString(1)+";";
								 temp3=temp3+json.getString(2)+";";
							  }
							 temp1=temp1+"＃"+temp2+"＃"+temp3+"＃";
							 if(Tool.D)Log.d("Home", temp1);
							 if(temp1.length()>3){
								 Intent intent =new Intent(mContext, Online3.class);
								 Bundle bundle=new Bundle();
								 bundle.putString("words", temp1);
								 bundle.putString("total", total);
								 intent.putExtras(bundle);
								 startActivity(intent);
							 }
						 }else{
							 Toast.makeText(mContext, "没有查询到组词！", Toast.LENGTH_SHORT).show();
						 }
						} catch (Exception e) {
							e.printStackTrace();
						}
				}
				break;
			// Fired by BufferRunnable after 15 seconds, or at once when a reply interrupts its wait.
			// Clearing BufferThread lets the next BufferShow start a new timer.
			case 5: //服务器没响应
				Buffer.hide();
				if (BufferThread!=null){
					BufferThread.interrupt();
					BufferThread=null;
				}
				break;
			case 9: //服务器连接失败
				Buffer.hide();
				Toast.makeText(mContext, "服务器连接失败，请稍后再试。",Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        mContext=getContext();
        view = inflater.inflate(R.layout.activity_main,container,false);
    	imei = Tool.Imei(mContext);
		mac = Tool.MAC(mContext);
        Buffer=new CustomDialog(mContext,R.style.dialog);//实例化自定义的对话框
		// mkdir creates only the last level, here the tingxie folder directly under the storage
		// root.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mSavePath = Environment.getExternalStorageDirectory()+"/tingxie/";
			File folder=new File(mSavePath);
			if (!folder.exists()) folder.mkdir();
		} else {
			Toast.makeText(mContext, "未检测到SD卡！", Toast.LENGTH_SHORT).show();
		}
        viewPager=(AutoScrollViewPager) view.findViewById(R.id.view_pager);
        imageIdList=new ArrayList<Integer>();
        imageIdList.add(R.drawable.tingxie);
        imageIdList.add(R.drawable.guofeng);
        ImagePagerAdapter adapter=new ImagePagerAdapter(mContext, imageIdList).setInfiniteLoop(true);
        viewPager.setAdapter(adapter);
        viewPager.setInterval(5000L);
        viewPager.startAutoScroll();
        // Starts in the middle of the looping adapter at a multiple of the image count: 1073741823
        // - 1073741823 % 2 = 1073741822, which shows the first image and leaves room to scroll
        // both ways.
        viewPager.setCurrentItem(Integer.MAX_VALUE/2-Integer.MAX_VALUE/2%ListUtils.getSize(imageIdList));
        Tool.Welcome(mContext,R.raw.tingxie);
        init(); // 装入listView  
        return view;
	}
	
	public void onPause() {
		super.onPause();
		viewPager.stopAutoScroll();
	}

	/**
	 * Rebuilding on resume picks up downloads, favourites or homework that other screens wrote to
	 * the files.
	 */
	public void onResume() {
		super.onResume();
		viewPager.startAutoScroll();
		init();
	}
	
	/**
	 * Dismisses the wait dialog so it does not outlive the fragment.
	 */
	public void onDestroy() {
		super.onDestroy();
		Buffer.dismiss();
	}
	
	/**控件初始化*/
	private void init(){
		// init runs many times, so without this clear every resume would duplicate all entries.
		if(demos.size()>0)demos.clear();
		// The search entry is always position 0; its label matches none of the three kinds, so
		// taps on it fall through to the search dialog.
		demos.add(new DemoInfo("查询组词", "查询拼音、组词及成语", "查询组词","","",""));//DemoInfo类在下面，这里是往列表中添加项
		// Dictation.txt decrypts to a JSON array of objects with title, desc and integer ID; a
		// parse failure only logs and keeps the entries already added.
		String strs = AES.decrypt(Tool.readFile(mContext, "Dictation.txt"));
		try {
			JSONArray mArray = new JSONArray(strs);
			for (int i = 0; i < mArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) mArray.get(i);
				demos.add(new DemoInfo(jsonObject.getString("title"), jsonObject.getString("desc"), "听写作业",String.valueOf(jsonObject.getInt("ID")),"","xiaoxue"));
			}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		// Each down.txt line needs five ';' fields: field 1 is the folder name, field 2 the icon
		// file, and field 3 hashed after imei and mac must equal field 4, or the line is skipped.
		strs=AES.decrypt(Tool.readFile(mContext, "down.txt")); //read file
		String[] temp1=strs.split("\n"), temp2;
		for (int i=0;i<temp1.length;i++){
			temp2=temp1[i].split(";");
			if(temp2.length==5){
				if(Tool.MD5(imei+mac+temp2[3].trim()).equals(temp2[4].trim())){
					String folderName=temp2[1].trim();
					// An entry appears only if its folder exists under mSavePath.
					if(new File(mSavePath+folderName+"/").exists()){
						if(new File(mSavePath+folderName+"/","KeCheng.txt").exists()){
							// KeCheng.txt must hold exactly two lines, title then description; any
							// other shape shows a placeholder asking for a new download.
							String[] temp3=Tool.readSDFile(mSavePath+folderName+"/KeCheng.txt").split("\n");
							if(temp3.length==2){
								demos.add(new DemoInfo(temp3[0],temp3[1],"离线听写","0",folderName,temp2[2].trim()));
							}else{
								demos.add(new DemoInfo("离线数据", "请重新下载", "离线听写","0",folderName,temp2[2].trim()));
							}
						}else{
							demos.add(new DemoInfo("离线数据", "请重新下载", "离线听写","0",folderName,temp2[2].trim()));
						}
					}
				}
			}
		}
		// lesson.txt holds '%'-separated records of four ';' fields: field 0 is the ID, and fields
		// 2 and 3 are title and description; field 1 is not read here.
		strs = AES.decrypt(Tool.readFile(mContext, "lesson.txt")); //read file
		ListView mListView=(ListView)view.findViewById(R.id.listView1);
		if(strs.length()>0){
			temp1=strs.split("%");
			for (int i=0;i<temp1.length;i++){
				temp2=temp1[i].split(";");
				if(temp2.length==4){
					demos.add(new DemoInfo(temp2[2], temp2[3], "在线听写",temp2[0],"",""));
				}
			}
		}
		if(demos.size()>0){
			 try{
				 // A fresh adapter and new listeners are attached on every rebuild, replacing the
				 // previous ones.
				 mListView.setAdapter(new DemoListAdapter());
				 mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {   
			     @Override   
			     public void onItemClick(AdapterView<?> arg0, View v, int index, long arg3) {   
			    	  // Routes on the kind label: offline items pass their folder as grade to
			    	  // Offline2, online lessons pass the ID parsed as an int to Online2, and
			    	  // homework passes the ID string to Dictation.
			    	  if(demos.get(index).offline.equals("离线听写")){
			    	 	Intent intent=new Intent(getActivity(),Offline2.class);
			      		Bundle bundle=new Bundle();
			      		bundle.putString("grade", demos.get(index).grade);
			      		intent.putExtras(bundle);
			      		startActivity(intent);
			    	  }else if(demos.get(index).offline.equals("在线听写")){
			    		Intent intent=new Intent(getActivity(),Online2.class);
			      		Bundle bundle=new Bundle();
			      		bundle.putInt("ID", Integer.parseInt(demos.get(index).ID));
			      		bundle.putString("total","在线听写_"+demos.get(index).title+"_"+demos.get(index).desc+"_");
			      		intent.putExtras(bundle);
			      		startActivity(intent);
			    	  }else if(demos.get(index).offline.equals("听写作业")){
			    		Intent intent=new Intent(getActivity(),Dictation.class);
				      	Bundle bundle=new Bundle();
				      	bundle.putString("ID", demos.get(index).ID);
				        bundle.putString("total",demos.get(index).title+demos.get(index).desc);
				      	intent.putExtras(bundle);
				      	startActivity(intent);  	  
			    	  }else{    
			    		final EditText et=new EditText(mContext);
			    		new AlertDialog.Builder(mContext).setTitle("查询组词").setIcon(R.drawable.search).setView(et).
			    		setPositiveButton("确定",new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the first character is searched: input "春天" sends
								// {"act":"searchchar","char":"春"} encrypted with AES.encrypt and
								// sets total to "查询组词_春_".
								String input=et.getText().toString();
			    				if (input.equals("")){
			    					Toast.makeText(mContext, "内容不能为空！"+input, Toast.LENGTH_LONG).show();
			    				}else{
			    					BufferShow();
			    					String post="{\"act\":\"searchchar\",\"char\":\""+input.substring(0, 1)+"\"}";
									doPost(Tool.urlPath,AES.encrypt(post));
									total="查询组词_"+input.substring(0,1)+"_";
			    				}
							 }	
			    		}).setNegativeButton("取消",null).show(); 
			    	  }
			     }   
			     }); 
				 
				 // Returns true for every item so no tap follows the long press; the search entry
				 // gets no dialog.
				 mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0, View v, final int index, long arg3) {
						if (demos.get(index).offline.equals("离线听写")){
							new AlertDialog.Builder(mContext).setTitle("语音听写").setMessage("删除"+demos.get(index).title+":").
				    		setPositiveButton("确定",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// Keeps five-field lines whose folder differs from this
									// item's; lines with any other field count are dropped from
									// the rewritten file.
									String[] temp1=AES.decrypt(Tool.readFile(mContext, "down.txt")).split("\n");
									String strdown="";
									for (int i=0;i<temp1.length;i++){
										String[] temp2=temp1[i].split(";");
										if(temp2.length==5){
											if(!temp2[1].equals(demos.get(index).grade)){
												strdown=strdown+temp1[i]+"\n";
											}
										}
									}
									Tool.writeFile(mContext, "down.txt", AES.encrypt(strdown),Context.MODE_PRIVATE);
									File folder=new File(mSavePath+demos.get(index).grade+"/");
									// The downloaded folder is removed after down.txt is
									// rewritten, so the item disappears on the rebuild.
									Tool.RecursionDeleteFile(folder);
									// If a worker is already pending, its message 1 will still
									// rebuild the list with this change.
									if (mThread==null){
							    		mThread = new Thread(runnable);
						        		mThread.start();
							    	}
								}}).setNegativeButton("取消",null).show(); 
						}else if(demos.get(index).offline.equals("在线听写")){
							final String myID=demos.get(index).ID;
							new AlertDialog.Builder(mContext).setTitle("我收藏的课程").setMessage("删除"+demos.get(index).title+":").
				    		setPositiveButton("确定",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
										// Keeps four-field records whose ID differs and rejoins
										// them, each ending with '%'.
										String[] temp3=AES.decrypt(Tool.readFile(mContext, "lesson.txt")).split("%");
										String[] temp4;
										String strdown="";
										for (int i=0;i<temp3.length;i++){
											temp4=temp3[i].split(";");
											if(temp4.length==4){
												if (!temp4[0].equals(myID)){
													strdown=strdown+temp3[i]+"%";
												}
											}
										}
										Tool.writeFile(mContext, "lesson.txt", AES.encrypt(strdown),Context.MODE_PRIVATE);
										if (mThread==null){
								    		mThread = new Thread(runnable);
							        		mThread.start();
								    	}
								}
							}).setNegativeButton("取消",null).show(); 
						}else if(demos.get(index).offline.equals("听写作业")){
							new AlertDialog.Builder(mContext).setTitle("我的听写作业").setMessage("删除"+demos.get(index).desc+":").
				    		setPositiveButton("确定",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									String strs = AES.decrypt(Tool.readFile(mContext, "Dictation.txt"));
									try {
										JSONArray mArray = new JSONArray(strs);
										// strs is reset before the loop, so the kept objects are
										// re-joined with commas and wrapped in brackets when
										// written. If parsing fails, the file is first blanked,
										// then overwritten with the encrypted partial list, or
										// with the unparsed text in brackets.
										strs="";
										for (int i = 0; i < mArray.length(); i++) {
											JSONObject jsonObject = (JSONObject) mArray.get(i);
											// Integer.valueOf is unboxed for the comparison, so
											// the IDs are compared as numbers; a non-numeric ID
											// throws outside the JSONException catch.
											if(jsonObject.getInt("ID")!=Integer.valueOf(demos.get(index).ID)){
												if (strs.length()==0){
													strs=jsonObject.toString();
												}else{
													strs=strs+","+jsonObject.toString();
												}
											}
										}
										} catch (JSONException e) {
										   e.printStackTrace();
										   Tool.writeFile(mContext, "Dictation.txt", "", Context.MODE_PRIVATE);
									}
									Tool.writeFile(mContext, "Dictation.txt", AES.encrypt("["+strs+"]"),Context.MODE_PRIVATE);
									if (mThread==null){
							    		mThread = new Thread(runnable);
						        		mThread.start();
							    	}
								}
							}).setNegativeButton("取消",null).show(); 
						}
						return true;
					}
				 });
			 }catch (Exception e) {
				e.printStackTrace();
			 }
		}
	}
	
	/**往服务器发送请求*/
	private void doPost(String post_url, String posts){
    	// Replies that are null, empty or five characters or shorter are ignored, which leaves the
    	// dialog up until the timer fires.
    	try {
	    	HttpUtils.doPostAsyn(post_url,posts,new HttpUtils.CallBack(){
	         public void onRequestComplete(byte[] buf) {   
			    if((buf !=null)&&(buf.length>0)){
			    	String content = new String(buf);
			    	if((content!=null)&&(content.length()>5)){
				    	// Everything before the first '[' is dropped: "ok:[[...]]" gives Down =
				    	// "[[...]]". A reply with no '[' only shows a toast asking to reload.
				    	int i=content.indexOf("[");
				    	if(i>-1){
							Down=content.substring(i);
							if(Tool.D)Log.d("Home", Down);
							// The reply reaches the handler as message 2, and the UI work happens
							// there.
							handler.sendEmptyMessage(2);	
				    	}else{
				    		Toast.makeText(mContext, "请点击菜单键重新加载", Toast.LENGTH_LONG).show();
				    	}
			    	}
				}
    		}
    	});
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	
	/**开启等待层*/
	private void BufferShow(){
		Buffer.show();//开启等待层
    	// Only one timer runs at a time. A search started before the last one's reply reuses its
    	// timer, so that timer can hide the dialog early.
    	if (BufferThread==null){
    		BufferThread = new Thread(BufferRunnable);
    		BufferThread.start();
    	}	
	}
	
	/**计时器，防止超时空等*/
	Runnable BufferRunnable=new Runnable(){
		// Message 5 is posted whether the sleep finishes or is interrupted, because the catch only
		// logs; this is how case 2 indirectly resets BufferThread.
		public void run(){
			try{Thread.sleep(15000);} catch(Exception e){e.printStackTrace();}
			handler.sendEmptyMessage(5);
		}
	};

	
	/**自定义每个Item项的构造*/  
	private class DemoInfo {   
	    /**
	     * offline holds the kind label that drives routing and icons; grade is the offline folder
	     * name, and img is an icon file name that is read only for offline items.
	     */
	    public String title, desc, offline,ID,grade,img;   
	    public DemoInfo(String title, String desc, String offline,String ID,String grade,String img) { 
	        this.title = title;  
	        this.desc = desc;  
	        this.offline = offline;
	        this.ID=ID;
	        this.grade=grade;
	        this.img=img;
	    }   
	}  
	
	/**listView的数据与item的适配器，相当于数据控制器*/
	private class DemoListAdapter extends BaseAdapter {   
	    public DemoListAdapter() {   
	    }   
	    @Override   
	    public View getView(int index, View convertView, ViewGroup parent) {   
	        // Inflates a new row on every call instead of reusing convertView, which the
	        // class-level ViewHolder suppression covers.
	        View view=View.inflate(mContext, R.layout.main_item, null);    
	        TextView title=(TextView)view.findViewById(R.id.title);   
	        TextView desc=(TextView)view.findViewById(R.id.desc);   
	        TextView offline=(TextView)view.findViewById(R.id.update);
	        ImageView image=(ImageView)view.findViewById(R.id.gradeImage);
	        try {//直接利用数据列表中的信息写入到ListView中
		        title.setText(demos.get(index).title);   
		        desc.setText(demos.get(index).desc);   
		        offline.setText(demos.get(index).offline);
		        // Icons are loaded from tingxie on external storage: offline items use their
		        // folder and img, online lessons face/Online<ID>.jpg, homework face/Dictation.jpg
		        // and search face/search.png.
		        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			        String mPath="",ImageFile="";
			       if (demos.get(index).offline.equals("离线听写")){
				       mPath=Environment.getExternalStorageDirectory()+"/tingxie/"+demos.get(index).grade+"/";
				       ImageFile=demos.get(index).img;
			       }else if (demos.get(index).offline.equals("在线听写")){
				       mPath=Environment.getExternalStorageDirectory()+"/tingxie/face/";
				       ImageFile="Online"+demos.get(index).ID+".jpg";
				       offline.setTextColor(Color.parseColor("#AAAAAA"));
			       }else if (demos.get(index).offline.equals("听写作业")){
				       mPath=Environment.getExternalStorageDirectory()+"/tingxie/face/";
				       ImageFile="Dictation.jpg";
				       offline.setTextColor(Color.parseColor("#0000AA"));
			       }else{
				       mPath=Environment.getExternalStorageDirectory()+"/tingxie/face/";
				       ImageFile="search.png";
				       offline.setTextColor(Color.parseColor("#AAAAAA"));
			       }
			       File file=new File(mPath+ImageFile);
			       if(file.exists()){
			    	   // A zero-length icon file is deleted and no image is set; the next draw
			    	   // then uses the missing-file path.
			    	   if(file.length()>0){
				    	   Bitmap bm = Tool.getBitmap(mPath+ImageFile);
				    	   image.setImageBitmap(bm);
			    	   }else{
			    		   file.delete();
			    	   }
			       }else{
			    	   // Bundled fallbacks exist only for homework and search; other kinds keep
			    	   // the layout's default image.
			    	   if(ImageFile.equals("Dictation.jpg")){
					    	 image.setImageResource(R.drawable.xiaoxue);
			    	   }else if(ImageFile.equals("search.png")){
					    	 image.setImageResource(R.drawable.search);
			    	   }
			       }
		        }
	    	} catch (Exception e) {
				e.printStackTrace();
			}
	        return view;
	    }   
	    @Override   
	    public int getCount() {   
	        return demos.size(); //返回数组的长度   
	     }   
	   @Override   
	   public Object getItem(int index) {   
	        return demos.get(index);   
	   }   
	   @Override   
	   public long getItemId(int id) {
		   return id;
	   }   
	 }   
}
