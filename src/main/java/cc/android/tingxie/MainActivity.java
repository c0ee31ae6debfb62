package cc.android.tingxie;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;

/**
 * 主画面：我的听写、在线听写、离线听写三个页面，以及用户中心入口
 */
public class MainActivity extends ActionBarActivity {
	private Button bt1, bt2, bt3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		bt1 = (Button) findViewById(R.id.button1);
		bt2 = (Button) findViewById(R.id.button2);
		bt3 = (Button) findViewById(R.id.button3);
		if (savedInstanceState == null) {
			showFragment(new Home(), bt1); // 先显示我的听写
		}
	}

	public void ButtonClick1(View view) { // 我的听写
		showFragment(new Home(), bt1);
	}

	public void ButtonClick2(View view) { // 在线听写
		showFragment(new Online0(), bt2);
	}

	public void ButtonClick3(View view) { // 离线听写
		showFragment(new Offline0(), bt3);
	}

	public void ButtonClick4(View view) { // 我的
		Intent intent = new Intent(MainActivity.this, My1.class);
		startActivity(intent);
	}

	/**
	 * 换页，并标出当前页的按钮
	 */
	private void showFragment(Fragment fragment, Button button) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment, fragment).commit();
		bt1.setTextColor(Color.BLACK);
		bt2.setTextColor(Color.BLACK);
		bt3.setTextColor(Color.BLACK);
		button.setTextColor(Color.parseColor("#0000AA"));
	}
}
