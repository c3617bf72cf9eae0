/*
 * Builds a tree of menu nodes, each one a button, a choice switch, a text input, a form or a list,
 * chosen by the type code. readFrom and writeTo carry a node and, for lists, all its children
 * through a data stream, recursing in the same field order. A list node draws its visible children
 * through the host TableScreen and turns arrow, select and soft keys into focus moves, option
 * changes, text edits or scene changes. Node actions go to the menuListener TableScreen. Both
 * TableScreens should be set before readFrom, because that method passes them to each child it
 * creates. Input and form nodes hand the display to a native TextBox or Form and return it to the
 * shared GameScreen canvas from commandAction.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class MenuScreen extends BaseScreen implements CommandListener {

    /**
     * 0 button, 1 switch, 2 input, 3 form, 4 list; -1 until readFrom or an init method sets it.
     */
    private int type;
    public int id;
    /**
     * Scene to return to on back; null marks a root.
     */
    private MenuScreen parentMenu;
    /**
     * Paints the node and supplies the Display used to swap between the canvas and native screens.
     */
    private TableScreen host;
    /**
     * Receives item commands and screen changes, and registers each node read from a stream.
     */
    private TableScreen menuListener;

    // Type 0 - Button
    private StringBuffer text;
    /**
     * Sent to the listener when the button is selected.
     */
    private int value;

    // Type 1 - Switch
    private StringBuffer label;
    private StringBuffer[] options;
    private int[] optionValues;
    /**
     * Index into options and optionValues; it wraps in both directions.
     */
    public int selectedIndex;

    // Type 2 - Input screen
    private int inputMode;
    private StringBuffer title;
    public StringBuffer inputText;
    private boolean masked;
    private TextBox textBox;
    private Command cancelCommand;
    private Command okCommand;

    // Type 3 - Form screen
    private StringBuffer formTitle;
    private Form form;
    private Command primaryCommand;
    private Command secondaryCommand;
    private String content;
    private String primaryLabel;
    private String secondaryLabel;
    /**
     * Command value sent by the secondary command; -1 means none.
     */
    private int secondaryTarget;

    // Type 4 - List screen
    private StringBuffer name;
    private MenuScreen[] children;
    public StringBuffer footer;
    /**
     * focusIndex is the focused child and scrollOffset the first child drawn; up and down keep
     * focusIndex inside the window that starts at scrollOffset.
     */
    private int focusIndex;
    private int scrollOffset;
    private StringBuffer subtitle;
    /**
     * Command value sent by the left soft key; -1 means none.
     */
    private int exitTarget;
    private StringBuffer footnote;

    public MenuScreen(MenuScreen parent) {
        // Every node paints with the Graphics of the shared GameScreen instance.
        super(GameScreen.getInstance().getGraphics());
        parentMenu = parent;
        type = -1;
        id = -1;
    }

    public MenuScreen(MenuScreen parent, int nodeType, int nodeId) {
        this(parent);
        type = nodeType;
        id = nodeId;
    }

    public final boolean isRoot() {
        if (parentMenu == null) {
            return true;
        }
        return false;
    }

    /**
     * The type byte picks which fields follow, and any type outside 0 to 4 throws. Counts are read
     * as signed bytes, so only 0 to 127 options or children round-trip.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        type = in.readByte();
        id = in.readInt();
        switch (type) {
            case 0: // Button
                text = new StringBuffer(in.readUTF());
                value = in.readInt();
                break;
            case 1: // Switch
                label = new StringBuffer(in.readUTF());
                byte count = in.readByte();
                selectedIndex = in.readByte();
                options = new StringBuffer[count];
                optionValues = new int[count];
                for (int i = 0; i < count; i++) {
                    options[i] = new StringBuffer(in.readUTF());
                    optionValues[i] = in.readInt();
                }
                break;
            case 2: // Input
                title = new StringBuffer(in.readUTF());
                inputMode = in.readByte();
                inputText = new StringBuffer();
                // Mode 1 gives a password box, 2 a phone number box, and any other mode free text;
                // the box holds at most 30 characters.
                int constraints = TextField.ANY;
                if (inputMode == 1) {
                    constraints = TextField.PASSWORD;
                } else {
                    if (inputMode == 2) {
                        constraints = TextField.PHONENUMBER;
                    }
                }
                masked = in.readBoolean();
                // The typed text is not in the stream, so an input node always starts empty after
                // reading.
                textBox = new TextBox(title.toString(), inputText.toString(), 30, constraints);
                cancelCommand = new Command("Cancel", Command.BACK, 1);
                okCommand = new Command("OK", Command.OK, 1);
                textBox.addCommand(cancelCommand);
                textBox.addCommand(okCommand);
                textBox.setCommandListener(this);
                break;
            case 3: // Form
                formTitle = new StringBuffer(in.readUTF());
                primaryLabel = in.readUTF();
                secondaryLabel = in.readUTF();
                secondaryTarget = in.readInt();
                content = in.readUTF();
                form = new Form(formTitle.toString());
                primaryCommand = new Command(primaryLabel, Command.BACK, 1);
                // An empty secondary label means the form gets only the primary command.
                if (secondaryLabel.length() > 0) {
                    secondaryCommand = new Command(secondaryLabel, Command.OK, 1);
                    form.addCommand(secondaryCommand);
                }
                form.append(content);
                form.addCommand(primaryCommand);
                form.setCommandListener(this);
                break;
            case 4: // List
                name = new StringBuffer(in.readUTF());
                subtitle = new StringBuffer(in.readUTF());
                String note = in.readUTF();
                if (note != null && note.length() > 0) {
                    footnote = new StringBuffer(note);
                } else {
                    footnote = new StringBuffer();
                }
                exitTarget = in.readInt();
                byte childCount = in.readByte();
                children = new MenuScreen[childCount];
                // Each child gets this node as parent and the same host and listener before it
                // reads itself, so nested lists pass them further down.
                for (int i = 0; i < childCount; i++) {
                    children[i] = new MenuScreen(this);
                    children[i].setSceneListener(host);
                    children[i].setCommandListener(menuListener);
                    children[i].readFrom(in);
                }
                break;
            default:
                throw new IOException("Parse Error");
        }
        // This runs after the children are read, so children register before their parent.
        if (menuListener != null) {
            menuListener.registerScreen(this);
        }
    }

    /**
     * Writes the same fields in the same order readFrom expects; the text typed into an input node
     * is not written.
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeByte(type);
        out.writeInt(id);
        switch (type) {
            case 0: // Button
                out.writeUTF(text.toString());
                out.writeInt(value);
                break;
            case 1: // Switch
                out.writeUTF(label.toString());
                out.writeByte(options.length);
                out.writeByte(selectedIndex);
                for (int i = 0; i < options.length; i++) {
                    out.writeUTF(options[i].toString());
                    out.writeInt(optionValues[i]);
                }
                break;
            case 2: // Input
                out.writeUTF(title.toString());
                out.writeByte(inputMode);
                out.writeBoolean(masked);
                break;
            case 3: // Form
                out.writeUTF(formTitle.toString());
                out.writeUTF(primaryLabel.toString());
                out.writeUTF(secondaryLabel.toString());
                out.writeInt(secondaryTarget);
                out.writeUTF(content.toString());
                break;
            case 4: // List
                out.writeUTF(name.toString());
                out.writeUTF(subtitle.toString());
                out.writeUTF(footnote.toString());
                out.writeInt(exitTarget);
                out.writeByte(children.length);
                for (int i = 0; i < children.length; i++) {
                    children[i].writeTo(out);
                }
                break;
        }
    }

    public final void onShow() {
    }

    /**
     * Forms are shown by handing the Display to the native Form, while lists are painted onto the
     * canvas Graphics.
     */
    public final void update() {
        switch (type) {
            case 3: // Form
                showForm();
                break;
            case 4: // List
                drawList();
                break;
        }
    }

    /**
     * Only lists pass the listener on to their children; for other types there is nothing below.
     */
    public final void setCommandListener(TableScreen listener) {
        menuListener = listener;
        if (type == 4) {
            for (int i = 0; i < children.length; i++) {
                children[i].setCommandListener(listener);
            }
        }
    }

    public final void setSceneListener(TableScreen host) {
        this.host = host;
        if (type == 4) {
            for (int i = 0; i < children.length; i++) {
                children[i].setSceneListener(host);
            }
        }
    }

    /**
     * Key presses go to an attached dialog first. Unlike the inherited version, nodes never fall
     * back to the Widget listener: forms ignore keys and only lists act on them.
     */
    public final void notifyKeyPressed(int key) {
        if (super.dialog != null) {
            super.dialog.notifyKeyPressed(key);
        } else {
            switch (type) {
                case 3: // Form
                    return;
                case 4: // List
                    handleCommand(key);
                    break;
            }
        }
    }

    /**
     * Releases reach only an attached dialog; otherwise they are dropped.
     */
    public final void notifyKeyReleased(int key) {
        if (super.dialog != null) {
            super.dialog.notifyKeyReleased(key);
        } else {
            return;
        }
    }

    public final void initChoice(MenuScreen parent, StringBuffer choiceLabel, StringBuffer[] choiceOptions, int[] values) {
        type = 1;
        parentMenu = parent;
        label = choiceLabel;
        options = choiceOptions;
        optionValues = values;
        selectedIndex = 0;
    }

    /**
     * The node is built without a parent, then initChoice sets the given parent.
     */
    public static final MenuScreen createChoice(MenuScreen parent, StringBuffer choiceLabel, StringBuffer[] choiceOptions, int[] values) {
        MenuScreen choice = new MenuScreen(null);
        choice.initChoice(parent, choiceLabel, choiceOptions, values);
        return choice;
    }

    private void nextOption() {
        // Wraps forward: with 3 options, index 2 becomes 0. The listener is then told the new
        // option's value.
        selectedIndex = (selectedIndex + 1) % options.length;
        if (menuListener != null) {
            menuListener.onItemCommand(optionValues[selectedIndex], this);
        }
    }

    private void previousOption() {
        // Wraps backward: with 3 options, index 0 becomes 2.
        selectedIndex--;
        if (selectedIndex < 0) {
            selectedIndex = options.length - 1;
        }
        if (menuListener != null) {
            menuListener.onItemCommand(optionValues[selectedIndex], this);
        }
    }

    public final int getSelectedValue() {
        return optionValues[selectedIndex];
    }

    private void drawInput(boolean focused, int x, int y, Graphics g) {
        host.paintInputField(focused, title, inputText, inputMode, masked, x, y, g);
    }

    /**
     * OK copies the typed text into the existing inputText buffer, keeping the same object that
     * other code may hold, while Cancel leaves it as it was. Both return the Display to the game
     * canvas.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == textBox) {
            if (command == okCommand) {
                inputText.setLength(0);
                inputText.append(new StringBuffer(textBox.getString()));
            }
            host.getDisplay().setCurrent(GameScreen.getInstance());
        }
        if (displayable == form) {
            // The primary command is a BACK: it makes the parent the current scene and shows the
            // canvas again.
            if (command == primaryCommand) {
                GameScreen.getInstance().setScene(parentMenu);
                host.getDisplay().setCurrent(GameScreen.getInstance());
            }
            if (command == secondaryCommand && secondaryTarget != -1 && menuListener != null) {
                menuListener.onItemCommand(secondaryTarget, this);
            }
        }
    }

    private void openTextBox(int key) {
        // -5 is the select key
        if (key == -5) {
            // The box is preloaded with the current text so editing continues from it.
            textBox.setString(inputText.toString());
            host.getDisplay().setCurrent(textBox);
        }
    }

    private void deleteLastChar() {
        // Does nothing on an empty text.
        if (inputText.length() > 0) {
            inputText.deleteCharAt(inputText.length() - 1);
        }
    }

    public final void clear() {
        // inputText exists only on input nodes, so clear is a no-op elsewhere.
        if (inputText != null) {
            inputText.setLength(0);
        }
    }

    /**
     * Needs an input node, whose inputText is created by readFrom.
     */
    public final void insertText(String text) {
        inputText.append(text);
    }

    private void showForm() {
        host.getDisplay().setCurrent(form);
    }

    public final void setContent(StringBuffer text) {
        content = text.toString();
        // Form.append(String) adds a StringItem, so the first item can be cast and updated in
        // place instead of adding a second one.
        if (form.size() > 0) {
            ((StringItem) form.get(0)).setText(content);
        } else {
            form.append(content);
        }
    }

    /**
     * Rebuilds the Form and attaches any content and commands the node already has.
     */
    public final void initForm(StringBuffer title) {
        formTitle = title;
        form = new Form(formTitle.toString());
        if (content != null) {
            form.append(content);
        }
        if (primaryCommand != null) {
            form.addCommand(primaryCommand);
        }
        form.setCommandListener(this);
        if (secondaryCommand != null) {
            form.addCommand(secondaryCommand);
        }
    }

    public final void setPrimaryLabel(StringBuffer label) {
        primaryLabel = label.toString();
        // The old command is removed first so the form does not end up with two back commands;
        // needs a form from initForm or readFrom.
        if (primaryCommand != null) form.removeCommand(primaryCommand);
        primaryCommand = new Command(primaryLabel, Command.BACK, 1);
        form.addCommand(primaryCommand);
    }

    /**
     * A null status makes drawList paint the host's item overlay in its place.
     */
    public final void initList(StringBuffer title, MenuScreen[] screens, StringBuffer status, StringBuffer subtitleText, StringBuffer hint, int target) {
        type = 4;
        name = title;
        children = screens;
        footer = status;
        focusIndex = 0;
        scrollOffset = 0;
        subtitle = subtitleText;
        footnote = hint;
        exitTarget = target;
    }

    private void drawList() {
        host.paintBackground(graphics);
        host.paintMessage(name, graphics);
        int x = host.getLeftMargin();
        int y = host.getTopMargin();
        // Draws at most one item span from scrollOffset: with 7 children, a span of 4 and offset
        // 2, children 2 to 5 are drawn.
        int end = Math.min(children.length, scrollOffset + host.getItemSpan(this));
        int spinnerX = 0;
        int spinnerY = 0;
        int focusType = -1;
        for (int i = scrollOffset; i < end; i++) {
            MenuScreen child = children[i];
            boolean selected = i == focusIndex;
            if (selected) {
                spinnerX = x;
                spinnerY = y;
                // Remembers where and what the focused row is so the spinner can be drawn after
                // all rows.
                focusType = child.type;
            }
            switch (child.type) {
                case 0:
                    host.paintTextBox(child.text, selected, x, y, graphics);
                    y += host.getRowHeight();
                    break;
                case 1:
                    host.paintLabeledField(child.label, child.options[child.selectedIndex], selected, x, y, graphics);
                    y += host.getRowHeight();
                    break;
                case 2:
                    child.drawInput(selected, x, y, graphics);
                    // Input rows can differ in height depending on masking, so y advances by the
                    // host's field height instead of the row height.
                    y += host.getFieldHeight(child.masked);
                    break;
                case 3:
                    host.paintTextBox(child.formTitle, selected, x, y, graphics);
                    y += host.getRowHeight();
                    break;
                case 4:
                    host.paintTextBox(child.name, selected, x, y, graphics);
                    y += host.getRowHeight();
                    break;
            }
            y += host.getSpacing();
        }
        if (scrollOffset > 0) {
            host.paintMoreAbove(graphics);
        }
        // With 7 children, offset 2 and a span of 4, 5 children remain, so the more-below mark
        // shows.
        if (children.length - scrollOffset > host.getItemSpan(this)) {
            host.paintMoreBelow(graphics, this);
        }
        // The spinner is not drawn when the focused row is an input.
        if (focusType != 2) {
            host.paintSpinner(spinnerX, spinnerY, graphics);
        }
        if (footer != null) {
            host.paintCentered(footer, y, graphics);
        } else {
            host.paintItemOverlay(graphics, this);
        }
        host.paintTwoLabels(footnote, subtitle, graphics);
    }

    /**
     * Key codes follow the usual handset values the case labels name; select, left, right and
     * other keys act on the focused child.
     */
    private void handleCommand(int key) {
        switch (key) {
            case -7: // right soft key
                if (menuListener != null) {
                    // The listener hears that this screen is being left before the parent scene is
                    // shown.
                    menuListener.onScreenChanged(this);
                }
                if (parentMenu != null) {
                    GameScreen.getInstance().setScene(parentMenu);
                }
                break;
            case -6: // left soft key
                if (exitTarget != -1 && menuListener != null) {
                    menuListener.onItemCommand(exitTarget, this);
                }
                break;
            case -5: { // select
                MenuScreen item = children[focusIndex];
                // The item's own listener is used, which setCommandListener and readFrom give to
                // every child.
                TableScreen itemListener = item.menuListener;
                switch (item.type) {
                    case 0:
                        if (itemListener != null) {
                            itemListener.onItemCommand(item.value, item);
                        }
                        break;
                    case 1:
                        // Switches change only with left and right, so select does nothing.
                        break;
                    case 2:
                        item.openTextBox(key);
                        break;
                    case 3:
                    case 4:
                        // Forms and lists become the current scene; a form then shows itself on
                        // its next update.
                        GameScreen.getInstance().setScene(item);
                        break;
                }
                break;
            }
            case -4: { // right
                MenuScreen item = children[focusIndex];
                if (item.type == 1) {
                    item.nextOption();
                }
                break;
            }
            case -3: { // left
                MenuScreen item = children[focusIndex];
                if (item.type == 1) {
                    item.previousOption();
                } else {
                    if (item.type == 2) {
                        item.deleteLastChar();
                    }
                }
                break;
            }
            case -2: // down
                // From the last child, focus wraps to the first and the window goes back to the
                // top.
                if (focusIndex == children.length - 1) {
                    focusIndex = 0;
                    scrollOffset = 0;
                } else {
                    focusIndex++;
                    // With a span of 4 and offset 0, moving focus from 3 to 4 gives 4 - 0 >= 4, so
                    // the window scrolls by one.
                    if (focusIndex - scrollOffset >= host.getItemSpan(this)) {
                        scrollOffset++;
                    }
                }
                break;
            case -1: // up
                if (focusIndex == 0) {
                    focusIndex = children.length - 1;
                    // Wrapping to the last child puts it at the bottom of the window: 7 children
                    // and a span of 4 give offset 3, showing children 3 to 6.
                    scrollOffset = Math.max(0, children.length - host.getItemSpan(this));
                } else {
                    focusIndex--;
                    if (focusIndex - scrollOffset < 0) {
                        // Moving focus above the window scrolls it up by one.
                        scrollOffset--;
                    }
                }
                break;
            default: {
                MenuScreen item = children[focusIndex];
                if (item.type == 2) {
                    item.openTextBox(key);
                }
                break;
            }
        }
    }
}
