/*
 * Drives GamePage through MainActivity's real views under Robolectric, as a user would. Each test
 * starts a fresh activity, clicks a mode button, then clicks a tagged board-size button. Helpers
 * read each cell's image back as the drawable resource it was created from, with 0 for an empty
 * cell. They also advance the main looper's clock so delayed work, such as the computer's answer
 * and the result banner, runs at known times. Some tests set up positions or watch calls through
 * GamePage's package fields, or through reflection on its interstitial.
 */
package com.alrivo.connectgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays GamePage as the app joins it: MainActivity started, a mode chosen on the home screen, a
 * board size chosen in the settings dialog, and clicks on the real views.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePageTest
{
    private MainActivity activity;
    /**
     * Looked up from the container after each mode click. Tests that call start twice therefore
     * get a new page here.
     */
    private GamePage gamePage;

    @Before
    public void giveTheHostItsMedia()
    {
        // Robolectric's media player shadow needs media info for a data source before it will
        // prepare or play. Returning an empty MediaInfo for every source lets the page's sound
        // players run.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
    }

    private void start(boolean onePlayer, String boardSize)
    {
        // setup() takes the activity through create, start and resume, so the home buttons can be
        // clicked at once.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view(onePlayer ? R.id.onePlayerButton : R.id.twoPlayersButton).performClick();
        // This lookup finds the page right away because openGamePage commits with commitNow.
        gamePage = (GamePage)activity.getSupportFragmentManager().findFragmentById(R.id.gamePageContainer);
        chooseBoard(boardSize);
    }

    private void chooseBoard(String boardSize)
    {
        // The board buttons carry the tags "3", "4" and "5". performClick fires a listener even
        // when its layout is invisible, so tests can change board without reopening the gear.
        view(R.id.settingButtonLL).findViewWithTag(boardSize).performClick();
        later(20);
    }

    private void pickLineLength(int cells)
    {
        ((Spinner)view(R.id.alignSymbolsSpinner)).setSelection(cells - 2);
        later(20);
    }

    private void later(long millis)
    {
        // Advances the paused main looper's clock by the given time and runs every task that falls
        // due in it. This is how the tests fire delayed work at exact times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View view(int id)
    {
        return activity.findViewById(id);
    }

    private String text(int id)
    {
        return ((TextView)view(id)).getText().toString();
    }

    private void tap(int... cells)
    {
        for(int cell : cells)
            gamePage.gridLayout.getChildAt(cell).performClick();
    }

    private static int image(ImageView imageView)
    {
        Drawable drawable = imageView.getDrawable();
        // An empty cell yields 0, and a placed coin yields R.drawable.coin1 or R.drawable.coin2,
        // so cells compare directly against those ids.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    private int coin(int cell)
    {
        return image((ImageView)gamePage.gridLayout.getChildAt(cell));
    }

    private int coins(int drawable)
    {
        int count = 0;
        // Scans the whole grid. Counting 0 counts the empty cells.
        for(int cell = 0; cell < gamePage.gridLayout.getChildCount(); cell++)
            if(coin(cell) == drawable)
                count++;
        return count;
    }

    @Test
    public void gearOpensTheSettingsDialogAndBackArrowClosesIt()
    {
        start(false, "3");
        assertEquals(View.INVISIBLE, view(R.id.settingRelativeLayout).getVisibility());

        // The gear makes both the settings layout and the alphaLinearLayout layer visible, and the
        // back arrow hides both again.
        view(R.id.settingImageView).performClick();
        assertEquals(View.VISIBLE, view(R.id.settingRelativeLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.alphaLinearLayout).getVisibility());

        view(R.id.settingBackButton).performClick();
        assertEquals(View.INVISIBLE, view(R.id.settingRelativeLayout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.alphaLinearLayout).getVisibility());
    }

    @Test
    public void boardSizeButtonsShowTheirGridResetTheMatchAndBlockPlayUntilALineLengthIsPicked()
    {
        start(false, "3");
        // Moves alternate between players. Player one takes 0, 1, 2, the top row, and player two
        // takes 3 and 4, so the fifth tap wins.
        tap(0, 3, 1, 4, 2);
        assertEquals("1", text(R.id.playerOneMatchesWon));

        view(R.id.settingImageView).performClick();
        // Choosing a new size zeroes the tallies, closes settings and, above 3×3, shows the
        // line-length picker. Until a length is picked, taps leave cells empty, as coin(0) staying
        // 0 shows.
        chooseBoard("4");
        assertEquals(View.VISIBLE, view(R.id.gridLayout4X4).getVisibility());
        assertEquals(View.GONE, view(R.id.gridLayout3X3).getVisibility());
        assertEquals(16, gamePage.gridLayout.getChildCount());
        assertEquals("0", text(R.id.playerOneMatchesWon));
        assertEquals(View.INVISIBLE, view(R.id.settingRelativeLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.alignSymbolsLL).getVisibility());
        // A 4×4 board offers three line lengths.
        assertEquals(3, ((Spinner)view(R.id.alignSymbolsSpinner)).getCount());
        tap(0);
        assertEquals(0, coin(0));

        chooseBoard("5");
        assertEquals(View.VISIBLE, view(R.id.gridLayout5X5).getVisibility());
        assertEquals(View.GONE, view(R.id.gridLayout4X4).getVisibility());
        assertEquals(25, gamePage.gridLayout.getChildCount());
        assertEquals("5", ((Spinner)view(R.id.alignSymbolsSpinner)).getItemAtPosition(3));
    }

    @Test
    public void lineLengthPickHidesThePickerAndStartsPlay()
    {
        start(false, "4");
        // Picking a length hides both the picker and its alpha layer. Play then begins with player
        // one, so cell 15 gets coin1.
        pickLineLength(4);
        assertEquals(View.INVISIBLE, view(R.id.alignSymbolsLL).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.alignSymbolsAlphaLL).getVisibility());
        tap(15);
        assertEquals(R.drawable.coin1, coin(15));
    }

    @Test
    public void twoPlayersTakeTurnsAndAFullLineWins()
    {
        start(false, "3");
        tap(0);
        assertEquals(R.drawable.coin1, coin(0));
        assertEquals(View.INVISIBLE, view(R.id.playerOneDivisor).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.playerTwoDivisor).getVisibility());

        // A tap on an occupied cell changes nothing: cell 0 keeps coin1 and the turn marker stays
        // on player two.
        tap(0);
        assertEquals(R.drawable.coin1, coin(0));
        assertEquals(View.VISIBLE, view(R.id.playerTwoDivisor).getVisibility());

        tap(3);
        assertEquals(R.drawable.coin2, coin(3));
        assertEquals(View.VISIBLE, view(R.id.playerOneDivisor).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.playerTwoDivisor).getVisibility());

        tap(1, 4, 2);
        assertEquals("1", text(R.id.playerOneMatchesWon));
        assertEquals("0", text(R.id.playerTwoMatchesWon));
        // Only the winning cells animate. Cell 2 lies in the 0-1-2 line, while cell 3 belongs to
        // player two.
        assertNotNull(gamePage.gridLayout.getChildAt(2).getAnimation());
        assertNull(gamePage.gridLayout.getChildAt(3).getAnimation());
        // The result banner shows after a delay, and 800 ms is enough for it.
        later(800);
        assertEquals(View.VISIBLE, view(R.id.gameStatusLinearLayout).getVisibility());
        assertEquals("Player 1 won", text(R.id.gameStatusText));

        // Going home before the result shows leaves nothing to run on the closed game.
        view(R.id.resetGame).performClick();
        tap(0, 3, 1, 4, 2);
        // The idle that follows is as long as the banner delay, so any step the win scheduled
        // would run after the page is gone.
        view(R.id.homeImageView).performClick();
        later(800);
        assertEquals(View.VISIBLE, view(R.id.homeLinearLayout).getVisibility());
    }

    @Test
    public void computerAnswersHalfASecondAfterThePlayer()
    {
        start(true, "3");
        // The answer lands at exactly 500 ms: no coin2 at 499 ms, one at 500 ms.
        tap(4);
        assertEquals(R.drawable.coin1, coin(4));
        later(499);
        assertEquals(0, coins(R.drawable.coin2));
        later(1);
        assertEquals(1, coins(R.drawable.coin2));
        assertEquals(1, coins(R.drawable.coin1));

        // Going home before the computer answers leaves nothing to run on the closed game.
        tap(coin(0) == 0 ? 0 : 1);
        view(R.id.homeImageView).performClick();
        later(500);
        assertEquals(View.VISIBLE, view(R.id.homeLinearLayout).getVisibility());
    }

    @Test
    public void playAgainClearsTheBoardAndKeepsTheCounts()
    {
        start(true, "3");
        // Sets the position directly, without drawing coins: 0 marks the player's cells, 1 the
        // computer's and 2 empty. Tapping 2 completes the player's top row 0-1-2.
        gamePage.gameState = new int[] {0, 0, 2, 1, 1, 2, 2, 2, 2};
        tap(2);
        later(800);
        assertEquals("Player won", text(R.id.gameStatusText));

        view(R.id.resetGame).performClick();
        assertEquals("1", text(R.id.playerOneMatchesWon));
        assertEquals(View.INVISIBLE, view(R.id.gameStatusLinearLayout).getVisibility());
        assertEquals(0, coins(R.drawable.coin1));
        // The computer moves first in about half of the rounds.
        for(int round = 0; round < 30 && coins(R.drawable.coin2) == 0; round++)
            view(R.id.resetGame).performClick();
        assertEquals(1, coins(R.drawable.coin2));
        // The toast announces the computer's opening move.
        assertEquals("The computer plays first", ShadowToast.getTextOfLatestToast());

        // Only one coin2 is on the board, so at least one of cells 0 and 1 is free.
        int free = coin(0) == 0 ? 0 : 1;
        tap(free);
        assertEquals(R.drawable.coin1, coin(free));

        // With two players no computer takes the first move.
        start(false, "3");
        // If the computer could open here, 20 resets at even odds would all miss it with a chance
        // of 0.5^20, about one in a million.
        for(int round = 0; round < 20; round++)
        {
            view(R.id.resetGame).performClick();
            assertEquals(0, coins(R.drawable.coin2));
        }
    }

    @Test
    public void musicIconTogglesTheSounds()
    {
        start(false, "3");
        ImageView music = (ImageView)view(R.id.enableMusicImageView);
        music.performClick();
        assertEquals(R.drawable.nomusic, image(music));
        // With sounds off, the moves create no media player, so mPlayer stays null.
        tap(0, 3, 1, 4);
        assertNull(gamePage.mPlayer);

        music.performClick();
        assertEquals(R.drawable.music, image(music));
        tap(2);
        // Right after the winning tap, before any idle, both the move sound and the result sound
        // are playing.
        assertTrue(gamePage.mPlayer.isPlaying());
        assertTrue(gamePage.gameStatusPlayer.isPlaying());
    }

    @Test
    public void rateUsOpensTheStoreAppOrElseTheWebPage()
    {
        start(false, "3");
        view(R.id.rateUS).performClick();
        // No app is registered and activity checks are off, so the first intent, for the store
        // app, is recorded as it is.
        assertEquals("market://details?id=com.alrivo.connectgame", shadowOf(activity).getNextStartedActivity().getDataString());

        // Built with the same action and data as the page's web intent, so the resolver added
        // below matches it.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.alrivo.connectgame"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checks on, starting an intent that nothing resolves fails. Only the web intent
        // resolves, so the page's fallback is what gets recorded.
        shadowOf(activity.getApplication()).checkActivities(true);
        view(R.id.rateUS).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void bannerLoadsAndAWinShowsTheInterstitialThenLoadsAnother() throws Exception
    {
        start(false, "3");
        // The banner is loaded as soon as the page opens.
        assertTrue(((AdView)view(R.id.gameBannerAdView)).isLoaded());

        // Swaps the page's interstitial for a subclass that counts show() and loadAd(). The
        // listener the page set on its own ad is moved over, so the close still reaches the page.
        Field field = GamePage.class.getDeclaredField("mInterstitialAd");
        field.setAccessible(true);
        Field listener = InterstitialAd.class.getDeclaredField("adListener");
        listener.setAccessible(true);
        final int[] shownAndLoaded = new int[2];
        InterstitialAd recording = new InterstitialAd(activity)
        {
            @Override
            public void show()
            {
                shownAndLoaded[0]++;
                super.show();
            }

            @Override
            public void loadAd(AdRequest adRequest)
            {
                shownAndLoaded[1]++;
                super.loadAd(adRequest);
            }
        };
        recording.setAdListener((AdListener)listener.get(field.get(gamePage)));
        // This preload marks the ad loaded and counts as the first of the two loads expected. The
        // second must come after show(), because show() clears loaded and the ad still ends up
        // loaded.
        recording.loadAd(new AdRequest.Builder().build());
        field.set(gamePage, recording);

        tap(0, 3, 1, 4, 2);
        later(800);
        assertEquals(1, shownAndLoaded[0]);
        assertEquals(2, shownAndLoaded[1]);
        assertTrue(recording.isLoaded());
    }

    @Test
    public void everyKindOfLineWinsOnThreeByThree()
    {
        start(false, "3");
        // The games end on a row, a column, the main diagonal and the anti-diagonal.
        // chooseBoard("3") clears the board and tallies before each one, so each win leaves the
        // count at 1.
        int[][] games = {{0, 3, 1, 4, 2}, {0, 1, 3, 2, 6}, {0, 1, 4, 2, 8}, {2, 0, 4, 1, 6}};
        for(int[] game : games)
        {
            chooseBoard("3");
            tap(game);
            assertEquals("1", text(R.id.playerOneMatchesWon));
        }
    }

    @Test
    public void longerLinesWinOnlyWhenComplete()
    {
        start(false, "4");
        pickLineLength(4);
        // With length 4, player one's 0, 1, 2 is only three in a row and does not win. Player two
        // holds 4, 5, 6, and player one's cell 3 completes the top row.
        tap(0, 4, 1, 5, 2);
        assertEquals("0", text(R.id.playerOneMatchesWon));
        tap(6, 3);
        assertEquals("1", text(R.id.playerOneMatchesWon));

        view(R.id.settingImageView).performClick();
        chooseBoard("5");
        pickLineLength(5);
        // On 5×5 with length 5, player one's 0 to 3 is not enough. Cell 4 completes the row.
        tap(0, 5, 1, 6, 2, 7, 3, 8);
        assertEquals("0", text(R.id.playerOneMatchesWon));
        assertEquals("0", text(R.id.playerTwoMatchesWon));
        tap(4);
        assertEquals("1", text(R.id.playerOneMatchesWon));
    }

    @Test
    public void drawIsDeclaredWhenNoLineCanStillBeCompleted()
    {
        start(false, "3");
        tap(0, 1, 2, 3, 4, 6, 7);
        assertEquals("0", text(R.id.matchesDraw));
        // Player two's 8 blocks 2-5-8. Every line is now mixed, so a draw is declared with cell 5
        // still empty.
        tap(8);
        assertEquals(0, coin(5));
        assertEquals("1", text(R.id.matchesDraw));
        assertEquals(View.VISIBLE, view(R.id.gameStatusLinearLayout).getVisibility());
        assertEquals("It's a draw", text(R.id.gameStatusText));
        assertTrue(gamePage.gameStatusPlayer.isPlaying());
    }

    @Test
    public void computerCompletesItsOwnLineBeforeBlockingAndItsWinCounts()
    {
        start(true, "3");
        // The player holds 0 and the computer holds 3 and 4. Tapping 1 threatens cell 2, but the
        // computer takes 5 and completes its own row instead of blocking.
        gamePage.gameState = new int[] {0, 2, 2, 1, 1, 2, 2, 2, 2};
        tap(1);
        later(500);
        assertEquals(R.drawable.coin2, coin(5));
        assertEquals(0, coin(2));
        later(800);
        assertEquals("Computer won", text(R.id.gameStatusText));
        assertEquals("1", text(R.id.playerTwoMatchesWon));
        assertEquals("0", text(R.id.playerOneMatchesWon));

        chooseBoard("3");
        // Here the computer holds only 7 and cannot win, so it blocks the player's threat at cell
        // 2.
        gamePage.gameState = new int[] {0, 2, 2, 2, 2, 2, 2, 1, 2};
        tap(1);
        later(500);
        assertEquals(R.drawable.coin2, coin(2));
    }

    @Test
    public void tapsWhilePlayIsBlockedChangeNoCell()
    {
        start(true, "3");
        tap(4);
        // This tap comes during the computer's 500 ms wait and is ignored. After a win, tap 8 is
        // likewise ignored.
        tap(0);
        assertEquals(0, coin(0));

        start(false, "3");
        tap(0, 3, 1, 4, 2);
        tap(8);
        assertEquals(0, coin(8));
    }
}
