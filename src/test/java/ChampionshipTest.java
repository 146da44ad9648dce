import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Play > Championship: the three tracks of the first cup in a row, points after each race, the
 * cup result with the player's place and the best cup score kept.
 */
public class ChampionshipTest {
    @Test
    public void cupRunsThreeRacesAndScoresThem() throws Exception {
        GameScreen screen = GameHarness.toMainMenu();
        GameHarness.choose(1, 0);
        ScoreEntry[] players = (ScoreEntry[]) GameHarness.get(screen, "players");
        int points = 0;
        for (int track = 0; track < 3; track++) {
            GameHarness.race(28);
            assertEquals(track, GameHarness.intField(screen, "levelIndex"));
            GameHarness.results();
            GameHarness.awaitState(35, 3000);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.awaitState(36, 3000);
            int total = 0;
            for (int i = 0; i < 8; i++) {
                total += players[i].score;
            }
            // 9, 6, 4, 2, 1, 0, 0, 0 points are handed out per race
            points += 22;
            assertEquals(points, total);
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.awaitState(37, 8000);
        ScoreEntry[] table = (ScoreEntry[]) GameHarness.get(screen, "playerSlots");
        int rank = 0;
        while (table[rank].type != 0) {
            rank++;
        }
        char[] place = (char[]) GameHarness.get(screen, "resultChars");
        assertEquals('1' + rank, place[0]);
        int[][] best = (int[][]) GameHarness.get(screen, "bestCupScores");
        int cupScore = GameHarness.intField(screen, "lastScore");
        assertTrue(rank == 0 ? best[1][0] == cupScore : best[1][0] == -1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(6, 3000);
    }
}
