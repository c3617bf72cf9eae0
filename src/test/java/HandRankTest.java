import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hand ranking the offline showdown and the best-hands record rest on (PokerGame.evaluateHand). */
public class HandRankTest
{
    /** A card as the program numbers it: suit * 13 + rank, rank 0 for a two up to 12 for an ace. */
    private static int card(String name)
    {
        return "shdc".indexOf(name.charAt(1)) * 13 + "23456789TJQKA".indexOf(name.charAt(0));
    }

    /** Scores two hole cards with the board dealt so far (unset board places hold -2). */
    private static int score(String hole, String board)
    {
        String[] h = hole.split(" ");
        String[] b = board.split(" ");
        int[] cards = {-2, -2, -2, -2, -2};
        for (int i = 0; i < b.length; i++) {
            cards[i] = card(b[i]);
        }
        return PokerGame.evaluateHand(new int[] {card(h[0]), card(h[1])}, cards, b.length);
    }

    @Test
    public void everyHandKindBeatsTheKindsBelowIt()
    {
        String board = "2s 7d 9c Jh Kd";
        int[] scores = {
            score("3c 4h", board),                  // high card
            score("Kc 4h", board),                  // pair
            score("Kc 9h", board),                  // two pair
            score("9s 9h", board),                  // three of a kind
            score("Tc Qh", board),                  // straight
            score("Ad 5d", "2s 7d 9d Jh Kd"),       // flush
            score("9s 9h", "2s 7d 9c Jh 7c"),       // full house
            score("7s 7h", "2s 7d 9c Jh 7c"),       // four of a kind
            score("5s 6s", "2s 3s 4s Jh Kd"),       // straight flush
            score("As Ks", "Qs Js Ts 2h 3d"),       // royal flush
        };
        for (int kind = 0; kind < scores.length; kind++) {
            assertEquals("kind of hand " + kind, kind, scores[kind] >> 20);
            if (kind > 0) {
                assertTrue("kind " + kind + " beats kind " + (kind - 1), scores[kind] > scores[kind - 1]);
            }
        }
    }

    @Test
    public void withinAKindTheHigherCardsAndKickersWin()
    {
        // the same pair of kings: the ace kicker beats the queen
        assertTrue(score("Kc Ah", "Ks 7d 9c 4h 2d") > score("Kc Qh", "Ks 7d 9c 4h 2d"));
        // the same two pair on the board: the hole king plays as the kicker
        assertTrue(score("Kc 3h", "As Ad 8c 8h 2d") > score("Qc 3h", "As Ad 8c 8h 2d"));
        // full houses go by the three of a kind first
        assertTrue(score("9s 9h", "9c 2d 2h 5s Jd") > score("8s 8h", "8c Ad Ah 5s Jd"));
        // the ace plays low in the wheel, the lowest straight
        assertTrue(score("6c 2h", "3s 4d 5c Kh 9d") > score("Ac 2h", "3s 4d 5c Kh 9d"));
        // a flush goes by its highest cards
        assertTrue(score("Ad 3d", "2d 7d 9d Jh Kc") > score("Kd 3d", "2d 7d 9d Jh Ac"));
    }

    @Test
    public void boardCardsNotYetDealtCountForNothing()
    {
        // on the flop, four spades are no flush and 5-6-7-8 is no straight
        assertEquals(0, score("5s 6s", "7s 8s Kd") >> 20);
        assertEquals(1, score("As Ah", "7s 8s Kd") >> 20);
    }
}
