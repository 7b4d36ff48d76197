/*
 * Drives the app's handling of dispatcher pushes in Robolectric. Each test sets up a driver state
 * through AppTestBase helpers, opens MainActivity, delivers a payload built by Dispatcher and
 * waits for the visible effect: an offer sheet, an alert, a snackbar with a chat badge, or a
 * refreshed bottom sheet. The same offer reaches the sheet three ways: a foreground push, an
 * onNewIntent carrying a NewOrderDto, and, once the process lifecycle is stopped, a notification
 * whose pending intent goes through SplashActivity. Small helpers find the new-order fragment by
 * its tag, a notification by its title, a list's last item, an approval status by type and the
 * chat badge as accessibility reports it.
 */
package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleInitializer;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.startup.InitializationProvider;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.renlelix.taxximodriverv2.component.neworder.NewOrderBottomSheetFragment;
import com.renlelix.taxximodriverv2.enums.DriverEnum;
import com.renlelix.taxximodriverv2.enums.WorklogEnum;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetAcceptedFragment;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetIdleFragment;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetOnBreakFragment;
import com.renlelix.taxximodriverv2.model.ChatViewModel;
import com.renlelix.taxximodriverv2.model.UserViewModel;
import com.renlelix.taxximodriverv2.model.dto.message.MessageAllDto;
import com.renlelix.taxximodriverv2.model.dto.order.NewOrderDto;
import com.renlelix.taxximodriverv2.model.dto.user.RequestWorklogDto;
import com.renlelix.taxximodriverv2.model.dto.user.WorklogRequestApprovalDto;
import com.renlelix.taxximodriverv2.networking.IUserService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubserver.Dispatcher;

/**
 * Job 11: the dispatcher's pushes through MyFirebaseMessagingService and local broadcasts to
 * MainActivity, and the notification when the app is in the background.
 */
public class PushTest extends AppTestBase {

    @Test
    public void newOrderPushOpensTheOfferSheet() {
        // the offer sheet's 15 s slide, its acceptance window, must not end at once
        framesOnTheFakeClock();
        // The driver is put online before MainActivity opens, so the activity starts from that
        // state.
        onlineDriver();
        MainActivity main = openMain();
        // Dispatcher.newOrder gives the push as a string map; its boardAddress and destAddress
        // entries are what the sheet's fields must later show.
        Map<String, String> offer = Dispatcher.newOrder(EMAIL);

        push(offer);
        // The fragment is found by its tag before its view exists, so the wait checks both;
        // reading the view too early would give null.
        waitFor("the new-order sheet", () -> newOrderSheet(main) != null && newOrderSheet(main).getView() != null);
        Fragment sheet = newOrderSheet(main);
        // isShowing proves the bottom sheet's dialog was shown, not only that the fragment was
        // added.
        assertTrue(((NewOrderBottomSheetFragment) sheet).getDialog().isShowing());
        assertEquals(offer.get("boardAddress"), text(sheet.getView(), R.id.etBoardAddress));
        assertEquals(offer.get("destAddress"), text(sheet.getView(), R.id.etDestAddress));
    }

    @Test
    public void offerInANewIntentOfTheMainScreenOpensTheSheet() {
        framesOnTheFakeClock();
        onlineDriver();
        MainActivity main = openMain();
        Map<String, String> offer = Dispatcher.newOrder(EMAIL);
        // The push map is converted into the NewOrderDto that MainActivity reads from the
        // "newOrder" extra; JavaTimeModule lets Jackson build java.time fields, and keys the DTO
        // lacks are ignored instead of failing the conversion.
        NewOrderDto order = new ObjectMapper().registerModule(new JavaTimeModule())
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).convertValue(offer, NewOrderDto.class);

        // onNewIntent is called directly, as for an activity that already runs and receives the
        // offer, without any push.
        main.onNewIntent(new Intent(app, MainActivity.class).putExtra("newOrder", order));
        waitFor("the offer's sheet", () -> newOrderSheet(main) != null && newOrderSheet(main).getView() != null);
        assertEquals(offer.get("boardAddress"), text(newOrderSheet(main).requireView(), R.id.etBoardAddress));
    }

    @Test
    public void abortPushesShowWhoCancelledAndRefreshTheOrders() {
        // acceptedOrder gives the id of the order the driver holds; the abort push below names
        // that id.
        UUID orderId = acceptedOrder();
        MainActivity main = openMain();
        // The order must be shown as accepted before it is aborted, or the refresh below would
        // prove nothing.
        waitFor("the accepted order's sheet", () -> sheet(main) instanceof PerSheetAcceptedFragment);

        push(Dispatcher.abortOrder(EMAIL, orderId));
        // The dispatcher's abort raises an alert titled by who cancelled; its positive button
        // starts the refresh checked next.
        AlertDialog dispatcher = alert("Jazda zrušená dispečerom");
        dispatcher.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the refresh the map falls back to the idle sheet, and the server's user has no
        // orders left.
        waitFor("the refreshed map without the order", () -> sheet(main) instanceof PerSheetIdleFragment);
        assertTrue(userInfo().getOrderList().isEmpty());

        Map<String, String> offer = Dispatcher.newOrder(EMAIL);
        // The client's abort uses a fresh offer's id, parsed from the map's orderId string; only
        // its alert is checked.
        push(Dispatcher.clientAbortOrder(EMAIL, UUID.fromString(offer.get("orderId"))));
        alert("Jazda zrušená zákazníkom");
    }

    @Test
    public void messagePushesRaiseTheBadgeAndJoinTheChat() {
        UUID orderId = acceptedOrder();
        MainActivity main = openMain();
        // A ViewModelProvider on the activity returns the activity's own ChatViewModel instance,
        // the one the push handling fills.
        ChatViewModel chat = new ViewModelProvider(main).get(ChatViewModel.class);
        // The toolbar menu appears after the activity opens, so the chat icon is waited for before
        // its badge is read.
        waitFor("the chat icon", () -> main.getToolbar().findViewById(R.id.menu_toolbar_chat) != null);
        assertNull(chatBadge(main));

        push(Dispatcher.dispatcherMessage(EMAIL, "Prosím volajte dispečing"));
        waitFor("the dispatcher message snackbar", () -> "Nová správa (dispečer)".equals(snackbarText(main)));
        // mediaPlayer is a private field of MainActivity, read by reflection to check the sound
        // the message played.
        MediaPlayer sound = (MediaPlayer) ReflectionHelpers.getField(main, "mediaPlayer");
        // One second of fake time lets the sound finish; END is the state a released MediaPlayer
        // reaches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("the played sound is released", ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        assertEquals("New notification", chatBadge(main));
        // A dispatcher message is appended to the dispatcher-driver list, so the newest is its
        // last entry.
        assertEquals("Prosím volajte dispečing", last(chat.getItem().getValue().getMessageDispDriverList()).getMessage());
        // The snackbar must be gone before the next push, so the next wait sees the new message's
        // snackbar and not this one.
        snackbarGone(main.getWindow());

        push(Dispatcher.publicMessage(EMAIL, "Uzávierka Mosta SNP"));
        waitFor("the public message snackbar", () -> "Nová správa (verejná)".equals(snackbarText(main)));
        assertEquals("Uzávierka Mosta SNP", last(chat.getItem().getValue().getMessagePublicList()).getMessage());
        snackbarGone(main.getWindow());

        push(Dispatcher.orderMessage(EMAIL, orderId, "Som pri vchode"));
        waitFor("the order message snackbar", () -> "Nová správa (objednávka)".equals(snackbarText(main)));
        // get(0) must be the accepted order's thread, which the id check confirms.
        MessageAllDto.Order thread = chat.getItem().getValue().getOrderList().get(0);
        assertEquals(orderId, thread.getId());
        assertEquals("Som pri vchode", last(thread.getMessageOrderList()).getMessage());
    }

    @Test
    public void worklogDecisionPushesTellTheDriver() {
        // With approval on, the worklog request sent next stays pending until the decision push.
        Dispatcher.setApprovalWorklog(EMAIL, true);
        onlineDriver();
        // The break request goes straight through the API before MainActivity opens, so the app
        // starts with it pending.
        call(api(IUserService.class).requestWorklog(RequestWorklogDto.builder().type(WorklogEnum.Status.ON_BREAK).build()));
        MainActivity main = openMain();
        UserViewModel user = new ViewModelProvider(main).get(UserViewModel.class);

        // decideWorklog builds the dispatcher's decision push for the given type; true approves,
        // false declines.
        push(Dispatcher.decideWorklog(EMAIL, WorklogEnum.Status.ON_BREAK, true));
        AlertDialog confirmed = alert("Prestávka schválená");
        // The UserViewModel already holds CONFIRMED while the alert is still open.
        assertEquals(WorklogEnum.RequestStatus.CONFIRMED, approval(user.getItem().getValue().getWorklogRequestApproval(), WorklogEnum.Status.ON_BREAK));
        confirmed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the alert refreshes the map; the break sheet and the server's ON_BREAK status
        // follow.
        waitFor("the break sheet after the refresh", () -> sheet(main) instanceof PerSheetOnBreakFragment);
        assertEquals(DriverEnum.TaxiserviceDriverWorkStatusEnum.ON_BREAK, userInfo().getTaxiservice().getWorkStatus());

        call(api(IUserService.class).requestWorklog(RequestWorklogDto.builder().type(WorklogEnum.Status.OFFLINE).build()));
        // The shift-end request is sent and then declined, so both the view model and the server's
        // user record must show DECLINED.
        push(Dispatcher.decideWorklog(EMAIL, WorklogEnum.Status.OFFLINE, false));
        alert("Ukončenie zmeny zamietnuté");
        assertEquals(WorklogEnum.RequestStatus.DECLINED, approval(user.getItem().getValue().getWorklogRequestApproval(), WorklogEnum.Status.OFFLINE));
        assertEquals(WorklogEnum.RequestStatus.DECLINED, approval(userInfo().getWorklogRequestApproval(), WorklogEnum.Status.OFFLINE));
    }

    /**
     * Robolectric starts no content provider of the merged manifest, so without the first two
     * lines ProcessLifecycleOwner stays INITIALIZED and every push counts as a background one.
     * They do InitializationProvider's part; its initializers run once per JVM, so the process
     * lifecycle is also attached to this test's application.
     */
    @Test
    public void pushInTheBackgroundPostsANotificationThatOpensTheApp() {
        Robolectric.setupContentProvider(InitializationProvider.class);
        new ProcessLifecycleInitializer().create(app);
        // the offer sheet's 15 s slide, its acceptance window, must not end at once
        framesOnTheFakeClock();
        onlineDriver();
        MainActivity main = openMain();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Proves the setup took effect: with the activity resumed the process lifecycle reaches
        // STARTED, so the next push counts as a foreground one.
        assertTrue(ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED));

        // in the foreground the sheet opens and nothing is notified
        push(Dispatcher.newOrder(EMAIL));
        waitFor("the new-order sheet", () -> newOrderSheet(main) != null);
        // Zero posted notifications shows the foreground offer went only to the sheet.
        assertEquals(0, shadowOf(notifications).size());

        // the driver leaves the app; 700 ms later the process counts as stopped
        closeActivities();
        // Idling moves the fake clock past the stop delay, so the process lifecycle drops to
        // CREATED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Lifecycle.State.CREATED, ProcessLifecycleOwner.get().getLifecycle().getCurrentState());

        Map<String, String> offer = Dispatcher.newOrder(EMAIL);
        push(offer);
        push(Dispatcher.dispatcherMessage(EMAIL, "Volajte dispečing"));
        // Both pushes, now in the background, become notifications and open no screen.
        assertEquals(2, shadowOf(notifications).size());
        Notification order = notification(notifications, "Nová objednávka");
        // The big text stacks the boarding and destination addresses with a newline: a
        // boardAddress "A" and a destAddress "B" give "A\nB".
        assertEquals(offer.get("boardAddress") + "\n" + offer.get("destAddress"), order.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Volajte dispečing", notification(notifications, "Nová správa (dispečer)").extras.getString(Notification.EXTRA_TEXT));
        // the message's notification keeps its own pending intent, which does not take the order's extras
        assertNotSame(order.contentIntent, notification(notifications, "Nová správa (dispečer)").contentIntent);

        // a tap on the order opens the app at its launcher, which hands the offer on to the sheet
        SplashActivity splash = launch(SplashActivity.class, shadowOf(order.contentIntent).getSavedIntent());
        // Splash starts MainActivity later; peek waits without taking the intent, and
        // getNextStartedActivity then takes it for the launch.
        waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity reopened = launch(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        waitFor("the offer's sheet", () -> newOrderSheet(reopened) != null && newOrderSheet(reopened).getView() != null);
        assertEquals(offer.get("boardAddress"), text(newOrderSheet(reopened).requireView(), R.id.etBoardAddress));

        // the process lifecycle outlives the test: leave it stopped, as a later test expects it
        closeActivities();
        // Idling past the stop delay brings the lifecycle back to CREATED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Fragment newOrderSheet(MainActivity main) {
        // NEW_ORDER is the tag the offer sheet is added under; the result is null until it is
        // added.
        return main.getSupportFragmentManager().findFragmentByTag("NEW_ORDER");
    }

    /** The notification with the title (their ids are random, so their order is not kept). */
    private static Notification notification(NotificationManager notifications, String title) {
        // get throws NoSuchElementException when no notification has the title, which fails the
        // test.
        return shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
    }

    private static <T> T last(List<T> list) {
        // An empty list asks for index -1, and get throws IndexOutOfBoundsException.
        return list.get(list.size() - 1);
    }

    private static WorklogEnum.RequestStatus approval(List<WorklogRequestApprovalDto> approvals, WorklogEnum.Status type) {
        // Takes the first approval of that type; none at all throws NoSuchElementException.
        return approvals.stream().filter(a -> a.getType() == type).findFirst().get().getStatus();
    }

    /**
     * The chat icon's badge as accessibility services get it: the badge's description while it is
     * shown, else none.
     */
    private static String chatBadge(MainActivity main) {
        // The accessibility node gives the badge as a screen reader reports it; a null description
        // is returned as null, meaning no badge.
        AccessibilityNodeInfo info = main.getToolbar().findViewById(R.id.menu_toolbar_chat).createAccessibilityNodeInfo();
        return info.getContentDescription() == null ? null : info.getContentDescription().toString();
    }

}
