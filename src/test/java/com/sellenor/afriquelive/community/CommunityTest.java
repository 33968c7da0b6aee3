/*
 * Exercises the signed-in community screens against the stub server's comment, user and profile
 * data: article comments, topic comments, likes and reports, user search, shared pictures, sign-in
 * by device account, profiles and avatars. setUp saves an email and nickname before the main
 * screen is built, so every screen starts as for a signed-in user. Screens are built from the
 * intent the previous screen started, and results are read from the texts the views show, from the
 * latest Robolectric dialog and from the reports the stub server kept. The helpers row, list and
 * comments search the view trees for rows, lists and messages.
 */
package com.sellenor.afriquelive.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.sellenor.africanews.R;
import com.sellenor.afriquelive.CommentsActivity;
import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.ProfileActivity;
import com.sellenor.afriquelive.activities.FirebaseUIActivity;
import com.sellenor.afriquelive.adapters.CommentAdapterInterface;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.UsersFragment;
import com.sellenor.testing.Host;
import com.sellenor.testing.Screens;
import com.sellenor.testing.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Comments, topics, users and profiles, for a user who signed in (Awa, from the server's data). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class CommunityTest {

    private Application app;
    /**
     * Built once in setUp; the tests reach the news page, the drawer and the bottom buttons
     * through it.
     */
    private FragmentsController controller;

    @Before
    public void setUp() {
        app = TestApp.fresh();
        // The email and nickname are saved before the main screen is built, so it reads the user
        // as signed in.
        Settings.getInstance(app).setUserEmail("awa@mail.example"); // as signing in leaves them
        Settings.getInstance(app).setUserNickname("Awa");
        controller = Screens.main(app, "CM", "Cameroon", "Short note").get();
    }

    private FeedViewActivity article(String title) {
        // The tapped article's screen is built from the activity it started, then given time to
        // load its text.
        Screens.tap(Screens.page(controller, "news").getView(), title);
        FeedViewActivity article = Robolectric.buildActivity(FeedViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Host.runFor(1500);
        return article;
    }

    private static String shown(android.app.Activity screen) {
        // Joins every text of the screen with line breaks, so a check can find a message anywhere
        // in it.
        return String.join("\n", Host.texts(screen.getWindow().getDecorView()));
    }

    private void write(FeedViewActivity article, String text) {
        EditText box = article.findViewById(R.id.editTextMessage);
        // The box is focused before the text is set, as a user types into it.
        box.requestFocus();
        box.setText(text);
        article.findViewById(R.id.buttonSend).performClick();
        // Sending posts the comment and opens the article's comments after posted work.
        Host.runFor(500);
    }

    @Test
    public void anArticlesCommentsAreReadAndOneIsPosted() {
        FeedViewActivity article = article("Douala opens its new deep-water port terminal");
        // The sent comment and a comment already on the server must show together.
        write(article, "Big ships at last"); // a sent comment opens the article's comments

        Host.waitFor(() -> shown(article).contains("Big ships at last") && shown(article).contains("Good news for the city"));
    }

    @Test
    public void anEmptyCommentIsRefused() {
        FeedViewActivity article = article("Douala opens its new deep-water port terminal");
        // The count of comments the server holds is taken before the blank comment is written.
        int held = StubServer.reports("comments").size();
        write(article, "   ");
        // A text of only spaces is refused with a toast and never posted.
        assertEquals(app.getString(R.string.no_comment), ShadowToast.getTextOfLatestToast());
        Host.runFor(1000);
        // After a wait the server holds the same number of comments, so nothing was sent.
        assertEquals(held, StubServer.reports("comments").size());
    }

    private CommentsActivity topic(String name) {
        // The Comments item of the drawer starts the comments screen, which is built from that
        // intent.
        Screens.drawer(controller, "Comments");
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Host.waitFor(() -> Host.texts(comments.getWindow().getDecorView()).contains(name));
        // Tapping the topic's name opens its messages in the same screen.
        Screens.tap(comments.getWindow().getDecorView(), name);
        return comments;
    }

    /** The row of a list that shows a text. */
    private static View row(View view, String text) {
        // In a RecyclerView only the laid-out direct children are checked; any other group is
        // searched depth-first, and the first match wins.
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (Host.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = row(((ViewGroup) view).getChildAt(i), text);
                if (row != null) return row;
            }
        }
        // Also returned by a RecyclerView with no matching row, so a parent group goes on to the
        // next child.
        return null;
    }

    private JsonObject held(String comment) {
        // The first comment report whose text matches; get fails if the server holds none.
        return StubServer.reports("comments").stream().filter(c -> c.get("comment").getAsString().equals(comment)).findFirst().get();
    }

    @Test
    public void aCommentIsLikedUnlikedAndReported() {
        CommentsActivity comments = topic("Football");
        Host.waitFor(() -> shown(comments).contains("The second goal was beautiful"));
        // The row is kept so its like count can be read after the server answers.
        View moussa = row(comments.getWindow().getDecorView(), "The second goal was beautiful");

        moussa.findViewById(R.id.likesText).performClick();
        moussa.findViewById(R.id.unlikesText).performClick();
        // Both taps reach the server: the comment held there shows one like and one unlike.
        Host.waitFor(() -> held("The second goal was beautiful").get("likes").getAsString().equals("1")
                && held("The second goal was beautiful").get("unlikes").getAsString().equals("1"));
        assertEquals("1", ((TextView) moussa.findViewById(R.id.likesText)).getText().toString());

        moussa.findViewById(R.id.media).performLongClick();
        // A long press on the picture shows an options list; item 1 of its adapter is tapped.
        ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1); // report abuse
        // A report matches only when its ACTION is abuse and its COMMENT is the message.
        Host.waitFor(() -> StubServer.reports("abuses").stream().anyMatch(a -> a.get("ACTION").getAsString().equals("abuse")
                && a.get("COMMENT").getAsString().equals("The second goal was beautiful")));
    }

    @Test
    public void aTopicsCommentsAreReadAndOneIsPosted() {
        CommentsActivity comments = topic("Football");
        Host.waitFor(() -> shown(comments).contains("Great win of the Lions!"));

        // The add button shows a dialog whose view is an EditText for the message.
        comments.findViewById(R.id.addMessage).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("What a match");
        // The positive button posts the message, which then shows in the topic.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> shown(comments).contains("What a match"));
    }

    /** The first list inside a view. */
    private static RecyclerView list(View view) {
        // Depth-first: the first RecyclerView met is returned, and null if there is none.
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView list = list(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    /** The messages that a list holds. */
    private static List<String> comments(RecyclerView list) {
        List<String> comments = new ArrayList<>();
        CommentAdapterInterface adapter = (CommentAdapterInterface) list.getAdapter();
        // A null adapter gives an empty list; each message comes from the adapter's entry map,
        // under comment.
        for (int i = 0; adapter != null && i < list.getAdapter().getItemCount(); i++) comments.add(adapter.getEntry(i).get("comment"));
        // Sorted, so comparisons do not depend on the order the list shows: a message beginning Te
        // sorts before one beginning Th, as e comes before h.
        Collections.sort(comments);
        return comments;
    }

    @Test
    public void aFoundUsersMessagesOpen() {
        // The users button puts UsersFragment in the home container, and its search sits in the
        // toolbar menu.
        controller.findViewById(R.id.action_buttom_users).performClick();
        Host.runFor(500);
        UsersFragment users = (UsersFragment) controller.getSupportFragmentManager().findFragmentById(R.id.home_container);
        MenuItem item = ((Toolbar) controller.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        search.setQuery("Moussa", true);
        // The search is submitted and the test waits for a single suggestion; its second column is
        // read as the nickname followed by the city and country code.
        Host.waitFor(() -> search.getSuggestionsAdapter().getCount() == 1);
        Cursor found = search.getSuggestionsAdapter().getCursor();
        found.moveToFirst();
        assertEquals("Moussa(Dakar, SN)", found.getString(1));

        // The suggestion is tapped through the fragment, which loads that user's messages into its
        // list.
        users.onSuggestionClick(0); // the tapped suggestion
        RecyclerView list = list(users.getView());
        Host.waitFor(() -> comments(list).contains("Teranga Lions next!")); // not a public media message
        // Both of the user's messages are listed, in sorted order.
        assertEquals(List.of("Teranga Lions next!", "The second goal was beautiful"), comments(list));

        int at = 0; // the message with a picture shows it, and a tap opens its preview
        while (!"The second goal was beautiful".equals(((CommentAdapterInterface) list.getAdapter()).getEntry(at).get("comment"))) at++;
        // The picture is read from that position's view holder, so the row must be laid out.
        ImageView picture = list.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.media);
        assertTrue(picture.isShown());
        picture.performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        // The preview dialog loads its picture after posted work, then shows the author's
        // nickname.
        Host.waitFor(() -> ((ImageView) preview.findViewById(R.id.iv_photo)).getDrawable() != null);
        assertEquals("Moussa", ((TextView) preview.findViewById(R.id.user_nickname)).getText().toString());
    }

    @Test
    public void theDeviceAccountsEmailLeadsToAServerToken() {
        Settings settings = Settings.getInstance(app);
        // Email, nickname and token are cleared, so the profile button starts the sign-in screen
        // instead of the profile.
        settings.setUserEmail("");
        settings.setUserNickname("");
        settings.setRegToken("");
        controller.findViewById(R.id.action_buttom_profile).performClick();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(FirebaseUIActivity.class.getName(), signIn.getComponent().getClassName());
        FirebaseUIActivity screen = Robolectric.buildActivity(FirebaseUIActivity.class, signIn).setup().get();
        // The sign-in screen asks for an account through an activity for result, which the test
        // answers.
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();

        // The result carries only the account name, as the account picker returns it.
        Intent account = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "moussa@mail.example");
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, account);

        // The server answers with the nickname and a token for that email, and both are saved in
        // Settings.
        Host.waitFor(() -> settings.getUserNickname().equals("Moussa")); // the server's answer
        assertEquals("moussa@mail.example", settings.getUserEmail());
        assertFalse(settings.getRegToken().equals(""));
    }

    @Test
    public void aSharedPictureIsUploadedWithItsMessageAndListed() throws IOException {
        File picture = new File(app.getFilesDir(), "market.png");
        // A picture from the app's resources is copied into the files directory, so it has a file
        // URI to share.
        try (InputStream in = app.getResources().openRawResource(R.mipmap.def_radio_icon)) {
            Files.copy(in, picture.toPath());
        }
        // A shared image reaches the comments screen as ACTION_SEND with the file as its stream.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)).setClass(app, CommentsActivity.class);
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, share).setup().get();
        // The screen asks for a topic in a dialog; after the topic is tapped, a second dialog
        // takes the message.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Screens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Football");
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(message).getView()).setText("Market day in Akwa");
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Host.waitFor(() -> shown(comments).contains("Market day in Akwa"));
        // The comment held by the server names the shared file in its media field.
        assertTrue(held("Market day in Akwa").get("media").getAsString().contains("market.png"));
    }

    private static void page(ProfileActivity profile, int tab) {
        ((TabLayout) profile.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        Host.runFor(500);
    }

    @Test
    public void ownProfileShowsItsPlaylistAndUploads() {
        // The user is switched before the profile opens, so the profile shows that user's data as
        // their own.
        Settings.getInstance(app).setUserEmail("moussa@mail.example");
        Settings.getInstance(app).setUserNickname("Moussa");
        controller.findViewById(R.id.action_buttom_profile).performClick();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Host.waitFor(() -> shown(profile).contains("Football fan"));

        // Tab 2 shows the playlist, and tab 1 the uploads.
        page(profile, 2);
        Host.waitFor(() -> shown(profile).contains("Dakar FM"));
        page(profile, 1);
        // The uploads page is reached through the pager adapter's fragment for position 1, and its
        // first list is searched in its view.
        RecyclerView uploads = list(((Fragment) ((ViewPager) profile.findViewById(R.id.pager)).getAdapter()
                .instantiateItem(profile.findViewById(R.id.pager), 1)).getView());
        Host.waitFor(() -> comments(uploads).equals(List.of("The second goal was beautiful")));

        View picture = uploads.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.media);
        // The down and up events are apart by time spent in Host.runFor, so the press counts as
        // long; an options AlertDialog must show, and no preview.
        long down = SystemClock.uptimeMillis(); // a long press on the picture: its options, and no preview
        picture.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Host.runFor(300);
        picture.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        Host.runFor(300);
        assertTrue(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anotherUsersPublicProfileOpensFromTheirMessage() {
        CommentsActivity comments = topic("Football");
        Host.waitFor(() -> shown(comments).contains("The second goal was beautiful"));
        // The avatar of another user's message opens that user's profile.
        row(comments.getWindow().getDecorView(), "The second goal was beautiful").findViewById(R.id.avatar).performClick();

        Intent intent = shadowOf(app).getNextStartedActivity();
        // The intent does not mark the profile as the user's own; a missing extra reads as false.
        assertFalse(intent.getBooleanExtra("myProfile", false));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        Host.waitFor(() -> shown(profile).contains("Football fan"));
        assertTrue(shown(profile).contains("Moussa"));
    }

    @Test
    public void theAvatarIsChangedOnTheServer() throws IOException {
        File picture = new File(app.getFilesDir(), "me.png");
        try (InputStream in = app.getResources().openRawResource(R.mipmap.avatar)) {
            Files.copy(in, picture.toPath());
        }
        Screens.drawer(controller, "Comments");
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The nickname is cleared after the screen starts, so adding a message first asks for the
        // profile.
        Settings.getInstance(app).setUserNickname(""); // a message asks for the profile first
        comments.findViewById(R.id.addMessage).performClick();
        AlertDialog profile = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(profile).getView()).setText("Awa");
        // The neutral button of the profile dialog starts a chooser for a picture.
        profile.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.runFor(200);
        ShadowActivity.IntentForResult chooser = shadowOf(comments).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        // The chooser's answer is the copied picture, as a file URI.
        shadowOf(comments).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // The upload is done once the saved avatar name changes and starts with u-awa.
        Host.waitFor(() -> !"awa.png".equals(Settings.getInstance(app).getHostAvatar())
                && Settings.getInstance(app).getHostAvatar().startsWith("u-awa"));
        HttpURLConnection served = (HttpURLConnection) new URL("https://media-host.example/img/profs/"
                + Settings.getInstance(app).getHostAvatar()).openConnection();
        // The uploaded picture is fetched back and must have the same number of bytes as the file.
        assertEquals(picture.length(), served.getInputStream().readAllBytes().length);
    }
}
