/*
 * Tests RegActivity under Robolectric against the CircleServer that ServerRule starts for each
 * test. The tests cover the default checkbox states, the male and female boxes acting as one
 * choice, a full registration, the result of cancel and back, the client-side rules and the
 * server-side refusals. A successful registration must finish the activity with result 0 and
 * return the server's user id, the username and the nickname in the result intent. It must also
 * store the username and password in the default SharedPreferences.
 */
package com.solbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegActivityTest {
	@Rule
	public ServerRule rule = new ServerRule();

	private RegActivity open() {
		return Robolectric.buildActivity(RegActivity.class).setup().get();
	}

	/**
	 * The arguments follow the form: username, nickname, password, then the repeated password.
	 */
	private void fill(RegActivity a, String user, String nick, String psw, String psw2) {
		((EditText) a.findViewById(R.id.Rusername)).setText(user);
		((EditText) a.findViewById(R.id.Rnickname)).setText(nick);
		((EditText) a.findViewById(R.id.Rpassword)).setText(psw);
		((EditText) a.findViewById(R.id.Rpassword2)).setText(psw2);
	}

	private CheckBox box(RegActivity a, int id) {
		return (CheckBox) a.findViewById(id);
	}

	@Test
	public void opensWithMaleAndTermsChecked() {
		RegActivity a = open();
		for (int id : new int[] { R.id.Rusername, R.id.Rnickname, R.id.Rpassword, R.id.Rpassword2 }) {
			assertTrue(a.findViewById(id) instanceof EditText);
		}
		assertTrue(box(a, R.id.Rmale).isChecked());
		assertFalse(box(a, R.id.Rfemale).isChecked());
		assertTrue(box(a, R.id.Rusageterm).isChecked());
		assertTrue(a.findViewById(R.id.regR).isShown());
		assertTrue(a.findViewById(R.id.cancel).isShown());
	}

	@Test
	public void maleAndFemaleActAsOneChoice() {
		RegActivity a = open();
		// Exactly one gender box stays checked: checking one clears the other, and unchecking one
		// checks the other.
		box(a, R.id.Rfemale).setChecked(true);
		assertFalse(box(a, R.id.Rmale).isChecked());
		box(a, R.id.Rfemale).setChecked(false);
		assertTrue(box(a, R.id.Rmale).isChecked());
		box(a, R.id.Rmale).setChecked(false);
		assertTrue(box(a, R.id.Rfemale).isChecked());
	}

	@Test
	public void registersThroughTheServer() throws Exception {
		RegActivity a = open();
		fill(a, "alice01", "爱丽丝", "secret1", "secret1");
		a.findViewById(R.id.regR).performClick();
		// 点击不等服务器：结果随后才回到界面线程
		assertNull(ShadowToast.getLatestToast());
		assertFalse(a.isFinishing());
		ServerRule.await(a::isFinishing);
		// The server stores each user as username, password, gender and nickname; gender defaults
		// to "male".
		assertArrayEquals(new String[] { "alice01", "secret1", "male", "爱丽丝" }, rule.server.users.get(0));
		assertTrue(ShadowToast.showedToast("注册成功，进入圈圈！"));
		assertTrue(a.isFinishing());
		assertEquals(0, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		// The id is the server's users.size() after the add, so the first user in a fresh server
		// gets "1".
		assertEquals("1", result.getStringExtra("userid"));
		assertEquals("alice01", result.getStringExtra("username"));
		assertEquals("爱丽丝", result.getStringExtra("nickname"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getApplicationContext());
		assertEquals("alice01", prefs.getString("username", null));
		assertEquals("secret1", prefs.getString("password", null));

		// The same server is still running, so this second user gets id "2" and is stored at index
		// 1.
		RegActivity b = open();
		fill(b, "bobby02", "bob", "secret2", "secret2");
		box(b, R.id.Rfemale).setChecked(true);
		b.findViewById(R.id.regR).performClick();
		ServerRule.await(b::isFinishing);
		assertEquals("female", rule.server.users.get(1)[2]);
		assertEquals("2", shadowOf(b).getResultIntent().getStringExtra("userid"));
	}

	@Test
	public void cancelAndBackGiveResultOne() {
		RegActivity a = open();
		a.findViewById(R.id.cancel).performClick();
		assertTrue(a.isFinishing());
		// Both cancel and back give result 1, which differs from the 0 that success gives.
		assertEquals(1, shadowOf(a).getResultCode());
		RegActivity b = open();
		b.onBackPressed();
		assertTrue(b.isFinishing());
		assertEquals(1, shadowOf(b).getResultCode());
	}

	@Test
	public void rulesRefuseBeforeAnythingIsSent() throws Exception {
		// Each row is terms flag, username, nickname, password, repeat and expected toast, and
		// each row breaks exactly one rule. "alice" has five characters, one under the minimum,
		// while "六个汉字昵称" is six characters, exactly the nickname limit, so that row reaches the
		// username rule. "short" has five characters, one under the password minimum.
		String[][] cases = {
				{ "terms", "alice01", "nick", "secret1", "secret1", "您需要接受圈人用户使用条款" },
				{ "", "alice01", "七个汉字的昵称", "secret1", "secret1", "昵称最长为6个汉字或者12个英文字符" },
				{ "", "alice", "六个汉字昵称", "secret1", "secret1", "用户名至少包含6个字母数字或者3个汉字" },
				{ "", "alice01", "nick", "secret1", "secret2", "两次密码不相同" },
				{ "", "alice01", "nick", "short", "short", "密码长度过短，至少6个字符" } };
		for (String[] c : cases) {
			RegActivity a = open();
			// Only the row marked "terms" unchecks the usage-terms box.
			box(a, R.id.Rusageterm).setChecked(c[0].isEmpty());
			fill(a, c[1], c[2], c[3], c[4]);
			a.findViewById(R.id.regR).performClick();
			ServerRule.awaitToast(c[5]);
			assertEquals(c[5], ShadowToast.getTextOfLatestToast());
			assertFalse(a.isFinishing());
		}
		// Every rule is applied before sending, so no user reaches the server.
		assertTrue(rule.server.users.isEmpty());
	}

	@Test
	public void takenNameIsRefused() throws Exception {
		// Preloading the same username makes the server's name check report it as taken; the list
		// must still hold only this entry afterwards.
		rule.server.users.add(new String[] { "alice01", "other1", "female", "A" });
		RegActivity a = open();
		fill(a, "alice01", "nick", "secret1", "secret1");
		a.findViewById(R.id.regR).performClick();
		ServerRule.awaitToast("用户名已被使用");
		assertEquals("用户名已被使用", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertEquals(1, rule.server.users.size());
	}

	@Test
	public void unreachableServerIsReported() throws Exception {
		// The closed port makes the connection fail, which gives the network toast followed by the
		// registration failure toast.
		rule.pointAtClosedPort();
		RegActivity a = open();
		fill(a, "alice01", "nick", "secret1", "secret1");
		a.findViewById(R.id.regR).performClick();
		ServerRule.awaitToast("注册失败！");
		assertTrue(ShadowToast.showedToast("无法和服务器连接，请您检查网络连接。"));
		assertFalse(a.isFinishing());
	}
}
