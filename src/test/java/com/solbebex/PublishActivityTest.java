/*
 * Tests PublishActivity under Robolectric against the in-memory CircleServer that ServerRule
 * starts fresh for every test. Most tests open the activity with the extras a caller passes, fill
 * the three text fields, pick a type box and click submit. Because the result comes back on the
 * main looper later, each test then polls with ServerRule.await before it checks the toasts, the
 * finishing state, the result code and the fields the server recorded. The failure tests redirect
 * the port through the rule before opening the activity.
 */
package com.solbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PublishActivityTest {
	/**
	 * Index n-1 holds the box for task type n, so type(a, 7) reads TYPES[6]; the order must follow
	 * the type numbers, since checking box 2 makes "2" the seventh field of the post.
	 */
	private static final int[] TYPES = { R.id.task_type1, R.id.task_type2, R.id.task_type3, R.id.task_type4,
			R.id.task_type5, R.id.task_type6, R.id.task_type7 };
	/**
	 * A new server per test means posts starts empty, so get(0) is always this test's first
	 * publish.
	 */
	@Rule
	public ServerRule rule = new ServerRule();

	/** 与调用方一样传入用户id、经纬度和圈子id */
	private PublishActivity open() {
		// These extras come back in the post: "5" at index 0, "30.25" and "120.5" at 2 and 3, and
		// "c9" at 7.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishActivity.class)
				.putExtra("userid", 5).putExtra("lati", 30.25).putExtra("long", 120.5).putExtra("commid", "c9");
		return Robolectric.buildActivity(PublishActivity.class, intent).setup().get();
	}

	/**
	 * An empty reward is allowed; publishesThroughTheServer shows it is sent as "免费".
	 */
	private void fill(PublishActivity a, String content, String price, String contact) {
		((EditText) a.findViewById(R.id.task_content)).setText(content);
		((EditText) a.findViewById(R.id.task_price)).setText(price);
		((EditText) a.findViewById(R.id.task_contact)).setText(contact);
	}

	/**
	 * n is 1-based: 1 to 7 are valid, and 0 or 8 throws ArrayIndexOutOfBoundsException.
	 */
	private CheckBox type(PublishActivity a, int n) {
		return (CheckBox) a.findViewById(TYPES[n - 1]);
	}

	@Test
	public void opensWithTypeSevenChecked() {
		PublishActivity a = open();
		for (int id : new int[] { R.id.task_content, R.id.task_price, R.id.task_contact }) {
			assertTrue(a.findViewById(id) instanceof EditText);
		}
		for (int n = 1; n <= 7; n++) {
			// Only the last box starts checked, so each box's state must equal n == 7.
			assertEquals(n == 7, type(a, n).isChecked());
		}
		for (int id : new int[] { R.id.task_submit, R.id.task_cancel, R.id.publishgoback }) {
			assertTrue(a.findViewById(id).isShown());
		}
	}

	@Test
	public void typeBoxesActAsOneChoiceAndNoneSendsSeven() throws Exception {
		PublishActivity a = open();
		// Checking box 3 must clear the default box 7 and leave 3 as the only checked box.
		type(a, 3).setChecked(true);
		for (int n = 1; n <= 7; n++) {
			assertEquals(n == 3, type(a, n).isChecked());
		}
		// Unchecking the only box leaves none checked; the post must still carry type "7".
		type(a, 3).setChecked(false);
		fill(a, "帮忙取快递", "", "");
		a.findViewById(R.id.task_submit).performClick();
		// A successful publish finishes the activity, so isFinishing tells when the server's
		// answer has been handled.
		ServerRule.await(a::isFinishing);
		assertEquals("7", rule.server.posts.get(0)[6]);
	}

	@Test
	public void publishesThroughTheServer() throws Exception {
		PublishActivity a = open();
		fill(a, "帮忙取快递", "", "13800000000");
		type(a, 2).setChecked(true);
		a.findViewById(R.id.task_submit).performClick();
		// 点击不等服务器：结果随后才回到界面线程
		assertNull(ShadowToast.getLatestToast());
		assertFalse(a.isFinishing());
		ServerRule.await(a::isFinishing);
		// The field order is user id, content, latitude, longitude, reward, contact, type and
		// circle id; the blank reward arrives as "免费".
		assertArrayEquals(new String[] { "5", "帮忙取快递", "30.25", "120.5", "免费", "13800000000", "2", "c9" },
				rule.server.posts.get(0));
		assertTrue(ShadowToast.showedToast("圈圈发布成功！"));
		assertTrue(a.isFinishing());
		// The result code is 6 on success, unlike the 99 that cancel gives.
		assertEquals(6, shadowOf(a).getResultCode());
	}

	@Test
	public void cancelTopBackAndBackKeyGiveNinetyNine() {
		// 0 is not a view id here; it stands for the back key, so all three exits go through the
		// same checks.
		for (int id : new int[] { R.id.task_cancel, R.id.publishgoback, 0 }) {
			PublishActivity a = open();
			if (id == 0) {
				a.onBackPressed();
			} else {
				a.findViewById(id).performClick();
			}
			assertTrue(a.isFinishing());
			assertEquals(99, shadowOf(a).getResultCode());
		}
	}

	@Test
	public void emptyContentAndLongRewardAreRefused() throws Exception {
		// Each row is content, reward and the expected toast. The second reward has seven Chinese
		// characters, one over the limit the message names.
		String[][] cases = { { "", "10元", "内容不能为空！" }, { "帮忙", "七个汉字的报酬", "报酬最长为6个汉字或者12个英文字符" } };
		for (String[] c : cases) {
			PublishActivity a = open();
			fill(a, c[0], c[1], "");
			a.findViewById(R.id.task_submit).performClick();
			// await returns quietly after five seconds, so the assertEquals below is what fails on
			// a timeout.
			ServerRule.awaitToast(c[2]);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertFalse(a.isFinishing());
		}
		// Both refusals happen before any request is sent, so the server holds no post.
		assertTrue(rule.server.posts.isEmpty());
	}

	@Test
	public void withoutLocationNothingIsPublished() throws Exception {
		// Without extras the activity has no location, so it shows the GPS message and then the
		// failure toast, which is the latest one.
		PublishActivity a = Robolectric.buildActivity(PublishActivity.class).setup().get();
		fill(a, "帮忙", "", "");
		a.findViewById(R.id.task_submit).performClick();
		ServerRule.awaitToast("发布失败！");
		assertTrue(ShadowToast.showedToast("您尚未定位，不能发布圈圈，请检查GPS设置。"));
		assertEquals("发布失败！", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertTrue(rule.server.posts.isEmpty());
	}

	@Test
	public void unreachableServerIsReported() throws Exception {
		// The redirect must happen before submit, because the port is read from the property when
		// the request is made.
		rule.pointAtClosedPort();
		PublishActivity a = open();
		fill(a, "帮忙", "", "");
		a.findViewById(R.id.task_submit).performClick();
		ServerRule.awaitToast("发布失败！");
		assertTrue(ShadowToast.showedToast("无法和服务器连接，请您检查网络连接。"));
		assertEquals("发布失败！", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void noAnswerOrZeroIsNoSuccess() throws Exception {
		// null makes the one-shot server close without replying, and "0" is an explicit zero
		// answer; both must count as failure.
		String[] replies = { null, "0" };
		for (int i = 0; i < replies.length; i++) {
			rule.answerOnce(replies[i]);
			PublishActivity a = open();
			fill(a, "帮忙", "", "");
			a.findViewById(R.id.task_submit).performClick();
			// Toasts add up across loop rounds within one test, so round i waits for i + 1 toasts.
			// The copy into shown is needed because the lambda cannot capture the changing i.
			int shown = i + 1;
			ServerRule.await(() -> ShadowToast.shownToastCount() == shown);
			assertEquals("发布失败！", ShadowToast.getTextOfLatestToast());
			assertFalse(a.isFinishing());
		}
	}
}
