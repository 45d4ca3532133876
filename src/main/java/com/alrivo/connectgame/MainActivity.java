/*
 * Shows the home layout and, when a mode button is clicked, stores the mode in onePlayerMode,
 * hides the home layout and puts a new GamePage into gamePageContainer. navigateToHome reverses
 * this by removing the container's fragment and showing the home layout again.
 */
package com.alrivo.connectgame;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class MainActivity extends FragmentActivity {

    // GamePage copies this once in onCreateView, so it is set before a GamePage is shown.
    public boolean onePlayerMode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    public void chooseOnePlayer(View view)
    {
        openGamePage(true);
    }

    public void chooseTwoPlayers(View view)
    {
        openGamePage(false);
    }

    private void openGamePage(boolean onePlayer)
    {
        onePlayerMode = onePlayer;
        findViewById(R.id.homeLinearLayout).setVisibility(View.GONE);
        // commitNow finishes the replace before returning, so the new page reads the onePlayerMode
        // value set above and its views exist as soon as the click handler ends. Using replace
        // instead of add keeps a single page in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.gamePageContainer, new GamePage()).commitNow();
    }

    public void navigateToHome(View view)
    {
        getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.gamePageContainer)).commitNow();
        findViewById(R.id.homeLinearLayout).setVisibility(View.VISIBLE);
    }
}
