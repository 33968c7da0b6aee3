package com.sellenor.afriquelive.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.CommentsActivity;
import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.FragmentsController;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Comments, topics, users and profiles, for a user who signed in (Awa, from the server's data). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class CommunityTest {

    private Application app;
    private FragmentsController controller;

    @Before
    public void setUp() {
        app = TestApp.fresh();
        Settings.getInstance(app).setUserEmail("awa@mail.example"); // as signing in leaves them
        Settings.getInstance(app).setUserNickname("Awa");
        controller = Screens.main(app, "CM", "Cameroon", "Short note").get();
    }

    private FeedViewActivity article(String title) {
        Screens.tap(Screens.page(controller, "news").getView(), title);
        FeedViewActivity article = Robolectric.buildActivity(FeedViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Host.runFor(1500);
        return article;
    }

    private static String shown(android.app.Activity screen) {
        return String.join("\n", Host.texts(screen.getWindow().getDecorView()));
    }

    private void write(FeedViewActivity article, String text) {
        EditText box = article.findViewById(R.id.editTextMessage);
        box.requestFocus();
        box.setText(text);
        article.findViewById(R.id.buttonSend).performClick();
        Host.runFor(500);
    }

    @Test
    public void anArticlesCommentsAreReadAndOneIsPosted() {
        FeedViewActivity article = article("Douala opens its new deep-water port terminal");
        write(article, "Big ships at last"); // a sent comment opens the article's comments

        Host.waitFor(() -> shown(article).contains("Big ships at last") && shown(article).contains("Good news for the city"));
    }

    @Test
    public void anEmptyCommentIsRefused() {
        FeedViewActivity article = article("Douala opens its new deep-water port terminal");
        int held = StubServer.reports("comments").size();
        write(article, "   ");
        assertEquals(app.getString(R.string.no_comment), ShadowToast.getTextOfLatestToast());
        Host.runFor(1000);
        assertEquals(held, StubServer.reports("comments").size());
    }

    @Test
    public void aTopicsCommentsAreReadAndOneIsPosted() {
        Screens.drawer(controller, "Comments");
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Host.waitFor(() -> Host.texts(comments.getWindow().getDecorView()).contains("Football"));
        Screens.tap(comments.getWindow().getDecorView(), "Football");
        Host.waitFor(() -> shown(comments).contains("Great win of the Lions!"));

        comments.findViewById(R.id.addMessage).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("What a match");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> shown(comments).contains("What a match"));
    }

    /** The messages that a list holds. */
    private static List<String> comments(RecyclerView list) {
        List<String> comments = new ArrayList<>();
        CommentAdapterInterface adapter = (CommentAdapterInterface) list.getAdapter();
        for (int i = 0; adapter != null && i < list.getAdapter().getItemCount(); i++) comments.add(adapter.getEntry(i).get("comment"));
        Collections.sort(comments);
        return comments;
    }

    @Test
    public void aFoundUsersMessagesOpen() {
        controller.findViewById(R.id.action_buttom_users).performClick();
        Host.runFor(500);
        UsersFragment users = (UsersFragment) controller.getSupportFragmentManager().findFragmentById(R.id.home_container);
        MenuItem item = ((Toolbar) controller.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        search.setQuery("Moussa", true);
        Host.waitFor(() -> search.getSuggestionsAdapter().getCount() == 1);
        Cursor found = search.getSuggestionsAdapter().getCursor();
        found.moveToFirst();
        assertEquals("Moussa(Dakar, SN)", found.getString(1));

        users.onSuggestionClick(0); // the tapped suggestion
        RecyclerView list = users.getView().findViewById(R.id.List);
        Host.waitFor(() -> comments(list).contains("Teranga Lions next!")); // not a public media message
        assertEquals(List.of("Teranga Lions next!", "The second goal was beautiful"), comments(list));
    }

    @Test
    public void theDeviceAccountsEmailLeadsToAServerToken() {
        Settings settings = Settings.getInstance(app);
        settings.setUserEmail("");
        settings.setUserNickname("");
        settings.setRegToken("");
        controller.findViewById(R.id.action_buttom_profile).performClick();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(FirebaseUIActivity.class.getName(), signIn.getComponent().getClassName());
        FirebaseUIActivity screen = Robolectric.buildActivity(FirebaseUIActivity.class, signIn).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();

        Intent account = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "moussa@mail.example");
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, account);

        Host.waitFor(() -> settings.getUserNickname().equals("Moussa")); // the server's answer
        assertEquals("moussa@mail.example", settings.getUserEmail());
        assertFalse(settings.getRegToken().equals(""));
    }
}
