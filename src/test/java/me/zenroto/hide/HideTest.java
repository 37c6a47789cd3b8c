package me.zenroto.hide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketListener;
import com.google.common.collect.Iterables;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class HideTest {
    private static final String ANN = "797bad90-405a-3b0c-bc6e-c386fcab7958";
    private static final String STAFF = "join Staff hide.use hideLive.use\n";
    private static final String HIDDEN = "join Ann\njoin Bob\njoin Eve hide.see\n" + STAFF + "Staff: /hide Ann\nStaff: /hideLive Bob\n";

    @TempDir
    Path folder;
    boolean protocolLib = true;

    private String run(String lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StandInServer server = new StandInServer(folder.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8), protocolLib);
        lines.lines().forEach(server::handle);
        return out.toString(StandardCharsets.UTF_8);
    }

    private Path config() {
        return folder.resolve("plugins/Hide/config.yml");
    }

    @Test
    void enableLoadsConfigSkippingBadUuidsAndRegistersTabListFilter() throws Exception {
        run("");
        Files.writeString(config(), "hidden-players: [bad, " + ANN + "]\n");
        String log = run("join Ann\njoin Bob");
        assertTrue(log.contains("[WARNING] [Hide] Некорректный UUID в config.yml (hidden-players): bad\n"));
        assertTrue(log.endsWith("Bob stops seeing Ann\nBob joined the game\n"));
        PacketListener listener = Iterables.getOnlyElement(ProtocolLibrary.getProtocolManager().getPacketListeners());
        assertEquals("Hide", listener.getPlugin().getName());
        assertEquals(PacketType.Play.Server.PLAYER_INFO, Iterables.getOnlyElement(listener.getSendingWhitelist().getTypes()));
    }

    @Test
    void withoutProtocolLibPluginDisablesItselfOnce() throws Exception {
        protocolLib = false;
        String log = run(STAFF + "Staff: /hide Staff\nstop");
        assertTrue(log.startsWith("[SEVERE] [Hide] ProtocolLib не найден!"));
        assertTrue(log.endsWith("выключен.\nStaff joined the game\n[Staff] Unknown command.\n"));
    }

    @Test
    void hideTogglesForThoseWithoutSeeAndSavesAtOnce() throws Exception {
        String log = run("join Ann\njoin Eve hide.see hide.use\n" + STAFF + "Eve: /hide\nEve: /hide Zed\nAnn: /hide Eve\nStaff: /hide ann");
        assertTrue(log.endsWith("[Eve] §cИспользование: /hide <игрок>\n[Eve] §cИгрок Zed никогда не играл на сервере!\n"
                + "[Ann] §cУ тебя нет прав на эту команду!\nStaff stops seeing Ann\n[Staff] §aИгрок ann скрыт в списках и чате.\n"
                + "[Ann] §eТвой ник скрыт в списках и чате.\n"));
        assertTrue(Files.readString(config()).contains(ANN));
        assertTrue(run("join Ann\n" + STAFF + "Staff: /hide Ann").contains("Staff sees Ann again\n[Staff] §aИгрок Ann теперь виден"));
        assertTrue(Files.readString(config()).contains("hidden-players: []"));
    }

    @Test
    void hideLivePutsTargetInTeamWithoutNametag() throws Exception {
        String log = run("join Ann\n" + STAFF + "Staff: /hideLive Ann\nStaff: /hidelive Ann");
        assertTrue(log.contains("NEVER\nAnn joins team hideLiveTeam\n[Staff] §aИгрок Ann скрыт включая nametag.\n[Ann] §eТвой ник скрыт"));
        assertTrue(log.contains("Ann leaves team hideLiveTeam\n[Staff] §aИгрок Ann теперь"));
    }

    @Test
    void commandTabCompletionOffersPlayersWhoPlayed() throws Exception {
        assertTrue(run("join Abe\nquit Abe\njoin Dan hide.use hide.see\n" + HIDDEN + "tab Staff: /hide a\ntab Dan: /hide A\ntab Ann: /hide ")
                .endsWith("[Staff] tab: Abe\n[Dan] tab: Abe, Ann\n[Ann] tab: \n"));
    }

    @Test
    void joinAndQuitKeepHiddenPlayersHiddenAfterRestart() throws Exception {
        run(HIDDEN + "stop");
        assertTrue(run("join Ann\njoin Cat\njoin Bob\njoin Eve hide.see\nquit Ann\nquit Bob\nquit Cat").endsWith("ника.\nCat stops seeing Ann\n"
                + "Cat joined the game\nBob stops seeing Ann\nteam hideLiveTeam: NAME_TAG_VISIBILITY NEVER\nBob joins team hideLiveTeam\n"
                + "Eve joined the game\nCat left the game\n"));
    }

    @Test
    void chatOfHiddenPlayersReachesOnlyThoseWhoSee() throws Exception {
        assertTrue(run(HIDDEN.replace("see", "see hideLive.see") + "Ann: hi\nBob: yo").endsWith("nametag.\n[Eve] <Ann> hi\n[Eve] Bob: yo\n"));
    }

    @Test
    void tabCompletionLeavesOutHiddenNames() throws Exception {
        assertTrue(run("join Cat\n" + HIDDEN + "tab Cat: \ntab Eve: ").endsWith("nametag.\n[Cat] tab: Cat, Eve, Staff\n[Eve] tab: Ann, Cat, Eve, Staff\n"));
    }

    @Test
    void listShowsOnlyPlayersTheAskerMaySee() throws Exception {
        assertTrue(run(HIDDEN + "Staff: /list\nEve: /who").endsWith("2: Eve, Staff\n[Eve] §eОнлайн игроков: 3: Ann, Eve, Staff\n"));
    }
}
