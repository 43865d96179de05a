package ir.cysavik.vccommad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import host.MemberCountService;
import host.Proxy;
import ir.cysavik.vccommad.Loader.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.kyori.adventure.text.event.ClickEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plug-in in the proxy stand-in, with players Alice (lobby), Bob (survival) and Carol (no server). */
class VccommadTest {
    /**
     * A new empty folder for each test; write puts commands.yml at root/plugins/vccommad, the data
     * folder the plug-in gets from Proxy.load.
     */
    @TempDir
    Path root;
    /**
     * Replaced by each start; the older proxy is dropped, not stopped.
     */
    private Proxy proxy;
    /**
     * Shared by every proxy of one test and never reset, so run returns the whole transcript so
     * far and the assertions search it with contains or indexOf.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Creates the folders first, so it also works before the plug-in has made them; an existing
     * file is overwritten.
     */
    private void write(String commands) throws Exception {
        Path file = root.resolve("plugins/vccommad/commands.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, commands);
    }

    /** Loads the plug-in with this commands.yml, or with none when null. */
    private void start(String commands) throws Exception {
        // With null, the plug-in finds either no file, and writes its template, or the one an
        // earlier write left.
        if (commands != null) {
            write(commands);
        }
        // The settings path is relative, so the tests must run from the folder that holds stubs;
        // the print stream flushes on each line.
        proxy = new Proxy(Path.of("stubs", "proxy.yml"), root, new PrintStream(out, true, StandardCharsets.UTF_8));
        proxy.load(Vccommad.class);
    }

    /** Types the lines, waits for what they scheduled and returns all that was printed so far. */
    private String run(String... lines) throws Exception {
        // dispatch returns when execute does, but waits, hides and clears run later on the
        // scheduler thread, so awaitIdle must come before reading the buffer.
        for (String line : lines) {
            proxy.dispatch(line);
        }
        proxy.awaitIdle();
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A command "c" that runs the actions, then says the message. */
    private String runActions(String message, String... actions) throws Exception {
        // Each action is wrapped in single quotes and the quoted actions are joined with commas,
        // e.g. "[WAIT:1S]" becomes '[WAIT:1S]' in the flow list; a message or action holding a
        // single quote would end its YAML string early.
        start("c:\n  message: {enabled: true, content: ['" + message + "']}\n  actions: ['" + String.join("', '", actions) + "']\n");
        return run("Alice c");
    }

    @Test
    void startWritesTheDefaultFileOnlyWhenMissingAndRegistersItsCommands() throws Exception {
        // The start-up banner is read from standard error, so err is swapped while loading and
        // restored in finally even if loading throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            start(null);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("You are using VelocityCustomCommand v1.1 on velocity 3.4.0-standin"));
        assertTrue(Files.readString(root.resolve("plugins/vccommad/commands.yml")).contains("permission: \"vccommad.example\""));
        // "ExampleCmd" matches because the proxy lower-cases labels; "vcc" with no arguments
        // should print the usage line.
        String shown = run("Alice ExampleCmd", "console vcc");
        assertTrue(shown.contains("[Alice] bossbar shown GREEN: <blue>Welcome to Alice!"));
        // The online count is 3 because all three players of proxy.yml are connected.
        assertTrue(shown.contains("[Alice] chat: <click:open_url:'https://vcc-plugin.example'><hover:show_text:'<yellow>Server Info:</yellow><br><blue>Online: <green>3'><green>Hello, Alice!</green><br><bold>You ran the example command."));
        assertTrue(shown.contains("[console] chat: <bold>[!] VCC » Usage"));

        // The file now exists, so a restart must keep it: only "mine" is registered, and the
        // template is not written back.
        write("mine:\n  message: {enabled: true, content: [mine]}\n");
        start(null);
        assertTrue(run("Alice mine").contains("[Alice] chat: mine"));
        assertFalse(Files.readString(root.resolve("plugins/vccommad/commands.yml")).contains("example"));
    }

    @Test
    void registrationFollowsOnlyworkServerAndAliases() throws Exception {
        // "open" gives onlywork-server as a scalar and aliases as null, to check that neither
        // entry breaks loading.
        start("""
                lob:
                  aliases: [lo]
                  onlywork-server: [lobby, survival, mars]
                  message: {enabled: true, content: [lob ran]}
                open:
                  onlywork-server: lobby
                  aliases:
                  message: {enabled: true, content: [open ran]}
                """);
        // LO reaches "lob" through its alias, case-insensitively; Carol is on no server, so the
        // server check rejects her, while the unknown server mars in the list does no harm.
        String shown = run("Alice LO", "Bob lob", "Carol lob", "Bob open", "Carol open");
        assertTrue(shown.contains("[Alice] chat: lob ran") && shown.contains("[Bob] chat: lob ran"));
        assertTrue(shown.contains("[Carol] chat: <bold>[!] VCC » This command is not available on this server"));
        // A scalar onlywork-server is expected to restrict nothing: Bob on survival and Carol on
        // no server both run "open".
        assertTrue(shown.contains("[Bob] chat: open ran") && shown.contains("[Carol] chat: open ran"));
    }

    @Test
    void checksRunInOrderBeforeTheActions() throws Exception {
        start("""
                secret:
                  permission: {enabled: true, permission: vccommad.example}
                  actions: ['[ANNOUNCE] ran']
                custom:
                  custom-syntax: true
                  onlywork-server: [lobby]
                  actions: ['[ANNOUNCE] ran']
                """);
        // The expected replies show the order of checks: the console is turned away before the
        // permission check; Bob, who lacks the permission, gets the proxy's "Unknown command"; on
        // "custom", Bob fails the server check before the custom-syntax one, which Alice on lobby
        // reaches.
        String shown = run("console secret", "Bob secret", "Alice custom", "Bob custom");
        assertTrue(shown.contains("[console] chat: <bold>[!] VCC » Only players can use this command"));
        assertTrue(shown.contains("[Bob] chat: Unknown command: secret"));
        assertTrue(shown.contains("[Alice] chat: <bold>[!] VCC » Custom syntax commands are not supported in this version"));
        assertTrue(shown.contains("[Bob] chat: <bold>[!] VCC » This command is not available on this server"));
        // No action of either command may have run after a failed check.
        assertFalse(shown.contains("ran"));
    }

    @Test
    void messageJoinsLinesWithHoverAndClickUnlessDisabledOrEmpty() throws Exception {
        start("""
                m:
                  message:
                    enabled: true
                    content: ['<red>one', two]
                    mhover: {lines: [hover]}
                    maction: {action: 'RUN:/spawn'}
                quiet:
                  message: {enabled: false, content: [never]}
                empty:
                  message: {enabled: true, content: [], mhover: {lines: [never]}}
                bare:
                  actions:
                  message: {enabled: true, content: [bare], mhover: {lines: }}
                """);
        // Content lines join with <br> inside the hover and click wrappers; a disabled message, or
        // one with no lines, sends nothing even with a hover set; an empty hover list and empty
        // actions still send the plain text.
        String shown = run("Alice m", "Alice quiet", "Alice empty", "Alice bare");
        assertTrue(shown.contains("[Alice] chat: <click:run_command:'/spawn'><hover:show_text:'hover'><red>one</red><br>two"));
        assertTrue(shown.contains("[Alice] chat: bare"));
        assertFalse(shown.contains("never"));
    }

    @Test
    void clickStringsMapToClickEvents() {
        // The parsers need none of the proxy, logger or folder, so null collaborators do here.
        ConfigManager config = new ConfigManager(null, null, null);
        assertEquals(ClickEvent.openUrl("https://a.example"), config.parseClickEvent("OPEN_LINK:https://a.example"));
        assertEquals(ClickEvent.copyToClipboard("code"), config.parseClickEvent("CLIP_BOARD:code"));
        assertEquals(ClickEvent.runCommand("/spawn"), config.parseClickEvent("RUN:/spawn"));
        assertEquals(ClickEvent.suggestCommand("/msg "), config.parseClickEvent("SUGGEST:/msg "));
        assertNull(config.parseClickEvent("DISABLE"));
        // The prefix is case-sensitive: lower-case "run" gives null like DISABLE.
        assertNull(config.parseClickEvent("run:/spawn"));
    }

    @Test
    void timeStringsGiveMilliseconds() {
        ConfigManager config = new ConfigManager(null, null, null);
        // S is seconds and M minutes, in either case: 5S is 5 × 1000 = 5000 and 2m is 2 × 60000 =
        // 120000; an unknown unit, a missing or non-numeric number, or an empty string gives 0.
        assertEquals(5000, config.parseTime("5S"));
        assertEquals(120000, config.parseTime("2m"));
        assertEquals(0, config.parseTime("5H"));
        assertEquals(0, config.parseTime("S"));
        assertEquals(0, config.parseTime("xS"));
        assertEquals(0, config.parseTime(""));
    }

    @Test
    void waitDelaysTheRestAndTheMessage() throws Exception {
        long begin = System.nanoTime();
        String shown = runActions("done", "[ANNOUNCE] before", "[WAIT:1S]", "[ANNOUNCE] after");
        // At least a second must pass, which shows the WAIT held back the rest of the list.
        assertTrue(System.nanoTime() - begin >= 1_000_000_000L);
        assertTrue(shown.indexOf("[Alice] chat: before") < shown.indexOf("[Alice] chat: after"));
        // The message comes after the last action, so it is sent only once the whole list, waits
        // included, has run.
        assertTrue(shown.indexOf("[Alice] chat: after") < shown.indexOf("[Alice] chat: done"));
    }

    @Test
    void sendMovesThePlayerOrSaysTheServerIsUnknown() throws Exception {
        // The placeholder is read after the SEND: survival has only Bob at first and 2 players
        // once Alice is moved, so the message is built after the actions.
        String shown = runActions("%vcc_online_survival%", "[SEND] survival", "[SEND] mars");
        assertTrue(shown.contains("[Alice] moved to server survival"));
        assertTrue(shown.contains("[Alice] chat: <bold>[!] VCC » Server not found: mars"));
        assertTrue(shown.contains("[Alice] chat: 2"));
    }

    @Test
    void bossBarShowsInItsColourAndHidesAfterItsTime() throws Exception {
        // PINKY is not a known colour and is expected to fall back to WHITE; PUB shows the bar to
        // every player, Carol with no server too, and each bar is hidden after its second on the
        // scheduler.
        String shown = runActions("", "[BOSSBAR:RED:1S] mine", "[BOSSBAR:PINKY:1S:PUB] all");
        assertTrue(shown.contains("[Alice] bossbar shown RED: mine"));
        assertTrue(shown.contains("[Alice] bossbar hidden RED: mine"));
        assertFalse(shown.contains("[Bob] bossbar shown RED"));
        for (String player : new String[] {"Alice", "Bob", "Carol"}) {
            assertTrue(shown.contains("[" + player + "] bossbar shown WHITE: all"));
            assertTrue(shown.contains("[" + player + "] bossbar hidden WHITE: all"));
        }
    }

    @Test
    void announceReachesEveryPlayerWithTheExecutorsPlaceholders() throws Exception {
        // Each copy names the sender, Alice, even in Bob's and Carol's chat; <b> comes back as
        // <bold> once parsed and serialized.
        String shown = runActions("", "[ANNOUNCE] <b>%vcc_executor% says hi");
        for (String player : new String[] {"Alice", "Bob", "Carol"}) {
            assertTrue(shown.contains("[" + player + "] chat: <bold>Alice says hi"));
        }
    }

    @Test
    void actionBarShowsThenClears() throws Exception {
        // The proxy prints "actionbar cleared" when an empty component is sent, so Bob's line
        // proves the public bar is cleared after its time.
        String shown = runActions("", "[ACTIONBAR:1S] mine", "[ACTIONBAR:1S:PUB] all");
        assertTrue(shown.contains("[Alice] actionbar: mine"));
        assertFalse(shown.contains("[Bob] actionbar: mine"));
        assertTrue(shown.contains("[Bob] actionbar: all") && shown.contains("[Carol] actionbar: all"));
        assertTrue(shown.contains("[Bob] actionbar cleared"));
    }

    @Test
    void bareActionBarTitleAndSubtitleUseTheDefaultTimes() throws Exception {
        // Without times, a title stays 5000 ms, a subtitle 3000 ms, both with 500 ms fades; " | "
        // splits title from subtitle, and a lone subtitle leaves the title empty, hence the two
        // spaces.
        String shown = runActions("", "[ACTIONBAR] bar", "[TITLE] Big | small", "[SUBTITLE] sub");
        assertTrue(shown.contains("[Alice] actionbar: bar") && shown.contains("[Alice] actionbar cleared"));
        assertTrue(shown.contains("[Alice] title: Big | subtitle: small (fade in 500 ms, stay 5000 ms, fade out 500 ms)"));
        assertTrue(shown.contains("[Alice] title:  | subtitle: sub (fade in 500 ms, stay 3000 ms, fade out 500 ms)"));
        assertFalse(shown.contains("[Bob]"));
    }

    @Test
    void titleAndSubtitleUseTheirTimesWithHalfSecondFades() throws Exception {
        // TITLE:2S gives a 2000 ms stay with the same fades; SUBTITLE:PUB goes to every player
        // with the default 3000 ms.
        String shown = runActions("", "[TITLE:2S] Big | <red>small", "[SUBTITLE:PUB] only sub");
        assertTrue(shown.contains("[Alice] title: Big | subtitle: <red>small (fade in 500 ms, stay 2000 ms, fade out 500 ms)"));
        assertFalse(shown.contains("[Bob] title: Big"));
        assertTrue(shown.contains("[Bob] title:  | subtitle: only sub (fade in 500 ms, stay 3000 ms, fade out 500 ms)"));
    }

    @Test
    void placeholdersAreReplaced() throws Exception {
        // Expected values: 3 players online, 500 from show-max-players, 1 on lobby (Alice), 0 for
        // the unknown mars, then the sender's name and Alice's ping of 42.
        String shown = runActions("%vcc_onlineplayer% %vcc_maxplayers% %vcc_online_lobby% %vcc_online_mars% %vcc_executor% %vcc_ping%");
        assertTrue(shown.contains("[Alice] chat: 3 500 1 0 Alice 42"));
    }

    @Test
    void everyPlaceholderTheTemplateListsIsReplaced() throws Exception {
        start(null);
        // Takes the third space-separated word of each "# - %vcc_" line, the placeholder itself,
        // since words 0 and 1 are "#" and "-"; runActions then overwrites the template with a
        // command that prints them, so any leftover % marks one left unreplaced.
        String listed = String.join(" ", Files.readString(root.resolve("plugins/vccommad/commands.yml")).lines()
                .filter(line -> line.startsWith("# - %vcc_")).map(line -> line.split(" ")[2]).toList());
        assertTrue(listed.contains("%vcc_ping%"));
        assertFalse(runActions(listed).contains("%"));
    }

    @Test
    void memberCountTagShowsTheGuildsCountOrError() throws Exception {
        // Serves stubs/guilds.yml on a free loopback port; the property is cleared and the server
        // stopped in finally, so later tests don't reach it.
        HttpServer service = MemberCountService.start(Path.of("stubs", "guilds.yml"));
        System.setProperty("vccommad.member-count-url", MemberCountService.url(service));
        try {
            // Guild 1111111111 is expected to count 4 members; 42 is not in the data, the service
            // answers 404, and the tag shows Error.
            assertTrue(runActions("[API:DISCORD:USERS] 1111111111 and [API:DISCORD:USERS] 42").contains("[Alice] chat: 4 and Error"));
        } finally {
            System.clearProperty("vccommad.member-count-url");
            service.stop(0);
        }
    }

    @Test
    void loadingSkipsNonMappingsAndAnEmptyFileHasNoCommands() throws Exception {
        // Entries whose value is a list or a scalar are skipped rather than failing the whole
        // load.
        start("list: [a]\nscalar: 1\nok:\n  message: {enabled: true, content: [ok ran]}\n");
        assertTrue(run("Alice ok").contains("[Alice] chat: ok ran"));
        assertTrue(run("Alice list").contains("[Alice] chat: Unknown command: list"));

        // An empty file must register nothing and must not be replaced by the template, so
        // "example" stays unknown.
        write("");
        start(null);
        assertTrue(run("Alice example").contains("[Alice] chat: Unknown command: example"));
    }

    @Test
    void reloadNeedsAdminAndRegistersTheNewFile() throws Exception {
        start("a:\n  message: {enabled: true, content: [old]}\n");
        write("a:\n  message: {enabled: true, content: [new]}\n");
        // The rewritten file has no effect until a reload; Bob lacks the admin permission, so only
        // Alice's reload counts.
        String shown = run("Bob vcc reload", "Alice a", "Alice vcc reload", "Alice a");
        assertTrue(shown.contains("[Bob] chat: <bold>[!] VCC » You don't have access to this command"));
        assertTrue(shown.indexOf("[Alice] chat: old") < shown.indexOf("[Alice] chat: <bold>[✔] VCC » Plugin reloaded Successfully"));
        assertTrue(shown.contains("[Alice] chat: new"));
        write("b:\n  message: {enabled: true, content: [b]}\n");
        // A reload drops commands missing from the new file, so "a" is no longer known.
        assertTrue(run("console vcc reload", "Alice a").contains("[Alice] chat: Unknown command: a"));

        // Loading broken YAML fails inside the initialize handler, which the proxy logs and
        // survives, so the reload command still exists to report the parse error.
        start("a: [\n");
        assertTrue(run("console vcc reload").contains("[console] chat: <bold>[!] VCC » Failed to reload: while parsing"));
        write("a:\n  message: {enabled: true, content: [fixed]}\n");
        assertTrue(run("console vcc reload", "Alice a").contains("[Alice] chat: fixed"));

        Path file = root.resolve("plugins/vccommad/commands.yml");
        Files.delete(file);
        // A folder where the file should be makes the read fail, which the reload reports instead
        // of throwing.
        Files.createDirectory(file);
        assertTrue(run("console vcc reload").contains("[console] chat: <bold>[!] VCC » Failed to reload: "));
    }

    @Test
    void aboutShowsFiveLinesAndAnythingElseTheUsage() throws Exception {
        // An empty file leaves only the built-in vcc command.
        start("");
        String about = run("Bob vcc about");
        assertEquals(5, about.lines().filter(line -> line.startsWith("[Bob] chat: ")).count());
        assertTrue(about.contains("[Bob] chat: <gray>Version: <white>1.1"));
        // The backslash in front of < is how MiniMessage escapes a literal tag bracket when
        // serializing.
        assertTrue(run("Bob vcc reload now").contains("[Bob] chat: <bold>[!] VCC » Usage: /vcc \\<reload|about>"));
    }
}
