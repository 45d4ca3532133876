/*
 * Checks the round trip between MainActivity's home layout and GamePage. At start the page's views
 * are absent. Each mode button opens the page with the settings dialog up and the names for that
 * mode, and the home icon takes the page away again.
 */
package com.alrivo.connectgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as it starts itself: MainActivity's home screen, a mode chosen, GamePage shown.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private MainActivity activity;

    private String text(int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private void assertGamePageOpened(String playerOne, String playerTwo)
    {
        // The page opens with settings and the alphaLinearLayout layer visible, waiting for a
        // board size. The turn labels and the tally titles both show the mode's names.
        assertEquals(View.GONE, activity.findViewById(R.id.homeLinearLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settingRelativeLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alphaLinearLayout).getVisibility());
        assertEquals(playerOne, text(R.id.playerOneTextView));
        assertEquals(playerTwo, text(R.id.playerTwoTextView));
        assertEquals(playerOne, text(R.id.playerOneMatchesTitle));
        assertEquals(playerTwo, text(R.id.playerTwoMatchesTitle));
    }

    @Test
    public void startShowsHomeAndEachModeOpensGamePageWithItsNames()
    {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.homeLinearLayout).getVisibility());
        // The settings layout belongs to the page, so a null lookup shows that no page is
        // attached.
        assertNull(activity.findViewById(R.id.settingRelativeLayout));

        activity.findViewById(R.id.onePlayerButton).performClick();
        assertGamePageOpened("Player", "Computer");

        // Going home removes the fragment, so the absence check passes again, and the same
        // activity can then open the other mode.
        activity.findViewById(R.id.homeImageView).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.homeLinearLayout).getVisibility());
        assertNull(activity.findViewById(R.id.settingRelativeLayout));

        activity.findViewById(R.id.twoPlayersButton).performClick();
        assertGamePageOpened("Player 1", "Player 2");
    }
}
