/*
 * A fragment that lists nine grade names, six 小学 and three 初中. Tapping a row starts Online1 with
 * the integer extra "grade" set to the row position plus one.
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

public class Online0 extends Fragment {

	private Context mContext;
	private ListView mListView;
	private String[] demos;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mContext = getContext();
		View view = inflater.inflate(R.layout.online0, container, false);
		mListView = (ListView) view.findViewById(R.id.listView1);
		init();
		return view;
	}

	private void init() {
		try {
			// split("%") yields nine entries, because Java's split drops the empty string after
			// the trailing %.
			demos = "小学一年级%小学二年级%小学三年级%小学四年级%小学五年级%小学六年级%初中一年级%初中二年级%初中三年级%".split("%");
			mListView.setAdapter(new DemoListAdapter());
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
					Intent intent = new Intent(getActivity(),Online1.class);
					Bundle bundle = new Bundle();
					// Grades are numbered from 1: 初中一年级, at position 6, sends 7.
					bundle.putInt("grade", position+1);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class DemoListAdapter extends BaseAdapter {
		public DemoListAdapter() {
		}

        @SuppressLint("ViewHolder")
        public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is never reused, which is what
			// the suppressed lint check refers to.
			View listRow = View.inflate(mContext, R.layout.info0_item, null);
			TextView title = (TextView) listRow.findViewById(R.id.title);
			ImageView image = (ImageView) listRow.findViewById(R.id.gradeImage);
			try {
				title.setText(demos[position]);
				// Positions 0–5 are the six 小学 entries and get the xiaoxue image; positions 6–8
				// get chuzhong.
				if (position < 6) {
					image.setImageResource(R.drawable.xiaoxue);
				} else {
					image.setImageResource(R.drawable.chuzhong);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return listRow;
		}

		public int getCount() {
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
