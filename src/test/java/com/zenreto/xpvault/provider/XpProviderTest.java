package com.zenreto.xpvault.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class XpProviderTest {

    private final ManualXpProvider manual = new ManualXpProvider();

    @Test
    void manualTotalsAndLevelsMatchTheVanillaTableAtTheSegmentEdges() {
        Player player = new Player("alice");
        // Levels 16, 17, 31 and 32 sit at the edges between the formula's segments.
        int[][] levelsAndTotals = {{16, 352}, {17, 394}, {31, 1507}, {32, 1628}};
        for (int[] row : levelsAndTotals) {
            player.setLevel(row[0]);
            player.setExp(0.0f);
            assertEquals(row[1], manual.calculateTotalExperiencePoints(player), "total at level " + row[0]);
            manual.setExperienceLevelAndProgress(player, row[1]);
            assertEquals(row[0], player.getLevel());
            assertEquals(0.0f, player.getExp());
            // One point short of a level's total must read as the level below.
            manual.setExperienceLevelAndProgress(player, row[1] - 1);
            assertEquals(row[0] - 1, player.getLevel());
        }
    }

    @Test
    void everyTotalReadsBackAsItWasSetIncludingLevel31() {
        Player player = new Player("alice");
        // Every total from 0 to 4999 must survive a set followed by a read, across all segment
        // edges.
        for (int total = 0; total < 5000; total++) {
            manual.setExperienceLevelAndProgress(player, total);
            assertEquals(total, manual.calculateTotalExperiencePoints(player), "total " + total);
        }
    }

    private final List<String> warnings = new ArrayList<>();
    /**
     * An anonymous subclass reaches Logger's protected constructor and keeps warnings instead of
     * printing them.
     */
    private final Logger logger = new Logger("test", null) {
        @Override
        public void warning(String message) {
            warnings.add(message);
        }
    };

    /** A primary that answers 7 until broken, then throws. */
    private static class Primary implements XpProvider {
        boolean broken;
        int calls;

        @Override
        public int calculateTotalExperiencePoints(Player player) {
            calls++;
            if (broken) {
                throw new UnsupportedOperationException("gone");
            }
            return 7;
        }

        @Override
        public void setExperienceLevelAndProgress(Player player, int totalExperience) {
            throw new UnsupportedOperationException("gone");
        }
    }

    @Test
    void fallbackUsesThePrimaryUntilItThrowsThenOnlyTheFallbackWarningOnce() {
        Player player = new Player("alice");
        player.setLevel(5);
        Primary primary = new Primary();
        XpProvider provider = new FallbackXpProvider(primary, manual, logger);
        assertEquals(7, provider.calculateTotalExperiencePoints(player));
        primary.broken = true;
        // The manual total for level 5 at no progress is 25 + 30 = 55.
        assertEquals(55, provider.calculateTotalExperiencePoints(player));
        primary.broken = false;
        // Even with the primary working again the result stays 55, so the switch is permanent.
        assertEquals(55, provider.calculateTotalExperiencePoints(player));
        provider.setExperienceLevelAndProgress(player, 100);
        assertEquals(7, player.getLevel());
        // Only the first two reads reached the primary, and the write went straight to the manual
        // provider, setting 100 points, which is level 7 (91 to 111).
        assertEquals(2, primary.calls);
        assertEquals(1, warnings.size());

        // A new wrapper whose first call is a write that throws also falls back and warns once
        // more.
        provider = new FallbackXpProvider(new Primary(), manual, logger);
        provider.setExperienceLevelAndProgress(player, 352);
        assertEquals(16, player.getLevel());
        assertEquals(2, warnings.size());
    }

    @Test
    void factoryWrapsPapersMethodsWhenPlayerDeclaresThem() {
        Player player = new Player("alice");
        player.setLevel(16);
        XpProvider provider = XpProviderFactory.detect(logger);
        assertInstanceOf(FallbackXpProvider.class, provider);
        assertEquals(352, provider.calculateTotalExperiencePoints(player));
    }
}
