/*
 * Tests UserSession parsing of the server's user reply: the id, transfer code and push flag, the
 * id stored for new sessions on the device, and marking news read. They also check how a news list
 * turns items beyond the counted number into unread ids.
 */
package jp.gartador.deucehair.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    @Test
    public void userReplyGivesTheRecordAndTheReadNewsIsStoredBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.initialize(context);
        UserSession session = new UserSession(context);
        // Stored state is cleared first, so the id check below cannot pass on a value left by
        // another test.
        session.clear();
        session.parse("<root><id>0000042</id><USER_NAME>Hanako</USER_NAME><TRANSFER_CODE>aB3xY9</TRANSFER_CODE>"
                + "<push_message_on_flag>1</push_message_on_flag><UNREAD_NEWS_LIST>3,8</UNREAD_NEWS_LIST>"
                + "<UNREAD_NEWS_ADDNUM>2</UNREAD_NEWS_ADDNUM></root>");
        assertEquals("0000042", session.getUserId());
        assertEquals("aB3xY9", session.getTransferCode());
        assertTrue(session.isPushMessageOn());
        // the first registration keeps the new id on this device
        assertEquals("0000042", new UserSession(context).getUserId());

        assertTrue(session.isUnread(8));
        // Marking 8 read removes it from the unread list "3,8" and returns the remaining list "3"
        // with the count kept at 2, so 8 is no longer unread.
        assertEquals("UNREAD_NEWS_LIST=3&UNREAD_NEWS_ADDNUM=2", session.buildNewsReadParams(8));
        assertFalse(session.isUnread(8));
    }

    @Test
    public void onlyNewsBeyondTheCountedItemsBecomeUnread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.initialize(context);
        UserSession session = new UserSession(context);
        session.clear();
        session.parse("<root><id>7</id><UNREAD_NEWS_LIST></UNREAD_NEWS_LIST><UNREAD_NEWS_ADDNUM>1</UNREAD_NEWS_ADDNUM></root>");
        ShopNews news = new ShopNews();
        news.parse("<root><resource><id>1</id><title>old</title></resource>"
                + "<resource><id>2</id><title>new</title></resource>"
                + "<resource><id>3</id><title>newer</title></resource></root>");
        session.applyCouponList(news);
        // The reply counts 1 item, so of the three news items, ids 2 and 3 become unread, newest
        // first, and the count grows to 3.
        assertEquals(Arrays.asList(3, 2), session.getUnreadNews());
        assertEquals(3, session.getUnreadNewsAddNum());
    }
}
