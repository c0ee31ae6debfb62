/*
 * Switches one fragment container between Home, Online0 and Offline0 from layout buttons, and a
 * fourth button starts My1. The first fragment is added only on a fresh start, because after
 * recreation the fragment manager restores the one that was showing.
 */
package cc.android.tingxie;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

/**
 * 主画面：我的听写、在线听写、离线听写三个页面，以及用户中心入口
 */
public class MainActivity extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		if (savedInstanceState == null) {
			showFragment(new Home()); // 先显示我的听写
		}
	}

	public void ButtonClick1(View view) { // 我的听写
		showFragment(new Home());
	}

	public void ButtonClick2(View view) { // 在线听写
		showFragment(new Online0());
	}

	public void ButtonClick3(View view) { // 离线听写
		showFragment(new Offline0());
	}

	public void ButtonClick4(View view) { // 我的
		Intent intent = new Intent(MainActivity.this, My1.class);
		startActivity(intent);
	}

	/**
	 * 换页
	 */
	private void showFragment(Fragment fragment) {
		// replace removes the fragment that is in R.id.fragment, so each tap creates a new
		// instance and the old state is lost. The transaction is not added to the back stack.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment, fragment).commit();
	}
}
