/*
 * Drives the lobby menus and paints every menu widget on a 128-by-128 pixel screen. The
 * constructor reads the main, login and offline menu trees from streams. registerScreen caches the
 * screens it is given by id: input fields, forms, chat slots and the SMS fields. It also copies
 * some initial choices into levelIndex, modeIndex and the static card flags. User choices and two
 * forms persist in the SETTINGS record, and the username persists in USERNAME. buildSearchForm
 * creates the table search form once, restoring the saved selections. onItemCommand handles menu
 * commands, and one reused popup reports results, with state telling onCommand which dialog to
 * close.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * state says what the shared popup is showing: 0 nothing, 1 an SMS result on smsForm, 2 the
 * clear-scores question on backScreen. strings is the indexed text table that every label and
 * message here is taken from.
 */
public final class TableScreen extends MenuScreen implements CommandListener { private int state; private StringBuffer[] strings;

    /**
     * Frames of this strip are picked by index before each draw: 3 and 6 are the scroll markers, 7
     * and 8 the left and right arrows, and 9 the tile behind fields and text boxes.
     */
    private ImageStrip icons;
    /**
     * Set by registerScreen to whichever registered screen reports isRoot, and used as the parent
     * of the login, offline and search forms.
     */
    private MenuScreen rootScreen;
    
    /**
     * Registered under id 8. Its state is the first block of the SETTINGS record, and it is saved
     * each time onScreenChanged reports it.
     */
    private MenuScreen settingsForm;
    /**
     * Stays null until buildSearchForm runs, and that null check is what stops the form from being
     * built twice.
     */
    public MenuScreen searchForm;
    /**
     * Money values are -1, 1 and 0. A change to this selector or to limitChoice rebuilds the stake
     * list with a new flag mask.
     */
    private MenuScreen moneyChoice;
    /**
     * Seat values are -1, 2, 5 and 10, and the selected value goes straight to findTables.
     */
    private MenuScreen seatsChoice;
    /**
     * Limit values are -1, 0 and 1, mapped to flags 2 and 1 when the stake list is filtered.
     */
    private MenuScreen limitChoice;
    /**
     * Each value is an index into smallBlinds and bigBlinds, or -1 for any stake.
     */
    private MenuScreen stakeChoice;
    /**
     * Its values are 1 and 0, and the search command turns a value of 0 into showFullTables false.
     */
    private MenuScreen fullTablesChoice;

    /**
     * Written second in the SETTINGS record and read back in that same position by loadSettings.
     */
    public MenuScreen offlineForm;
    /**
     * Registered under id 17. Showing it refills the chat fields from the message cache, and it
     * lays out three items per page instead of four.
     */
    private MenuScreen restoreForm;
    /**
     * Built in the constructor from loginIn, with this class as its listener, so command 0 can
     * read the credential fields.
     */
    public MenuScreen loginForm;

    /**
     * Twenty slots filled by registered ids 18 to 37 in order (slot = id - 18). restoreTexts and
     * command 26 walk all twenty slots.
     */
    private MenuScreen[] chatFields;
    
    /** Reference to username input field */
    private MenuScreen usernameField;
    /** Reference to password input field */
    private MenuScreen passwordField;
    
    /**
     * Registered under id 41, and its footer text is wrapped to the screen width when it is
     * registered.
     */
    private MenuScreen smsForm;
    /**
     * The sender name field, id 42. It must not be empty for command 33 to send anything.
     */
    private MenuScreen nameField;
    /**
     * Id 43. It is prefilled with "+", and command 33 only sends when the first character is '+'.
     */
    private MenuScreen phoneCodeField;
    /**
     * Id 44. It is cleared, together with the name field, each time the SMS form is shown.
     */
    private MenuScreen phoneNumberField;

    /**
     * Id 38. It is the parent of the statistics and tournament forms, and the screen the
     * clear-scores popup is attached to.
     */
    public MenuScreen backScreen;
    /**
     * Created lazily the first time command 29 runs. Commands whose source is this form are
     * ignored by onItemCommand.
     */
    private MenuScreen statsForm;
    /**
     * Created lazily by command 30. Like statsForm, any command it reports is ignored.
     */
    private MenuScreen tournamentForm;

    // =====================================================================
    // Stored user preferences
    // =====================================================================

    private int moneySetting;

    /**
     * Like moneySetting, this holds a selector index rather than a value, and -1 means never
     * chosen, so the selector keeps its default.
     */
    private int seatsSetting;

    /**
     * 1 or 2 adds flag 2 or 1 to the restored stake mask in buildSearchForm. It is saved in the
     * SETTINGS record after moneySetting.
     */
    private int limitSetting;

    /**
     * An index into a stake list filtered by the money and limit flags. A money or limit change
     * resets it to 0.
     */
    private int stakeSetting;

    /**
     * The fifth and last int written to the SETTINGS record.
     */
    private int fullTablesSetting;

    // =====================================================================
    // Table/blind level data
    // =====================================================================

    private int levelIndex;


    /**
     * modeIndex and levelIndex are set by commands 2 to 7, or at registration from screens 4 and
     * 5. Command 1 passes both to startTournament.
     */
    private int modeIndex;

    /** Number of blind levels available */
    private int entryCount;

    /** Small blind amount of each blind level */
    private int[] smallBlinds;

    /** Big blind amount of each blind level */
    private int[] bigBlinds;

    /** Array of blind level flags */
    private byte[] entryFlags;
    // =====================================================================
    // Loading spinner
    // =====================================================================

    private Sprite loadingSprite;
    /**
     * Time of the last spinner frame change, used so the animation steps at most once per 100 ms.
     */
    private long lastFrameTime;

    // =====================================================================
    // Layout metrics (cached from resources)
    // =====================================================================

    private int iconHeight;

    /**
     * Width of arrow frame 7. paintLabeledField uses it to place both arrows, on the assumption
     * that frame 8 has the same size.
     */
    private int iconWidth;

    /**
     * Height of marker frame 6. It is added into getTopMargin.
     */
    private int markerHeight;

    /**
     * Used to centre both scroll markers horizontally, including frame 3 in paintMoreAbove.
     */
    private int markerWidth;

    /**
     * Line height of the large font. It feeds the field heights, the bottom label row and the
     * input text clip.
     */
    private int lineHeight;

    /**
     * Gap left between each arrow and the value text in a selected labeled field.
     */
    private int spaceWidth;

    /**
     * Size of logo frame 0, measured once so paintBackground can centre it without reselecting and
     * measuring the frame on each paint.
     */
    private int logoWidth;

    /**
     * Used with a divisor of 3, so the logo sits a third of the way down the free height.
     */
    private int logoHeight;

    /**
     * One Button is reused for every message. Its text, labels and listener are set again before
     * each use.
     */
    private Button popup;

    // =====================================================================
    // Constructor
    // =====================================================================

    public TableScreen(DataInputStream menuIn, DataInputStream offlineIn, DataInputStream loginIn, ImageStrip strip, Sprite sprite, StringBuffer[] sText) { super(null); this.strings = sText; this.icons = strip; 
        // Starting at 0 means no popup is open, so onCommand does nothing until a command opens
        // one.
        this.loadingSprite = sprite; this.state = 0;
        // Registering itself for commands and scene changes routes this screen's events to
        // onItemCommand and onScreenChanged.
        this.setCommandListener(this);
        this.setSceneListener(this);
        // Frame 7 is the left arrow used by paintLabeledField, so its size gives the arrow
        // metrics. Frame 6 gives the size of the scroll marker.
        this.icons.currentFrame = 7; this.iconHeight = this.icons.getFrameHeight(); this.iconWidth = this.icons.getFrameWidth(); 
        // Cached from the large font so the paint and layout methods need no font calls for these
        // sizes.
        this.spaceWidth = PokerGameScreen.largeFont.charWidth(' ', true); this.lineHeight = PokerGameScreen.largeFont.lineHeight; 
        this.icons.currentFrame = 6; this.markerWidth = this.icons.getFrameWidth(); this.markerHeight = this.icons.getFrameHeight(); 
        // This selects frame 0 of the shared iconGfx strip, which changes its currentFrame for any
        // other user of that strip.
        PokerGameScreen.iconGfx.currentFrame = 0; this.logoWidth = PokerGameScreen.iconGfx.getFrameWidth(); this.logoHeight = PokerGameScreen.iconGfx.getFrameHeight(); 
        // -1 marks every stored selection as unset until loadSettings reads saved values.
        this.moneySetting = -1; this.seatsSetting = -1; this.limitSetting = -1;
        // The chat slot array is allocated before the main menu is read, so the slots exist when
        // chat screens are registered.
        this.stakeSetting = -1; this.fullTablesSetting = -1; this.chatFields = new MenuScreen[20]; try { this.readFrom(menuIn);
            // The login form is read before loadUsername and loadSettings, which rely on screens
            // registered while reading. Any exception in this block is swallowed, so the popup
            // below is always created.
            this.loginForm = new MenuScreen(this.rootScreen); this.loginForm.setSceneListener(this); this.loginForm.setCommandListener(this); this.loginForm.readFrom(loginIn); this.loadUsername(); this.offlineForm = new MenuScreen(this.rootScreen); this.offlineForm.readFrom(offlineIn);
            // The footer text is wrapped in place to the 128-pixel width before being attached to
            // the offline form.
            PokerGameScreen.largeFont.wrapText(this.strings[87], 128); this.offlineForm.footer = this.strings[87]; this.offlineForm.setSceneListener(this);
            // loadSettings runs only after offlineForm exists, because the SETTINGS record holds
            // that form's state. If anything in the try fails, the later steps are skipped,
            // including loadSettings.
            this.offlineForm.setCommandListener(this); this.loadSettings(); } catch(Exception e) { } this.popup = new Button(1, 28, 126, 100, 5, 0, 16777215, PokerGameScreen.smallFont, super.graphics); this.popup.rightLabel = this.strings[44]; this.popup.listener = this; }
    // =====================================================================
    // Blind level helpers
    // =====================================================================

    /**
     * Formats two amounts in cents as a range, e.g. "0.05-0.10", or whole
     * units for amounts above 99.
     */
    public static final StringBuffer formatRange(int smallBlind, int bigBlind) {
        // Each amount is written in one of two formats, chosen separately for each side. For
        // example, (5, 10) gives "0.05-0.10" and (250, 500) gives "2-5".
        StringBuffer sb = new StringBuffer(15);
        // Above 99 cents only whole units are printed, so the division truncates: 150 prints as
        // "1".
        if (smallBlind > 99) {
            sb.append(smallBlind / 100);
        } else {
            sb.append('0').append('.');
            // Pads single-digit cents to two digits, so 5 becomes "05" after the "0." prefix.
            if (smallBlind < 10) sb.append('0');
            sb.append(smallBlind);
        }
        sb.append('-');
        if (bigBlind > 99) {
            sb.append(bigBlind / 100);
        } else {
            sb.append('0').append('.');
            if (bigBlind < 10) sb.append('0');
            sb.append(bigBlind);
        }
        return sb;
    }

    /**
     * Returns an int array of indices into the blind arrays for entries
     * matching the given flags mask. Index 0 is always {@code -1}.
     */
    private int[] collectFlaggedIndices(int flagMask) {
        // A counting pass sizes the result exactly before a second pass fills it. Both passes must
        // use the same test.
        int matchCount = 0;
        for (int i = 0; i < entryCount; i++) {
            // An entry matches only if it carries every bit of the mask, so a mask of 0 matches
            // every entry.
            if ((entryFlags[i] & flagMask) == flagMask) matchCount++;
        }
        int[] result = new int[matchCount + 1];
        // Slot 0 is the "any stake" choice. For example, with flags {9, 4, 8} and mask 8, the
        // result is [-1, 0, 2].
        result[0] = -1;
        int pos = 1;
        for (int i = 0; i < entryCount; i++) {
            if ((entryFlags[i] & flagMask) == flagMask) result[pos++] = i;
        }
        return result;
    }

    /**
     * Builds a StringBuffer[] of labels: the first element is a fixed
     * text, the others are formatted blind range strings.
     */
    private StringBuffer[] buildFlagLabels(int flagMask) {
        // Labels are built in the same order as collectFlaggedIndices, so label i describes value
        // i of the stake selector.
        int[] indices = collectFlaggedIndices(flagMask);
        StringBuffer[] labels = new StringBuffer[indices.length];
        for (int i = 0; i < indices.length; i++) {
            if (i == 0) {
                // Same "any" text that heads the money, seats and limit lists. It pairs with the
                // -1 value in slot 0.
                labels[i] = this.strings[38];
            } else {
                labels[i] = formatRange(smallBlinds[indices[i]],
                                        bigBlinds[indices[i]]);
            }
        }
        return labels;
    }

    // =====================================================================
    // Game setup form
    // =====================================================================

    /**
     * Builds the game setup form from the given blind level data and
     * creates all the money/seats/limit/stake/full-tables selectors. Does
     * nothing if the form already exists.
     */
    public final void buildSearchForm(int playBalance, int realBalance, int tableCount, int[][] blindData, byte[] flags) {
        // On later calls every argument is ignored, including the balances shown in the info text.
        if (this.searchForm != null) return;

        // The blind arrays are kept, not copied, and command 10000 looks up blinds through stake
        // values that index into them.
        this.entryCount = tableCount;
        this.smallBlinds = blindData[0];
        this.bigBlinds = blindData[1];
        this.entryFlags = flags;

        // 10000 is also passed to initList, and onItemCommand handles command 10000 by running the
        // table search.
        this.searchForm = new MenuScreen(this.rootScreen, 4, 10000);

        // Compute initial flag mask from stored settings
        int flagMask = 0;
        // Money and limit settings hold selector indices, not values. Money index 1 has value 1,
        // which maps to flag 8; index 2 has value 0, which maps to flag 4. These must match the
        // mapping used when the money choice changes, or the restored table list will differ from
        // the one the user chose from.
        if (this.moneySetting == 1) {
            flagMask = 8;
        } else if (this.moneySetting == 2) {
            flagMask = 4;
        }

        // Money selector
        this.moneyChoice = MenuScreen.createChoice(this.searchForm, this.strings[31],
            new StringBuffer[] { this.strings[38], this.strings[54], this.strings[53] },
            new int[] { -1, 1, 0 });
        // A saved index of -1 means nothing was chosen, so the selector keeps its default
        // selection.
        if (this.moneySetting != -1) this.moneyChoice.selectedIndex = this.moneySetting;

        // Seats selector
        this.seatsChoice = MenuScreen.createChoice(this.searchForm, this.strings[32],
            new StringBuffer[] { this.strings[38], this.strings[55], this.strings[56], this.strings[57] },
            new int[] { -1, 2, 5, 10 });
        if (this.seatsSetting != -1) this.seatsChoice.selectedIndex = this.seatsSetting;

        // Limit selector
        this.limitChoice = null;
        this.limitChoice = MenuScreen.createChoice(this.searchForm, this.strings[34],
            new StringBuffer[] { this.strings[38], this.strings[37], this.strings[36] },
            new int[] { -1, 0, 1 });
        // Limit index 1 has value 0 and maps to flag 2; index 2 has value 1 and maps to flag 1.
        // For example, money index 1 with limit index 2 gives mask 8 | 1 = 9.
        if (this.limitSetting == 1) flagMask |= 2;
        else if (this.limitSetting == 2) flagMask |= 1;
        if (this.limitChoice != null && this.limitSetting != -1) {
            this.limitChoice.selectedIndex = this.limitSetting;
        }

        // Stake selector built from the blind levels matching the mask
        StringBuffer[] tableLabels = buildFlagLabels(flagMask);
        // This second call repeats the same filtering, so the values line up with tableLabels
        // position by position.
        int[] tableIndices = collectFlaggedIndices(flagMask);
        this.stakeChoice = MenuScreen.createChoice(this.searchForm, this.strings[33],
            tableLabels, tableIndices);
        // The stored stake index is only meaningful against a list built with the same mask. That
        // is why the mask is computed from the stored money and limit settings before this point.
        if (this.stakeSetting != -1) this.stakeChoice.selectedIndex = this.stakeSetting;

        // Two-way full-tables selector
        this.fullTablesChoice = MenuScreen.createChoice(this.searchForm, this.strings[35],
            new StringBuffer[] { this.strings[63], this.strings[64] },
            new int[] { 1, 0 });
        // Index 0 carries value 1 and index 1 carries value 0, so the saved index and the value
        // are not the same number.
        if (this.fullTablesSetting != -1) this.fullTablesChoice.selectedIndex = this.fullTablesSetting;

        // Build info text with formatted money values
        StringBuffer info = new StringBuffer(100);
        // Info text is a heading line followed by two balance lines, each balance formatted by
        // formatScore.
        info.append(this.strings[65]); info.append('\n');
        info.append(this.strings[68]); info.append(' ');
        info.append(this.strings[67]); info.append(PokerGameScreen.formatScore(playBalance)); info.append('\n');
        info.append(this.strings[69]); info.append(' ');
        info.append(this.strings[67]); info.append(PokerGameScreen.formatScore(realBalance));

        // The array order here is the on-screen order of the selectors.
        this.searchForm.initList(this.strings[30],
            new MenuScreen[] { this.moneyChoice, this.seatsChoice, this.limitChoice, this.stakeChoice,
                               this.fullTablesChoice },
            info, this.strings[39], this.strings[40], 10000);
        // With these listeners, selector changes reach onItemCommand. When onScreenChanged reports
        // this form, settings are saved and control returns to the lobby.
        this.searchForm.setCommandListener(this);
        this.searchForm.setSceneListener(this);
    }

    // =====================================================================
    // Persistence
    // =====================================================================

    /**
     * Loads the username from RMS. Called during construction.
     */
    private void loadUsername() {
        try {
            // USERNAME holds a single writeUTF string, the layout saveUsername writes.
            byte[] data = PokerGameScreen.readRecord("USERNAME");
            if (data != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                // Clearing first makes the stored name replace the field text instead of being
                // appended to it. Any failure leaves the field as it was.
                this.usernameField.clear();
                this.usernameField.insertText(dis.readUTF());
            }
        } catch (Exception ignored) { }
    }

    /**
     * Saves the username to RMS.
     */
    public final void saveUsername() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Writes one UTF string, exactly what loadUsername reads back.
            dos.writeUTF(this.usernameField.inputText.toString());
            PokerGameScreen.saveRecord("USERNAME", baos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the login credential fields.
     */
    public final void clearFields() {
        this.usernameField.clear();
        this.passwordField.clear();
    }

    // =====================================================================
    // Persistence (settings)
    // =====================================================================

    /**
     * Saves the settings and offline forms and the stored selector choices to RMS.
     */
    public final void saveSettings() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Record layout is settingsForm, then offlineForm, then five ints. loadSettings must
            // read them in this same order.
            this.settingsForm.writeTo(dos);
            this.offlineForm.writeTo(dos);
            dos.writeInt(this.moneySetting);
            dos.writeInt(this.seatsSetting);
            dos.writeInt(this.limitSetting);
            dos.writeInt(this.stakeSetting);
            dos.writeInt(this.fullTablesSetting);
            PokerGameScreen.saveRecord("SETTINGS", baos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the settings and offline forms and the stored selector choices from
     * RMS, then restores the chat field texts.
     */
    public final void loadSettings() {
        try {
            byte[] data = PokerGameScreen.readRecord("SETTINGS");
            if (data != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                // If a read fails partway, the parts already read stay applied and the rest keep
                // their current values.
                this.settingsForm.readFrom(dis);
                this.offlineForm.readFrom(dis);
                this.moneySetting = dis.readInt();
                this.seatsSetting = dis.readInt();
                this.limitSetting = dis.readInt();
                this.stakeSetting = dis.readInt();
                this.fullTablesSetting = dis.readInt();
            }
        } catch (Exception ignored) {
            // Returning here also skips restoreTexts, so a bad record leaves the chat fields
            // untouched.
            return;
        }
        // Also runs when no SETTINGS record exists, so the chat fields still get the cached
        // messages.
        this.restoreTexts();
    }

    /**
     * Restores chat field texts from the static chat message cache.
     */
    private void restoreTexts() {
        // Walks all twenty chat slots, matching the size of chatMessages used by command 26.
        for (int i = 0; i < 20; i++) {
            StringBuffer msg = PokerGameScreen.chatMessages[i];
            // Null or empty cached messages leave the field's current text in place.
            if (msg != null && msg.length() > 0) {
                this.chatFields[i].clear();
                this.chatFields[i].insertText(msg.toString());
            }
        }
    }

    // =====================================================================
    // Screen change handling
    // =====================================================================

    public final void onScreenChanged(MenuScreen current) {
        // Leaving the settings form saves at once, so card and chat options survive even if the
        // app is closed afterwards.
        if (current == this.settingsForm) {
            this.saveSettings();
        } else if (current == this.searchForm) {
            this.saveSettings();
            // The search form both saves the current selections and hands control back to the
            // lobby.
            PokerGameScreen.getInstance().returnToLobby();
        } else {
            if (current == this.restoreForm) {
                this.restoreTexts();
            }

            // The restore form is not one of the forms that save, and the offline form saves like
            // the settings form.
            if (current == this.offlineForm) {
                this.saveSettings();
            } else if (current == this.smsForm) {
                // Each visit starts with empty fields and a lone "+" in the code field, which is
                // the prefix command 33 checks for.
                this.nameField.clear();
                this.phoneCodeField.clear();
                this.phoneCodeField.insertText("+");
                this.phoneNumberField.clear();
            }

        }
    }

    // =====================================================================
    // CommandListener
    // =====================================================================

    public final void onItemCommand(int cmd, MenuScreen source) { if (source != this.statsForm) { if (source != this.tournamentForm) { if(source != this.moneyChoice && source != this.limitChoice) { if (source == this.seatsChoice) { this.seatsSetting = this.seatsChoice.selectedIndex; } else if (source == this.stakeChoice) { this.stakeSetting = this.stakeChoice.selectedIndex; } else if (source == this.fullTablesChoice) { this.fullTablesSetting = this.fullTablesChoice.selectedIndex; } else { switch(cmd) { case 0: PokerGameScreen.getInstance().loginName = this.usernameField.inputText.toString(); PokerGameScreen.getInstance().loginPassword = this.passwordField.inputText.toString(); PokerGameScreen.getInstance().retryLogin(); break; case 1: this.saveSettings(); PokerGameScreen.getInstance().startTournament(this.levelIndex, this.modeIndex); break; case 2: this.levelIndex = 0; break; case 3: this.levelIndex = 1; break; case 4: this.levelIndex = 2; break; case 5: this.levelIndex = 3; break; case 6: this.modeIndex = 0; break; case 7: this.modeIndex = 1; break; case 8: if (source.id == 6) { PokerGameScreen.getInstance().showLobby(); } break; case 9: PokerGameScreen.getInstance().resumeOfflineGame(); break; case 10: PokerGameScreen.cardFlags[0] = true; break; case 11: PokerGameScreen.cardFlags[0] = false; break; case 12: PokerGameScreen.cardFlags[1] = true; break; case 13: PokerGameScreen.cardFlags[1] = false; break; case 14: PokerGameScreen.cardFlags[2] = true; break; case 15: PokerGameScreen.cardFlags[2] = false; break; case 16: PokerGameScreen.cardFlags[3] = true; break; case 17: PokerGameScreen.cardFlags[3] = false; break; case 18: PokerGameScreen.cardFlags[4] = true; break; case 19: PokerGameScreen.cardFlags[4] = false; break; case 20: PokerGameScreen.cardFlags[5] = true; break; case 21: PokerGameScreen.cardFlags[5] = false; break; case 22: PokerGameScreen.cardFlags[6] = true; break; case 23: PokerGameScreen.cardFlags[6] = false; break; case 24: PokerGameScreen.cardFlags[7] = true; break; case 25: PokerGameScreen.cardFlags[7] = false; break; case 26: for (int i = 0; i < 20; ++i) { StringBuffer content = this.chatFields[i].inputText; PokerGameScreen.chatMessages[i].setLength(0); for (int j = 0; j < content.length(); ++j) { if (content.charAt(j) != 10) PokerGameScreen.chatMessages[i].append(content.charAt(j)); } } PokerGameScreen.getInstance().saveChatMessages(); GameScreen.getInstance().setScene(this.settingsForm); break; case 27: PokerGameScreen.getInstance().showStatistics(); break; case 28: PokerGameScreen.getInstance().showMessageScreen(); break; case 29: if (this.statsForm == null) { this.statsForm = new MenuScreen(this.backScreen, 3, 10002); this.statsForm.initForm(this.strings[114]); this.statsForm.setPrimaryLabel(this.strings[39]); this.statsForm.setSceneListener(this); this.statsForm.setCommandListener(this); } byte[] statsData = null; statsData = PokerGameScreen.readRecord("TOURNAMENTSTATS"); if (statsData == null) { PokerGameScreen.recordTournamentPlace(0, 0); statsData = PokerGameScreen.readRecord("TOURNAMENTSTATS"); } byte[] placements = new byte[4]; StringBuffer[] placementLabels = new StringBuffer[4]; StringBuffer statsText = null; if (statsData != null) { try { ByteArrayInputStream bais = new ByteArrayInputStream(statsData); DataInputStream dis = new DataInputStream(bais); for (int i = 0; i < 4; ++i) { placements[i] = dis.readByte(); } dis.close(); bais.close(); } catch (IOException e) {} placementLabels[0] = new StringBuffer(this.strings[71].toString()); placementLabels[0].append(": "); placementLabels[0].append(placements[0]); placementLabels[1] = new StringBuffer(this.strings[72].toString()); placementLabels[1].append(": "); placementLabels[1].append(placements[1]); placementLabels[2] = new StringBuffer(this.strings[73].toString()); placementLabels[2].append(": "); placementLabels[2].append(placements[2]); placementLabels[3] = new StringBuffer(this.strings[74].toString()); placementLabels[3].append(": "); placementLabels[3].append(placements[3]); } statsText = new StringBuffer(); statsText.append(this.strings[127]); statsText.append('\n'); statsText.append('\n'); statsText.append(placementLabels[0]); placementLabels[0] = null; statsText.append('\n'); statsText.append(placementLabels[1]); placementLabels[1] = null; statsText.append('\n'); statsText.append(placementLabels[2]); placementLabels[2] = null; statsText.append('\n'); statsText.append(placementLabels[3]); placementLabels[3] = null; statsText.append('\n'); statsText.append('\n'); this.statsForm.setContent(statsText); PokerGameScreen.collectGarbage(); GameScreen.getInstance().setScene(this.statsForm); break; case 30: if (this.tournamentForm == null) { this.tournamentForm = new MenuScreen(this.backScreen, 3, 10001); this.tournamentForm.initForm(this.strings[94]); this.tournamentForm.setPrimaryLabel(this.strings[39]); this.tournamentForm.setSceneListener(this); this.tournamentForm.setCommandListener(this); } String[] results = PokerGameScreen.getInstance().loadHandHistory(); StringBuffer resultsText = new StringBuffer(); boolean hasResults = false; for (int i = 0; i < 20; ++i) { if (results[i] != null) { if (!hasResults) { resultsText.append(this.strings[95]); resultsText.append('\n'); resultsText.append('\n'); resultsText.append(this.strings[97]); resultsText.append('\n'); resultsText.append('\n'); } resultsText.append(i + 1); resultsText.append('.'); resultsText.append(' '); resultsText.append(results[i]); resultsText.append('\n'); hasResults = true; } } if (hasResults) { this.tournamentForm.setContent(resultsText); } else { this.tournamentForm.setContent(this.strings[96]); } GameScreen.getInstance().setScene(this.tournamentForm); break; case 31: this.popup.setText(this.strings[98]); this.popup.rightLabel = this.strings[45]; this.popup.leftLabel = this.strings[44]; this.popup.listener = this; this.backScreen.setDialog(this.popup); this.state = 2; break; case 32: PokerGameScreen.getInstance().openUrl("https://linkserver.example/redirect?brand=brand.example&client=mobilepoker&action=signup", false); break; case 33: byte[] nicknameData = null; try { nicknameData = PokerGameScreen.readRecord("NICKNAME"); StringBuffer nickname = null; if (nicknameData != null) { nickname = new StringBuffer(); ByteArrayInputStream is = new ByteArrayInputStream(nicknameData); nickname.append(new DataInputStream(is).readUTF()); } } catch (Exception e) { return; } StringBuffer phoneCode = this.phoneCodeField.inputText; StringBuffer phoneNumber = this.phoneNumberField.inputText; StringBuffer userName = this.nameField.inputText; if (phoneNumber.length() > 0 && userName.length() > 0 && phoneCode.length() > 0 && phoneCode.charAt(0) == 43) { String destination = new StringBuffer().append("sms://").append(phoneCode).toString(); MessageConnection client = null; StringBuffer urlString = new StringBuffer(); urlString.append("http://download.example/api/mobile/download.php"); try { client = (MessageConnection)Connector.open(destination); TextMessage msg = (TextMessage) client.newMessage("text"); msg.setPayloadText(BitmapFont.format(strings[93], new StringBuffer[] { userName, phoneNumber } ).toString()); client.send(msg); msg = (TextMessage) client.newMessage("text"); msg.setPayloadText(urlString.toString()); client.send(msg); client.close(); this.popup.setText(strings[88]); } catch (Exception e) { if (client != null) { try { client.close(); } catch (IOException ignored) { } } this.popup.setText(strings[89]); this.state = 1; } } else { this.popup.setText(strings[91]); } this.popup.leftLabel = null; this.popup.rightLabel = this.strings[44]; this.popup.listener = this; this.smsForm.setDialog(this.popup); this.state = 1; break; case 34: MobilePoker.getInstance().exit(); break; case 10000: this.saveSettings(); boolean showFullTables = true; if (this.fullTablesChoice.getSelectedValue() == 0) { showFullTables = false; } int smallBlind = -1; int bigBlind = -1; int tableIndex = this.stakeChoice.getSelectedValue(); if (tableIndex != -1) { smallBlind = this.smallBlinds[tableIndex]; bigBlind = this.bigBlinds[tableIndex]; } PokerGameScreen.getInstance().findTables(this.moneyChoice.getSelectedValue(), this.limitChoice.getSelectedValue(), this.seatsChoice.getSelectedValue(), smallBlind, bigBlind, showFullTables); } } } else { this.moneySetting = this.moneyChoice.selectedIndex; this.limitSetting = this.limitChoice.selectedIndex; int flags = 0; switch (this.moneyChoice.getSelectedValue()) { default: break; case 0: flags |= 4; break; case 1: flags |= 8; } switch (this.limitChoice.getSelectedValue()) { default: break; case 0: flags |= 2; break; case 1: flags |= 1; } StringBuffer[] labels = this.buildFlagLabels(flags); int[] indices = this.collectFlaggedIndices(flags); this.stakeChoice.initChoice(this.searchForm, PokerGameScreen.menuLabels[33], labels, indices); this.stakeChoice.selectedIndex = 0; this.stakeSetting = 0; } } } }
    public final void registerScreen(MenuScreen screen) {
        // A later root screen replaces an earlier one.
        if (screen.isRoot()) {
            this.rootScreen = screen;
        }

        // Screens are recognised only by id. Unlisted ids, and id 40, are ignored.
        switch(screen.id) {
        case 1:
            this.usernameField = screen;
            break;
        case 2:
            this.passwordField = screen;
            break;
        case 4:
            // Selected values 2 to 5 map to levelIndex 0 to 3, the same mapping commands 2 to 5
            // use in onItemCommand.
            switch(screen.getSelectedValue()) {
            case 2:
                this.levelIndex = 0;
                break;
            case 3:
                this.levelIndex = 1;
                break;
            case 4:
                this.levelIndex = 2;
                break;
            case 5:
                this.levelIndex = 3;
            }
            break;
        case 5:
            // Values 6 and 7 map to modeIndex 0 and 1, matching commands 6 and 7.
            switch(screen.getSelectedValue()) {
            case 6:
                this.modeIndex = 0;
                break;
            case 7:
                this.modeIndex = 1;
            }
            break;
        case 8:
            this.settingsForm = screen;
            break;
        case 9:
            // Ids 9 to 16 each drive one cardFlags entry. The listed odd value clears the flag and
            // any other value sets it: id 10 with value 13 sets cardFlags[1] to false.
            if (screen.getSelectedValue() != 11) {
                PokerGameScreen.cardFlags[0] = true;
            } else {
                PokerGameScreen.cardFlags[0] = false;
            }
            break;
        case 10:
            if (screen.getSelectedValue() != 13) {
                PokerGameScreen.cardFlags[1] = true;
            } else {
                PokerGameScreen.cardFlags[1] = false;
            }
            break;
        case 11:
            if (screen.getSelectedValue() != 15) {
                PokerGameScreen.cardFlags[2] = true;
            } else {
                PokerGameScreen.cardFlags[2] = false;
            }
            break;
        case 12:
            if (screen.getSelectedValue() != 17) {
                PokerGameScreen.cardFlags[3] = true;
            } else {
                PokerGameScreen.cardFlags[3] = false;
            }
            break;
        case 13:
            if (screen.getSelectedValue() != 19) {
                PokerGameScreen.cardFlags[4] = true;
            } else {
                PokerGameScreen.cardFlags[4] = false;
            }
            break;
        case 14:
            if (screen.getSelectedValue() != 21) {
                PokerGameScreen.cardFlags[5] = true;
            } else {
                PokerGameScreen.cardFlags[5] = false;
            }
            break;
        case 15:
            // Same rule as the other card flag cases, written as a single boolean expression.
            PokerGameScreen.cardFlags[6] = screen.getSelectedValue() != 23;
            break;
        case 16:
            if (screen.getSelectedValue() != 25) {
                PokerGameScreen.cardFlags[7] = true;
            } else {
                PokerGameScreen.cardFlags[7] = false;
            }
            break;
        case 17:
            this.restoreForm = screen;
            break;
        case 18:
            // Each chat id maps to slot id - 18, so id 37 lands in slot 19.
            this.chatFields[0] = screen;
            break;
        case 19:
            this.chatFields[1] = screen;
            break;
        case 20:
            this.chatFields[2] = screen;
            break;
        case 21:
            this.chatFields[3] = screen;
            break;
        case 22:
            this.chatFields[4] = screen;
            break;
        case 23:
            this.chatFields[5] = screen;
            break;
        case 24:
            this.chatFields[6] = screen;
            break;
        case 25:
            this.chatFields[7] = screen;
            break;
        case 26:
            this.chatFields[8] = screen;
            break;
        case 27:
            this.chatFields[9] = screen;
            break;
        case 28:
            this.chatFields[10] = screen;
            break;
        case 29:
            this.chatFields[11] = screen;
            break;
        case 30:
            this.chatFields[12] = screen;
            break;
        case 31:
            this.chatFields[13] = screen;
            break;
        case 32:
            this.chatFields[14] = screen;
            break;
        case 33:
            this.chatFields[15] = screen;
            break;
        case 34:
            this.chatFields[16] = screen;
            break;
        case 35:
            this.chatFields[17] = screen;
            break;
        case 36:
            this.chatFields[18] = screen;
            break;
        case 37:
            this.chatFields[19] = screen;
            break;
        case 38:
            // This case has no break, so it falls into the default break and does nothing more.
            this.backScreen = screen;
        default:
            break;
        // Id 40 is accepted but nothing is stored for it.
        case 40:
            break;
        case 41:
            this.smsForm = screen;
            // The footer is wrapped in place to the 128-pixel width before it is attached to the
            // SMS form.
            PokerGameScreen.largeFont.wrapText(this.strings[92], 128);
            this.smsForm.footer = this.strings[92];
            break;
        case 42:
            this.nameField = screen;
            break;
        case 43:
            // The initial "+" prefix is inserted here. onScreenChanged puts it back each time the
            // SMS form is shown.
            screen.insertText("+");
            this.phoneCodeField = screen;
            break;
        case 44:
            this.phoneNumberField = screen;
        }

    }
    public final void onCommand(Widget w, int cmd) {
        // Only the shared popup is handled. In state 2, cmd -6 clears the best scores before the
        // dialog closes, and any other command just closes it.
        if (w == this.popup) { switch(this.state) { case 1: this.smsForm.setDialog(null); break; case 2: if (cmd == -6) { PokerGameScreen.getInstance().clearBestScores(); } this.backScreen.setDialog(null); }

            // Resetting to 0 means a second command from the same popup is ignored.
            this.state = 0; }
    }

    public final void onKeyRelease(Widget w, int key) { }

    // =====================================================================
    // Rendering
    // =====================================================================

    public final Display getDisplay() { return Display.getDisplay(MobilePoker.getInstance()); }

    public final void paintSpinner(int x, int y, Graphics g) {
        long now = System.currentTimeMillis();
        // Frames advance with elapsed time, not paint calls, so the spinner runs at the same speed
        // at any repaint rate.
        if (now - this.lastFrameTime > 100L) {
            this.loadingSprite.nextFrame();
            this.lastFrameTime = now;
        }

        // The reference pixel is placed 9 pixels left of x and 3 above y.
        this.loadingSprite.setRefPixelPosition(x - 9, y + 6 - 9);
        this.loadingSprite.paint(g);
    }

    /**
     * Only the root menu gets this overlay. For example, a frame 40 wide and 20 high is drawn at x
     * 44, y 103, which is 5 pixels above the bottom.
     */
    public final void paintItemOverlay(Graphics g, MenuScreen menuitem) { if (menuitem == this.rootScreen) { PokerGameScreen.iconGfx.currentFrame = 1; PokerGameScreen.iconGfx.draw((128 - PokerGameScreen.iconGfx.getFrameWidth()) / 2, 128 - PokerGameScreen.iconGfx.getFrameHeight() - 5, g); } }

    /**
     * rowBottom is the top of the label row, so text drawn with a TOP anchor ends 2 pixels above
     * the bottom edge. The left label starts at x 2, and the right label ends at x 126.
     */
    public final void paintTwoLabels(StringBuffer leftText, StringBuffer rightText, Graphics g) { int rowBottom = 128 - this.lineHeight - 2; if (leftText != null) PokerGameScreen.largeFont.drawText(leftText, true, 2, rowBottom, Graphics.TOP | Graphics.LEFT, g); if (rightText != null) PokerGameScreen.largeFont.drawText(rightText, true, 126, rowBottom, Graphics.TOP | Graphics.RIGHT, g); }

    /**
     * The whole screen is filled before the logo is drawn. For example, a logo 60 by 30 lands at x
     * 34, y 32.
     */
    public final void paintBackground(Graphics g) { g.setColor(13158); g.fillRect(0, 0, 128, 128); PokerGameScreen.iconGfx.currentFrame = 0; PokerGameScreen.iconGfx.draw((128 - this.logoWidth) / 2, (128 - this.logoHeight) / 3, g); }
    /**
     * x 64 is the horizontal centre of the 128-pixel screen, so the message is centred near the
     * top.
     */
    public final void paintMessage(StringBuffer text, Graphics g) { PokerGameScreen.largeFont.drawText(text, true, 64, 5, Graphics.VCENTER | Graphics.HCENTER, g); }
    /**
     * The clip is saved and restored so the 117-by-12 clip does not limit later painting. Text is
     * centred at x 64 whatever x is.
     */
    public final void paintTextBox(StringBuffer text, boolean isSelected, int x, int y, Graphics g) { int savedClipX = g.getClipX(); int savedClipY = g.getClipY(); int savedClipW = g.getClipWidth(); int savedClipH = g.getClipHeight(); g.clipRect(x, y, 117, 12); this.icons.currentFrame = 9; GameScreen.drawTiled(this.icons, x, y, 117, 12, g); if (isSelected) { g.setColor(6724044); } else { g.setColor(0); } g.drawRect(x, y, 117, 11); PokerGameScreen.largeFont.drawText(text, true, 64, y + 6, Graphics.VCENTER | Graphics.HCENTER, g); g.setClip(savedClipX, savedClipY, savedClipW, savedClipH); }

    /**
     * Same 117-by-12 box as paintTextBox, but without clipping, and with the selection colour on
     * the border.
     */
    public final void paintLabeledField(StringBuffer label, StringBuffer value, boolean isSelected, int x, int y, Graphics g) { this.icons.currentFrame = 9; GameScreen.drawTiled(this.icons, x, y, 117, 12, g); if (isSelected) { g.setColor(6724044); } else { g.setColor(0); }

        g.drawRect(x, y, 117, 11);
        int textY = y + 6;
        // The label starts 11 pixels in, the value getLeftMargin returns.
        PokerGameScreen.largeFont.drawText(label, true, x + 9 + 2, textY, Graphics.VCENTER | Graphics.LEFT, g);
        int fieldRight = x + 117 - 3;
        // Centres the arrow icons within the 12-pixel row.
        int iconY = y + (12 - this.iconHeight) / 2;
        int valueWidth = PokerGameScreen.largeFont.measureWidth(value, true);
        if (isSelected) {
            // Worked example: x 5, icon width 5, space 3 and value width 20 give fieldRight 119,
            // right arrow at 114, value ending at 111, and left arrow at 111 - 28 = 83.
            int arrowRightX = fieldRight - this.iconWidth;
            this.icons.currentFrame = 8;
            this.icons.draw(arrowRightX, iconY, g);
            int valueRight = arrowRightX - this.spaceWidth;
            PokerGameScreen.largeFont.drawText(value, true, valueRight, textY, Graphics.VCENTER | Graphics.RIGHT, g);
            int arrowLeftX = valueRight - (valueWidth + this.spaceWidth + this.iconWidth);
            this.icons.currentFrame = 7;
            this.icons.draw(arrowLeftX, iconY, g);
        } else {
            // Unselected fields show no arrows, so the value sits flush against fieldRight.
            PokerGameScreen.largeFont.drawText(value, true, fieldRight, textY, Graphics.VCENTER | Graphics.RIGHT, g);
        }

    }
    /**
     * The label is drawn above a box 106 wide and 12 or 55 tall. Text is clipped to a width of 100
     * and to one line, or to the full box if multi-line. Input type 1 shows one '*' per character.
     */
    public final void paintInputField(boolean isSelected, StringBuffer label, StringBuffer value, int inputType, boolean isMultiLine, int x, int y, Graphics g) { PokerGameScreen.largeFont.drawText(label, false, x, y, Graphics.TOP | Graphics.LEFT, g); y += this.lineHeight; int fieldHeight = 12; if (isMultiLine) { fieldHeight = 55; } this.icons.currentFrame = 9; GameScreen.drawTiled(this.icons, x, y, 106, fieldHeight, g); if (isSelected) { g.setColor(6724044); } else { g.setColor(0); } g.drawRect(x, y, 106, fieldHeight); y += (12 - this.lineHeight) / 2; x += 2 + 1; int savedClipX = g.getClipX(); int savedClipY = g.getClipY(); int savedClipW = g.getClipWidth(); int savedClipH = g.getClipHeight(); int textClipH = 0; if (isMultiLine) { textClipH = fieldHeight; } else { textClipH = this.lineHeight; } g.clipRect(x, y, 99 + 1, textClipH); if (inputType != 1) { PokerGameScreen.largeFont.drawText(value, false, x, y, Graphics.TOP | Graphics.LEFT, g); } else { for (int i = 0; i < value.length(); ++i) { PokerGameScreen.largeFont.drawChar('*', x, y, super.graphics); x += PokerGameScreen.largeFont.charWidth('*', false); } } g.setClip(savedClipX, savedClipY, savedClipW, savedClipH); }

    /**
     * The restore form pages three items at a time, and every other menu pages four.
     */
    public final int getItemSpan(MenuScreen item) { if (item == this.restoreForm) { return 3; } return 4; }

    /**
     * Matches the x + 9 + 2 offset of labels in paintLabeledField.
     */
    public final int getLeftMargin() { return 9 + 2; }

    /**
     * Content starts below the title row: a 2-pixel gap, then the 12-pixel row, then the marker
     * icon height.
     */
    public final int getTopMargin() { return 2 + 12 + this.markerHeight; }

    /**
     * Same 12-pixel height as the text boxes and labeled fields.
     */
    public final int getRowHeight() { return 12; }

    /**
     * Single-line fields take lineHeight + 12 and multi-line fields take lineHeight + 55. With a
     * line height of 10 that gives 22 and 65.
     */
    public final int getFieldHeight(boolean isMultiLine) { if (isMultiLine) { return this.lineHeight + 3 + 50 + 2; } return this.lineHeight + 3 + 7 + 2; }

    public final int getSpacing() { return 2; }

    /**
     * Drawn at y 12, just under the title row, and centred with the width of frame 6 rather than
     * frame 3.
     */
    public final void paintMoreAbove(Graphics g) { int iconX = (128 - this.markerWidth) / 2; this.icons.currentFrame = 3; this.icons.draw(iconX, 12, g); }

    /**
     * The marker goes below the last visible item. With four items of 14 pixels it sits at
     * topMargin + 56. For the restore form it is three items of getFieldHeight(false) + 2.
     */
    public final void paintMoreBelow(Graphics g, MenuScreen item) { int iconX = (128 - this.markerWidth) / 2; int iconY = this.getItemSpan(item); int fieldHeight = 14; if (item == this.restoreForm) { fieldHeight = this.getFieldHeight(false) + 2; } iconY = this.getTopMargin() + iconY * fieldHeight; this.icons.currentFrame = 6; this.icons.draw(iconX, iconY, g); }

    /**
     * Centres the text in the space between startY and the bottom edge. For example, startY 28
     * centres it at y 78.
     */
    public final void paintCentered(StringBuffer text, int startY, Graphics g) { int centerY = startY + (128 - startY) / 2; PokerGameScreen.largeFont.drawText(text, false, 64, centerY, Graphics.VCENTER | Graphics.HCENTER, g); }

}
