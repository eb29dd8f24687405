/*
 * Drives the Lines MIDlet end to end in a headless MicroEmulator with file-backed record stores.
 * Each test launches it, clears or keeps the stores, then sends key presses and commands through
 * the emulator's display and waits for the expected screen. Boards are set up by writing into
 * GameCanvas's private board array, reached by reflection along with score and showNext, and
 * checked with its public getters and static record methods.
 */
import static org.junit.Assert.*;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;

import javax.microedition.lcdui.*;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class LinesTest {

    /**
     * The last screen await returned; await skips it, so each call waits for a newly shown screen.
     */
    private Displayable shown;

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private <T> T await(Class<T> type) throws Exception {
        // Polls 250 times at 20 ms, giving up after about 5 seconds.
        for (int i = 0; i < 250; i++) {
            Displayable current = display().getCurrent();
            if (type.isInstance(current) && current != shown) {
                return type.cast(shown = current);
            }
            Thread.sleep(20);
        }
        throw new AssertionError(type + " not shown");
    }

    private List start(boolean clean) throws Exception {
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Lines"});
        await(IntroCanvas.class);
        String[] stores = RecordStore.listRecordStores();
        // Stores are wiped after the intro is up and before the key that leaves it, so a clean
        // start has no saved game, record or options.
        for (int i = 0; clean && stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        display().keyPressed(Canvas.KEY_NUM5);
        return await(List.class);
    }

    private ArrayList<String> items(List menu) {
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getString(i));
        }
        return items;
    }

    private void choose(List menu, String item) {
        menu.setSelectedIndex(items(menu).indexOf(item), true);
        // After the selection the list's implicit SELECT_COMMAND is sent, as a select key would
        // do.
        display().commandAction(List.SELECT_COMMAND, menu);
    }

    // the screen's one soft key
    private void command(Displayable screen) throws Exception {
        // getCommands is not public, so it is reached by reflection on Displayable.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        display().commandAction((Command) ((Vector<?>) commands.invoke(screen)).get(0), screen);
    }

    private static Object field(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // A null value means read only, so no field can be set to null through here.
        if (value != null) {
            field.set(owner, value);
        }
        return field.get(owner);
    }

    private static byte[] board(GameCanvas game) throws Exception {
        // Returns the game's live array, so writes to it change the board the canvas uses.
        return (byte[]) field(game, "board", null);
    }

    // presses U, D, L, R, F and waits till they are handled
    private void keys(GameCanvas game, String keys) throws Exception {
        int[] actions = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};
        for (char key : keys.toCharArray()) {
            // Each letter becomes the device key code for its game action, which keyPressed maps
            // back with getGameAction.
            display().keyPressed(game.getKeyCode(actions["UDLRF".indexOf(key)]));
        }
        CountDownLatch handled = new CountDownLatch(1);
        // callSerially runs after the queued key events, so the latch opens only once they have
        // been handled.
        display().getDisplay().callSerially(handled::countDown);
        assertTrue(handled.await(5, TimeUnit.SECONDS));
    }

    private static int balls(byte[] board) {
        int n = 0;
        for (byte cell : board) {
            n += (cell != 0) ? 1 : 0;
        }
        return n;
    }

    private GameCanvas newGame() throws Exception {
        choose(start(true), "Новая игра");
        return await(GameCanvas.class);
    }

    // an empty board but for these balls of one colour
    private static byte[] place(GameCanvas game, int colour, int... cells) throws Exception {
        byte[] board = board(game);
        Arrays.fill(board, (byte) 0);
        for (int cell : cells) {
            board[cell] = (byte) colour;
        }
        return board;
    }

    @Test
    public void startShowsIntroThenMainMenu() throws Exception {
        assertEquals(Arrays.asList("Новая игра", "Рекорды", "Помощь", "Опции", "Выход"), items(start(true)));
    }

    @Test
    public void helpOpensAndBackReturnsToMenu() throws Exception {
        List menu = start(true);
        choose(menu, "Помощь");
        command(await(Form.class));
        assertEquals(menu, await(List.class));
    }

    @Test
    public void exitEndsMidlet() throws Exception {
        choose(start(true), "Выход");
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Lines);
    }

    @Test
    public void newGameHasThreeBallsAndMoveAddsThree() throws Exception {
        GameCanvas game = newGame();
        assertEquals(3, balls(board(game)));
        byte[] board = place(game, 1, 9);
        // The cursor starts at 0: R and D reach 9, F picks the ball, then R and F move it to 10;
        // no square forms, so three balls join it.
        keys(game, "RDFRF");
        assertEquals(1, board[10]);
        assertEquals(4, balls(board));
    }

    @Test
    public void blocksVanishAndScoreAndAddNoBalls() throws Exception {
        GameCanvas game = newGame();
        byte[] board = place(game, 1, 0, 1, 8, 10);
        // The cursor goes to 2 then 10, picks that ball and moves it to 9, completing the square
        // 0, 1, 8, 9: all four vanish for a score of 4 and nothing is added.
        keys(game, "RRDFLF");
        assertArrayEquals(new byte[64], board);
        assertEquals(4, game.getScore());
        place(game, 2, 0, 1, 2, 8, 9, 19);
        // From cursor 9 the ball at 19 is picked and moved up to 10, making cells 0 to 2 and 8 to
        // 10 two overlapping squares: six go, so the score reaches 10.
        keys(game, "RRDFLUF");
        assertArrayEquals(new byte[64], board);
        assertEquals(10, game.getScore());
    }

    @Test
    public void fullBoardEndsGameAndChecksRecord() throws Exception {
        GameCanvas game = newGame();
        byte[] board = place(game, 0);
        for (int c = 0; c < 63; c++) {
            // Horizontal neighbours differ by 1 and vertical ones by 2 modulo 5, so no 2x2 square
            // is one colour and only cell 63 stays empty.
            board[c] = (byte) ((c % 8 + c / 8 * 2) % 5 + 1);
        }
        field(game, "score", 5);
        // no block; 0 goes to 63, the next ball fills 0
        keys(game, "FLUF");
        assertTrue(game.isGameOver());
        Alert alert = await(Alert.class);
        assertEquals("Конец игре!", alert.getTitle());
        command(alert);
        List menu = await(List.class);
        assertFalse(items(menu).contains("Далее"));
        // Undo from this menu brings back the board before the last move, with the game running
        // again.
        choose(menu, "Назад");
        assertFalse(await(GameCanvas.class).isGameOver());
        // From cursor 63, R and D return to 0 and the same ending move is made again, after which
        // the record holds the score of 5.
        keys(game, "RDFLUF");
        assertEquals(menu, await(List.class));
        assertEquals(5, GameCanvas.getRecord());
    }

    @Test
    public void optionsHideNextBallsAndStay() throws Exception {
        GameCanvas game = newGame();
        command(game);
        choose(await(List.class), "Опции");
        List options = await(List.class);
        options.setSelectedIndex(1, true);
        command(options);
        await(List.class);
        assertEquals(false, field(game, "showNext", null));
        // Restarting without clearing checks that the choice survived in storage.
        choose(start(false), "Опции");
        assertTrue(await(List.class).isSelected(1));
    }

    @Test
    public void menuSavesGameAndContinueLoadsIt() throws Exception {
        GameCanvas game = newGame();
        field(game, "score", 7);
        command(game);
        await(List.class);
        // A restart that keeps the stores offers the saved game, which loads with the same board
        // and score.
        choose(start(false), "Далее");
        GameCanvas loaded = await(GameCanvas.class);
        assertArrayEquals(board(game), board(loaded));
        assertEquals(7, loaded.getScore());
    }

    @Test
    public void backUndoesOneMove() throws Exception {
        GameCanvas game = newGame();
        // The copy is needed because place returns the live board that the move then changes.
        byte[] before = place(game, 1, 0, 1, 8, 10).clone();
        keys(game, "RRDFLF");
        command(game);
        choose(await(List.class), "Назад");
        assertArrayEquals(before, board(await(GameCanvas.class)));
        assertEquals(0, game.getScore());
        command(game);
        // Undo clears the kept state, so the menu no longer offers going back.
        assertFalse(items(await(List.class)).contains("Назад"));
    }
}
