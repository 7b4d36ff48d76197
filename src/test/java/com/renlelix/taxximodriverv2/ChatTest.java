/*
 * Tests of the chat panel that MainActivity opens from its toolbar, using the stub server's
 * message data and its dispatcher's pushes. Each test opens the panel through openChat, which
 * waits until the dispatcher thread has messages. It then looks up pager pages by the tags that
 * page builds, selects tabs, taps the quick-reply chips and the message field's send icon, and
 * waits on snackbar texts and list counts. Results are checked both in the lists and on the server
 * through IMessageService. A third tab, for the order thread, shows only when acceptedOrder has
 * made a current order.
 */
package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.arch.core.internal.SafeIterableMap;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.renlelix.taxximodriverv2.chat.ChatDispDriverFragment;
import com.renlelix.taxximodriverv2.chat.ChatFragment;
import com.renlelix.taxximodriverv2.chat.ChatOrderFragment;
import com.renlelix.taxximodriverv2.chat.ChatPublicFragment;
import com.renlelix.taxximodriverv2.model.ChatViewModel;
import com.renlelix.taxximodriverv2.model.dto.message.MessageAllDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessageDispDriverDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessageOrderDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessagePublicDto;
import com.renlelix.taxximodriverv2.networking.IMessageService;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubserver.Dispatcher;
import stubserver.StubServer;

/**
 * Jobs 30, 31 and 32: the chat in MainActivity's end panel, with the dispatcher's thread, the
 * public notices and one thread per current order.
 */
public class ChatTest extends AppTestBase {

    /** Job 30: the dispatcher's thread lists its messages and sends a quick reply. */
    @Test
    public void dispatcherChatListsAndSends() {
        MainActivity main = openMain();
        ChatFragment chat = openChat(main);
        // With no current order there are only two tabs: the dispatcher thread and the notices.
        assertEquals(List.of("Disp", "Oznam"), tabLabels(chat));
        ChatDispDriverFragment disp = page(chat, 0);
        RecyclerView list = disp.requireView().findViewById(R.id.rv);
        // The dispatcher thread starts with two messages, so the one sent below becomes the third,
        // at position 2.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Dobrý deň, prosím potvrďte začiatok zmeny.", text(row(list, 0), R.id.tvMessage));

        // The chip puts its reply text into the field, "OK" as checked later, and the send icon
        // sends the field's text and then empties it.
        disp.requireView().findViewById(R.id.chipOk).performClick();
        sendButton(disp).performClick();
        waitFor("the sent message", () -> "Správa odoslaná".equals(snackbarText(main)));
        waitFor("the sent message in the list", () -> list.getAdapter().getItemCount() == 3);
        assertEquals("OK", text(row(list, 2), R.id.tvMessage));
        assertEquals("", text(disp.requireView(), R.id.etMessage));
        // On the server the message is the third of the thread and is flagged as sent by the
        // driver.
        List<MessageDispDriverDto> thread = call(api(IMessageService.class).getAll()).getMessageDispDriverList();
        assertEquals("OK", thread.get(2).getMessage());
        assertTrue(thread.get(2).isISent());
    }

    /** Job 31: the notices tab lists the taxi service's public notices, a new one included. */
    @Test
    public void publicNoticesAreListed() {
        MainActivity main = openMain();
        ChatFragment chat = openChat(main);
        // The tab is selected before page(chat, 1) is called, so that the pager builds the page
        // whose view page waits for.
        selectTab(chat, 1);
        ChatPublicFragment notices = page(chat, 1);
        push(Dispatcher.publicMessage(EMAIL, "Od zajtra platí nový cenník."));

        // The server's notices are read after the push, so the expected count includes the new
        // notice. Each row must match its notice in order, and each row's time line must end with
        // the sender " Anna".
        List<MessagePublicDto> server = call(api(IMessageService.class).getPublic());
        RecyclerView list = notices.requireView().findViewById(R.id.rv);
        waitFor("both notices", () -> list.getAdapter().getItemCount() == server.size());
        for (int i = 0; i < server.size(); i++) {
            assertEquals(server.get(i).getMessage(), text(row(list, i), R.id.tvMessage));
            assertTrue(text(row(list, i), R.id.tvCreatedAt).endsWith(" Anna"));
        }
    }

    /** Job 32: the current order's tab shows its board and the client's message, and sends the driver's. */
    @Test
    public void orderChatListsAndSends() {
        // The accepted order adds the third tab, "1.obj". The client's message is stored on the
        // server before the app opens.
        UUID orderId = acceptedOrder();
        Dispatcher.orderMessage(EMAIL, orderId, "Čakám pri vchode.");
        MainActivity main = openMain();
        ChatFragment chat = openChat(main);
        // The order's tab comes in only once the orders are loaded, so the labels are waited for
        // rather than read at once.
        waitFor("the order's tab", () -> tabLabels(chat).equals(List.of("Disp", "Oznam", "1.obj")));
        selectTab(chat, 2);
        ChatOrderFragment thread = page(chat, 2);
        assertEquals("Hlavná stanica, Predstaničné námestie 1, Bratislava", text(thread.requireView(), R.id.tvBoardAddress));
        RecyclerView list = thread.requireView().findViewById(R.id.rv);
        waitFor("the client's message", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Čakám pri vchode.", text(row(list, 0), R.id.tvMessage));

        thread.requireView().findViewById(R.id.chipThx).performClick();
        sendButton(thread).performClick();
        waitFor("the sent message", () -> "Správa odoslaná".equals(snackbarText(main)));
        waitFor("the sent message in the list", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("Ďakujem", text(row(list, 1), R.id.tvMessage));
        // Index 0 of getOrderList() is the one current order. Its thread holds the client's
        // message and then the driver's, so the reply is at index 1 and carries the order's id.
        List<MessageOrderDto> server = call(api(IMessageService.class).getAll()).getOrderList().get(0).getMessageOrderList();
        assertEquals("Ďakujem", server.get(1).getMessage());
        assertTrue(server.get(1).isISent());
        assertEquals(orderId, server.get(1).getOrderId());
    }

    /**
     * Jobs 30 and 32: a blank message is refused with a prompt and not sent; one the server
     * rejects (the order was cancelled meanwhile) stays in the field.
     */
    @Test
    public void blankOrRejectedMessagesAreKept() {
        UUID orderId = acceptedOrder();
        MainActivity main = openMain();
        ChatFragment chat = openChat(main);
        ChatDispDriverFragment disp = page(chat, 0);
        // Sending an empty field shows a prompt, and the server's dispatcher thread keeps its 2
        // messages. snackbarGone clears the prompt so the later refusal can show.
        sendButton(disp).performClick();
        waitFor("the prompt", () -> "Zadajte text správy".equals(snackbarText(main)));
        assertEquals(2, call(api(IMessageService.class).getAll()).getMessageDispDriverList().size());
        snackbarGone(main.getWindow());

        waitFor("the order's tab", () -> tabLabels(chat).size() == 3);
        selectTab(chat, 2);
        ChatOrderFragment thread = page(chat, 2);
        // The order is aborted on the server after its page has loaded, so the send is rejected.
        // The typed text stays in the field, and the thread's list stays empty.
        Dispatcher.abortOrder(EMAIL, orderId);
        ((TextView) thread.requireView().findViewById(R.id.etMessage)).setText("Som tu o 5 minút.");
        sendButton(thread).performClick();
        waitFor("the refusal", () -> "Oooops !!!".equals(snackbarText(main)));
        assertEquals("Som tu o 5 minút.", text(thread.requireView(), R.id.etMessage));
        assertEquals(0, ((RecyclerView) thread.requireView().findViewById(R.id.rv)).getAdapter().getItemCount());
    }

    /** Jobs 30 and 32: messages sent as the driver leaves the app are sent, and their replies let go. */
    @Test
    public void messagesSentWhileLeavingAreSent() {
        acceptedOrder();
        MainActivity main = openMain();
        ChatFragment chat = openChat(main);
        waitFor("the order's tab", () -> tabLabels(chat).size() == 3);
        selectTab(chat, 2);
        ChatOrderFragment thread = page(chat, 2);
        selectTab(chat, 0);
        ChatDispDriverFragment disp = page(chat, 0);
        disp.requireView().findViewById(R.id.chipOk).performClick();
        thread.requireView().findViewById(R.id.chipThx).performClick();
        // Both sends go out while the server holds its answers, and the activity is destroyed
        // inside the held block. After waitForCalls the server has the dispatcher thread's third
        // message and the order thread's first message.
        StubServer.answersHeld(() -> {
            sendButton(disp).performClick();
            sendButton(thread).performClick();
            leave(main);
        });
        waitForCalls();
        MessageAllDto server = call(api(IMessageService.class).getAll());
        assertEquals("OK", server.getMessageDispDriverList().get(2).getMessage());
        assertEquals("Ďakujem", server.getOrderList().get(0).getMessageOrderList().get(0).getMessage());
    }

    /** Jobs 30 and 32: a chat page observes the messages only while it has a view. */
    @Test
    public void pagesObserveTheMessagesOnlyWithTheirView() {
        acceptedOrder();
        MainActivity main = openMain();
        ChatFragment chat = openChat(main);
        waitFor("the order's tab", () -> tabLabels(chat).size() == 3);
        selectTab(chat, 2);
        List<Fragment> pages = List.of(page(chat, 2), page(chat, 0));
        // mObservers is the observer map of the item held by the activity-scoped ChatViewModel,
        // read by reflection. Each page is detached and attached, which destroys and rebuilds its
        // view. An equal count afterwards shows that each page drops its observer with its view
        // instead of adding one more per view.
        SafeIterableMap<?, ?> messageObservers = ReflectionHelpers.getField(new ViewModelProvider(main).get(ChatViewModel.class).getItem(), "mObservers");
        int before = messageObservers.size();
        for (Fragment page : pages) {
            // commitNow runs each transaction at once, so a page's view is gone and rebuilt before
            // the next page is touched.
            chat.getChildFragmentManager().beginTransaction().detach(page).commitNow();
            chat.getChildFragmentManager().beginTransaction().attach(page).commitNow();
        }
        assertEquals(before, messageObservers.size());
    }

    /** Opens the end panel through the toolbar's chat item, once the driver's messages are in. */
    private ChatFragment openChat(MainActivity main) {
        // The shadow dispatches the toolbar item directly, and the end container must be visible
        // right afterwards, with no looper run.
        shadowOf(main).clickMenuItem(R.id.menu_toolbar_chat);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragmentEnd).getVisibility());
        ChatFragment chat = (ChatFragment) main.getSupportFragmentManager().findFragmentByTag("CHAT");
        RecyclerView thread = page(chat, 0).requireView().findViewById(R.id.rv);
        // Waiting for the dispatcher thread's messages means every test starts after the first
        // load, so counts read later are settled.
        waitFor("the driver's messages", () -> thread.getAdapter().getItemCount() > 0);
        return chat;
    }

    /**
     * The tab texts in tab order. A tab without text comes back as "null" through String.valueOf.
     */
    private static List<String> tabLabels(ChatFragment chat) {
        TabLayout tabs = chat.requireView().findViewById(R.id.tab_layout);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            labels.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return labels;
    }

    private static void selectTab(ChatFragment chat, int position) {
        ((TabLayout) chat.requireView().findViewById(R.id.tab_layout)).getTabAt(position).select();
    }

    /** The pager's page at the position, once its view exists. */
    @SuppressWarnings("unchecked")
    private <F extends Fragment> F page(ChatFragment chat, int position) {
        // The pager's fragments are found by the tag "f" followed by the position, matching how
        // FragmentStateAdapter tags pages when item ids equal positions.
        waitFor("chat page " + position, () -> {
            Fragment f = chat.getChildFragmentManager().findFragmentByTag("f" + position);
            return f != null && f.getView() != null;
        });
        return (F) chat.getChildFragmentManager().findFragmentByTag("f" + position);
    }

    /** The send icon at the end of the message field. */
    private static View sendButton(Fragment page) {
        // text_input_end_icon is the end icon of the Material TextInputLayout ilMessage, which
        // acts as the send button here.
        return page.requireView().findViewById(R.id.ilMessage).findViewById(R.id.text_input_end_icon);
    }
}
