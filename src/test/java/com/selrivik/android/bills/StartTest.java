/*
 * Robolectric tests of the app's first screens, each built through TestBills.start and followed
 * with TestBills.next, which starts whatever intent a screen recorded. With no setup, Main leads
 * to LanguageList, where picking a language seeds one category per entry of the maincategories
 * array and opens Home on Upcoming in that language. With a saved password and hint, Main compares
 * the typed text before starting Home.
 */
package com.selrivik.android.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrivik.android.bills.db.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallInFrenchSeedsCategoriesAndOpensUpcomingInFrench() {
        Main main = TestBills.start(Main.class, new Intent(Intent.ACTION_MAIN));
        // The first test seeds nothing, so Main's recorded start must be the language list.
        Activity languages = TestBills.next(main);
        assertTrue(languages instanceof LanguageList);

        ListView list = languages.findViewById(R.id.event_list);
        shadowOf(list).performItemClick(1); // English, Français, Tiếng Việt
        try (Cursor c = languages.getContentResolver().query(Category.CONTENT_URI, null, null, null, null)) {
            // The category count must equal the resource array's length, which shows that the
            // click seeded one category per array entry.
            assertEquals(languages.getResources().getStringArray(R.array.maincategories_array).length, c.getCount());
        }
        Home home = (Home) TestBills.next(languages);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Upcoming);
        // Both the action bar title and drawer row 9 are checked, so the French strings must reach
        // the toolbar and the drawer list alike.
        assertEquals("À venir", home.getSupportActionBar().getTitle().toString());
        assertEquals("Paramètres", TestBills.drawerRow(home, 9));
    }

    @Test
    public void passwordScreenShowsHintOnWrongTextAndOpensHomeOnRightOne() {
        // A category, a password and a hint are all stored before Main is built, so its first
        // screen is the password prompt used below.
        TestBills.addCategory("Rent");
        Preferences.savePassword(TestBills.context(), "1234");
        Preferences.savePasswordHint(TestBills.context(), "digits");
        Main main = TestBills.start(Main.class, new Intent(Intent.ACTION_MAIN));
        TextView incorrect = main.findViewById(R.id.incorrect_password);
        EditText password = main.findViewById(R.id.passwordtext);

        // A wrong entry must show the incorrect-password line with the hint in it and must start
        // nothing.
        password.setText("12");
        main.findViewById(R.id.ok).performClick();
        assertEquals(View.VISIBLE, incorrect.getVisibility());
        assertTrue(incorrect.getText().toString().contains("digits"));
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // The same field is reused; only the matching text lets Main start Home.
        password.setText("1234");
        main.findViewById(R.id.ok).performClick();
        assertTrue(TestBills.next(main) instanceof Home);
    }
}
