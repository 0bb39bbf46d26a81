package com.zenreto.xpvault.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class XpProviderTest {

    private final ManualXpProvider manual = new ManualXpProvider();

    @Test
    void manualTotalsAndLevelsMatchTheVanillaTableAtTheSegmentEdges() {
        Player player = new Player("alice");
        int[][] levelsAndTotals = {{16, 352}, {17, 394}, {31, 1507}, {32, 1628}};
        for (int[] row : levelsAndTotals) {
            player.setLevel(row[0]);
            player.setExp(0.0f);
            assertEquals(row[1], manual.calculateTotalExperiencePoints(player), "total at level " + row[0]);
            manual.setExperienceLevelAndProgress(player, row[1]);
            assertEquals(row[0], player.getLevel());
            assertEquals(0.0f, player.getExp());
            manual.setExperienceLevelAndProgress(player, row[1] - 1);
            assertEquals(row[0] - 1, player.getLevel());
        }
    }

    @Test
    void everyTotalReadsBackAsItWasSetIncludingLevel31() {
        Player player = new Player("alice");
        for (int total = 0; total < 5000; total++) {
            manual.setExperienceLevelAndProgress(player, total);
            assertEquals(total, manual.calculateTotalExperiencePoints(player), "total " + total);
        }
    }
}
