/*
 * Runs the menus of a ball game built as a MIDlet: on first start it shows an intro canvas, then a
 * main menu whose items are rebuilt each time it is shown. commandAction dispatches by the screen
 * the command came from and, for the main menu, by the selected item's label text. The single game
 * field is the shared state that continue, undo, options and record checks act on. New games
 * replace it; continuing creates and loads one only when none is in memory. The options list
 * writes a static show-next flag into GameCanvas when the user leaves it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Lines extends MIDlet implements CommandListener {

    
    /**
     * Screens are created lazily on first use and then reused, except the help form, which
     * showHelp recreates each time.
     */
    private List mainMenu = null;
    private List optionsMenu = null;
    private Form helpForm = null;
    
    private Command optionsSelectCommand = null;
    private Command optionsBackCommand = null;
    private Command mainSelectCommand = null;
    private Command exitCommand = null;
    private Command helpBackCommand = null;
    
    /**
     * Stays null until the player starts a new game or continues one; checkRecord and undoMove
     * rely on it being set by then.
     */
    private GameCanvas game = null;
    
    /**
     * Creates the main list and its commands but no items; buildMainMenu adds the items when the
     * menu is shown.
     */
    public Lines() {
        initMainMenu();
    }
    
    /**
     * If constructing the intro canvas throws IOException, the main menu is shown directly so the
     * app never starts with a blank display.
     */
    private final void showIntro(){
         try{
            Display.getDisplay(this).setCurrent(new IntroCanvas(this));
         }catch(IOException e){
             showMainMenu();
         }
    }

    private final void initMainMenu(){
        mainMenu = new List("2x2", List.IMPLICIT);
        mainSelectCommand = new Command("Выбор", Command.ITEM, 1);
        exitCommand = new Command("Выход", Command.EXIT, 2);
    }
    
    /**
     * Items depend on game state, so the list is emptied and refilled on every show; e.g. with a
     * finished game that can undo and no saved game, the list starts with "Назад" followed by the
     * five fixed items.
     */
    private final void buildMainMenu(){
        //clearing menu
        while (mainMenu.size() > 0)
            mainMenu.delete(0);
        
        //building menu
        if(canContinue()){
            mainMenu.append("Далее", null);
        }
        // "Назад" appears only when a game is in memory and can undo, so undoMove always finds a
        // game.
        if (game != null && game.canUndo()){
            mainMenu.append("Назад", null);
        }
        
        mainMenu.append("Новая игра", null);
        mainMenu.append("Рекорды", null);
        mainMenu.append("Помощь", null);
        mainMenu.append("Опции", null);
        mainMenu.append("Выход", null);

        // An IMPLICIT list reports item selection as List.SELECT_COMMAND, which reaches
        // commandAction only through this listener.
        mainMenu.setCommandListener(this);

    }
    
    /**
     * startApp also runs when resuming from pause; checking for a current screen keeps a resume
     * from replaying the intro.
     */
    protected void startApp() throws MIDletStateChangeException {
        if (Display.getDisplay(this).getCurrent() == null)
            showIntro();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
    }

    public void commandAction(Command comm, Displayable disp){
        if (disp == mainMenu){
            if (List.SELECT_COMMAND == comm){
                // Dispatch compares label text, so each string here must match exactly the one
                // appended in buildMainMenu.
                String t = mainMenu.getString(mainMenu.getSelectedIndex());

                if(t.equals("Далее")){
                    continueGame();
                }else if(t.equals("Новая игра")){
                    startNewGame();
                }else if(t.equals("Рекорды")){
                    showRecords();
                }else if(t.equals("Помощь")){
                    showHelp();
                }else if(t.equals("Опции")){
                    showOptions();
                }else if(t.equals("Назад")){
                    undoMove();
                }else if(t.equals("Выход")){
                    exitApp();
                }
            }
        }else if (disp == helpForm){
            if (comm == helpBackCommand){
                showMainMenu();
            }
        }else if (disp == optionsMenu){
            if (comm == optionsBackCommand){
                // Options are saved before applyOptions so a live game picks up the new flag.
                saveOptions();
                if(game != null){
                    game.applyOptions();
                }
                showMainMenu();
            }

        }
    }
    private final void saveOptions(){
        // Index 0 means show next balls and index 1 means hide them, matching the append order in
        // buildOptionsMenu.
        if (optionsMenu.getSelectedIndex() == 0){
            GameCanvas.setShowNext(true);
        }else{
            GameCanvas.setShowNext(false);
        }
    }
    final void showMainMenu(){
        if (mainMenu == null) initMainMenu();
        buildMainMenu();
        Display.getDisplay(this).setCurrent(mainMenu);
    }

    /**
     * Needs a game in memory. Only a strictly higher score is a record: with record 120 and score
     * 120 the main menu is shown and the record stays.
     */
    final void checkRecord(){
        int record = GameCanvas.getRecord();
        int score = game.getScore();

        if (score > record){
            GameCanvas.setRecord(score);
            showNewRecordAlert();
        }else{
            showMainMenu();
        }
    }

    final void showNewRecordAlert(){
        Alert alert = new Alert("Конец игре!", "Новый рекорд! Получено - " + GameCanvas.getRecord(), null, AlertType.INFO);
        if (mainMenu == null) initMainMenu();
        buildMainMenu();
        // The two-argument setCurrent shows the rebuilt main menu once the alert is dismissed.
        Display.getDisplay(this).setCurrent(alert, mainMenu);
    }

    private final void showRecordAlert(){
        Alert alert = new Alert("Рекорд", "Рекорд: " + GameCanvas.getRecord(), null, AlertType.INFO);
        // With no next screen given, the alert returns to whichever screen was current, here the
        // main menu.
        Display.getDisplay(this).setCurrent(alert);
    }
    private final void initOptionsMenu(){
        optionsMenu = new List("Опции", List.EXCLUSIVE);
        optionsSelectCommand = new Command("Выбор", Command.ITEM, 1);
        optionsBackCommand = new Command("Назад", Command.BACK, 1);
        optionsMenu.addCommand(optionsBackCommand);
        optionsMenu.setCommandListener(this);
    }

    private final void buildOptionsMenu(){
        //clearing menu
        while (optionsMenu.size() > 0)
            optionsMenu.delete(0);
        
        //building menu
        optionsMenu.append("Видно след. шар", null);
        optionsMenu.append("Скрыть след. шар", null);
        // The exclusive list's selection is set from the stored flag so the option screen reflects
        // the current setting.
        if (GameCanvas.isShowNext())
            optionsMenu.setSelectedIndex(0, true);
        else
            optionsMenu.setSelectedIndex(1, true);
    }

    private final void showOptions(){
        if (optionsMenu == null) initOptionsMenu();
        buildOptionsMenu();
        Display.getDisplay(this).setCurrent(optionsMenu);
    }

    private final boolean hasGame(){
        return (game != null);
    }

    // a running unfinished game or a saved one can be continued
    private final boolean canContinue(){
        // For example, a finished game in memory with no saved game gives false, so "Далее" is not
        // offered.
        return  ( (hasGame() && !game.isGameOver() ) || (GameCanvas.hasSavedGame()) );
    }

    /**
     * Reuses the in-memory game if there is one; only when none exists is a new canvas created and
     * filled from saved state.
     */
    final void continueGame(){
        if (!hasGame()){
            game = new GameCanvas(this);
            game.loadGame();
        }
        
        Display.getDisplay(this).setCurrent(game);
    }

    final void exitApp(){
        try {
            // destroyApp calls notifyDestroyed; if it throws, the exception is only printed.
            destroyApp(false);
        } catch (MIDletStateChangeException ex) {
            System.err.println("" + ex);
        }
    }
    
    /**
     * Any game already in memory is replaced, so its undo history is dropped.
     */
    final void startNewGame(){
        game = new GameCanvas(this);
        game.newGame();
        
        Display.getDisplay(this).setCurrent(game);
    }
    
    final void showRecords(){
        showRecordAlert();
    }

    final void undoMove(){
        // continueGame guarantees the game field is set and on screen before undo is applied.
        continueGame();
        game.undo();
    }
    
    final void showHelp() {
        // A new form and back command are built on every call, replacing the previous ones.
        helpForm = new Form("2x2");
    
        helpForm.append("Перевёл на русский " +
                "SampleUser для site.example" +
                "               Цель игры: создавать прямоугольные группы 2x2, 3х2, 4х2 из шариков одного цвета. За один ход можно переместить только один шарик. При этом на поле появляются три новых шарика разного цвета. Если группа одноцветных шариков собрана, она исчезает и новые шарики не появляются. Главное не дать заполниться полю, иначе настанет полный гамовер! Удачи.");

        helpForm.setCommandListener(this);
        helpBackCommand = new Command("Назад", Command.BACK, 1);
        helpForm.addCommand(helpBackCommand);

        Display.getDisplay(this).setCurrent(helpForm);
    }
    
    
}
