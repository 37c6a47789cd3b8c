/*
 * Drives the plugin through scripted console lines fed to StandInServer and checks the printed
 * log, the saved config.yml and the registered packet listeners. Each run builds a new server over
 * the same temporary folder, so a second run in one test reads the config the first one saved, as
 * after a restart. STAFF and HIDDEN are shared scripts: in HIDDEN, Staff hides Ann with /hide and
 * Bob with /hideLive, while Eve holds hide.see. The protocolLib field decides whether the server
 * reports ProtocolLib as present, so it must be set before run is called.
 */
package me.zenroto.hide;

import static org.junit.jupiter.api.Assertions.*;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.google.common.collect.Iterables;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class HideTest {
    private static final String STAFF = "join Staff hide.use hideLive.use\n";
    private static final String HIDDEN = "join Ann\njoin Bob\njoin Eve hide.see\n" + STAFF + "Staff: /hide Ann\nStaff: /hideLive Bob\n";

    @TempDir
    Path folder;
    boolean protocolLib = true;

    /**
     * Each call makes a new StandInServer, which also clears the packet listeners of earlier runs;
     * the log is decoded as UTF-8, the charset it was written in, so the Cyrillic text and section
     * signs in the expected strings compare equal.
     */
    private String run(String lines) throws Exception {
        var out = new ByteArrayOutputStream();
        var server = new StandInServer(folder.toFile(), new PrintStream(out, true, "UTF-8"), protocolLib);
        lines.lines().forEach(server::handle);
        return out.toString("UTF-8");
    }

    @Test
    void restartReadsListsBackSkippingBadUuidsAndRegistersTabListFilter() throws Exception {
        run(HIDDEN);
        Path config = folder.resolve("plugins/Hide/config.yml");
        // Rewrites the first "[" so the stored list in config.yml starts with the invalid entry
        // nope.
        Files.writeString(config, Files.readString(config).replace("[", "[nope, "));
        // Cat is new here, so the expected lines for Bob and Cat can only come from the lists read
        // back at start.
        String log = run("join Ann\njoin Bob\njoin Cat\nstop");
        assertTrue(log.startsWith("[WARNING] [Hide] Некорректный UUID в config.yml (hidden-players): nope\n")
                && log.contains("Bob joins team hideLiveTeam\nCat stops seeing Ann\nCat joined the game\n"));
        // The bad entry is gone from the file, so the cleaned list was written back.
        assertFalse(Files.readString(config).contains("nope"));
        // getOnlyElement fails unless exactly one listener exists and it watches exactly one
        // packet type.
        assertEquals(PacketType.Play.Server.PLAYER_INFO, Iterables.getOnlyElement(Iterables.getOnlyElement(
                ProtocolLibrary.getProtocolManager().getPacketListeners()).getSendingWhitelist().getTypes()));
    }

    @Test
    void withoutProtocolLibPluginDisablesItselfOnce() throws Exception {
        // The log must end at Unknown command, so stop prints nothing more and /hide is not
        // handled by the plugin.
        protocolLib = false;
        String log = run(STAFF + "Staff: /hide Staff\nstop");
        assertTrue(log.startsWith("[SEVERE] [Hide] ProtocolLib") && log.endsWith("выключен.\nStaff joined the game\n[Staff] Unknown command.\n"));
    }

    @Test
    void hideTogglesForThoseWithoutSeeAndSavesAtOnce() throws Exception {
        // Eve runs /hide with no name and with an unknown name, Ann lacks hide.use, and Staff
        // hides ann in lower case; only Staff, who lacks hide.see, stops seeing her.
        String log = run("join Ann\njoin Eve hide.see hide.use\n" + STAFF + "Eve: /hide\nEve: /hide Zed\nAnn: /hide Eve\nStaff: /hide ann");
        assertTrue(log.endsWith("/hide <игрок>\n[Eve] §cИгрок Zed никогда не играл на сервере!\n"
                + "[Ann] §cУ тебя нет прав на эту команду!\nStaff stops seeing Ann\n[Staff] §aИгрок ann скрыт в списках и чате.\n"
                + "[Ann] §eТвой ник скрыт в списках и чате.\n"));
        // Read with no stop line, so the list is written when /hide runs.
        assertTrue(Files.readString(folder.resolve("plugins/Hide/config.yml")).contains("797bad90"));
        // A second run on the same folder: /hide on the already hidden Ann makes her visible
        // again.
        assertTrue(run("join Ann\n" + STAFF + "Staff: /hide Ann").contains(
                "Staff sees Ann again\n[Staff] §aИгрок Ann теперь виден в списках и чате.\n[Ann] §eТвой ник теперь"));
    }

    @Test
    void hideLivePutsTargetInTeamWithoutNametag() throws Exception {
        // The last command is lower case and still reaches hideLive, since StandInServer looks
        // commands up ignoring case.
        String log = run("join Ann\njoin Eve hide.see\n" + STAFF + "Staff: /hideLive Ann\nStaff: /hide Ann\nStaff: /hidelive Ann");
        assertTrue(log.contains("NEVER\nAnn joins team hideLiveTeam\n[Staff] §aИгрок Ann скрыт включая nametag.\n")
                && log.contains("Ann leaves team hideLiveTeam\nEve stops seeing Ann\nEve sees Ann again\n[Staff]"));
    }

    @Test
    void tabCompletionOffersPlayersWhoPlayedLeavingOutHiddenNames() throws Exception {
        // Abe joins and quits, so he is only an offline player; hidden Ann is offered only to Dan
        // and Eve, who hold hide.see, Bob is left out even for Eve, and Ann, lacking hide.use,
        // gets nothing.
        assertTrue(run("join Abe\nquit Abe\njoin Dan hide.use hide.see\njoin Cat\n" + HIDDEN
                + "tab Staff: /hide a\ntab Dan: /hide A\ntab Ann: /hide \ntab Cat: \ntab Eve: ").endsWith(
                "[Staff] tab: Abe\n[Dan] tab: Abe, Ann\n[Ann] tab: \n[Cat] tab: Cat, Dan, Eve, Staff\n[Eve] tab: Ann, Cat, Dan, Eve, Staff\n"));
    }

    @Test
    void joinAndQuitOfHiddenPlayersAreSilentAndHidden() throws Exception {
        // Nothing follows nametag. for the quits of Ann and Bob or for their rejoins;
        // StandInServer prints addEntry only when a player's team changes, so Bob's entry stays
        // silent on rejoin.
        assertTrue(run(HIDDEN + "quit Ann\nquit Bob\njoin Cat\njoin Ann\njoin Bob\nquit Cat")
                .endsWith("nametag.\nCat joined the game\nCat stops seeing Ann\nBob stops seeing Ann\nCat left the game\n"));
    }

    @Test
    void chatOfHiddenPlayersReachesOnlyThoseWhoSee() throws Exception {
        // Eve also gets hideLive.see; Ann's line reaches only Eve, and Bob's reaches everyone with
        // ??? as the name except Eve, who sees Bob.
        assertTrue(run(HIDDEN.replace("see", "see hideLive.see") + "Ann: hi\nBob: yo").endsWith(
                "nametag.\n[Eve] <Ann> hi\n[Ann] ???: yo\n[Bob] ???: yo\n[Staff] ???: yo\n[Eve] Bob: yo\n"));
    }

    @Test
    void listShowsOnlyPlayersTheAskerMaySee() throws Exception {
        // Staff is shown two names and Eve three, including Ann; Bob appears for neither.
        assertTrue(run(HIDDEN + "Staff: /list\nEve: /who").endsWith("2: Eve, Staff\n[Eve] §eОнлайн игроков: 3: Ann, Eve, Staff\n"));
    }
}
