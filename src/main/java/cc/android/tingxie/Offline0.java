/*
 * Shows a fixed list of nine school grades, six primary grades followed by three junior middle
 * grades. Tapping a row opens Offline1 with that grade's number and an empty "down" value. The
 * adapter gives the first six rows one icon and the rest another.
 */
package cc.android.tingxie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class Offline0 extends Fragment {
	private Context mContext;
	private ListView mListView;
	private String[] demos;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getContext();
		View view = inflater.inflate(R.layout.online0, container, false);
		mListView = (ListView) view.findViewById(R.id.listView1);
		init();
		return view;
	}

	private void init() {
		try {
			// String.split drops the empty string after the trailing "%", so the array has exactly
			// nine names.
			demos = "小学一年级%小学二年级%小学三年级%小学四年级%小学五年级%小学六年级%初中一年级%初中二年级%初中三年级%".split("%");
			mListView.setAdapter(new DemoListAdapter());
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, final int index, long arg3) {
					Intent intent = new Intent(Offline0.this.getActivity(),Offline1.class);
					Bundle bundle = new Bundle();
					// The list index is 0-based, so the grade sent is index + 1, from "1" to "9".
					// For example, 初中一年级 at index 6 sends "7".
					bundle.putString("grade", String.valueOf(index + 1));
					bundle.putString("down", "");
					intent.putExtras(bundle);
					Offline0.this.startActivity(intent);
				}
			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	private class DemoListAdapter extends BaseAdapter {
		@SuppressLint("ViewHolder")
		@Override
		public View getView(int pos, View v, ViewGroup p) {
			// A new row view is inflated on every call, and the recycled view v is not reused.
			View view = View.inflate(mContext, R.layout.info0_item, null);
			TextView title = (TextView) view.findViewById(R.id.title);
			ImageView image = (ImageView) view.findViewById(R.id.gradeImage);
			try {
				title.setText(demos[pos]);
				// Positions 0 to 5 are the primary grades; positions 6 to 8 get the junior middle
				// icon.
				if (pos < 6) {
					image.setImageResource(R.drawable.xiaoxue);
				} else {
					image.setImageResource(R.drawable.chuzhong);
				}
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
}
