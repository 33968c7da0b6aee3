/*
 * Tests the radio features from the main screen for CM: searching for stations, opening
 * PlayerActivity, playing through PlaybackService, and the favourites, alarm, notification, chat,
 * phone-call and station-submission paths. The helpers chain: find searches the station list,
 * player taps a result and builds PlayerActivity from the intent this starts, and play presses
 * play and waits for the stream title. PlaybackService is reached through its static instance, and
 * tearDown stops it after each test. Stream titles, chat messages and station lists come from
 * StubServer, which also records the reports the app sends.
 */
package com.sellenor.afriquelive.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.activities.CountryActivity;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.RADIOS;
import com.sellenor.afriquelive.receivers.AlarmReceiver;
import com.sellenor.afriquelive.receivers.ServiceReceiver;
import com.sellenor.afriquelive.requesters.RadioRequester;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.testing.Host;
import com.sellenor.testing.Screens;
import com.sellenor.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/** Radio: finding, playing and keeping the country's stations. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class RadioTest {

    private Application app;
    private FragmentsController controller;

    @Before
    public void setUp() {
        app = TestApp.fresh();
        controller = Screens.main(app, "CM", "Cameroon", "Short note").get();
    }

    /** The player is shared by the app's screens and outlives a test: it is stopped after each. */
    @After
    public void tearDown() {
        // The instance may be null if nothing was ever played, so it is checked before isPlaying.
        if (PlaybackService.getInstance() == null || !PlaybackService.getInstance().isPlaying()) return;
        PlaybackService.getInstance().sendStopSignal();
        // Stop is sent as a signal, so teardown waits until isPlaying turns false.
        Host.waitFor(() -> !PlaybackService.getInstance().isPlaying());
    }

    private List<String> find(String query) {
        // Opens the station finder from its bottom button, then runs the host for 300 ms so the
        // toolbar's search item is in place.
        controller.findViewById(R.id.action_buttom_find_station).performClick();
        Host.runFor(300);
        MenuItem search = ((Toolbar) controller.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(query, false);
        // The query was set without submitting, so results come from typing alone; the home
        // container's visible texts are read after 500 ms.
        Host.runFor(500);
        return Host.texts(controller.findViewById(R.id.home_container));
    }

    /** Finds a station, taps it and opens the player screen it asks for. */
    private ActivityController<PlayerActivity> player(String station) {
        find(station);
        // The tap starts PlayerActivity; that intent is taken and used to build the activity,
        // whose setup runs it up to resumed.
        Screens.tap(controller.findViewById(R.id.home_container), station);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        Host.runFor(500);
        return player;
    }

    @Test
    public void searchFindsTheStationsByNameFromFourCharacters() {
        // "Radio" matches both Radio stations by name but not Makossa FM.
        List<String> found = find("Radio");
        assertTrue(found.contains("Radio Wouri"));
        assertTrue(found.contains("Radio Yaounde"));
        assertFalse(found.contains("Makossa FM"));

        // "Mak" has three characters, one short of four, so Makossa FM is not listed although it
        // matches.
        assertFalse(find("Mak").contains("Makossa FM"));
        assertTrue(find("Makossa").contains("Makossa FM"));
        assertFalse(find("Zzzzz").contains("Makossa FM")); // nothing found: the earlier results go
    }

    /** Plays a station from the player and waits until its stream title shows. */
    private void play(String station, String title) {
        PlayerActivity player = player(station).get();
        player.findViewById(R.id.btPlay).performClick();
        // The title is looked for across the whole player window, wherever it shows.
        Host.waitFor(() -> Host.texts(player.getWindow().getDecorView()).contains(title));
        assertTrue(PlaybackService.getInstance().isPlaying());
    }

    @Test
    public void aStationPlaysAndItsTitleShowsAndReachesTheServer() {
        play("Radio Wouri", "Manu Dibango - Soul Makossa");
        // The stub server keeps each metadata report; the test waits for one giving this station's
        // name and its current stream title.
        Host.waitFor(() -> StubServer.reports("metadata").stream().anyMatch(r ->
                r.get("STATIONNAME").getAsString().equals("Radio Wouri")
                        && r.get("STREAMTITLE").getAsString().equals("Manu Dibango - Soul Makossa")));
    }

    @Test
    public void anAsxStationPlaysTheEntryOfItsPlaylist() {
        play("Radio Yaounde", "The morning talk");
    }

    @Test
    public void aTvStationHandsItsStreamToTheVideoPlayer() {
        find("CRTV");
        Screens.tap(controller.findViewById(R.id.home_container), "CRTV Live");

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/*", intent.getType());
        assertEquals("http://streams.example/stream/crtv", intent.getDataString());
    }

    @Test
    public void aFavouriteIsAddedListedAndRemoved() {
        PlayerActivity player = player("Radio Wouri").get();
        // clickMenuItem runs the player's options-menu handler for add-favourite.
        shadowOf(player).clickMenuItem(R.id.action_add_favorite);

        Screens.drawer(controller, "Favorites");
        View favourites = controller.findViewById(R.id.home_container);
        Host.waitFor(() -> Host.texts(favourites).contains("Radio Wouri"));
        assertFalse(Host.texts(favourites).contains("Radio Yaounde"));

        // The delete icon belongs to the one favourite listed; after the click the station no
        // longer shows.
        favourites.findViewById(R.id.favoriteDelIcon).performClick();
        Host.waitFor(() -> !Host.texts(favourites).contains("Radio Wouri"));
    }

    @Test
    public void anAlarmIsScheduledAndItsIntentStartsTheStation() {
        PlayerActivity player = player("Makossa FM").get();
        shadowOf(player).clickMenuItem(R.id.action_set_alarm);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The ids run Sunday to Saturday, as Calendar.DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY
        // (7), so today - Calendar.SUNDAY is the index; Wednesday (4) picks days[3], checkBoxWe.
        int[] days = {R.id.checkBoxSu, R.id.checkBoxMo, R.id.checkBoxTu, R.id.checkBoxWe, R.id.checkBoxTh, R.id.checkBoxFr, R.id.checkBoxSa};
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_WEEK);
        ((CheckBox) dialog.findViewById(days[today - Calendar.SUNDAY])).setChecked(true);
        TimePicker time = dialog.findViewById(R.id.Alarm_timePicker); // today's time, already begun
        time.setHour(now.get(Calendar.HOUR_OF_DAY));
        time.setMinute(now.get(Calendar.MINUTE));
        // Confirming schedules the alarm; the host then runs briefly so it is registered.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runFor(200);

        List<Intent> alarms = new ArrayList<>();
        // Scheduled alarms are filtered to those whose saved intent targets AlarmReceiver; exactly
        // one must remain.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(scheduled.operation).getSavedIntent();
            if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(AlarmReceiver.class.getName())) continue;
            alarms.add(intent);
            assertEquals(AlarmManager.INTERVAL_DAY * 7, scheduled.getIntervalMs()); // once a week on that day
            assertTrue(scheduled.getTriggerAtMs() > now.getTimeInMillis()); // next week, not at once
        }
        assertEquals(1, alarms.size());
        Intent alarm = alarms.get(0);
        // The day travels in "alarmDay" in Calendar's numbering; the default 0 matches no day,
        // since days start at 1.
        assertEquals(today, alarm.getIntExtra("alarmDay", 0));

        new AlarmReceiver().onReceive(app, alarm); // the time comes
        // The receiver starts CountryActivity, which in turn queues the main FragmentsController;
        // each is built from the intent it was given.
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(CountryActivity.class.getName(), start.getComponent().getClassName());
        Robolectric.buildActivity(CountryActivity.class, start).setup();
        Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Robolectric.buildActivity(FragmentsController.class, shadowOf(app).getNextStartedActivity()).setup();

        // The alarm was set on Makossa FM, so its stream title is checked as well as isPlaying.
        Host.waitFor(() -> PlaybackService.getInstance().isPlaying()
                && "Petit Pays - Les Gars".equals(PlaybackService.getInstance().getMetaStreamTitle()));

        // Earlier intents are cleared so the next one read comes from this launch; CountryActivity
        // built with no intent stands for a plain launch.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(CountryActivity.class).setup(); // later, the app is opened again
        Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals("CM", main.getStringExtra("code")); // the saved country, not the alarm's
        // A plain launch carries no onAlarm flag set to true.
        assertFalse(main.getBooleanExtra("onAlarm", false));
    }

    /** While a station plays, its notification shows, on a channel that exists; a logo is not needed. */
    @Test
    public void thePlayerNotificationShowsForAStationWithoutALogo() {
        // The station map has no logo entry, only name, URL and country.
        HashMap<String, String> station = new HashMap<>();
        station.put("name", "Lions Radio");
        station.put("url", "http://streams.example/stream/lions");
        station.put("country", "CM");
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).putExtra("media", station)).setup().get();
        Host.runFor(500);
        player.findViewById(R.id.btPlay).performClick();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test reads notification id 101; its text joins the station name and stream title
        // with " - ".
        Host.waitFor(() -> shadowOf(notifications).getNotification(101) != null && "Lions Radio - Live: Lions vs Eagles"
                .equals(shadowOf(notifications).getNotification(101).extras.getString(Notification.EXTRA_TEXT)));
        // getNotificationChannel gives null for an unknown id, so a non-null result shows the
        // channel exists.
        assertTrue(notifications.getNotificationChannel(shadowOf(notifications).getNotification(101).getChannelId()) != null);
    }

    @Test
    public void aChatMessageWithTheNicknameTypedInComesBackOnPull() {
        Settings.getInstance(app).setUserEmail("kofi@mail.example"); // as signing in with a new e-mail leaves it
        // An empty nickname is expected to make the comment dialog show its nickname field.
        Settings.getInstance(app).setUserNickname("");
        ActivityController<PlayerActivity> screen = player("Radio Wouri");
        PlayerActivity player = screen.get();
        // The test waits for a stub chat message, which shows the station's messages were pulled
        // before commenting.
        Host.waitFor(() -> Host.texts(player.getWindow().getDecorView()).contains("Awa: Hello from Akwa"));

        shadowOf(player).clickMenuItem(R.id.action_add_comment);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText nickname = dialog.findViewById(R.id.editTextNickname);
        assertEquals(View.VISIBLE, nickname.getVisibility());
        nickname.setText("Kofi");
        ((EditText) dialog.findViewById(R.id.editTextComment)).setText("Great show this morning");
        // After sending and a second of running, the typed nickname is expected in Settings.
        dialog.findViewById(R.id.buttonSend).performClick();
        Host.runFor(1000);
        assertEquals("Kofi", Settings.getInstance(app).getUserNickname());
        // The first player goes through pause, stop and destroy before a second one is opened.
        screen.pause().stop().destroy();

        PlayerActivity again = player("Radio Wouri").get(); // pulls the station's messages anew
        Host.waitFor(() -> Host.texts(again.getWindow().getDecorView()).contains("Great show this morning"));
    }

    @Test
    public void aCallStopsPlayback() {
        PlayerActivity player = player("Radio Wouri").get();
        player.findViewById(R.id.btPlay).performClick();
        Host.waitFor(() -> PlaybackService.getInstance().isPlaying());

        // The receiver hears of the phone state change, and the telephony shadow is then set to
        // ringing; playback must then stop.
        new ServiceReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);

        Host.waitFor(() -> !PlaybackService.getInstance().isPlaying());
    }

    @Test
    public void anEmptyStationUrlIsNotPlayed() {
        HashMap<String, String> station = new HashMap<>();
        station.put("name", "Silent FM");
        station.put("url", "http://");
        station.put("country", "CM");
        Intent intent = new Intent(app, PlayerActivity.class);
        intent.putExtra("media", station);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        Host.runFor(500);

        player.findViewById(R.id.btPlay).performClick();
        Host.runFor(2000);
        assertFalse(PlaybackService.getInstance().isPlaying());
    }

    @Test
    public void aSubmittedStationIsListedByTheServerAndAnEmptyUrlIsRefused() {
        Screens.drawer(controller, "Favorites");
        Fragment favourites = controller.getSupportFragmentManager().findFragmentById(R.id.home_container);
        // The submit action belongs to the favourites fragment's menu, so its handler is called
        // directly with a RoboMenuItem of that id.
        favourites.onOptionsItemSelected(new RoboMenuItem(R.id.action_submit_radio)); // from its "more" menu
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editStationName)).setText("Radio Bonaberi");
        ((EditText) dialog.findViewById(R.id.editStationDesc)).setText("The west bank of the Wouri");
        ((EditText) dialog.findViewById(R.id.editStationGenre)).setText("music");
        EditText url = dialog.findViewById(R.id.editStationUrl);
        url.setText("http://");
        // With only the bare scheme as URL, submit keeps the dialog open and sets an error on the
        // URL field.
        dialog.findViewById(R.id.btSubmit).performClick();
        assertTrue(dialog.isShowing());
        assertTrue(url.getError() != null);

        url.setText("http://streams.example/stream/bonaberi");
        dialog.findViewById(R.id.btSubmit).performClick();
        // The toast text is matched exactly as the app shows it.
        Host.waitFor(() -> "Request sucessful!".equals(ShadowToast.getTextOfLatestToast()));

        // The server's "FAV" list is fetched with 90 and 0, and the submitted station's name must
        // be among the returned RADIOS.
        RADIOS[] listed = new RadioRequester(app, "FAV").getRemote(90, 0).getRADIOS();
        assertTrue(Arrays.stream(listed).anyMatch(r -> r.getName().equals("Radio Bonaberi")));
    }
}
