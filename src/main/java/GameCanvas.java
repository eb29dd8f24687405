/*
 * Runs an 8x8 ball game on a canvas. Arrow keys move a cursor, and FIRE first picks a ball and
 * then an empty cell to move it to. A move that completes no one-colour 2x2 square brings three
 * preset balls onto random empty cells, and the game ends when no cell is empty. The board, the
 * upcoming colours and the score travel as one byte array through getState and setState, which
 * serve undo, saving and loading. The saved game, the record and the show-next option each live in
 * their own record store of one record.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements CommandListener {

    private static final int SIZE = 8;
    /**
     * A cell value v from 1 to 5 is drawn in COLORS[v - 1].
     */
    private static final int COLORS[] = {0xE00000, 0x00B000, 0x0000E0, 0xE0C000, 0xC000C0};

    private Lines midlet = null;
    private Random random = new Random();
    private Command menuCommand = null;

    // cells row by row, 0 is empty, 1..5 a colour
    private byte[] board = new byte[SIZE * SIZE];
    /**
     * Colours of the balls the next addBalls drops: three different values from 1 to 5.
     */
    private byte[] next = new byte[3];
    private int score = 0;
    private boolean gameOver = false;
    private boolean showNext = true;
    // the state before the last move
    private byte[] undoState = null;

    /**
     * Both are cell indexes, row * SIZE + column; selected is -1 when no ball is picked.
     */
    private int cursor = 0;
    private int selected = -1;

    public GameCanvas(Lines midlet) {
        this.midlet = midlet;
        showNext = isShowNext();
        menuCommand = new Command("Меню", Command.BACK, 1);
        addCommand(menuCommand);
        setCommandListener(this);
    }

    final void newGame(){
        // drawNext fills next first, because addBalls drops what is in next and then draws a fresh
        // trio for the preview.
        drawNext();
        addBalls();
    }

    final int getScore(){
        return score;
    }

    final boolean isGameOver(){
        return gameOver;
    }

    final void applyOptions(){
        showNext = isShowNext();
        repaint();
    }

    final boolean canUndo(){
        return (undoState != null);
    }

    final void undo(){
        setState(undoState);
        undoState = null;
        repaint();
    }

    final void loadGame(){
        setState(load("game"));
    }

    static boolean hasSavedGame(){
        return (load("game") != null);
    }

    static int getRecord(){
        byte[] data = load("record");
        // The record is kept as decimal text, so 123 is stored as the bytes of "123"; with no
        // store it reads as 0.
        return (data == null) ? 0 : Integer.parseInt(new String(data));
    }

    static void setRecord(int record){
        save("record", Integer.toString(record).getBytes());
    }

    static boolean isShowNext(){
        byte[] data = load("options");
        // A missing store counts as showing, and so does any first byte other than 0.
        return (data == null || data[0] != 0);
    }

    static void setShowNext(boolean show){
        save("options", new byte[] {(byte) (show ? 1 : 0)});
    }

    public void commandAction(Command comm, Displayable disp){
        if (comm == menuCommand){
            if (!gameOver){
                save("game", getState());
            }
            midlet.showMainMenu();
        }
    }

    protected void keyPressed(int keyCode){
        int x = cursor % SIZE;
        int y = cursor / SIZE;
        switch (getGameAction(keyCode)){
            // Adding SIZE - 1 instead of subtracting 1 keeps the value non-negative, so UP from
            // row 0 gives (0 + 7) % 8 = 7 and the cursor wraps to the bottom row.
            case UP: y = (y + SIZE - 1) % SIZE; break;
            case DOWN: y = (y + 1) % SIZE; break;
            case LEFT: x = (x + SIZE - 1) % SIZE; break;
            case RIGHT: x = (x + 1) % SIZE; break;
            case FIRE: select(); break;
        }
        cursor = y * SIZE + x;
        repaint();
    }

    private final void select(){
        if (gameOver){
            return;
        }
        // Firing on any ball makes it the selection, even one already picked; firing on an empty
        // cell with nothing picked does nothing.
        if (board[cursor] != 0){
            selected = cursor;
        }else if (selected >= 0){
            undoState = getState();
            board[cursor] = board[selected];
            board[selected] = 0;
            selected = -1;
            // A move that clears a square adds no balls.
            if (removeBlocks() == 0){
                addBalls();
            }
            if (gameOver){
                // Saving null deletes the stored game, so a finished game is not offered again.
                save("game", null);
                midlet.checkRecord();
            }
        }
    }

    // three different colours out of five
    private final void drawNext(){
        byte[] colors = {1, 2, 3, 4, 5};
        for (int i = 0; i < next.length; i++){
            // j is picked from the unused tail i..4, and the colour taken there is replaced by the
            // one at i, so the three values differ; e.g. j = 3 at i = 0 gives 4 and moves 1 into
            // slot 3.
            int j = i + random.nextInt(colors.length - i);
            next[i] = colors[j];
            colors[j] = colors[i];
        }
    }

    private final void addBalls(){
        // Checking countEmpty on each pass stops dropping once the board is full, so the search
        // below always finds an empty cell.
        for (int i = 0; i < next.length && countEmpty() > 0; i++){
            int c;
            do{
                c = random.nextInt(board.length);
            }while (board[c] != 0);
            board[c] = next[i];
        }
        // Balls that happen to land in a square are removed and scored too, before the game-over
        // test.
        removeBlocks();
        drawNext();
        gameOver = (countEmpty() == 0);
    }

    private final int countEmpty(){
        int n = 0;
        for (int c = 0; c < board.length; c++){
            if (board[c] == 0) n++;
        }
        return n;
    }

    // every ball in a one-colour 2x2 square vanishes and scores
    private final int removeBlocks(){
        boolean[] gone = new boolean[board.length];
        // c is the top-left corner of a candidate square; the loop bound skips the last row and
        // the column test skips the last column, so c + SIZE + 1 stays on the board.
        for (int c = 0; c < board.length - SIZE; c++){
            int b = board[c];
            if (b != 0 && c % SIZE < SIZE - 1 && board[c + 1] == b && board[c + SIZE] == b && board[c + SIZE + 1] == b){
                // Marking in gone before clearing lets overlapping squares share balls without
                // double counting: cells 0, 1, 2, 8, 9, 10 form squares at 0 and 1 and score 6,
                // not 8.
                gone[c] = gone[c + 1] = gone[c + SIZE] = gone[c + SIZE + 1] = true;
            }
        }
        int n = 0;
        for (int c = 0; c < board.length; c++){
            if (gone[c]){
                board[c] = 0;
                n++;
            }
        }
        score += n;
        return n;
    }

    private final byte[] getState(){
        byte[] state = new byte[board.length + next.length + 4];
        System.arraycopy(board, 0, state, 0, board.length);
        System.arraycopy(next, 0, state, board.length, next.length);
        for (int i = 1; i <= 4; i++){
            // 64 board bytes and 3 next bytes come first, then the score big-endian in the last
            // four: i = 1 puts the low byte at index 70 and i = 4 the high byte at 67, so 300
            // (0x12C) ends in 0, 0, 1, 0x2C.
            state[state.length - i] = (byte) (score >> (8 * i - 8));
        }
        return state;
    }

    private final void setState(byte[] state){
        System.arraycopy(state, 0, board, 0, board.length);
        System.arraycopy(state, board.length, next, 0, next.length);
        score = 0;
        for (int i = board.length + next.length; i < state.length; i++){
            // Reading from index 67 upward reverses getState; the 0xFF mask stops a byte such as
            // (byte) 200, which is -56, from sign-extending over the higher bits.
            score = (score << 8) | (state[i] & 0xFF);
        }
        gameOver = false;
        selected = -1;
    }

    private static byte[] load(String name){
        try{
            // With false a missing store throws instead of being created, and the catch turns that
            // into null; only record 1 is read.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        }catch(RecordStoreException e){
            return null;
        }
    }

    // one record a store; null deletes it
    private static void save(String name, byte[] data){
        try{
            // Deleting first leaves a new empty store, so the single addRecord below gets ID 1,
            // the one load reads; the failure for a store that does not exist is ignored.
            RecordStore.deleteRecordStore(name);
        }catch(RecordStoreException e){
        }
        if (data == null){
            return;
        }
        try{
            RecordStore rs = RecordStore.openRecordStore(name, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        }catch(RecordStoreException e){
            System.err.println("" + e);
        }
    }

    protected void paint(Graphics g){
        int top = g.getFont().getHeight() + 4;
        int cell = Math.min(getWidth(), getHeight() - top) / SIZE;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawString("Очки: " + score, 2, 2, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; showNext && i < next.length; i++){
            g.setColor(COLORS[next[i] - 1]);
            // Preview ball i sits (3 - i) header heights from the right edge with diameter top -
            // 4; with top = 20 and width 240 they start at x 180, 200 and 220.
            g.fillArc(getWidth() - (3 - i) * top, 2, top - 4, top - 4, 0, 360);
        }
        for (int c = 0; c < board.length; c++){
            int x = (c % SIZE) * cell;
            int y = top + (c / SIZE) * cell;
            g.setColor(0x808080);
            g.drawRect(x, y, cell, cell);
            if (board[c] != 0){
                g.setColor(COLORS[board[c] - 1]);
                g.fillArc(x + 2, y + 2, cell - 3, cell - 3, 0, 360);
            }
            g.setColor(0);
            if (c == selected){
                g.drawArc(x + 1, y + 1, cell - 2, cell - 2, 0, 360);
            }
            if (c == cursor){
                g.drawRect(x + 1, y + 1, cell - 2, cell - 2);
                g.drawRect(x + 2, y + 2, cell - 4, cell - 4);
            }
        }
    }
}
