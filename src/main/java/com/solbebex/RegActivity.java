/*
 * Runs the sign-up screen. The register button checks the form on the UI thread, then a background
 * thread asks the server whether the user name is free and sends the registration over a
 * short-lived socket. On success it stores the credentials in the default SharedPreferences and
 * returns result code 0 with the user id, user name and nickname. Cancel and Back return code 1.
 * All toasts raised off the UI thread go through showToast.
 */
package com.solbebex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.util.ipsetting;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class RegActivity extends Activity {
	// 声明组件
	private SharedPreferences spc_login; // 保存登录信息
	private ImageButton btn_Reg;
	private Button btn_Reset;
	CheckBox Rmale;// 性别选择框
	CheckBox Rfemale;// 性别选择框
	CheckBox Rusageterm;
	ImageButton imgBtn_cancel;
	/**
	 * Server endpoint read once from ipsetting in onCreate and shared by SendRegData and
	 * CheckUserName.
	 */
	String serveraddress;
	int port;
	// 声明其它变量
	private String str_User;
	private String str_Psw;
	private String str_Psw2;
	private String str_Nick;
	EditText edTxt_User, edTxt_Nick, edTxt_Psw, edTxt_Psw2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题、信息栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, so this stays ahead of the
		// layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reglayout);// 引入注册布局文件
		ipsetting IP = new ipsetting();
		serveraddress = IP.getaddress();
		port = IP.getport();
		// 初始化组件,为组件对象赋值,使它们可以对应相应布局上的实际组件
		btn_Reg = (ImageButton) findViewById(R.id.regR);
		edTxt_User = (EditText) findViewById(R.id.Rusername);
		edTxt_Nick = (EditText) findViewById(R.id.Rnickname);
		edTxt_Psw = (EditText) findViewById(R.id.Rpassword);
		edTxt_Psw2 = (EditText) findViewById(R.id.Rpassword2);

		Rmale = (CheckBox) findViewById(R.id.Rmale);
		Rfemale = (CheckBox) findViewById(R.id.Rfemale);
		Rusageterm = (CheckBox) findViewById(R.id.Rusageterm);
		imgBtn_cancel = (ImageButton) findViewById(R.id.cancel);

		spc_login = PreferenceManager
				.getDefaultSharedPreferences(this.getApplicationContext());

		// 初始化性别和使用条款 Checkbox
		Rmale.setChecked(true);
		Rusageterm.setChecked(true);
		// 添加监听器
		AddListeners();
	}

	// 发送注册数据到服务器
	public int SendRegData() {
		int result = 0;
		SocketAddress add = new InetSocketAddress(serveraddress, port);
		Socket socket;
		try {
			socket = new Socket();
			socket.connect(add, 2000);
		} catch (Exception e) {
			showToast("无法和服务器连接，请您检查网络连接。", Toast.LENGTH_LONG);
			return result;
		}
		try {
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream())), true);

			// The text request line goes first and its one-line reply is read and discarded, so
			// the readLine after writeObject gets the answer to the data itself.
			out.println("request register nick");

			BufferedReader in = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			in.readLine();
			String sex;
			if (Rmale.isChecked()) {
				sex = "male";
			} else {
				sex = "female";
			}
			// Field order is user, password, sex, nickname. A male box that is unchecked means
			// female.
			String[] regData = { edTxt_User.getText().toString(),
					edTxt_Psw.getText().toString(), sex,
					edTxt_Nick.getText().toString() };
			// 向服务器传送数据
			ObjectOutputStream obj_out = new ObjectOutputStream(
					socket.getOutputStream());
			obj_out.writeObject(regData);
			String str = in.readLine();
			// A reply of "0" leaves result at 0. A non-numeric reply throws NumberFormatException,
			// and a closed stream gives null, which throws on equals. Both are caught below, so
			// the method still returns 0.
			if (!str.equals("0")) {
				result = Integer.parseInt(str);
			}
			// 关闭打开的流对象
			out.close();
			in.close();
			// 关闭套接字连接
			socket.close();
		} catch (Exception e) {
			Log.e("", e.toString());
		} finally {
			// 出错时也关闭套接字连接
			try {
				// Runs on both paths; closing a socket that is already closed does nothing, so the
				// close above is harmless.
				socket.close();
			} catch (Exception e) {
				Log.e("", e.toString());
			}
		}
		return result;
	}

	// 添加监听器
	private void AddListeners() {
		imgBtn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				setResult(1, intent);
				finish();
			}
		});

		// 设置 checkBox 监听
		Rmale.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// setChecked only fires a listener when the state really changes, so the two
				// listeners settle after one round instead of looping.
				if (isChecked) {
					Rmale.setChecked(true);
					Rfemale.setChecked(false);
				} else {
					Rmale.setChecked(false);
					Rfemale.setChecked(true);
				}
			}
		});
		// 设置 checkBox 监听
		Rfemale
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							Rfemale.setChecked(true);
							Rmale.setChecked(false);
						} else {
							Rfemale.setChecked(false);
							Rmale.setChecked(true);
						}
					}
				});
		// 添加注册按钮监听器
		btn_Reg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 读取输入内容
				str_User = edTxt_User.getText().toString();
				str_Nick = edTxt_Nick.getText().toString();
				str_Psw = edTxt_Psw.getText().toString();
				str_Psw2 = edTxt_Psw2.getText().toString();
				// 对输入对参数进行检查
				if (!Rusageterm.isChecked()) {
					Toast.makeText(RegActivity.this, "您需要接受圈人用户使用条款",
							Toast.LENGTH_SHORT).show();
				} else if (length(str_Nick) > 12) {
					Toast.makeText(RegActivity.this, "昵称最长为6个汉字或者12个英文字符",
							Toast.LENGTH_SHORT).show();
				} else if (length(str_User) < 6) {
					Toast.makeText(RegActivity.this,
							"用户名至少包含6个字母数字或者3个汉字", Toast.LENGTH_SHORT)
							.show();
				} else {
					// 网络操作在后台线程里进行，提示和结果交回界面线程
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (!CheckUserName(str_User)) {
								showToast("用户名已被使用", Toast.LENGTH_SHORT);
							} else {
								if (!CheckPsw(str_Psw, str_Psw2)) {
									showToast("两次密码不相同", Toast.LENGTH_SHORT);
								} else {
									if (str_Psw.length() < 6) {
										showToast("密码长度过短，至少6个字符", Toast.LENGTH_SHORT);
									} else {
										// userid is never reassigned, so the UI-thread Runnable
										// below can capture it.
										int userid = SendRegData();
										if (userid != 0) {
											// 把用户名和密码保存到SharedPreference
											SharedPreferences.Editor mEditor = spc_login.edit();
											mEditor.putString("username", str_User);
											mEditor.putString("password", str_Psw);
											mEditor.commit();
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(
															RegActivity.this,
															"注册成功，进入圈圈！",
															Toast.LENGTH_SHORT).show();
													Intent intent = new Intent();
													intent.putExtra("userid", String.valueOf(userid));
													intent.putExtra("username", str_User);
													intent.putExtra("nickname", str_Nick);
													// Code 0 marks success for the caller; the cancel
													// button and Back both use 1.
													setResult(0, intent);
													finish();
												}
											});
										} else {
											showToast("注册失败！", Toast.LENGTH_SHORT);
										}
									}
								}
							}
						}
					}).start();
				}
			}
		});
	}

	// Intent 调过程返回数据是由 onActivityResult()方法来截收data
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// setResult()方法设置的是返回这个Intent 的result code
		setResult(1, intent);
		finish();
	}

	// 判断密码是否相等
	private boolean CheckPsw(String pswd1, String pswd2) {
		return pswd1.equals(pswd2);
	}

	// 判断用户名是否已被使用
	private boolean CheckUserName(String strusername) {
		boolean result = false;
		if (!strusername.equals("")) {
			SocketAddress add = new InetSocketAddress(serveraddress, port);
			Socket socket;
			try {
				socket = new Socket();
				socket.connect(add, 2000);
			} catch (Exception e) {
				showToast("无法和服务器连接，请您检查网络连接。", Toast.LENGTH_LONG);
				// 无法检查时不当作已被使用，由注册时的服务器判断
				return true;
			}
			try {
				PrintWriter out = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(socket.getOutputStream())), true);

				out.println("request register check");

				BufferedReader in = new BufferedReader(new InputStreamReader(
						socket.getInputStream()));
				in.readLine();
				// The name is sent as a one-element String array, in the same serialized form as
				// the registration data.
				String[] username = { strusername };
				// 向服务器传送数据
				ObjectOutputStream obj_out = new ObjectOutputStream(
						socket.getOutputStream());
				obj_out.writeObject(username);
				if (Integer.parseInt(in.readLine()) == 0) {
					result = true;
				}
				// 关闭打开的流对象
				out.close();
				in.close();
				// 关闭套接字连接
				socket.close();
			} catch (Exception e) {
				Log.e("", e.toString());
				// 无法检查时不当作已被使用，由注册时的服务器判断
				result = true;
			} finally {
				// 出错时也关闭套接字连接
				try {
					socket.close();
				} catch (Exception e) {
					Log.e("", e.toString());
				}
			}
		}
		return result;
	}

	// 在界面线程上显示提示
	private void showToast(final String text, final int duration) {
		// Toasts must be shown on the UI thread, and the network code calls this from a worker
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(RegActivity.this, text, duration).show();
			}
		});
	}

	/**
	 * Each character matching the range counts 2 and any other character counts 1. For example,
	 * "ab" followed by two characters in the range gives 1+1+2+2 = 6.
	 */
	public int length(String value) {
		int valueLength = 0;
		String chinese = "[\u0391-\uFFE5]";
		/* 获取字段值的长度，如果含中文字符，则每个中文字符长度为2，否则为1 */
		for (int i = 0; i < value.length(); i++) {
			/* 获取一个字符 */
			String temp = value.substring(i, i + 1);
			/* 判断是否为中文字符 */
			if (temp.matches(chinese)) {
				/* 中文字符长度为2 */
				valueLength += 2;
			} else {
				/* 其他字符长度为1 */
				valueLength += 1;
			}
		}
		return valueLength;
	}
}
