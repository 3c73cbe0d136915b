/*
 * Checks, on a Robolectric activity, which typed text LimitEditText and ClearAndLimitEditText
 * accept and how NineGridImageView reports a tapped image. Text goes in through the
 * InputConnection each field creates, as a keyboard would send it. Whatever checks a field applies
 * to keyboard input therefore decide both what commitText returns and what ends up in the field.
 * The grid test hands three URLs and a click listener to setData, clicks the second image view and
 * reads back what the listener recorded.
 */
package com.privivia.channel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ImageView;

import com.privivia.channel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The input and layout rules of the shared widgets that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    /**
     * JUnit creates a new instance for every test method, so each test builds its widgets on a
     * fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Opens the connection a keyboard would use; the field fills in the EditorInfo, which is then
     * dropped.
     */
    private static InputConnection input(EditText field) {
        return field.onCreateInputConnection(new EditorInfo());
    }

    @Test
    public void limitEditTextTakesOnlyWordCharactersAndChinese() {
        LimitEditText field = new LimitEditText(activity);
        InputConnection connection = input(field);
        assertTrue(connection.commitText("ab_1", 1));
        assertTrue(connection.commitText("频道", 1));
        // The refused commit adds nothing at all: the final text holds neither the "a" nor the
        // "!".
        assertFalse(connection.commitText("a!", 1));
        assertEquals("ab_1频道", field.getText().toString());
    }

    @Test
    public void clearAndLimitEditTextRejectsASingleSymbolButNotLongerText() {
        ClearAndLimitEditText field = new ClearAndLimitEditText(activity, null);
        InputConnection connection = input(field);
        // A lone "#" is refused here, yet "#!" is taken whole below, so this field judges a commit
        // by more than the characters in it.
        assertFalse(connection.commitText("#", 1));
        assertTrue(connection.commitText("a", 1));
        assertTrue(connection.commitText("#!", 1));
        assertEquals("a#!", field.getText().toString());
    }

    @Test
    public void nineGridReportsTheTappedCellAmongAsManyCellsAsUrls() {
        NineGridImageView grid = new NineGridImageView(activity, null);
        // Slot 0 holds the tapped position and slot 1 the number of views passed to the listener;
        // -1 shows the listener never ran.
        final int[] clicked = {-1, 0};
        List<String> urls = Arrays.asList("a.jpg", "b.jpg", "c.jpg");
        grid.setData(activity, urls, 1, (position, views, urlList) -> {
            clicked[0] = position;
            clicked[1] = views.length;
        });
        // The test expects the view with id iv2 to be reported as position 1, so cell positions
        // count from zero.
        ImageView second = (ImageView) grid.findViewById(R.id.iv2);
        second.performClick();
        assertEquals(1, clicked[0]);
        // Three URLs must give the listener exactly three views.
        assertEquals(3, clicked[1]);
    }
}
