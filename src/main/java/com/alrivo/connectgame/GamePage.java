/*
 * Runs a connect-in-a-row game on a square board of 3, 4 or 5 cells per side, either for two
 * players or for a player against the computer, inside a Fragment whose layout holds one grid per
 * board size. onCreateView wires every control, picks the 3x3 grid and calls
 * setGameToInitialState, which builds the winning lines with generateWinningPositions and hooks
 * each cell to setCoin. Each move runs setCoin, or performCPUMove for the computer, then
 * displayResult, then checkWinner. All of them share gameState, activePlayer, gameIsActive and
 * winningPositions as the single game state. gameIsActive is the gate: while it is false, taps
 * place no coin and displayResult returns at once, which blocks input during the computer's turn,
 * the line-length choice and after a finished round.
 */
package com.alrivo.connectgame;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * setCoin reads a cell's index from its tag, while performCPUMove and displayResult reach cells by
 * child position, so each cell's tag must equal its child index in the grid, counted row by row
 * from 0.
 */
public class GamePage extends Fragment {

    // 0 for player 1, 1 for player 2
    int activePlayer = 0, gameMode, numberOfStepsPlayed = 0, winningPostionLevel = 3, alignSymbolCheck;
    /**
     * Round tallies shown on the score board; winningPositionIndex is the index in
     * winningPositions of the line checkWinner last matched, or -1 after setGameToInitialState.
     */
    int playerOneMatchesWon = 0, playerTwoMatchesWon =  0, draw = 0, winningPositionIndex = -1;
    /**
     * One entry per grid cell: 2 is empty, 0 holds a coin of the first player and 1 a coin of the
     * second player or the computer; its length is the current grid's child count.
     */
    int[] gameState;
    /**
     * gameIsDraw is raised only by performCPUMove when it finds no move, and displayResult turns
     * it into a draw and clears it.
     */
    boolean gameIsActive = true, onePlayerMode, gameIsDraw = false;
    /**
     * Fades a pressed view from fully opaque to invisible; onCreateView sets its 200 ms duration.
     */
    private AlphaAnimation buttonClickAnimation = new AlphaAnimation(1F,0F);
    /**
     * Holds the inflated layout only while onCreateView runs, because getView() returns null until
     * that method returns; it is set back to null at its end so openSettingDialog then uses
     * getView().
     */
    View currentFragmentView;
    /**
     * The visible board; setGameMode swaps it, and every method that reads or draws cells goes
     * through it.
     */
    GridLayout gridLayout;
    /**
     * Each array lists the cell indices of one straight run of winningPostionLevel cells; it is
     * rebuilt whenever the board size or line length changes and shuffled by resetGame.
     */
    List<int[]> winningPositions;
    /**
     * mPlayer plays move sounds and gameStatusPlayer plays win or draw sounds; each is released
     * before being replaced so only one instance of each lives at a time, and onDestroy releases
     * both.
     */
    MediaPlayer mPlayer, gameStatusPlayer;
    AdView mBannerAdView;
    /**
     * Shown after a win if loaded; its listener loads a new ad each time one is closed.
     */
    private InterstitialAd mInterstitialAd;



    /**
     * Works both during onCreateView, through currentFragmentView, and later, through getView();
     * the pressed view first plays the fade animation.
     */
    public void openSettingDialog(View view)
    {
        view.startAnimation(buttonClickAnimation);
        if(currentFragmentView == null)
            currentFragmentView = getView();
        currentFragmentView.findViewById(R.id.alphaLinearLayout).setVisibility(View.VISIBLE);
        currentFragmentView.findViewById(R.id.settingRelativeLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Relies on getView(), so it must not run before onCreateView has returned.
     */
    public void closeSettingDialog()
    {
        getView().findViewById(R.id.alphaLinearLayout).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.settingRelativeLayout).setVisibility(View.INVISIBLE);
    }

    /**
     * The button's tag gives the board side: 3 or 4 pick those grids and any other number picks
     * the 5x5 grid. Picking the current size skips the swap but still goes through
     * setGameToInitialState, so scores are cleared either way.
     */
    public void setGameMode(View view)
    {
        int checkGameMode = Integer.parseInt(view.getTag().toString());
        if(checkGameMode != gameMode)
        {
            getView().findViewById(R.id.gridLayout3X3).setVisibility(View.GONE);
            getView().findViewById(R.id.gridLayout4X4).setVisibility(View.GONE);
            getView().findViewById(R.id.gridLayout5X5).setVisibility(View.GONE);
            gridLayout = null;
            if(checkGameMode == 3)
            {
                getView().findViewById(R.id.gridLayout3X3).setVisibility(View.VISIBLE);
                gridLayout = (GridLayout)getView().findViewById(R.id.gridLayout3X3);
            }
            else if(checkGameMode == 4)
            {
                getView().findViewById(R.id.gridLayout4X4).setVisibility(View.VISIBLE);
                gridLayout = (GridLayout) getView().findViewById(R.id.gridLayout4X4);
            }
            else
            {
                getView().findViewById(R.id.gridLayout5X5).setVisibility(View.VISIBLE);
                gridLayout = (GridLayout) getView().findViewById(R.id.gridLayout5X5);
            }

            // gameMode must match the grid just shown, since generateWinningPositions and the
            // line-length spinner read it.
            gameMode = checkGameMode;


        }

        // Runs after the swap so gameState is sized from the new grid's child count.
        setGameToInitialState(getView());
        closeSettingDialog();
    }

    /**
     * Builds every straight run of winningPostionLevel cells on a gameMode-by-gameMode board in
     * four groups: down-right diagonals, down-left diagonals, rows and columns. For gameMode 3 and
     * level 3 that is 1 + 1 + 3 + 3 = 8 lines; for gameMode 4 and level 3 it is 4 + 4 + 8 + 8 =
     * 24.
     */
    public List<int[]> generateWinningPositions()
    {
        List<int[]> winningPositions = new ArrayList<>();



        //right diagonal winning position
        for(int index = 1; index <= gameMode; index++)
        {
            // index - 1 is the start column and index2 the start row. The first test keeps the
            // last cell, at column index - 1 + level - 1, inside the last row's bounds, and the
            // second keeps that last row inside the board. With gameMode 4 and level 3, column 0
            // gives [0, 5, 10] and [4, 9, 14], while column 2 fails at once because its run would
            // reach column 4.
            for(int index2 = 0; ((index - 1) + ((winningPostionLevel+index2 - 1)*gameMode) + winningPostionLevel - 1) < ((winningPostionLevel+index2) * gameMode) && ((winningPostionLevel+index2)*gameMode) <= (gameMode * gameMode); index2++)
            {
                int[] newContainer = new int[winningPostionLevel];
                for(int index3 = 0; index3 < winningPostionLevel; index3++)
                {
                        // Each step moves one row down and one column right, that is gameMode + 1
                        // cells on.
                        newContainer[index3] = ((index - 1) + (index2 + index3) * gameMode + index3);
                }
               winningPositions.add(newContainer);
            }

        }

        //left diagonal winning position
        for(int index = 1; index <= gameMode; index++)
        {
            // Mirror of the case above: the first test stops the last cell, at column index -
            // level, from wrapping into the previous row, so the start column must be at least
            // level - 1. On a 3x3 board with level 3 only column 2 passes, giving [2, 4, 6].
            for(int index2 = 0; ((index - 1) + ((winningPostionLevel+index2 - 1)*gameMode) - winningPostionLevel + 1) > ((gameMode* (winningPostionLevel+index2-1)) - 1) && ((index - 1) + ((winningPostionLevel+index2 - 1)*gameMode) - winningPostionLevel + 1) < ((winningPostionLevel+index2) * gameMode) && ((winningPostionLevel+index2)*gameMode) <= (gameMode * gameMode); index2++)
            {
                int[] newContainer = new int[winningPostionLevel];
                for(int index3 = 0; index3 < winningPostionLevel; index3++)
                {
                    // Each step moves one row down and one column left, that is gameMode - 1 cells
                    // on.
                    newContainer[index3] = ((index - 1) + (index2 + index3) * gameMode - index3);
                }
                winningPositions.add(newContainer);
            }

        }

        //horizontal winning position
        int lastIndex = 0;
        for(int index = 1; index <= gameMode; index++)
        {
            // lastIndex is the start of the run, and a run fits while its end stays within row
            // index, so each row yields gameMode - level + 1 runs, e.g. [0, 1, 2] and [1, 2, 3] on
            // a 4-wide row with level 3.
            while(winningPostionLevel+lastIndex <= index*gameMode)
            {
                int[] newContainer = new int[winningPostionLevel];
                for(int index2 = 0; index2 < winningPostionLevel; index2++)
                {
                    newContainer[index2] = lastIndex+index2;
                }
                winningPositions.add(newContainer);
                lastIndex++;
            }
            // Jumps to the first cell of the next row so no run crosses a row end.
            lastIndex = index*gameMode;
        }

        //vertical winning position
        for(int index = 1; index <= gameMode; index++)
        {
            // index - 1 is the column and index2 the start row; a run fits while its last row,
            // index2 + level - 1, is inside the board.
            for(int index2 = 0; (gameMode * (winningPostionLevel+index2)) <= gameMode * gameMode ; index2++)
            {
                int[] newContainer = new int[winningPostionLevel];
                for(int index3 = 0; index3 < winningPostionLevel; index3++)
                {
                    newContainer[index3] = (index - 1) + ((index2+index3)*gameMode);
                }
                winningPositions.add(newContainer);
            }

        }

        return winningPositions;
    }

    /**
     * Starts a fresh session on the current gridLayout: it clears cells, scores and the line
     * length, rebuilds the winning lines and attaches the move handler to each cell. It takes the
     * root view as a parameter because onCreateView calls it before getView() is available.
     */
    public void setGameToInitialState(View view)
    {
        int numberOfElement = gridLayout.getChildCount();
        gameIsActive = true;
        gameIsDraw = false;
        activePlayer = 0;
        numberOfStepsPlayed = 0;
        playerOneMatchesWon = 0;
        playerTwoMatchesWon =  0;
        winningPositionIndex = -1;
        // Resetting to 3 before generateWinningPositions gives a playable line set for every board
        // size; on larger boards the set is replaced once a length is chosen in the spinner.
        winningPostionLevel = 3;
        gameStatusText = "";
        draw = 0;
        gameState = new int[numberOfElement];
        for(int index = 0; index < numberOfElement; index++)
        {
            gameState[index] = 2;
        }

        winningPositions = generateWinningPositions();

        for(int index = 0; index < gridLayout.getChildCount(); index++)
        {
            ImageView current = (ImageView)gridLayout.getChildAt(index);
            current.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setCoin(view);
                }
            });
            // Resource id 0 removes the drawable, emptying the cell image.
            current.setImageResource(0);
        }

        view.findViewById(R.id.alignSymbolsAlphaLL).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.alignSymbolsLL).setVisibility(View.INVISIBLE);

        view.findViewById(R.id.gameStatusAlphaLinearLayout).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.gameStatusLinearLayout).setVisibility(View.INVISIBLE);
        ((TextView)view.findViewById(R.id.playerOneMatchesWon)).setText("0");
        ((TextView)view.findViewById(R.id.playerTwoMatchesWon)).setText("0");
        ((TextView)view.findViewById(R.id.matchesDraw)).setText("0");
        // Boards of 4 or 5 ask for the line length first: gameIsActive stays false, so cells
        // ignore taps until the spinner listener set in onCreateView accepts a choice.
        if(gameMode > 3)
        {
            // Restarts the count that makes the spinner listener ignore the first selection
            // callback after a new adapter is set.
            alignSymbolCheck = 0;
            view.findViewById(R.id.alignSymbolsAlphaLL).setVisibility(View.VISIBLE);
            view.findViewById(R.id.alignSymbolsLL).setVisibility(View.VISIBLE);
            gameIsActive = false;
            List<String> list = new ArrayList<String>();
            // Placeholder at position 0, followed by 3 up to gameMode, so spinner position p means
            // a line of p + 2 coins.
            list.add("---");
            for(int index = 3; index <= gameMode; index++)
            {
                list.add(Integer.toString(index));
            }
            Spinner spinner = (Spinner) view.findViewById(R.id.alignSymbolsSpinner);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, list);
            spinner.setAdapter(dataAdapter);
        }

    }
    /**
     * Handles a cell tap: it places the mover's coin if the cell is empty and the game is active,
     * flips activePlayer and plays the move sound, then lets displayResult judge the board. In
     * single-player mode it then schedules the computer's reply.
     */
    public void setCoin(View view)
    {
        numberOfStepsPlayed++;
        ImageView current = (ImageView)view;

        int position = Integer.parseInt(current.getTag().toString());

        if(gameState[position] == 2 && gameIsActive)
        {
            // The coin is recorded under the player who moved, before activePlayer flips, so after
            // this block activePlayer names the side to move next.
            gameState[position] = activePlayer;
            if(activePlayer == 0)
            {
                current.setImageResource(R.drawable.coin1);
                activePlayer = 1;
            }
            else
            {
                current.setImageResource(R.drawable.coin2);
                activePlayer = 0;
            }

            // A fresh MediaPlayer is created for each move; the old one is stopped if still
            // playing and released first, so players do not pile up.
            if(enableMusic) {
                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.stop();
                    }
                    mPlayer.release();
                }

                mPlayer = MediaPlayer.create(getActivity(), R.raw.makemove);
                mPlayer.start();
            }


        }
        // Runs even for a rejected tap; displayResult returns at once when the game is not active.
        displayResult();

        if(onePlayerMode)
        {
            if(gameIsActive)
            {
                // activePlayer 1 after a move means the computer is next; a win or draw has
                // already turned gameIsActive off, so no reply is scheduled then.
                if(activePlayer == 1)
                {
                    // Blocks taps during the 500 ms pause before the computer moves;
                    // performCPUMove turns the game back on.
                    gameIsActive = false;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing to play when the game was left during the delay.
                            if(isAdded())
                            {
                                performCPUMove();
                            }
                        }
                    }, 500);
                }
            }
        }
    }

    /**
     * Chooses the computer's cell by scanning winningPositions in their current order, which
     * resetGame shuffles. Pass index is the number of free cells a line may have: pass 1 first
     * completes a computer-only line and, failing that, blocks a player-only line with one gap;
     * later passes add to a computer-only line with index gaps, at a random gap. If none of that
     * applies, it fills the first empty cell when the player can still finish some line, and
     * otherwise plays nothing and flags a draw.
     */
    public void performCPUMove()
    {

        boolean stepPlayed = false;

        // Extend a line that holds only CPU coins, fewest free cells first;
        // with one free cell left, block a line the player is about to complete.
        for(int index = 1; index <= gameMode && !stepPlayed; index++)
        {
            for(int[] winningPosition : winningPositions)
            {
                List<Integer> freeCells = new ArrayList<>();
                // availableCell keeps the last free cell seen, which is the only one when index is
                // 1.
                int playerMarked = 0, CPUMarked = 0, freeCell = 0, availableCell = 0;

                for(int index3 : winningPosition)
                {
                    if (gameState[index3] == 0)
                        playerMarked++;
                    else if (gameState[index3] == 1)
                        CPUMarked++;
                    else if (gameState[index3] == 2) {
                        freeCell++;
                        if(index == 1)
                            availableCell = index3;
                        else
                            freeCells.add(index3);
                    }
                }

                // A line qualifies only with no player coin and exactly index free cells; with a
                // line of 3 on pass 2, one computer coin and two gaps match. On the pass equal to
                // the line length an untouched line qualifies, so an empty board still gets a
                // move.
                if(playerMarked == 0 && CPUMarked == winningPosition.length - index && freeCell == index)
                {
                    if(index > 1)
                    {
                        Random random = new Random();
                        // freeCells holds index entries here, so nextInt never receives 0.
                        int rand = random.nextInt(freeCells.size());
                        availableCell = freeCells.get(rand);
                    }
                    ImageView current = (ImageView)gridLayout.getChildAt(availableCell);
                    current.setImageResource(R.drawable.coin2);
                    // activePlayer is 1 on both paths into this method, from setCoin and from
                    // resetGame, so the cell is recorded as a computer coin to match coin2.
                    gameState[availableCell] = activePlayer;
                    stepPlayed = true;
                    break;
                }
            }

            // Blocking is tried only on pass 1 and only after no computer line could be finished,
            // so winning takes priority over blocking.
            if(index == 1 && !stepPlayed)
            {
                for(int[] winningPosition : winningPositions)
                {
                    int playerMarked = 0, CPUMarked = 0, freeCell = 0, availableCell = 0;

                    for(int index3 : winningPosition)
                    {
                        if (gameState[index3] == 0)
                            playerMarked++;
                        else if (gameState[index3] == 1)
                            CPUMarked++;
                        else if (gameState[index3] == 2) {
                            freeCell++;
                            availableCell = index3;
                        }
                    }

                    // The player holds all but one cell of this line and the computer none, so
                    // taking the last gap stops that win.
                    if(playerMarked == winningPosition.length - index && CPUMarked == 0 && freeCell == index)
                    {
                        ImageView current = (ImageView)gridLayout.getChildAt(availableCell);
                        current.setImageResource(R.drawable.coin2);
                        gameState[availableCell] = activePlayer;
                        stepPlayed = true;
                        break;
                    }
                }
            }

            if(stepPlayed)
                break;
        }

        // Reached only when no line without player coins has a free cell, so the computer cannot
        // complete any line.
        if(!stepPlayed)
        {
            boolean playerIsAboutToWin = false;

            for(int[] winningPosition : winningPositions)
            {
                int playerMarked = 0, CPUMarked = 0, freeCell = 0;

                for(int index2 : winningPosition)
                {
                    if (gameState[index2] == 0)
                        playerMarked++;
                    else if (gameState[index2] == 1)
                        CPUMarked++;
                    else if (gameState[index2] == 2)
                        freeCell++;
                }

                // Any free count from 1 upward matches, so this flags every line the player can
                // still finish, not only the nearly complete ones.
                for (int index2 = 1; index2 <= gameMode; index2++)
                {
                    if (playerMarked == winningPosition.length - index2 && CPUMarked == 0 && freeCell == index2)
                    {
                        playerIsAboutToWin = true;
                        break;
                    }
                }

                if(playerIsAboutToWin)
                    break;
            }

            if(playerIsAboutToWin)
            {
                // Takes the lowest-numbered empty cell, which need not lie on the player's open
                // line.
                for(int index = 0; index < gameState.length; index++)
                {
                    if(gameState[index] == 2)
                    {
                        ImageView current = (ImageView)gridLayout.getChildAt(index);
                        current.setImageResource(R.drawable.coin2);
                        gameState[index] = activePlayer;
                        stepPlayed = true;
                        break;
                    }
                }

            }
        }

        // No move here means neither side can finish any line, which displayResult then reports as
        // a draw.
        if(stepPlayed)
        {
            if(enableMusic) {
                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.stop();
                    }
                    mPlayer.release();
                }
                mPlayer = MediaPlayer.create(getActivity(), R.raw.makemove);
                mPlayer.start();
            }
            numberOfStepsPlayed++;
        }
        else
            gameIsDraw = true;



        // Re-enables input and returns the turn to player 0 before displayResult, which would
        // otherwise return at once; a win found there therefore names the computer.
        gameIsActive = true;
        activePlayer = 0;
        displayResult();
    }

    /**
     * Checked before each sound is played; toggled by enableDisableMusic.
     */
    boolean enableMusic = true;
    /**
     * Last win or draw message, kept in a field so the delayed status panel can show it.
     */
    String gameStatusText = "";

    /**
     * Judges the board after each move. A finished line is a win; a full board, or one where no
     * line can still be finished by either side, is a draw; otherwise, in two-player mode, the
     * turn marker moves. A result updates the tallies, plays a sound, shows a toast and the status
     * panel, and switches the game off.
     */
    public void displayResult() {

        if (!gameIsActive)
            return;
        boolean displayResult = false;
        boolean checkWinner = false;
        if(!gameIsDraw)
        {
            checkWinner = checkWinner();
            String player;

            // activePlayer already names the side to move next, so the winner is the other one:
            // activePlayer 1 means the first player or the human won.
            if (checkWinner) {
                if (onePlayerMode) {
                    if (activePlayer == 0)
                        player = getString(R.string.computer);
                    else
                        player = getString(R.string.player);
                } else {
                    if (activePlayer == 0)
                        player = getString(R.string.player2);
                    else
                        player = getString(R.string.player1);
                }

                // Wins by the first player or the human count in playerOneMatchesWon; wins by the
                // second player or the computer count in playerTwoMatchesWon.
                if (activePlayer == 1)
                    playerOneMatchesWon++;
                else
                    playerTwoMatchesWon++;

                gameStatusText = getString(R.string.playerWon, player);
                Toast.makeText(getActivity(), gameStatusText, Toast.LENGTH_SHORT).show();
                gameIsActive = false;
                displayResult = true;
            }
            else
            {
                // Stays true only while the board has no empty cell.
                boolean gameDecision = true;
                for(int cellState : gameState)
                {
                    if(cellState == 2)
                    {
                        gameDecision = false;
                        break;
                    }
                }

                // Board not full: it is a draw only if no line can still be completed
                if(!gameDecision)
                {
                    boolean playerIsAboutToWin = false;

                    for(int[] winningPosition : winningPositions)
                    {
                        int playerMarked = 0, CPUMarked = 0, freeCell = 0;

                        for(int index2 : winningPosition)
                        {
                            if (gameState[index2] == 0)
                                playerMarked++;
                            else if (gameState[index2] == 1)
                                CPUMarked++;
                            else if (gameState[index2] == 2)
                                freeCell++;
                        }

                        for (int index2 = 1; index2 <= gameMode; index2++)
                        {
                            // A line stays open for a side if it holds none of the other side's
                            // coins and at least one free cell; finding one such line means play
                            // goes on.
                            if (playerMarked == winningPosition.length - index2 && CPUMarked == 0 && freeCell == index2)
                            {
                                playerIsAboutToWin = true;
                                break;
                            }
                            else if(CPUMarked == winningPosition.length - index2 && playerMarked == 0 && freeCell == index2)
                            {
                                playerIsAboutToWin = true;
                                break;
                            }

                        }

                        if(playerIsAboutToWin) {
                            gameDecision = false;
                            break;
                        }
                    }

                    // With the board not full, the round ends as a draw only when every line is
                    // blocked by coins of both sides.
                    gameDecision = !playerIsAboutToWin;
                }
                displayResult = gameDecision;
                if(!displayResult) {
                    if (!onePlayerMode) {
                        // The divider beside the side to move is shown and the other one hidden.
                        if (activePlayer == 0)
                        {
                            getView().findViewById(R.id.playerOneDivisor).setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.playerTwoDivisor).setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            getView().findViewById(R.id.playerOneDivisor).setVisibility(View.INVISIBLE);
                            getView().findViewById(R.id.playerTwoDivisor).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

        }
        else
            displayResult = true;


        if(displayResult)
        {
            if(!checkWinner)
            {
                // Clears the flag performCPUMove may have set, so the next round does not start
                // with a pending draw.
                gameIsDraw = false;
                draw++;
                gameStatusText = getString(R.string.drawMade);
                Toast.makeText(getActivity(), gameStatusText, Toast.LENGTH_SHORT).show();
                gameIsActive = false;
                if(enableMusic)
                {
                    if(gameStatusPlayer != null)
                    {
                        if (gameStatusPlayer.isPlaying())
                        {
                            gameStatusPlayer.stop();
                        }
                        gameStatusPlayer.release();
                    }

                    gameStatusPlayer = MediaPlayer.create(getActivity(), R.raw.lose);
                    gameStatusPlayer.start();
                }
            }
            else
            {
                if(enableMusic)
                {
                    if(gameStatusPlayer != null)
                    {
                        if(gameStatusPlayer.isPlaying())
                        {
                            gameStatusPlayer.stop();
                        }
                        gameStatusPlayer.release();
                    }

                    gameStatusPlayer = MediaPlayer.create(getActivity(), R.raw.wins);
                    gameStatusPlayer.start();
                }
                // checkWinner set winningPositionIndex just above, so it points at the completed
                // line whose cells get the scale animation.
                int[] positionSteps = winningPositions.get(winningPositionIndex);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up);
                for(int index : positionSteps)
                {
                    gridLayout.getChildAt(index).startAnimation(anim);
                }
            }
        }

        if(displayResult)
        {
            if(checkWinner)
            {
                // The status panel waits 800 ms so the winning animation is seen first.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing to show when the game was left during the delay.
                        if(!isAdded())
                        {
                            return;
                        }
                        getView().findViewById(R.id.gameStatusAlphaLinearLayout).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.gameStatusLinearLayout).setVisibility(View.VISIBLE);

                        TextView current = (TextView) getView().findViewById(R.id.gameStatusText);
                        current.setText(gameStatusText);

                        // An interstitial is shown only after a win, and only if one has finished
                        // loading.
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                    }
                }, 800);
            }
            else
            {
                // A draw shows the status panel at once.
                getView().findViewById(R.id.gameStatusAlphaLinearLayout).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.gameStatusLinearLayout).setVisibility(View.VISIBLE);
                TextView current = (TextView)getView().findViewById(R.id.gameStatusText);
                current.setText(gameStatusText);
            }

            // The score board is refreshed after each result.
            TextView playerOneMatchesWonTextView = (TextView)getView().findViewById(R.id.playerOneMatchesWon);
            playerOneMatchesWonTextView.setText(Integer.toString(playerOneMatchesWon));

            TextView playerTwoMatchesWonTextView = (TextView)getView().findViewById(R.id.playerTwoMatchesWon);
            playerTwoMatchesWonTextView.setText(Integer.toString(playerTwoMatchesWon));

            TextView matchesDraw = (TextView)getView().findViewById(R.id.matchesDraw);
            matchesDraw.setText(Integer.toString(draw));
        }

    }

    /**
     * Returns true when all cells of some line hold the same coin, recording that line's index in
     * winningPositionIndex. It compares the first three cells and then cells 3 and 4 as the level
     * requires, so it relies on every line having exactly winningPostionLevel cells and on that
     * level being 3, 4 or 5.
     */
    public boolean checkWinner()
    {
        for(int[] winningPosition : winningPositions)
        {
            if(gameState[winningPosition[0]] != 2 && gameState[winningPosition[0]] == gameState[winningPosition[1]] && gameState[winningPosition[0]] == gameState[winningPosition[2]])
            {
                if(winningPostionLevel == 5 && gameState[winningPosition[0]] == gameState[winningPosition[3]] && gameState[winningPosition[0]] == gameState[winningPosition[4]])
                {
                    // indexOf compares arrays by identity, so it finds this very array even after
                    // resetGame has shuffled the list.
                    winningPositionIndex = winningPositions.indexOf(winningPosition);
                    return true;
                }
                else if(winningPostionLevel == 4 && gameState[winningPosition[0]] == gameState[winningPosition[3]])
                {
                    winningPositionIndex = winningPositions.indexOf(winningPosition);
                    return true;
                }
                else if(winningPostionLevel == 3)
                {
                    winningPositionIndex = winningPositions.indexOf(winningPosition);
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Closes the settings panel without changing the board.
     */
    public void backToGame(View view)
    {
        closeSettingDialog();
    }
    /**
     * Starts a new round on the same board and line length, keeping the tallies, unlike
     * setGameToInitialState.
     */
    public void resetGame(View view)
    {
        int numberOfElement = gridLayout.getChildCount();
        // Shuffling changes the order in which performCPUMove scans lines, so the computer's
        // choice among equal options varies from round to round.
        Collections.shuffle(winningPositions);
        gameIsActive = true;
        activePlayer = 0;
        numberOfStepsPlayed = 0;
        gameState = new int[numberOfElement];
        for(int index = 0; index < numberOfElement; index++)
        {
            gameState[index] = 2;
        }
        for(int index = 0; index < gridLayout.getChildCount(); index++)
        {
            ImageView current = (ImageView)gridLayout.getChildAt(index);
            current.setImageResource(0);
        }

        Random random = new Random();
        // nextInt(2) gives 0 or 1, so in single-player mode the computer opens about half of the
        // rounds.
        int rand = random.nextInt(2);

        if(onePlayerMode && rand == 0)
        {
            // Sets the state performCPUMove expects on the computer's turn; that method re-enables
            // the game and hands the turn to player 0.
            gameIsActive = false;
            activePlayer = 1;
            performCPUMove();
            Toast.makeText(getActivity(), getString(R.string.AIFirst), Toast.LENGTH_SHORT).show();
        }

        getView().findViewById(R.id.gameStatusAlphaLinearLayout).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.gameStatusLinearLayout).setVisibility(View.INVISIBLE);
    }

    /**
     * The view passed in is the music icon itself, and findViewById on a view matches the view
     * itself when the id agrees, so the lookup gets the icon to change. Only later sounds are
     * affected; a sound already playing is not stopped.
     */
    public void enableDisableMusic(View view)
    {
        ImageView current = (ImageView)view.findViewById(R.id.enableMusicImageView);
        if(enableMusic)
        {
            enableMusic = false;
            current.setImageResource(R.drawable.nomusic);
        }
        else
        {
            enableMusic = true;
            current.setImageResource(R.drawable.music);
        }

    }

    /**
     * Opens the app's store page through the store app's market scheme; on
     * ActivityNotFoundException, when no app handles that scheme, it opens the store's web page
     * instead.
     */
    public void rateUS(View view)
    {
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags open the store in a task of its own and keep it out of the history stack.
        myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
    }

    /**
     * Inflates the layout, wires each control to its method, sets up a fresh 3x3 session and opens
     * the settings panel so a board size is chosen first. It then labels the players by mode and
     * loads the ads. Setup here uses the local view because getView() still returns null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_game_page, container, false);

        // At start, player 1 is active ( 0 ).
        activePlayer = 0;
        numberOfStepsPlayed = 0;
        playerOneMatchesWon = 0;
        playerTwoMatchesWon =  0;
        draw = 0;

        // Assigning current fragment view to currentFragmentView variable
        currentFragmentView = view;
        // The single- or two-player choice is read from the hosting MainActivity, so this fragment
        // must be attached to one.
        onePlayerMode = ((MainActivity)getActivity()).onePlayerMode;

        final ImageView setting = (ImageView)view.findViewById(R.id.settingImageView);
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSettingDialog(view);
            }
        });

        ImageView homeImageView = (ImageView)view.findViewById(R.id.homeImageView);
        homeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).navigateToHome(view);
            }
        });

        //On Click for Game Mode Selection buttons
        LinearLayout settingButtonLL = (LinearLayout)view.findViewById(R.id.settingButtonLL);
        // Each board-size button carries its size in its tag, which setGameMode reads.
        for(int index = 0; index < settingButtonLL.getChildCount(); index++)
        {
            Button current = (Button)settingButtonLL.getChildAt(index);
            current.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setGameMode(view);
                }
            });
        }

        ImageView settingBackButton = (ImageView)view.findViewById(R.id.settingBackButton);
        settingBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToGame(view);
            }
        });

        ImageView enableMusicImageView = (ImageView)view.findViewById(R.id.enableMusicImageView);
        enableMusicImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableDisableMusic(view);
            }
        });

        Button rateUS = (Button)view.findViewById(R.id.rateUS);
        rateUS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateUS(view);
            }
        });

        Button resetGame = (Button)view.findViewById(R.id.resetGame);
        resetGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetGame(view);
            }
        });




        // These defaults must be in place before setGameToInitialState, which reads gridLayout and
        // gameMode.
        gridLayout = (GridLayout)view.findViewById(R.id.gridLayout3X3);
        gameMode = 3;
        buttonClickAnimation.setDuration(200);

        setGameToInitialState(view);
        // Passing the settings icon makes it play the fade while the panel opens.
        openSettingDialog(setting);

        if(onePlayerMode)
        {
            ((TextView)view.findViewById(R.id.playerOneTextView)).setText(getString(R.string.player));
            ((TextView)view.findViewById(R.id.playerTwoTextView)).setText(getString(R.string.computer));
            ((TextView)view.findViewById(R.id.playerOneMatchesTitle)).setText(getString(R.string.player));
            ((TextView)view.findViewById(R.id.playerTwoMatchesTitle)).setText(getString(R.string.computer));

        }
        else
        {
            ((TextView)view.findViewById(R.id.playerOneTextView)).setText(getString(R.string.player1));
            ((TextView)view.findViewById(R.id.playerTwoTextView)).setText(getString(R.string.player2));
            ((TextView)view.findViewById(R.id.playerOneMatchesTitle)).setText(getString(R.string.player1));
            ((TextView)view.findViewById(R.id.playerTwoMatchesTitle)).setText(getString(R.string.player2));
        }

        Spinner spinner = (Spinner) view.findViewById(R.id.alignSymbolsSpinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback after an adapter is set is ignored. Later picks of a number
                // set the line length: position 2, labelled 4, gives a line of 4 coins.
                alignSymbolCheck++;
                if(alignSymbolCheck > 1 && position > 0)
                {
                    winningPostionLevel = position+2;
                    // Lines are rebuilt for the new length before the game is turned on, since
                    // checkWinner reads cells 3 and 4 according to that length.
                    winningPositions = generateWinningPositions();
                    gameIsActive = true;
                    getView().findViewById(R.id.alignSymbolsAlphaLL).setVisibility(View.INVISIBLE);
                    getView().findViewById(R.id.alignSymbolsLL).setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // From here on openSettingDialog falls back to getView().
        currentFragmentView = null;


        mBannerAdView = (AdView)view.findViewById(R.id.gameBannerAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mBannerAdView.loadAd(adRequest);

        // The interstitial is loaded now so it can be ready by the first win.
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Loading again on close keeps an ad ready for the next win.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });


        return view;
    }

    @Override
    public void onDestroy()
    {
        // Releases both sound players so their resources are freed once the fragment is destroyed.
        super.onDestroy();
        if(mPlayer != null)
        {
            mPlayer.release();
        }
        if(gameStatusPlayer != null)
        {
            gameStatusPlayer.release();
        }
    }

}
