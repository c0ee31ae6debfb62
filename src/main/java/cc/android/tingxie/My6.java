/*
 * Searches a server for dictation classes by city, school and grade, lists the results, and lets
 * the user save one to a local encrypted list or add a new class on the server. Each request is a
 * JSON string, AES-encrypted and posted through HttpUtils.doPostAsyn. The callback stores the
 * reply in the shared field Down and sends a message to the handler: 1 for a search reply, 2 for
 * an add reply. The handler hides the busy dialog and fills the list or reports the result.
 * BufferShow pairs that dialog with a 15-second timer thread that sends message 4 to hide it if no
 * usable reply comes.
 */
package cc.android.tingxie;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cc.android.tingxie.wxapi.HttpUtils;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class My6 extends ActionBarActivity {
	/**
	 * Set to the activity itself in onCreate and used for toasts, dialogs, inflation and file
	 * access.
	 */
	private Context mContext;
	/**
	 * Text of the last reply from its first "[" on; both callbacks write it, and handler cases 1
	 * and 2 read it.
	 */
	private String Down = "";
	private EditText et1,et2,et3;
	/**
	 * Parallel to demos: IDlist[i] is the numeric server ID of list row i, used when saving that
	 * row.
	 */
	private int[] IDlist;
	private DemoInfo[] demos;
	// 提示
	public CustomDialog Buffer = null;
	/**
	 * Non-null while a timeout is pending; BufferShow starts a new timer only when this is null,
	 * and only case 4 resets it to null.
	 */
	private Thread BufferThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my6);
		mContext = this;
		et1 = (EditText) findViewById(R.id.edtInput1);
		et2 = (EditText) findViewById(R.id.edtInput2);
		et3 = (EditText) findViewById(R.id.edtInput3);
		// Created once and reused through show and hide rather than rebuilt per request.
		Buffer = new CustomDialog(mContext, R.style.dialog);
		ImageView image2 = (ImageView) findViewById(R.id.image2);
		// Fields are checked in order after trimming, and only the first empty one is reported;
		// Search runs only when all three have text.
		image2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (et1.getText().toString().trim().length() == 0) {
					Toast.makeText(mContext, "请输入城市", Toast.LENGTH_LONG).show();
				} else if (et2.getText().toString().trim().length() == 0) {
					Toast.makeText(mContext, "请输入学校", Toast.LENGTH_LONG).show();
				} else if (et3.getText().toString().trim().length() == 0) {
					Toast.makeText(mContext, "请输入年级", Toast.LENGTH_LONG).show();
				} else {
					Search();
				}
			}
		});
		// fill
		String city = "";
		// The city is the last comma-separated part of the decrypted location text that has 市 or 县
		// after its first character. For example, for "广东省,深圳市,南山区" it is "深圳市", and a part that
		// is just "市" is skipped because indexOf returns 0.
		String temp = Tool.readFile(mContext, "Location.txt");
		// split drops the empty string after the appended ",", so empty decrypted text gives no
		// parts, the loop does not run and city stays "".
		String[] strings = (AES.decrypt(temp)+",").split(",");
		for (int i = 0; i < strings.length; i++) {
			if (strings[i].indexOf("市")>0)
				city = strings[i];
			else if (strings[i].indexOf("县")>0)
				city = strings[i];
		}
		et1.setText(city);
	}

	/**
	 * Shows the busy dialog before posting. The dialog is hidden only when a usable reply arrives
	 * (message 1 or 2) or the 15-second timeout fires (message 4).
	 */
	public void Search() {
		BufferShow();
		// JSONObject.quote wraps each input in quotes and escapes it, so typed quotes or
		// backslashes cannot break the JSON.
		String post = "{\"act\":\"searchdictation\",\"city\":" + JSONObject.quote(et1.getText().toString().trim()) + ","
			+ "\"school\":" + JSONObject.quote(et2.getText().toString().trim()) + ","
			+ "\"grade\":" + JSONObject.quote(et3.getText().toString().trim()) + "}";
		doPost(Tool.urlPath, AES.encrypt(post));
		// getCurrentFocus can be null when no view holds focus, so the keyboard is hidden only
		// when a window token exists.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	//handle##################
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override  
		public void handleMessage(Message msg)  
		{  
			super.handleMessage(msg);  
			int msgId=msg.what;  
			switch(msgId)  
			{  
				// Interrupting the timer ends its sleep early, but its runnable still sends
				// message 4, and that case clears BufferThread so the next BufferShow starts a
				// fresh 15-second timer.
				case 1:
					Buffer.hide();
					if (BufferThread != null) BufferThread.interrupt(); // 计时器提前结束，下一次查询重新计时
					init();
					break;
					
				// On "success" the search runs again so the new class shows up. This case does not
				// interrupt the timer, so BufferShow finds BufferThread set and the add's timer,
				// still running, also bounds that search.
				case 2:
					Buffer.hide();
					try {
						JSONArray jsonArray = new JSONArray(Down);
						if (jsonArray.getString(0).equals("success")) {
							Toast.makeText(mContext, "添加成功!", Toast.LENGTH_LONG).show();
							Search();
						} else if (jsonArray.getString(0).equals("error")) {
							Toast.makeText(mContext, "添加失败!", Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
					
				// Reached when the 15 seconds pass or after case 1 interrupts the timer; hiding an
				// already hidden dialog here is harmless.
				case 4:
					Buffer.hide();
					if (BufferThread != null) {
						BufferThread.interrupt();
						BufferThread = null;
					}
					break;

				default:
					break;
			}
		} 
	};
	//http##################
	private void doPost(String post_url, String posts) {		
		try {
			HttpUtils.doPostAsyn(
					post_url,
					//post values
					posts,
					new HttpUtils.CallBack() {
						
						@Override  
						public void onRequestComplete(byte[] buf) {
							// A reply of five characters or fewer, or one with no "[", sends no
							// message, so the busy dialog stays until the timeout. For example,
							// "ok:[\"a\"]" sets Down to "[\"a\"]".
							if (buf != null && buf.length > 0) {
								String content = new String(buf);
								if (content.length() > 5) {
									int i = content.indexOf("[");
									if (i>-1) {
										Down = content.substring(i);
										if (Tool.D) Log.d("My6",Down);
										handler.sendEmptyMessage(1);
									}
								}
							}
						}
					});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	@SuppressLint("InflateParams")
	public void ButtonClick1(View view) {

        // Builds an add-class dialog prefilled from the three search fields, with "1班" as the
        // default class.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("添加我的班级");
        View v = LayoutInflater.from(mContext).inflate(R.layout.my6_add, null);
		final EditText edt1 = (EditText) v.findViewById(R.id.edtInput1);
		final EditText edt2 = (EditText) v.findViewById(R.id.edtInput2);
		final EditText edt3 = (EditText) v.findViewById(R.id.edtInput3);
		final EditText edt4 = (EditText) v.findViewById(R.id.edtInput4);
		edt1.setText(et1.getText().toString().trim());
		edt2.setText(et2.getText().toString().trim());
		edt3.setText(et3.getText().toString().trim());
		edt4.setText("1班");
        builder.setView(v);
        
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// clearing mShowing keeps the dialog open while the input is incomplete
				try {
					// The flag is found on the superclass of the runtime dialog class. Setting it
					// to false makes the dismiss after the button click skip closing, and if
					// reflection fails the error is only logged.
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, false); 
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (edt1.getText().toString().trim().length() == 0) {
					Toast.makeText(mContext, "请输入城市", Toast.LENGTH_LONG).show();
				} else if (edt2.getText().toString().trim().length() == 0) {
					Toast.makeText(mContext, "请输入学校", Toast.LENGTH_LONG).show();
				} else if (edt3.getText().toString().trim().length() == 0) {
					Toast.makeText(mContext, "请输入年级", Toast.LENGTH_LONG).show();
				} else {
					// Copying the dialog values back into the search fields makes the search that
					// case 2 runs after a success use the added class's city, school and grade.
					et1.setText(edt1.getText().toString().trim());
					et2.setText(edt2.getText().toString().trim());
					et3.setText(edt3.getText().toString().trim());
					BufferShow();
					String post = "{\"act\":\"adddictation\",\"city\":" + JSONObject.quote(edt1.getText().toString().trim()) + ","
							+ "\"school\":" + JSONObject.quote(edt2.getText().toString().trim()) + ","
							+ "\"grade\":" + JSONObject.quote(edt3.getText().toString().trim()) + ","
							+ "\"class\":" + JSONObject.quote(edt4.getText().toString().trim()) + "}";
					addPost(Tool.urlPath, AES.encrypt(post));
					try {
						// Restoring the flag after the request is sent lets the dialog close
						// normally once valid input has gone out.
						Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
						field.setAccessible(true);
						field.set(dialog, true); 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
        
        // Setting the flag back to true lets Cancel close the dialog, even when an earlier
        // incomplete OK press left it false.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, true); 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
        Dialog mDialog = builder.create();
		// With cancel disabled, the back key and outside taps do nothing; only the two buttons end
		// the dialog.
		mDialog.setCancelable(false);
		mDialog.show();
	}
	
	/**
	 * Same reply handling as doPost, but it signals message 2 so the handler reads Down as an add
	 * result.
	 */
	private void addPost(String post_url, String posts) {		
		try {
			HttpUtils.doPostAsyn(
					post_url,
					//post values
					posts,
					new HttpUtils.CallBack() {
						
						@Override  
						public void onRequestComplete(byte[] buf) {
							if (buf != null && buf.length > 0) {
								String content = new String(buf);
								if (content.length() > 5) {
									int i = content.indexOf("[");
									if (i>-1) {
										Down = content.substring(i);
										if (Tool.D) Log.d("My6",Down);
										handler.sendEmptyMessage(2);
									}
								}
							}
						}
					});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	private void init() {
		if (Down.equals("LowVersion")) {
			Toast.makeText(this, "请更新软件！", Toast.LENGTH_LONG).show();
		} else {
			ListView mListView = (ListView) findViewById(R.id.listView1);
			try {
				JSONArray jsonArray = new JSONArray(Down);
				// For an empty array the else-if below calls getString(0), which throws. The outer
				// catch only logs it, and the previous adapter stays.
				if (jsonArray.length()>0 && !jsonArray.getString(0).equals("error")) {
					demos = new DemoInfo[jsonArray.length()];
					IDlist = new int[jsonArray.length()];
					for (int i = 0; i < jsonArray.length(); i++) {
						// Each row is an array: [0] is the numeric ID, [1]+[2] are joined into the
						// title, and [3]+[4] into the desc. A non-numeric ID throws, and the outer
						// catch then sets no new adapter.
						JSONArray json = jsonArray.getJSONArray(i);
						demos[i] = new DemoInfo(json.getString(1)+json.getString(2),
								json.getString(3)+json.getString(4));
						IDlist[i] = Integer.parseInt(json.getString(0));
					}
					mListView.setAdapter(new DemoListAdapter());
					mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, final int index, long arg3) {
							// Asks for confirmation before saving the chosen row to the local
							// dictation list.
							new AlertDialog.Builder(mContext)
									.setTitle("添加到我的听写")
									.setMessage(demos[index].title+"\n"+demos[index].desc)
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											String strs;
											// save my set#############################
											strs = AES.decrypt(Tool.readFile(mContext, "Dictation.txt"));
											try {
												JSONArray mArray = new JSONArray(strs);
												// The saved objects are re-joined into strs while
												// checking for a match. When both title and desc
												// already exist, add stays false: nothing is written
												// and no screen opens.
												Boolean add=true;
												strs="";
												for (int i = 0; i < mArray.length(); i++) {
													JSONObject jsonObject = (JSONObject) mArray.get(i);
													if (jsonObject.getString("title").equals(demos[index].title) && jsonObject.getString("desc").equals(demos[index].desc)) {
														add=false;
													}
													if (strs.length()==0) {
														strs=jsonObject.toString();
													} else {
														strs+=","+jsonObject.toString();
													}
												}
												if (add) {
													// Empty saved array: the new entry becomes the only
													// element. Otherwise it is appended after the
													// existing ones inside new brackets.
													if (strs.length()==0) {
														strs="[{\"ID\":"+String.valueOf(IDlist[index])+",";
														strs+="\"title\":"+JSONObject.quote(demos[index].title)+",";
														strs+="\"desc\":"+JSONObject.quote(demos[index].desc)+"}]";
													} else {
														strs="["+strs+",{\"ID\":"+String.valueOf(IDlist[index])+",";
														strs+="\"title\":"+JSONObject.quote(demos[index].title)+",";
														strs+="\"desc\":"+JSONObject.quote(demos[index].desc)+"}]";
													}
													
													Tool.writeFile(mContext, "Dictation.txt", AES.encrypt(strs),Context.MODE_PRIVATE);
													// 转到我的听写##########################
													Intent intent = new Intent(My6.this, MainActivity.class);
													My6.this.startActivity(intent);
						
												}
											} catch (JSONException e) {
												e.printStackTrace();
												strs="[{\"ID\":"+String.valueOf(IDlist[index])+",";
												strs+="\"title\":"+JSONObject.quote(demos[index].title)+",";
												strs+="\"desc\":"+JSONObject.quote(demos[index].desc)+"}]";
												
												Tool.writeFile(mContext, "Dictation.txt", AES.encrypt(strs),Context.MODE_PRIVATE);
												// 转到我的听写##########################
												Intent intent = new Intent(My6.this, MainActivity.class);
												My6.this.startActivity(intent);
											}
										}
									})
									.setNegativeButton("取消", null)
									.show();
						}
					});
				} else if (jsonArray.getString(0).equals("error")) {
					Toast.makeText(this, "请添加班级", Toast.LENGTH_LONG).show();
					demos = new DemoInfo[0];
					mListView.setAdapter(new DemoListAdapter());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Reads demos when called, so it must be set before the adapter is attached; init does this in
	 * both branches.
	 */
	private class DemoListAdapter extends BaseAdapter {
		@SuppressLint("ViewHolder")
		@Override
		public View getView(int pos, View v, ViewGroup p) {
			// A fresh view is inflated for every row, and the recycled view v is ignored.
			View view = View.inflate(mContext, R.layout.my6_item, null);
			TextView title = (TextView) view.findViewById(R.id.title);
			TextView desc = (TextView) view.findViewById(R.id.desc);
			
			try {
				title.setText(demos[pos].title);
				desc.setText(demos[pos].desc);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return view;
		}

		@Override
		public int getCount() {
			return demos.length;
		}

		@Override
		public Object getItem(int pos) {
			return demos[pos];
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}
	}
		
	/**
	 * Called before each request. A second call while a timer runs only shows the dialog again and
	 * leaves the running timer in place.
	 */
	private void BufferShow() {
		Buffer.show();
		if (BufferThread == null) {
			BufferThread = new Thread(BufferRunnable);
			BufferThread.start();
		}
	}

	Runnable BufferRunnable = new Runnable(){
	    @Override
	    public void run() {
			try {
				// An interrupt ends the sleep through the catch, and message 4 is still sent
				// below.
				Thread.sleep(1000*15); // 阻塞当前线程
			} catch (Exception e) {
				e.printStackTrace();
			}
            handler.sendEmptyMessage(4);
	    }
	};
	/**
	 * One list row: title is row parts 1 and 2 joined, desc is parts 3 and 4 joined, and the pair
	 * identifies a saved entry.
	 */
	private class DemoInfo {
		public String title;
		public String desc;

		public DemoInfo(String title, String desc) {
			this.title = title;
			this.desc = desc;
		}
	}
}
