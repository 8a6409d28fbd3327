package pack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;

public class SMSMessenger extends MIDlet implements CommandListener, ItemCommandListener, Runnable
{
    
    /**
     * Display of this MIDlet; the screen changes in this class, from the UI thread and from worker
     * threads alike, go through it.
     */
    private Display display = null;
    /**
     * Row index last read from whichever List fired a command. It is used later to index
     * recordIds, to decide what Delete all removes, and to restore the highlighted row after
     * returning to a list.
     */
    private int selectedIndex;
    private static List mainMenu;
    private static List messagesList, viewList, galleryList, subGalleryList, contactsList, templatesList, helpList, settingsList;
    private static Timer scheduler;
    private static Form registerForm;
    /**
     * Set first thing in commandAction(Command, Displayable) and by a few helpers. run reads it to
     * choose the background job, so a worker thread must be started only after it holds the right
     * command.
     */
    private static Command lastCommand;
    private static TextField nameField;
    private static TextField phoneField;

    private static TextField passwordField;
    private static TextField confirmPasswordField;
    private static TextField emailField;
    private static TextField enterPasswordField;
    
    private static TextField smsServerField;
    private static TextField backupServerField;
    private static TextField checkIntervalField;
    private static ChoiceGroup targetDeviceChoice;
    private static ChoiceGroup ringToneChoice;
    private static ChoiceGroup deliveryReportsChoice;
    private static TextField thumbnailWidthField;
    private static ChoiceGroup ringLevelChoice;
    private static ChoiceGroup securityChoice;
    private static ChoiceGroup nightSmsChoice;
    private static ChoiceGroup profileChoice;
    private static ChoiceGroup contactsChoice;
    
    private static TextBox messageBox;
    private static Form recipientForm, registerStatusForm, messagesForm, fallbackForm, messageForm, flashForm, processingForm, sendStatusForm, settingsForm, detailsForm, groupForm
            , editPropertiesForm, commandsForm;
    private static ChoiceGroup basicCommandsChoice;
    private static ChoiceGroup newsChoice;
    private static Form resultForm, helpForm, openingForm;
    private static Gauge loadingGauge, processingGauge, openingGauge;
    private static Form passwordForm, licenseForm, invitationForm, findForm;
    private static TextField findField;
    private static Form subjectForm, businessCardForm;
    private List selectContactsList;
    private Form contactForm;
    private List contactsEditList;
    private static TextField contactNameField, contactPhoneField, contactEmailField;
    private static boolean isNewContact;
    private static int contactIndex;
    private static TextField toField, subjectField, fileNameField, galleryField, friendEmailField, friendNameField;

    /**
     * One manager per record store. startApp opens them under the names "usernfo", "messages",
     * "files", "templates" and "contacts", with settings opened first; pauseApp and destroyApp
     * close them. Callers set filterIndex, sortIndex and the prefix on a manager right before
     * enumerating, because a scan uses whatever was set last.
     */
    private static RecordStoreManager usersStore = new RecordStoreManager();
    private static RecordStoreManager messagesStore = new RecordStoreManager();
    private static RecordStoreManager filesStore = new RecordStoreManager();
    private static RecordStoreManager settingsStore = new RecordStoreManager();
    private static RecordStoreManager templatesStore = new RecordStoreManager();
    private static RecordStoreManager contactsStore = new RecordStoreManager();
    
    /**
     * Player for the wav ring tone; playTone closes the previous player before it creates a new
     * one.
     */
    private static Player player;
    /**
     * With the four fields below, holds the fields of the last record read by loadContactRecords.
     * After a scan they describe the final matching contact, and the Save branch of run passes
     * contactGroup and contactId to syncContact.
     */
    private static String contactId;
    private static String contactName;
    private static String contactPhone;
    private static String contactEmail;
    private static String contactGroup;
    /**
     * Server id of the contact chosen for deletion. It is read with loadContactRecords(18) before
     * the confirm screen appears and is sent by deleteContactRemote once Yes is chosen.
     */
    private static String contactToDelete;
    /**
     * Rest of the input after the last field taken by extractField, starting at the right
     * delimiter that closed that field, or "" when nothing was found. parseResponse chains calls
     * on it, and the polling loops feed it back in to parse the next record of the same reply.
     */
    private static String remainder;
    /**
     * Stored ids that run parallel to the rows of the list built last: message ids from
     * loadMessageList, file ids from loadGallery. recordIds[i] is the key of row i, so it matches
     * only the list that was built most recently.
     */
    private static String[] recordIds;
    /**
     * Addresses resolved from the chosen contact names, phone numbers or emails depending on
     * allContacts. sendMessage sends to the first one and joins the rest with "$".
     */
    private static String[] recipients;
    /**
     * Fields of a received business card in the order parseResponse type 9 builds them: [1] name,
     * [2] number, [3] email, [0] the field after the email and [4] the trailing flag text.
     * storeContact writes the same array as an id, name, phone, email and group record.
     */
    private static String[] businessCardData;
    /**
     * Text result of the last server call, shown to the user after sending, registering or
     * updating data.
     */
    private static String lastResult;
    /**
     * userId, userPassword and userPhone are read from the user record by loadRegistration.
     * userPhone and userPassword begin nearly every request sent to the server.
     */
    private static String userId;
    private static String userPassword;
    private static String userPhone;
    /**
     * Id that the server returned for the last sent message; sendMessage stores it in the local
     * copy.
     */
    private static String sentMessageId;
    /**
     * Last reply to a new-message poll. saveLastMessage parses it again, and checkNewMessages
     * compares it with "ERROR" to report a download error.
     */
    private static String serverResponse;
    private static String galleryName;
    /**
     * Sender names gathered while parsing a poll, each followed by a comma, shown on the
     * new-message summary. It is reset to "" when a poll starts while inInbox is false.
     */
    private static String senders;
    /**
     * The image chosen for sending or editing, with its name and size as text, set by loadGallery.
     * sendMessage encodes these bytes when previewAdded is true, and a successful send clears all
     * three.
     */
    private static byte[] attachmentBytes;
    private static String attachmentName;
    private static String attachmentLength;
    /**
     * editFileId and editGalleryId hold the file id and message id of the file open in the edit
     * form, set by loadGallery(12). The Save branch uses them to rebuild the record header.
     */
    private static String editFileId;
    private static String editGalleryId;
    /**
     * Request body for sendEmailCopy. checkNewMessages starts it as SendEmail plus credentials,
     * and storeImage appends "|" and a message id for each image it could not store.
     */
    private static String pendingRequest;
    private static String selectedRecordId;
    /**
     * Count of messages stored by polls since inInbox was last false, shown as "N New
     * message(s)!".
     */
    private static int unreadCount;
    private static Font countFont;
    private static Font boldFont;
    /**
     * primaryServer, backupServer and checkInterval are loaded by loadSettings and written by
     * saveSettings. Requests go to primaryServer first and to backupServer when connected is still
     * false afterwards.
     */
    private static String primaryServer;
    private static String backupServer;
    private static String checkInterval;
    /**
     * Index of the selected entry in nightSmsChoice. With the other index fields below, it is
     * copied in by saveSettingsField and copied back out by showSettingsPage.
     */
    private static int nightSmsIndex;
    private static int profileIndex;
    /**
     * 0 asks the server to deliver to the phone, any other value to email (see
     * sendFeedbackSettings).
     */
    private static int feedbackMode;
    /**
     * Index into ringToneChoice for playTone: 0 a single tone, 1 and 2 built-in sequences, 3 a wav
     * resource.
     */
    private static int ringTone;
    /**
     * Index into ringLevelChoice; playTone turns it into a volume of (5 - index) * 25.
     */
    private static int volumeLevel;
    /**
     * 0 sends "Notif" with each message; any other value sends "NoNotif".
     */
    private static int deliveryReports;
    /**
     * Text of the thumbnail width as typed on settings page 5; Apply settings parses it into
     * thumbnailWidth.
     */
    private static String thumbnailWidthText;
    /**
     * 0 opens the message views directly; any other value asks for the password first.
     */
    private static int securityIndex;
    /**
     * 0 opens the full editable contact list; any other value opens the letter list or the find
     * dialog.
     */
    private static int contactsView;
    /**
     * Id of the message shown in single view. Forward, reply and delete use it when actionFlag is
     * 0 or 5.
     */
    private static String selectedMessageId;
    /**
     * Becomes true once loadRegistration reads a user record; while false, startApp shows the
     * new-user menu and schedules no timer.
     */
    private static boolean isRegistered;
    /**
     * Set by parseResponse types 3 and 4 to report whether the parsed chunk held a message.
     */
    private static boolean hasNewMessage;
    /**
     * Set by parseResponse type 8 to report whether the parsed chunk held a contact.
     */
    private static boolean hasNewContact;
    /**
     * True when the saved next-alarm time lies within 20 seconds of the current time, which the
     * code treats as a launch by the push alarm. Then a poll runs without the menu flow, and the
     * app exits if nothing new arrives.
     */
    private static boolean alarmDue;
    /**
     * Output flag of the load methods: whether the last enumeration produced rows. Callers test it
     * right after loading to choose between a list and a "No ..." alert.
     */
    private static boolean hasRecords;
    /**
     * True while the last item of recipientForm is an image preview. Code that adds a preview
     * deletes that item first, so at most one preview is shown.
     */
    private static boolean previewAdded;
    /**
     * Cleared at the start of sendPost and sendPostChecked and set after the whole reply has been
     * read; callers use it to decide whether to retry on the backup server.
     */
    private static boolean connected;
    /**
     * True when a parsed message had a subject starting with "@"; the flash form is then shown
     * instead of the summary.
     */
    private static boolean hasFlash;
    /**
     * Makes run play the ring tone whatever lastCommand holds. It is set before starting a thread
     * after new messages arrive and when a tone is previewed.
     */
    private static boolean runPending;
    /**
     * Set when an attachment cannot be stored; checkNewMessages then shows resultForm with its
     * warning, and sendEmailCopy clears it.
     */
    private static boolean saveFailed;
    /**
     * Flips after each stored message so successive messages in resultForm and flashForm get icons
     * 13 and 14 alternately.
     */
    private static boolean toggleIcon;
    /**
     * True after a poll stored messages. While true, later polls keep the counters and sender list
     * and add to them; Back resets it.
     */
    private static boolean inInbox;
    /**
     * True when forward, reply and delete were added to messageForm, so leaving a message list can
     * remove them again.
     */
    private static boolean commandsAdded;
    /**
     * True for polls with nobody waiting on the result; an empty poll then does not switch to the
     * main menu.
     */
    private static boolean idleMode;
    /**
     * True when contactsList holds all contacts (option 1), false when it holds only contacts with
     * an email (option 13). It decides whether the chosen names resolve to phone numbers or
     * emails.
     */
    private static boolean allContacts;
    /**
     * Routes the next send to sendBusinessCard instead of sendMessage; cleared after that send.
     */
    private static boolean sendingBusinessCard;
    /**
     * Set by reply after it fills the recipient, so the next Next on the message box goes straight
     * to recipientForm.
     */
    private static boolean recipientPending;
    /**
     * True while findForm filters the editable contact list rather than the recipient list.
     */
    private static boolean contactFindMode;

    /**
     * Job code for run when no command-specific branch applies: 1 open the selected message, 2
     * inbox, 3 sent, 4 group by sender, 5 group by subject, 9 show the license. run resets it to 0
     * afterwards.
     */
    private static int pendingTask;
    /**
     * Flag last passed to handleListAction and reused by loadMessageList: 0 open, 2 forward, 3
     * reply, 5 details; openInbox and openSent set it to 1. Forward, reply and delete read 0 or 5
     * as a single message being open.
     */
    private static int actionFlag;
    /**
     * Set by computeInterval when the selected profile rules out polling at the current hour or
     * altogether.
     */
    private static boolean sendingPaused;
    /**
     * True while settingsForm carries viewDetailsCommand, which settings page 1 adds; leaving
     * settings removes it.
     */
    private static boolean detailsCommandAdded;
    /**
     * Tells run to preview the tone selected in ringToneChoice rather than the saved ringTone.
     */
    private static boolean toneFromItem;
    /**
     * Set when a request or a stored message fails during a poll; checkNewMessages then shows a
     * download error.
     */
    private static boolean networkError;

    //constants or commands
    private static final Command registerCommand = new Command("Register", Command.BACK, 1);
    /**
     * Commands are compared by object in commandAction and run. Several share a label such as
     * "Back" or "Open" and differ only as objects, so each needs its own instance for its branch
     * to be reached.
     */
    private static final Command sendRegisterCommand = new Command("SEND", Command.OK, 1);
    private static final Command sendMessageCommand = new Command("SEND", Command.BACK, 1);
    private static final Command getSmsCommand = new Command("Get SMS", Command.BACK, 1);
    private static final Command sendSettingsCommand = new Command("SEND Settings", Command.OK, 2);
    private static final Command sendToEmailCommand = new Command("Send to Email", Command.OK, 2);
    private static final Command sendInvitationCommand = new Command("Send", Command.BACK, 1);
    private static final Command applySettingsCommand = new Command("Apply Settings", Command.OK, 1);
    private static final Command settingsCommand = new Command("Settings", Command.BACK, 2);
    private static final Command executeCommand = new Command("Execute", Command.OK, 1);
    private static final Command commandsCommand = new Command("Commands", Command.BACK, 3);
    private static final Command helpCommand = new Command("Help", Command.BACK, 4);
    private static final Command nextCommand = new Command("Next", Command.BACK, 1);
    private static final Command nextToMessagesCommand = new Command("Next", Command.SCREEN, 1);
    private static final Command nextToFallbackCommand = new Command("Next", Command.SCREEN, 1);
    private static final Command openDetailsCommand = new Command("Open details", Command.OK, 2);
    private static final Command forwardCommand = new Command("Forward", Command.OK, 4);
    private static final Command replyCommand = new Command("Reply", Command.OK, 3);
    private static final Command deleteMessageCommand = new Command("Delete", Command.OK, 5);
    private static final Command openMessageCommand = new Command("Open", Command.OK, 1);
    private static final Command openCommand = new Command("Open", Command.OK, 1);
    private static final Command openGalleryCommand = new Command("Open", Command.OK, 1);
    private static final Command openImageCommand = new Command("Open image", Command.OK, 1);
    private static final Command nextPasswordCommand = new Command("Next", Command.OK, 1);
    private static final Command openSubCommand = new Command("Open", Command.SCREEN, 1);
    private static final Command sendImageCommand = new Command("SEND", Command.SCREEN, 1);
    private static final Command sendImageEmailCommand = new Command("Send to Email", Command.OK, 2);
    private static final Command addContactCommand = new Command("Add contact", Command.OK, 2);
    private static final Command insertCommand = new Command("Insert", Command.BACK, 1);
    private static final Command openGroupCommand = new Command("Open", Command.SCREEN, 2);
    private static final Command sendToRecipientsCommand = new Command("SEND", Command.BACK, 1);
    private static final Command addFromPhoneCommand = new Command("Add from tel", Command.OK, 4);
    private static final Command backToRecipientCommand = new Command("Back", Command.BACK, 1);
    private static final Command findCommand = new Command("Find", Command.OK, 2);
    private static final Command insertTemplateCommand = new Command("Insert", Command.BACK, 1);
    private static final Command sendEmailCommand = new Command("Send to Email", Command.OK, 1);
    private static final Command personalDataCommand = new Command("Personal Data", Command.BACK, 1);
    private static final Command playCommand = new Command("Play", Command.OK, 2);
    private static final Command exitCommand = new Command("Exit", Command.EXIT, 4);
    private static final Command backToCommandsCommand = new Command("Back", Command.OK, 1);
    private static final Command loadContactsCommand = new Command("Load contacts", Command.OK, 1);
    private static final Command loadContactsAltCommand = new Command("Load contacts", Command.OK, 2);
    private static final Command backToFlashCommand = new Command("Back", Command.BACK, 1);
    private static final Command backToLoginCommand = new Command("Back", Command.BACK, 1);
    private static final Command backCommand = new Command("Back", Command.BACK, 1);
    private static final Command backMenuCommand = new Command("Back", Command.OK, 7);
    private static final Command backToMenuCommand = new Command("Back", Command.BACK, 1);
    private static final Command backToContactsCommand = new Command("Back", Command.BACK, 1);
    private static final Command backFromSettingsCommand = new Command("Back", Command.BACK, 1);
    private static final Command backFromSettingsAltCommand = new Command("Back", Command.OK, 2);
    private static final Command deleteAllCommand = new Command("Delete all messages", Command.OK, 2);
    private static final Command openTemplatesCommand = new Command("Open Templates", Command.OK, 5);
    private static final Command saveTemplateCommand = new Command("Save as Temp.", Command.OK, 6);
    private static final Command addSubjectCommand = new Command("Add Subject", Command.OK, 3);
    private static final Command backToMessageCommand = new Command("Back", Command.OK, 1);
    private static final Command deleteTemplateCommand = new Command("Delete", Command.OK, 1);
    private static final Command viewDetailsCommand = new Command("View details", Command.OK, 1);
    private static final Command backToSettingsCommand = new Command("Back", Command.OK, 1);
    private static final Command deleteFileCommand = new Command("Delete File", Command.OK, 3);
    private static final Command editFileCommand = new Command("Edit", Command.OK, 2);
    private static final Command saveFileCommand = new Command("Save", Command.BACK, 1);
    private static final Command backToStatusCommand = new Command("Back", Command.OK, 5);
    private static final Command backToContactsSelectCommand = new Command("Back", Command.BACK, 1);
    private static final Command backToMessageViewCommand = new Command("Back", Command.BACK, 1);
    private static final Command readCommand = new Command("Read", Command.BACK, 1);
    private static final Command backFromGroupCommand = new Command("Back", Command.BACK, 1);
    private static final Command backToGroupCommand = new Command("Back", Command.BACK, 1);
    private static final Command backFromGalleryCommand = new Command("Back", Command.BACK, 1);
    private static final Command backFromPictureCommand = new Command("Back", Command.BACK, 1);
    private static final Command memoryCommand = new Command("Memory", Command.OK, 1);
    private static final Command findContactCommand = new Command("Find", Command.OK, 1);
    private static final Command addToContactsCommand = new Command("Add to contacts", Command.OK, 1);
    private static final Command sendBusinessCardCommand = new Command("Send my business card", Command.OK, 2);
    private static final Command insertPictureCommand = new Command("Insert Picture", Command.OK, 1);
    private static final Command noCommand = new Command("No", Command.BACK, 1);
    private static final Command yesCommand = new Command("Yes", Command.OK, 1);
    private static final Command backToSelectCommand = new Command("Back", Command.BACK, 1);
    private static final Command findDialogCommand = new Command("Find", Command.OK, 1);
    private static final Command addContactListCommand = new Command("Add contact", Command.OK, 2);
    private static final Command editContactCommand= new Command("Edit", Command.OK, 3);
    private static final Command deleteContactCommand= new Command("Delete contact", Command.OK, 4);
    private static final Command showAllCommand= new Command("Show All", Command.OK, 5);
    private static final Command saveContactCommand = new Command("Save", Command.OK, 1);
    private static final Command backFromFindCommand = new Command("Back", Command.BACK, 1);
    /**
     * Shared yes/no screen; pendingAction tells the Yes branch what to delete and the No branch
     * where to return.
     */
    private Form confirmForm;
        
    /**
     * Pixel width above which loadGallery scales previews down; loadSettings sets it to 40 before
     * reading the stored value.
     */
    private int thumbnailWidth;

    /**
     * What confirmForm refers to: 1 a message, 2 a template, 3 the messages of a view, 4 a file, 5
     * the user data, 6 a contact.
     */
    private static int pendingAction;
    
    public long minuteMillis = 60000L;   //minuta v ms
    
    public String className = getClass().getName();

    /**
     * Which screen the user is on; handleListAction switches on it. Values set here include 0
     * register form, 1 main menu, 2 view list, 3 inbox, 4 sent, 5 group by sender, 6 group by
     * subject, 9 gallery, 10 gallery contents, 13 templates, 16 help, 17 settings, 18 new-user
     * menu, 19 and 20 contact pickers, 21 contact editing.
     */
    private int screenState;
    /**
     * Canvas that shows one gallery image, rebuilt by loadGallery(10).
     */
    private PictureCanvas pictureCanvas;   
    /**
     * Icons loaded by position in startApp and referred to by position elsewhere, such as 13 and
     * 14 for alternating message markers and 16 onward for settings rows.
     */
    public static Image[]  icons = new Image[27];
    /**
     * Thumbnails parallel to recordIds, rebuilt by loadGallery; entries fall back to icons 8 or 11
     * when no image can be made.
     */
    public Image[] previewImages;
        
    /**
     * Memory figures in bytes: start is measured in the constructor, the others by showMemory.
     */
    public long startMemory, endMemory, usedMemory, totalMemory;

    public SMSMessenger() 
    {

        // A gc before measuring makes the free-memory baseline less dependent on garbage left from
        // loading; showMemory subtracts later readings from it.
        System.gc();
        startMemory= Runtime.getRuntime().freeMemory();
        System.out.println("starting memory "+startMemory);
        totalMemory= Runtime.getRuntime().totalMemory();
        System.out.println("Total memory "+totalMemory);
        SMSMessenger.boldFont= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        SMSMessenger.countFont= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        display = Display.getDisplay(this);
        // Starts with no attachment and no preview; sendMessage encodes attachmentBytes only while
        // previewAdded is set.
        runPending= false;
        previewAdded= false;
        saveFailed= false;
        recipientPending= false;
        contactFindMode= false;
        attachmentBytes= null;
        attachmentName="";
        attachmentLength="";
        
        System.out.println("Pred register form ");
        System.out.println("Midlet midletClassName "+className);
        
        
        //Form for registration of  a new user
        SMSMessenger.registerForm = new Form("Register :");
        nameField = new TextField("Enter your name", null, 40, TextField.ANY);
        registerForm.append(nameField);
        phoneField = new TextField("Phone number", null, 40, TextField.PHONENUMBER);
        registerForm.append(phoneField);
        emailField = new TextField("E-mail", null, 80, TextField.EMAILADDR);
        registerForm.append(emailField);
        passwordField = new TextField("Password",  null, 20, TextField.PASSWORD);
        registerForm.append(passwordField);
        confirmPasswordField = new TextField("Confirm Password", null, 20, TextField.PASSWORD);
        registerForm.append(confirmPasswordField);
        // New users see Register and Settings; once a user record exists, startApp replaces them
        // with SEND, which updates the data, and Back.
        registerForm.addCommand(registerCommand);
        registerForm.addCommand(settingsCommand);
        registerForm.setCommandListener(this);
        
        SMSMessenger.registerStatusForm = new Form("Register status:");
        // The backToCommands command leads back to registerForm; it is removed after a successful
        // new registration and after user data are deleted, leaving Exit so the user restarts.
        registerStatusForm.addCommand(exitCommand);
        registerStatusForm.addCommand(backToCommandsCommand);
        registerStatusForm.setCommandListener(this);
             
        System.out.println("Pred Server ");
                
        SMSMessenger.licenseForm= new Form(" License");
        licenseForm.addCommand(backToLoginCommand);
        licenseForm.setCommandListener(this); 
        
        // Shown before the message views when securityIndex is not 0; nextPasswordCommand compares
        // the entry with the stored password.
        SMSMessenger.passwordForm= new Form("Enter Password");
        enterPasswordField= new TextField("Password",  null, 20, TextField.PASSWORD);
        passwordForm.append(enterPasswordField);
        passwordForm.addCommand(backCommand);
        passwordForm.addCommand(nextPasswordCommand);
        passwordForm.setCommandListener(this);
                
        //Form for sending feedback setting.
        SMSMessenger.settingsForm = new Form("Settings:");
        smsServerField = new TextField("SMS Server",  null, 300, TextField.ANY);
        backupServerField = new TextField("Back Up server",  null, 300, TextField.ANY);
        // DECIMAL input: checkIntervalMillis parses it with Double.parseDouble, so fractions of a
        // minute are accepted.
        checkIntervalField = new TextField("Check for SMS every (min.)",  null, 40, TextField.DECIMAL);
        nightSmsChoice = new ChoiceGroup("Night SMS", Choice.EXCLUSIVE);
        nightSmsChoice.append("Yes", null);
        nightSmsChoice.append("No", null);
        // Entry order matches the cases of computeInterval: 0 normal, 1 to 3 working-hour windows,
        // 4 every three minutes, 5 the typed interval, 6 manual. startApp and destroyApp treat 6
        // as no alarm.
        profileChoice = new ChoiceGroup("Select profile:", Choice.EXCLUSIVE);
        profileChoice.append("Normal \u2013 every 5th minute from 7:30-00:30, then every hour", null);
        profileChoice.append("Work phone \u2013 every 3rd minute from 7:00-16:00, then manually", null);
        profileChoice.append("Work phone \u2013 every 3rd minute from 8:00-17:00 then manually", null);
        profileChoice.append("Work phone \u2013 every 3rd minute 9:00-18:00 then manually", null);
        profileChoice.append("Fanatic \u2013 every 3rd minute whole day", null);
        profileChoice.append("Custom settings", null);
        profileChoice.append("Manually - New SMS will not arrive until you use 'Get SMS' command that is available on main screen.", null);
        
        // Index saved as feedbackMode: 0 phone, 1 email.
        targetDeviceChoice = new ChoiceGroup("SMS target device", Choice.EXCLUSIVE);
        targetDeviceChoice.append("Phone", null);
        targetDeviceChoice.append("Email", null);
        // Entry order matches the cases of playTone, 0 to 3.
        ringToneChoice = new ChoiceGroup("Ring tone", Choice.EXCLUSIVE);
        ringToneChoice.append("Basic tone", null);
        ringToneChoice.append("Melody 1", null);
        ringToneChoice.append("Melody 2", null);
        ringToneChoice.append("001.wav", null);
        // Selecting a tone fires commandAction(Command, Item) with playCommand, which plays a
        // preview on a worker thread.
        ringToneChoice.setDefaultCommand(playCommand);
        ringToneChoice.setItemCommandListener(this);
        deliveryReportsChoice = new ChoiceGroup("Delivery reports", Choice.EXCLUSIVE);
        deliveryReportsChoice.append("Yes", null);
        deliveryReportsChoice.append("No", null);
        contactsChoice= new ChoiceGroup("Contacts", Choice.EXCLUSIVE);
        contactsChoice.append("Show all", null);
        contactsChoice.append("Find dialog", null);
        // thumbnailWidthText has not been loaded at this point, so the field starts empty;
        // showSettingsPage sets its text before showing page 5.
        thumbnailWidthField = new TextField("Image Thumbnail width", thumbnailWidthText, 4, TextField.DECIMAL);
        // Entry order gives the index that playTone turns into a volume, from 100 at index 1 down
        // to 25 at index 4.
        ringLevelChoice = new ChoiceGroup("Ring level", Choice.EXCLUSIVE);
        ringLevelChoice.append("Very high", null);
        ringLevelChoice.append("High", null);
        ringLevelChoice.append("Average", null);
        ringLevelChoice.append("Low", null);
        ringLevelChoice.append("Silent", null);
        securityChoice = new ChoiceGroup("Security", Choice.EXCLUSIVE);
        securityChoice.append("No Security", null);
        securityChoice.append("Password", null);
        // Items are swapped per page by showSettingsPage; Apply settings and Back are added in
        // startApp.
        settingsForm.setCommandListener(this);
        
        //form for Commands option
        SMSMessenger.commandsForm= new Form("Commands :");
        // Entry order matches the switch on the Execute command and run's check for index 1, which
        // loads contacts.
        basicCommandsChoice= new ChoiceGroup("Basic Commands", Choice.EXCLUSIVE);
        basicCommandsChoice.append("Delete user data", null);
        basicCommandsChoice.append("Load contacts", null);
        basicCommandsChoice.append("Save last message", null);
        basicCommandsChoice.append("Send my business card", null);
        newsChoice= new ChoiceGroup("Subscribe to news:", Choice.MULTIPLE);
        newsChoice.append("Example News", null);
        commandsForm.append(basicCommandsChoice);
        commandsForm.append(newsChoice);
        commandsForm.setCommandListener(this);
        
        //Message canvas
        SMSMessenger.messageBox = new TextBox("Write Message", null, 300, TextField.ANY);
        // parseResponse cuts incoming text to 300 characters, which fits this 300-character box
        // when forward copies a message in.
        messageBox.addCommand(nextCommand);
        messageBox.addCommand(backMenuCommand);
        messageBox.addCommand(openTemplatesCommand);
        messageBox.addCommand(addSubjectCommand);
        messageBox.addCommand(saveTemplateCommand);
        messageBox.addCommand(addFromPhoneCommand);
        messageBox.addCommand(sendToEmailCommand);
        messageBox.addCommand(insertPictureCommand);
        messageBox.setCommandListener(this);
        
        SMSMessenger.subjectForm= new Form("Subject");
        // A subject beginning with "@" is sent as typed but stored locally without the "@"; in
        // incoming replies such a subject marks a flash message.
        subjectField= new TextField("Subject:", null, 40, TextField.ANY);
        subjectForm.append(subjectField);
        subjectForm.addCommand(backToMessageCommand);
        subjectForm.addCommand(nextCommand);
        subjectForm.addCommand(sendToEmailCommand);
        subjectForm.setCommandListener(this);
        
        
        //Recipient form
        SMSMessenger.recipientForm = new Form("Recipient");
        // Recipient typed by hand or filled by reply and the contact pickers; validateRecipient
        // and sendMessage(true) read it.
        toField = new TextField("To:*", null, 40, TextField.PHONENUMBER);
        recipientForm.append(toField);
        recipientForm.addCommand(sendMessageCommand);
        recipientForm.addCommand(backToMessageCommand);
        recipientForm.addCommand(addContactCommand);
        recipientForm.setCommandListener(this); 
        
        // Shows the failure text passed to showSendStatus.
        SMSMessenger.sendStatusForm = new Form("Status");
        sendStatusForm.addCommand(exitCommand);
        sendStatusForm.addCommand(backToStatusCommand);
        sendStatusForm.setCommandListener(this);
        
        SMSMessenger.messagesForm = new Form("Messages");
        messagesForm.addCommand(backToMenuCommand);
        messagesForm.setCommandListener(this);
        
        SMSMessenger.helpForm= new Form("Help");
        helpForm.addCommand(backToMenuCommand);
        helpForm.setCommandListener(this);       
        
        SMSMessenger.invitationForm= new Form("Invitation");
        // Filled by the user before Send; sendInvitation reads both fields on the worker thread.
        friendEmailField = new TextField("Friend's Email", null, 80, TextField.EMAILADDR);
        friendNameField = new TextField("Name under your friend knows you",  null, 30, TextField.ANY);
        invitationForm.append(friendEmailField);
        invitationForm.append(friendNameField);
        invitationForm.addCommand(backToStatusCommand);
        invitationForm.addCommand(sendInvitationCommand);
        invitationForm.setCommandListener(this);       
        
        
        // Holds the description of the selected profile; rebuilt on each View details command.
        SMSMessenger.detailsForm= new Form("View details");
        detailsForm.addCommand(backToSettingsCommand);
        detailsForm.setCommandListener(this);

        // Wait screen shown while a worker thread performs a request; the indefinite gauge
        // animates on its own.
        SMSMessenger.processingForm = new Form("Processing:");
        processingForm.append(" \n");
        processingForm.append(" Please wait !");
        SMSMessenger.processingGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        processingForm.append(" \n");
        processingForm.append(processingGauge);
        
        // Wait screen shown while message lists or the license are loaded in the background.
        SMSMessenger.openingForm= new Form("Opening :");
        openingForm.append(" \n");
        openingForm.append(" Please wait !");
        
        SMSMessenger.openingGauge= new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        openingForm.append(openingGauge);

        
        //Message View form      
        SMSMessenger.messageForm = new Form("Message");
        // Shows one message, a conversation, or the new-message summary; forward, reply, delete
        // and read are added and removed as the view changes.
        messageForm.addCommand(backToMessageViewCommand);
        messageForm.setCommandListener(this);
        
        SMSMessenger.flashForm = new Form("Flash message");
        // parseResponse appends flash messages to this form during a poll, and checkNewMessages
        // clears it when a poll starts outside the inbox.
        flashForm.addCommand(backToFlashCommand);
        flashForm.setCommandListener(this);
        
       //group view form 
        SMSMessenger.groupForm = new Form("Group");
        // Shows the name and members text of a contact row chosen in handleListAction or
        // showGroupContact.
        groupForm.addCommand(backToGroupCommand);
        groupForm.setCommandListener(this);
        
        //contact find form
        SMSMessenger.findForm = new Form("Find");
        // The commands on this form are swapped by findDialogCommand and findContactCommand, so
        // the same field serves the recipient search and the contact-edit search.
        findForm.addCommand(backToContactsCommand);
        findForm.addCommand(findContactCommand);
        findForm.addCommand(addFromPhoneCommand);
        findField= new TextField(null, null, 40, TextField.ANY);
        findForm.append(findField);
        findForm.setCommandListener(this);
        
        // Lists are created empty here; startApp fills them and checks size() so a repeated start
        // does not add rows twice.
        SMSMessenger.mainMenu = null;
        SMSMessenger.mainMenu = new List("SMS Messenger", Choice.IMPLICIT);
        
        mainMenu.addCommand(exitCommand);
    
        SMSMessenger.viewList = null;
        SMSMessenger.viewList = new List("Select view", Choice.IMPLICIT);
        // Rows added in startApp map to pendingTask 2 to 5 in handleListAction.
        viewList.addCommand(backCommand);
            
        SMSMessenger.messagesList= null;
        SMSMessenger.messagesList= new List("Messages", Choice.IMPLICIT);
        // Commands on this list change with the view: loadMessageList adds them and
        // updateListCommands removes them.
        messagesList.setCommandListener(this);
        
        SMSMessenger.helpList = null;
        SMSMessenger.helpList = new List("Help Topics", Choice.IMPLICIT);
        helpList.addCommand(backCommand);
        helpList.addCommand(openCommand);
        helpList.setCommandListener(this);
        
        SMSMessenger.settingsList = null;
        SMSMessenger.settingsList = new List("Settings", Choice.IMPLICIT);
        settingsList.addCommand(openCommand);
        settingsList.setCommandListener(this);

        SMSMessenger.galleryList= null;
        SMSMessenger.galleryList= new List("Gallery", Choice.IMPLICIT);
        
        SMSMessenger.subGalleryList= null;
        SMSMessenger.subGalleryList= new List("Sub Gallery", Choice.IMPLICIT);
        
        SMSMessenger.contactsList= null;
        // MULTIPLE choice lets several recipients be checked; getSelectedContacts reads the
        // checked rows.
        SMSMessenger.contactsList= new List("Contacts", Choice.MULTIPLE);
        contactsList.addCommand(sendToRecipientsCommand);
        contactsList.addCommand(backToMessageCommand);
        contactsList.addCommand(findCommand);
        contactsList.addCommand(addFromPhoneCommand);
        contactsList.setCommandListener(this);
        
        SMSMessenger.templatesList= null;
        SMSMessenger.templatesList= new List("Templates", Choice.IMPLICIT);
        // Rows hold template texts; Insert copies the selected text into the message box.
        templatesList.addCommand(insertTemplateCommand);
        templatesList.addCommand(backToMessageCommand);
        templatesList.addCommand(deleteTemplateCommand);
        templatesList.setCommandListener(this);
        
        SMSMessenger.editPropertiesForm= new Form("Edit Properies:");
        // Filled by loadGallery(12); Save writes the edited name and gallery back to the same
        // record.
        fileNameField= new TextField("File name", null, 40, TextField.ANY);
        editPropertiesForm.append(fileNameField);
        galleryField= new TextField("Gallery", null, 40, TextField.ANY);
        editPropertiesForm.append(galleryField);
        editPropertiesForm.addCommand(backFromPictureCommand);
        editPropertiesForm.addCommand(saveFileCommand);
        editPropertiesForm.setCommandListener(this);
        
        SMSMessenger.businessCardForm= new Form("Business Card");
        // Shown by showBusinessCard for messages whose subject is "$COMMAND$".
        businessCardForm.addCommand(addToContactsCommand);
        businessCardForm.addCommand(sendBusinessCardCommand);
        businessCardForm.addCommand(backToMessageViewCommand);
        businessCardForm.setCommandListener(this);
        
        this.confirmForm= new Form("Note:");
        confirmForm.append("This operation cannot be undone. Continue anyway?");
        confirmForm.addCommand(noCommand);
        confirmForm.addCommand(yesCommand);
        confirmForm.setCommandListener(this);
        
        this.selectContactsList= null;
        // Letter rows are added in startApp; choosing one filters contacts by that first letter.
        this.selectContactsList= new List("Select Contacts", Choice.IMPLICIT);
        selectContactsList.addCommand(addContactListCommand);
        selectContactsList.addCommand(findDialogCommand);
        selectContactsList.addCommand(backToContactsSelectCommand);
        selectContactsList.setCommandListener(this);
        
        this.contactsEditList= null;
        // Filled by loadContactRecords(16); its commands add, edit, delete and search contacts.
        this.contactsEditList= new List("Contacts", Choice.IMPLICIT);
        contactsEditList.addCommand(addContactListCommand);
        contactsEditList.addCommand(editContactCommand);
        contactsEditList.addCommand(deleteContactCommand);
        contactsEditList.addCommand(findDialogCommand);
        contactsEditList.addCommand(showAllCommand);
        contactsEditList.addCommand(backToContactsSelectCommand);
        contactsEditList.setCommandListener(this);
      
        // Serves both adding and editing; isNewContact decides whether Save adds a record or
        // updates one.
        this.contactForm= new Form("Contact");
        contactNameField = new TextField("Enter your name", null, 40, TextField.ANY);
        contactForm.append(contactNameField);
        contactPhoneField = new TextField("Phone number", null, 40, TextField.PHONENUMBER);
        contactForm.append(contactPhoneField);
        contactEmailField = new TextField("E-mail", null, 80, TextField.EMAILADDR);
        contactForm.append(contactEmailField);
        contactForm.addCommand(saveContactCommand);
        contactForm.addCommand(backFromFindCommand);
        contactForm.setCommandListener(this);
    }

    /**
     * Runs at launch and again on resume after pauseApp, so it reopens the stores and adds list
     * rows only when a list is still empty. The gauge goes from 1 to 8 as the loading steps
     * finish.
     */
    public final void startApp() throws MIDletStateChangeException 
    {    
        
        resultForm= new Form("");
        loadingGauge= new Gauge("Loading...", false, 8, 0);
        resultForm.append(loadingGauge);
        
        // The settings store is opened before anything else; loadSettings below reads it.
        settingsStore.openStore("settings");
        SMSMessenger.messagesList.setFitPolicy(Choice.TEXT_WRAP_ON);
        SMSMessenger.mainMenu.setFitPolicy(Choice.TEXT_WRAP_ON);
        SMSMessenger.viewList.setFitPolicy(Choice.TEXT_WRAP_ON);
        SMSMessenger.galleryList.setFitPolicy(Choice.TEXT_WRAP_ON);
        SMSMessenger.subGalleryList.setFitPolicy(Choice.TEXT_WRAP_ON);
        SMSMessenger.templatesList.setFitPolicy(Choice.TEXT_WRAP_ON);
        SMSMessenger.helpList.setFitPolicy(Choice.TEXT_WRAP_ON);
        SMSMessenger.settingsList.setFitPolicy(Choice.TEXT_WRAP_ON);
        SMSMessenger.profileChoice.setFitPolicy(Choice.TEXT_WRAP_ON);
        
        try {
            // Positions matter: rows, forms and message markers refer to these indexes. If a load
            // throws, the rest of the array stays null.
            icons[0] = Image.createImage("/obalka_otv.png");
            icons[1] = Image.createImage("/panak.png");
            icons[2] = Image.createImage("/obalka_zat.png");
            icons[3] = Image.createImage("/write.png");
            icons[4] = Image.createImage("/read.png"); 
            icons[5] = Image.createImage("/inbox.png");
            icons[6] = Image.createImage("/sent.png");
            icons[7] = Image.createImage("/foldr.png");  
            icons[8] = Image.createImage("/pict.png");
            icons[9] = Image.createImage("/grup.png");
            icons[10] = Image.createImage("/templ.png");  
            icons[11]= Image.createImage("/obalka_zat_atch.png");
            icons[12]= Image.createImage("/obalka_otv_atch.png");   
            icons[13]= Image.createImage("/oddR.png");
            icons[14]= Image.createImage("/oddB.png");
            icons[15]= Image.createImage("/HelpIcon.png");
            icons[16]= Image.createImage("/addr.PNG");
            icons[17]= Image.createImage("/shed.PNG");       
            icons[18]= Image.createImage("/dev.PNG");
            icons[19]= Image.createImage("/SecuritySettings.png");
            icons[20]= Image.createImage("/deliv.PNG");
            icons[21]= Image.createImage("/imgthum.PNG");
            icons[22]= Image.createImage("/ring.PNG"); 
            icons[23]= Image.createImage("/volume.png"); 
            icons[24]= Image.createImage("/dispcont.png");
            icons[25]= Image.createImage("/InviteFriend.png");
            icons[26]= Image.createImage("/grpsubj.png");
        } catch (Exception e) {e.printStackTrace();} 
        display.setCurrent(resultForm);
        loadingGauge.setValue(1);
        
        if(SMSMessenger.viewList.size() ==0) //vkladanie zobrazenych poloziek iba raz
        {
            SMSMessenger.viewList.setCommandListener(this);
            // Row order 0 Inbox, 1 Sent, 2 group by sender, 3 group by subject is what
            // handleListAction case 2 and Delete all expect.
            SMSMessenger.viewList.append(" Inbox", icons[5]);
            SMSMessenger.viewList.append(" Sent", icons[6]);
            loadingGauge.setValue(2);
            SMSMessenger.viewList.append(" group by\n sender", icons[7]);
            SMSMessenger.viewList.append(" group by\n subject",icons[26]);
            SMSMessenger.viewList.addCommand(openCommand);
            SMSMessenger.viewList.addCommand(deleteAllCommand);
        }
        
        loadingGauge.setValue(3);
        // Row i opens UiStrings.helpTexts[i] in handleListAction case 16, so the two arrays have
        // to line up.
        if(helpList.size() == 0) for (int i = 0; i <= UiStrings.helpTopics.length - 1; i++)
        {
            helpList.append(UiStrings.helpTopics[i],icons[15]);
            System.out.println("Pridany help "+i);
        }
        
        if(settingsList.size() == 0) for (int i = 0; i <= UiStrings.settingLabels.length - 1; i++)
        {
            // Row i takes icon 16 + i, so with 27 icons at most 11 setting labels have an icon:
            // label 10 uses icon 26.
            settingsList.append(UiStrings.settingLabels[i], icons[16+i]);
        }
        
        // These names are also the ones deleted by the delete-user-data branch.
        usersStore.openStore("usernfo");
        messagesStore.openStore("messages");
        loadingGauge.setValue(4);
        filesStore.openStore("files");
        templatesStore.openStore("templates");
        contactsStore.openStore("contacts");
        loadingGauge.setValue(5);
        
        // Must run before the isRegistered test below; initTemplates adds default templates when
        // the store is empty.
        loadRegistration();
        loadingGauge.setValue(6);
        initTemplates();
        
        //alphabet add into group contacts
        if(selectContactsList.size() == 0) for (int i = 65; i < 91; i++)
        {
            selectContactsList.append(new Character((char)i).toString(), icons[9]);
        }
        loadingGauge.setValue(7);
        // Sets alarmDue and the profile used below to decide between a normal start and an
        // unattended poll.
        loadSettings();
        loadingGauge.setValue(8);
        // These commands are added on each start; adding a command already present on a screen has
        // no effect.
        settingsList.addCommand(sendSettingsCommand);
        settingsForm.addCommand(applySettingsCommand);
        settingsForm.addCommand(backFromSettingsCommand);
        commandsForm.addCommand(executeCommand);
        commandsForm.addCommand(backCommand);

        resultForm.addCommand(backCommand);
        resultForm.addCommand(sendEmailCommand);
        resultForm.setCommandListener(this);
        
        // No user record: show only New user and License, with screenState 18 so handleListAction
        // reads the rows that way; no timer is scheduled.
        if (isRegistered == false) //Nemam Uzivatela
        {
            screenState= 18;
            SMSMessenger.mainMenu.setCommandListener(this);
            if(SMSMessenger.mainMenu.size() == 0)
            {
                SMSMessenger.mainMenu.append(" New user ", null);
                SMSMessenger.mainMenu.append(" License", null);
            }
            display.setCurrent(mainMenu);
            settingsList.addCommand(backToCommandsCommand);
            System.out.println("nema ID ");
            return;
        } 
        
        // Row order matches handleListAction case 1: 0 write, 1 read, 2 invite, 3 gallery, 4
        // contacts.
        if(SMSMessenger.mainMenu.size() == 0) //naplnat iba ak je menu prazdne
        {
            SMSMessenger.mainMenu.setCommandListener(this);
            SMSMessenger.mainMenu.append(" Write\n   message", icons[3]);
            SMSMessenger.mainMenu.append(" Read \n   message", icons[4]);
            SMSMessenger.mainMenu.append(" Invite \n   friend", icons[25]);
            SMSMessenger.mainMenu.append(" Gallery\n   (Images)", icons[8]);
            SMSMessenger.mainMenu.append(" Contact\n   list", icons[24]);
            SMSMessenger.mainMenu.addCommand(openCommand);
            SMSMessenger.mainMenu.addCommand(settingsCommand);
            SMSMessenger.mainMenu.addCommand(getSmsCommand);
            SMSMessenger.mainMenu.addCommand(commandsCommand);
            SMSMessenger.mainMenu.addCommand(helpCommand);
            SMSMessenger.mainMenu.addCommand(personalDataCommand);
        }
        // periodic check for new messages
        scheduler = new Timer();
        SMSMessengerClosure remindMe = new SMSMessengerClosure(this);
        scheduler.schedule(remindMe, this.computeInterval());
                
        System.out.println("Ma ID ");
        System.out.println("pustil ho alarm ? ");
                
        // A registered user edits existing data: SEND replaces Register, so run calls
        // sendRegistration(false).
        SMSMessenger.registerForm.removeCommand(registerCommand);
        SMSMessenger.registerForm.removeCommand(settingsCommand);
        SMSMessenger.registerForm.addCommand(sendRegisterCommand);
        SMSMessenger.registerForm.addCommand(backCommand);
        settingsList.addCommand(backCommand);
        // Started by the user: warn about unread messages, found by hasUnreadInbox with prefix
        // "iz", before showing the main menu.
        if(alarmDue== false)
        {
            if(hasUnreadInbox())
            {
                showAlertThen("","Note: Unreaded messages in Inbox.", 3000, 1, mainMenu);
                return;
            }
            display.setCurrent(mainMenu);
            screenState= 1;
            return;
        }
        // Started by the alarm: computeInterval refreshes sendingPaused for the current hour. At
        // such a launch no command has been given, so lastCommand is null and the new thread
        // reaches the idle poll at the end of run.
        computeInterval();
        if(profileIndex!=6 && !sendingPaused)
        {
            display.setCurrent(mainMenu);
            Thread t = new Thread(this);
            t.start();              
        }
        else
        {
            System.out.println("Ide sa vypnut ");
            // Exiting through destroyApp still registers the next alarm unless the profile is
            // manual.
            this.destroyApp(true);
            notifyDestroyed();
        }
        System.out.println("Pustil ho alarm ");
    }

    public final void pauseApp() 
    {
        // Stores are closed while paused; startApp opens them again on resume.
        closeStores();
        settingsStore.closeStore();
    }
    
    /**
     * Registers the next push alarm and closes the stores. With checkInterval "5",
     * checkIntervalMillis gives 300000, the settings are saved with the time now plus 300000 ms,
     * and the alarm is set for the same moment.
     */
    public final void destroyApp(boolean unconditional)  throws MIDletStateChangeException   
    {
        try 
        {            
            //Schedule nasledovny alarm
            if(profileIndex!=6)
            {
                // The typed interval wins here; computeInterval is used only when the typed value
                // is not a number or gives less than 1 ms.
                long interval= checkIntervalMillis();
                if(interval <1)
                {
                    interval= this.computeInterval();
                    System.out.println("interval <1 "+interval);
                }
                System.out.println("shedule interval "+interval);
                // The saved time lets loadSettings recognise the launch the alarm causes: it sets
                // alarmDue when the current time is within 20 seconds of it.
                saveSettings(new Date().getTime() + interval);
                scheduleAlarm(interval);
            }
        } 
        catch (ClassNotFoundException e) {
            System.out.println("Exception during destroyApp()");
            e.printStackTrace();
        }
        catch (ConnectionNotFoundException e) {
            System.out.println("Exception during destroyApp()");
            e.printStackTrace();
        }

        settingsStore.closeStore();
        closeStores();
    }
    
    
    
    /**
     * registerAlarm takes an absolute time in milliseconds and replaces any earlier alarm for this
     * MIDlet class.
     */
    private void scheduleAlarm(long timeFromNow) throws ClassNotFoundException, ConnectionNotFoundException, SecurityException
    {
        Date timeOfAlarm = new Date();
        String midletName = getClass().getName();
        PushRegistry.registerAlarm(midletName,timeOfAlarm.getTime() + timeFromNow);
    }
    //navigacny blok po vrateni z formu
    private void reopenMessages()
    {
        // Returns after a message delete or decline to the inbox when screenState is 3, otherwise
        // to the sent list.
        if(screenState== 3) openInbox();
        else openSent();
    }
    
    private void reopenTemplates()
    {
        System.out.println("setcolumn 0");
        // Column 0, sort 0 and an empty prefix select all templates.
        templatesStore.filterIndex= 0;
        templatesStore.sortIndex= 0;
        System.out.println("setprefix ");
        templatesStore.setFilterPrefix("");
        screenState= 13;
        loadTemplates(1);
        // With no template, screenState 14 is set and the alert returns to the message box.
        if(hasRecords)  this.display.setCurrent(templatesList);
        else
        {
            Alert noRecords= new Alert("","No Template",null,AlertType.INFO);
            noRecords.setTimeout(3000);
            screenState= 14;
            this.display.setCurrent(noRecords, messageBox);
        }  
    }
    
    private void showSelectView()
    {
        display.setCurrent(viewList);
    }
    
    private void reopenGallery()
    {
        // Reloads the images of galleryName, matched on column 2; when none remain the gallery
        // overview is shown instead.
        filesStore.filterIndex= 2;
        filesStore.sortIndex= 0;
        filesStore.setFilterPrefix(galleryName);
        loadGallery(9);
        if (hasRecords) display.setCurrent(subGalleryList);
        else openGalleryList(2);
    }
    
    private void showCommands()
    {
        this.display.setCurrent(commandsForm);
    }
    
    private void reopenContactList()
    {
        openContactList();
    }
    


    /**
     * Receives screen commands on the UI thread. Quick actions switch screens here; requests that
     * need the network or long store work show a wait form and start a thread on this, and run
     * chooses the job from lastCommand. Branches are matched by command object, not by label.
     */
    public final void commandAction(Command c, Displayable s) 
    {
        // Stored before dispatch so a thread started by a branch below knows which job to perform.
        lastCommand= c;
        String label = c.getLabel();
        System.out.println("com "+label);
        
        // Exit goes through destroyApp so the next alarm is registered; any exception is ignored
        // and the MIDlet may stay alive.
        if (c.equals(SMSMessenger.exitCommand)) 
        {
            try 
            {
                System.out.println("pred destroj app");
                destroyApp(true);
                notifyDestroyed();
            } 
            catch (Exception e) {}
        }
        else if(c.equals(SMSMessenger.executeCommand))
        {
            // Index of the Basic Commands choice: 0 confirm then delete user data, 1 download
            // contacts in run, 2 store the last poll reply again, 3 pick contacts to send the own
            // business card to.
            switch(basicCommandsChoice.getSelectedIndex())
            {
                case 0: pendingAction= 5;
                    display.setCurrent(confirmForm);
                    break;
                case 1: this.display.setCurrent(processingForm);
                    Thread t1 = new Thread(this); 
                    t1.start();
                    break;
                case 2: saveLastMessage();
                    break;
                case 3: sendingBusinessCard= true;
                    openContactsFromMessage(true);
                    break;
            }
        }
        else if(c.equals(nextPasswordCommand))
        {
            // Compared with the password read from the user record; a match opens the view list.
            if(enterPasswordField.getString().equals(userPassword))
            {
                this.display.setCurrent(viewList);
            }
            else
            {
               showAlert("","Wrong Password",2000);
            }
        }
        else if (c.equals(memoryCommand)) 
        {
            showMemory();  
        }
        else if (c.equals(sendBusinessCardCommand)) 
        {
            // Sends the own card back to the card's sender: toField gets the card number, the
            // recipient form is shown, and SEND then routes to sendBusinessCard because the flag
            // is set.
            sendingBusinessCard= true;
            toField.setString(businessCardData[2]);
            openContactsFromMessage(false);
        }
        else if (c.equals(addContactListCommand)) 
        {
            // Clears the contact fields for a new entry; Save then asks syncContact to add rather
            // than update.
            isNewContact= true;
            SMSMessenger.contactNameField.setString("");
            SMSMessenger.contactPhoneField.setString("");
            SMSMessenger.contactEmailField.setString("");
            this.display.setCurrent(contactForm);
        }
        else if (c.equals(editContactCommand)) 
        {
            editContact(s);
        }
        else if (c.equals(backToRecipientCommand)) 
        {
            this.display.setCurrent(recipientForm);
        }
        else if (c.equals(findCommand)) 
        {
            this.display.setCurrent(findForm);
        }
        else if (c.equals(findDialogCommand)) 
        {
            // Switches findForm to the contact-edit search by swapping its commands;
            // findContactCommand swaps them back after searching.
            contactFindMode= true;
            findForm.removeCommand(backToContactsCommand);
            findForm.removeCommand(addFromPhoneCommand);
            findForm.addCommand(backFromFindCommand);
            this.display.setCurrent(findForm);
        }
        else if (c.equals(addToContactsCommand)) 
        {
            // Stores the card fields as a contact record: id, name, phone, email and the trailing
            // flag text as group.
            if(storeContact(businessCardData))
            {
                showAlert("","New contact added.",3000);
            }
            else
            {
                showAlert("","Can't add contact.",3000);
            }
        }
        else if (c.equals(SMSMessenger.commandsCommand)) 
        {
            this.display.setCurrent(SMSMessenger.commandsForm);
        }
        else if (c.equals(SMSMessenger.sendToRecipientsCommand))
        {
            // getSelectedContacts returns a one-element array holding "" when no row is checked.
            String[] selected = getSelectedContacts();
            
            if (selected[0].equals("")) 
            {
                showAlertNoTimeout("","Select recipient please.");
            }
            else 
            {
                if (allContacts) 
                {
                    // allContacts decides the field: 15 reads phone numbers, 14 reads emails of
                    // the contacts whose names start with the selected text.
                    recipients= resolveContacts(selected,15);
                }
                else 
                {
                   recipients= resolveContacts(selected,14);
                }    
                // recipients[0] is "" when the first selected name matched no record, because
                // loadContactRecords returns "" then.
                if (recipients[0].equals("")) showAlertNoTimeout("","Select recipient please.");
                else
                {
                    // run sees sendToRecipientsCommand and sends to the resolved recipients.
                    this.display.setCurrent(processingForm);
                    Thread t1 = new Thread(this); 
                    t1.start();
                }
            }
        }
        else if (c.equals(SMSMessenger.backToSettingsCommand)) 
        {
            this.display.setCurrent(SMSMessenger.settingsForm);
        }
        else if(c.equals(backToContactsCommand))
        {
            this.display.setCurrent(contactsList);
        }
        else if (c.equals(findContactCommand)) 
        {
            // In find mode the typed text filters the editable contact list; otherwise it filters
            // the recipient list by name prefix.
            if(contactFindMode)
            {
                findForm.addCommand(backToContactsCommand);
                findForm.addCommand(addFromPhoneCommand);
                findForm.removeCommand(backFromFindCommand);
                openContactDialog(findField.getString());
                contactFindMode= false;
            }
            else
            {
                // Column 1 is the contact name; screenState 19 lists all contacts, any other state
                // only those with an email.
                contactsStore.filterIndex= 1;
                contactsStore.sortIndex= 1;
                contactsStore.setFilterPrefix(findField.getString());
                if(screenState== 19) loadContactRecords(1);
                else loadContactRecords(13);
                if (hasRecords) 
                {
                    this.display.setCurrent(contactsList);
                    screenState= 19;
                }    
                else showAlertThen("","Downloading contacts. Please wait.", 3000, 11, recipientForm);
            }
        }
        else if (c.equals(SMSMessenger.viewDetailsCommand)) 
        {
            // Rebuilt on each request so it shows the profile currently selected, saved or not.
            for(int i =detailsForm.size()-1; i>=0;  i--)
            {detailsForm.delete(i);}

            detailsForm.append(new StringItem(null, profileChoice.getString(profileChoice.getSelectedIndex())));

            this.display.setCurrent(detailsForm);
        }
        else if (c.equals(SMSMessenger.backToMenuCommand) || c.equals(SMSMessenger.helpCommand))
        {
            // Both commands lead to the help list; screenState 16 makes a selection open the help
            // text.
            screenState= 16;
            this.display.setCurrent(helpList);
        }
        else if (c.equals(SMSMessenger.personalDataCommand)) 
        {
            this.display.setCurrent(registerForm);
        }
        else if (c.equals(SMSMessenger.deleteFileCommand)) 
        {
            // The record id for the selected row comes from recordIds built by loadGallery; Yes
            // deletes it as pendingAction 4.
            selectedIndex = ((List)s).getSelectedIndex();
            if (selectedIndex != -1) 
            {
                selectedRecordId= recordIds[selectedIndex];
                pendingAction= 4;
                this.display.setCurrent(confirmForm);
            }
        }
        else if (c.equals(SMSMessenger.editFileCommand)) 
        {
            selectedIndex = ((List)s).getSelectedIndex();
            if (selectedIndex != -1) 
            {
                // Column 0 holds the file id; loadGallery(12) loads that file and opens the edit
                // form.
                filesStore.filterIndex= 0;
                filesStore.sortIndex= 0;
                filesStore.setFilterPrefix(recordIds[selectedIndex]);
                loadGallery(12);
            }
        }
        else if (c.equals(SMSMessenger.saveFileCommand)) 
        {
            if (!fileNameField.getString().equals("") && !galleryField.getString().equals(""))
            {
                // Only entries 0 to 3 are written by storeImage: file id, message id, gallery name
                // and file name.
                String[] row= new String[7];

                row[0]= SMSMessenger.editFileId;
                System.out.println("uloz 0 "+SMSMessenger.editFileId);
                row[1]= SMSMessenger.editGalleryId;
                System.out.println("uloz 1 "+SMSMessenger.editGalleryId);
                row[2]= galleryField.getString();
                System.out.println("uloz 2 "+row[2]);
                row[3]= fileNameField.getString();
                System.out.println("uloz 3 "+row[3]);
                // Looks up the record by file id in column 0 and updates it in place with the
                // bytes loaded by loadGallery(12).
                int recordId= lastRecordIdOf(filesStore, SMSMessenger.editFileId, 0);
                storeImage(recordId, row, SMSMessenger.attachmentBytes, SMSMessenger.attachmentBytes.length);
            }
            else
            {
                showAlert("","Please fill all fields",3000);
            }
        }
        else if (c.equals(SMSMessenger.sendSettingsCommand))
        {
            // The settings, invitation and contact-save branches below differ only in the command
            // that run finds in lastCommand.
            this.display.setCurrent(processingForm);
            Thread t1 = new Thread(this); 
            t1.start();
        }
        else if (c.equals(SMSMessenger.sendInvitationCommand))
        {
            this.display.setCurrent(processingForm);
            Thread t1 = new Thread(this); 
            t1.start();
        }
        else if (c.equals(SMSMessenger.saveContactCommand))
        {
            this.display.setCurrent(processingForm);
            Thread t1 = new Thread(this); 
            t1.start();
        }    
        else if (c.equals(SMSMessenger.applySettingsCommand)) 
        {
            // The selected row of settingsList is the page being edited, so only that page's
            // fields are copied.
            int selectedSetting= settingsList.getSelectedIndex();
            
            saveSettingsField(selectedSetting);
            // The text is parsed in base 10 so it matches the width saved by saveSettings.
            thumbnailWidth= Integer.parseInt(thumbnailWidthText, 10);
            // Saving with time 0 puts the stored time far from now, so the next launch does not
            // take it for an alarm start.
            saveSettings(0L);
        }
        else if (c.equals(SMSMessenger.settingsCommand) || c.equals(backFromSettingsCommand) || c.equals(backFromSettingsAltCommand)) 
        {
            // screenState 17 makes a selection on the settings list open that settings page.
            screenState= 17;
            this.display.setCurrent(settingsList);
            
            if (c.equals(backFromSettingsAltCommand)) 
            {
                settingsForm.removeCommand(backFromSettingsAltCommand);
                settingsForm.addCommand(backFromSettingsCommand);
            }
            
            // The details command belongs to page 1 only, so it is removed when leaving any page.
            if(detailsCommandAdded)
            {
                settingsForm.removeCommand(viewDetailsCommand);
                detailsCommandAdded= false;
            }
        }
        else if(c.equals(backToCommandsCommand))
        {
            this.display.setCurrent(registerForm);
        }
        else if ((c.equals(showAllCommand)) || (c.equals(backFromFindCommand))|| (c.equals(backToSelectCommand)))
        {
            // Show all and the two back commands reopen the contact view chosen by contactsView.
            openContactList();
        } 
        else if (c.equals(deleteContactCommand)) 
        {
            // Remembers the delete for Yes, finds the record with prepareContactEdit and reads the
            // contact's server id with option 18 before asking.
            pendingAction= 6;
            prepareContactEdit(s);
            contactToDelete= loadContactRecords(18);
            this.display.setCurrent(confirmForm);
        }
        else if (c.equals(SMSMessenger.sendToEmailCommand)) 
        {
            // Email recipients come from contacts; contactsView decides between the list and the
            // find dialog.
            openContactsForSend();
        }
        else if (c.equals(SMSMessenger.addContactCommand))
        {
            openContactsFromMessage(true);
        }
        else if(c.equals(backToGroupCommand))
        {
            // nothing to do
        }
        else if(c.equals(openGroupCommand))
        {
            showGroupContact(s);
        }
        else if(c.equals(backToLoginCommand))
        {
            this.display.setCurrent(mainMenu);
        }
        else if (c.equals(backCommand) || c.equals(backMenuCommand)) 
        {
            inInbox= false;
            this.display.setCurrent(mainMenu);
            // Highlights Read message (row 1) when returning from the view list, screenState 2,
            // and Write message (row 0) otherwise.
            if(screenState==2) SMSMessenger.mainMenu.setSelectedIndex(1, true);
            else SMSMessenger.mainMenu.setSelectedIndex(0, true);
            
            screenState= 1;
        }
        else if (c.equals(backToMessageCommand)) 
        {
            this.display.setCurrent(messageBox);
        }
        else if (c.equals(backToStatusCommand) || c.equals(backToContactsSelectCommand)) 
        {
             screenState= 1;
             this.display.setCurrent(mainMenu);
        }   
        else if (c.equals(backFromGroupCommand)) 
        {
            // Removes the commands loadMessageList added for the current view, so they do not pile
            // up when the list is rebuilt.
            if (screenState==4 || screenState==3)updateListCommands(0);
            if (screenState==5 || screenState==6)updateListCommands(1);
            if(commandsAdded)updateMessageCommands(true);
            screenState= 2;
            this.display.setCurrent(viewList);
        }
        else if (c.equals(backToMessageViewCommand) || c.equals(readCommand))//navigacia 1
        {
            inInbox= false;
            // Rebuilds the list the message was opened from, for the four list views, and
            // highlights the previous row.
            if (screenState==4)
            {
                openSent(); restoreListSelection();
            }
            if (screenState==3)
            {
                openInbox(); restoreListSelection();
            }
            if (screenState==5 || screenState==7)
            {                 
                openGroupBySender();
                restoreListSelection();
            }
            if (screenState==6 || screenState==8)
            {
                openGroupBySubject();
                restoreListSelection();
            }
            // The summary screen carries Read instead of Back; reading swaps them and adds
            // forward, reply and delete.
            if(c.equals(readCommand))
            {
                messageForm.removeCommand(readCommand);
                messageForm.addCommand(backToMessageViewCommand);
                commandsAdded= true;
                updateMessageCommands(false);
            }
        }
        else if (c.equals(deleteAllCommand)) 
        {
            // The selected view row decides which messages Yes deletes, as pendingAction 3.
            selectedIndex = ((List)s).getSelectedIndex();
            pendingAction= 3;
            this.display.setCurrent(confirmForm);
        }
        else if (c.equals(openGalleryCommand)) 
        {
            // The row text is passed on so handleListAction can cut the gallery name out of it.
            List lst= ((List)s);
            selectedIndex = lst.getSelectedIndex();
            handleListAction(lst.getString(lst.getSelectedIndex()),lst.getSelectedIndex(),0);
        }
        else if (c.equals(backFromGalleryCommand)) 
        {
            openGalleryList(0);
        }
        else if (c.equals(registerCommand) || c.equals(sendRegisterCommand))
        {
            // run validates the form and sends a new registration for Register or an update for
            // SEND.
            this.display.setCurrent(processingForm);
            Thread t1 = new Thread(this); 
            t1.start();
        }    
        else if (c.equals(sendMessageCommand))
        {
            this.display.setCurrent(processingForm);
            Thread t1 = new Thread(this); 
            t1.start();
        }
        else if (c.equals(sendEmailCommand))
        {
            this.display.setCurrent(processingForm);
            Thread t1 = new Thread(this); 
            t1.start();
        }
        else if (c.equals(getSmsCommand)) 
        {
            // A poll the user asked for is not idle, so an empty result still returns to the main
            // menu.
            idleMode= false;
            this.display.setCurrent(processingForm);
            Thread t1 = new Thread(this); 
            t1.start();
        }
        else if (c.equals(backToFlashCommand)) 
        {
            this.display.setCurrent(messageForm);
        }
        else if (c.equals(SMSMessenger.yesCommand)) 
        {
            int recordId;
            // Performs the delete confirmed on confirmForm, as recorded in pendingAction.
            switch (pendingAction)
            {
                case 1: //delete message
                    // lastRecordIdOf gives -1 when no record has this id in column 0, hence the
                    // check for a positive id.
                    recordId= lastRecordIdOf(messagesStore, SMSMessenger.selectedMessageId, 0);
                    System.out.println("zmaz zaznam "+recordId);
                    if(recordId > 0)
                    {
                        messagesStore.deleteRecord(recordId);
                        System.out.println("zmazal som zaz. "+recordId);
                    }
                    reopenMessages();
                    break;
                case 2: //delete template
                    recordId= lastRecordIdOf(templatesStore, SMSMessenger.selectedRecordId, 0);
                    if(recordId > 0)
                    {
                        templatesStore.deleteRecord(recordId);
                        System.out.println("zmazal som zaz. "+recordId);
                    }
                    reopenTemplates();
                    break;
                case 3: //delete messages
                    // Row 0 deletes records whose column 1 starts with "i", which covers read "i"
                    // and unread "iz" messages; row 1 deletes outgoing "o" ones.
                    if (selectedIndex ==0)
                    {
                        deleteByPrefix(messagesStore,"i",1);
                    }
                    else if (selectedIndex ==1)
                    {
                        deleteByPrefix(messagesStore,"o",1);
                    }
                    // In the grouped views the prefix is empty, which matches every record, so the
                    // whole message store is cleared.
                    if(selectedIndex==2) deleteByPrefix(messagesStore, "", 1);
                    if(selectedIndex==3) deleteByPrefix(messagesStore, "", 1);
                    showSelectView();
                    break;
                case 4: //delete file
                    recordId= lastRecordIdOf(filesStore, SMSMessenger.selectedRecordId, 0);
                    if(recordId > 0)
                    {
                        filesStore.deleteRecord(recordId);
                        System.out.println("zmazal som zaz. "+recordId);
                    }
                    reopenGallery();
                    break;
                case 5: //delete user data
                    // Each store is closed before it is deleted; settings are kept.
                    usersStore.closeStore();
                    usersStore.deleteStore("usernfo");
                    messagesStore.closeStore();
                    messagesStore.deleteStore("messages");
                    filesStore.closeStore();
                    filesStore.deleteStore("files");
                    templatesStore.closeStore();
                    templatesStore.deleteStore("templates");
                    contactsStore.closeStore();
                    contactsStore.deleteStore("contacts");
                    // Removing this command leaves only Exit on the status form, because the data
                    // are gone until a restart.
                    registerStatusForm.removeCommand(backToCommandsCommand);
                    this.showRegisterStatus("User data were deleted. Please restart application");
                    break;
                case 6: //delete contact
                    // The contact is deleted on the server first, so run does the work and deletes
                    // the local record only on success.
                    this.display.setCurrent(processingForm);
                    Thread t1 = new Thread(this); 
                    t1.start();
                    break;
            }
        }
        else if (c.equals(SMSMessenger.noCommand)) 
        {
            // Declining returns to the screen the confirm was opened from.
            switch(pendingAction)
            {
                case 1:
                    reopenMessages();
                    break;
                case 2: 
                    reopenTemplates();
                    break;
                case 3:
                    showSelectView();
                    break;
                case 4: reopenGallery();
                    break;
                case 5: showCommands();
                    break;
                case 6: reopenContactList();
                    break;
            }
        }    
        else if (c.equals(addFromPhoneCommand)) 
        {
            this.display.setCurrent(recipientForm);
        }
        else if (c.equals(nextCommand)) 
        {
            // After a reply the recipient is already known, so Next skips the contact picker once.
            if(recipientPending)
            {
                this.display.setCurrent(recipientForm);
                recipientPending= false;
            }
            else openContactsFromMessage(true);
        }
        else if (c.equals(nextToMessagesCommand)) 
        {
            this.display.setCurrent(messagesForm);
        }
        else if (c.equals(nextToFallbackCommand)) 
        {
            this.display.setCurrent(fallbackForm);
        }
        else if (c.equals(insertPictureCommand)) 
        {
            openGalleryList(3);
        }
        else if (c.equals(forwardCommand))
        {
            // With a single message open the message is reloaded by its id and loadMessageList(2)
            // copies its text, subject and image into the compose flow. From a list the selection
            // goes through handleListAction with flag 2.
            if(actionFlag== 0 || actionFlag== 5)
            {
                System.out.println("set pref actID ");
                messagesStore.filterIndex= 0;
                messagesStore.setFilterPrefix(selectedMessageId);
                loadMessageList(2);
            }
            else
            {
                selectedIndex = ((List)s).getSelectedIndex();
                // In the inbox and sent states handleListAction reaches its fallback, which has
                // run load the selected message with actionFlag.
                if (selectedIndex != -1) handleListAction("",selectedIndex, 2);
            }
        }
        else if (c.equals(replyCommand))
        {
            if(actionFlag== 0 || actionFlag== 5)
            {
               messagesStore.filterIndex= 0;
               messagesStore.setFilterPrefix(selectedMessageId);
               loadMessageList(3);
            }
            else
            {
                selectedIndex = ((List)s).getSelectedIndex();
                if (selectedIndex != -1) handleListAction("",selectedIndex, 3);
            }
        }
        else if (c.equals(openDetailsCommand)) 
        {
            selectedIndex = ((List)s).getSelectedIndex();
            // Flag 5 shows the message with sender, time and subject.
            handleListAction("",selectedIndex, 5);
        }
        else if (c.equals(openSubCommand)) 
        {
            System.out.println("som v open group by");
            List lst= ((List)s);
            selectedIndex = lst.getSelectedIndex();
            // A row reads like "Name (3 messages)"; openMessages keeps the part before " (".
            String filter= lst.getString(selectedIndex);
            System.out.println("actual frm "+screenState);
            // screenState 5 groups by sender, so column 3 is filtered; otherwise column 6, the
            // subject.
            if(screenState==5)
            {
                openMessages(filter, 3);
            }
            else
            {
                openMessages(filter, 6);
            }
        }
        else if (c.equals(addSubjectCommand)) 
        {
            this.display.setCurrent(subjectForm);
        }
        else if (c.equals(saveTemplateCommand)) 
        {
            // The whole box text is saved as a new template record.
            storeTemplate(messageBox.getString());
            showAlert("","String saved as template.",1500);
        }
        else if (c.equals(insertTemplateCommand)) 
        {
            List lst= ((List)s);
            selectedIndex = lst.getSelectedIndex();
            String msgBody= lst.getString(selectedIndex);
            // Replaces the message text with the chosen template.
            messageBox.setString(msgBody);
            this.display.setCurrent(messageBox);
        }
        else if (c.equals(openTemplatesCommand)) 
        {
            Thread t = new Thread(this);
            t.start();
            // Templates are loaded on the UI thread; screenState 13 makes a selection insert the
            // template.
            screenState= 13;
            loadTemplates(1);
            if(hasRecords)  this.display.setCurrent(templatesList);
            else
            {
                Alert noRecords= new Alert("","No Template",null,AlertType.INFO);
                noRecords.setTimeout(3000);
                screenState= 14;
                this.display.setCurrent(noRecords, messageBox);
            }
        }
        else if (c.equals(deleteTemplateCommand)) 
        {
            List lst= ((List)s);
            selectedIndex = lst.getSelectedIndex();
            // The template text doubles as its key: the Yes branch looks up the record whose
            // column 0 starts with it.
            SMSMessenger.selectedRecordId= lst.getString(selectedIndex);
            if(selectedIndex != -1)
            {
                pendingAction= 2;
                this.display.setCurrent(confirmForm);
            }
        }
        else if (c.equals(openImageCommand))
        {
            selectedIndex = ((List)s).getSelectedIndex();
            if (selectedIndex != -1) 
            {
                // Column 0 holds the file id; loadGallery(10) shows the image on the picture
                // canvas.
                filesStore.filterIndex=0;
                filesStore.sortIndex= 0;
                filesStore.setFilterPrefix(recordIds[selectedIndex]);
                System.out.println("zobr img "+recordIds[selectedIndex]);
                loadGallery(10);
            }
        }
        else if (c.equals(backFromPictureCommand))
        {
            // Rebuilds the list of the current gallery and reselects the row the image was opened
            // from.
            if (selectedIndex != -1) 
            {
                filesStore.filterIndex=2;
                filesStore.sortIndex= 0;
                filesStore.setFilterPrefix(galleryName);
                loadGallery(9);
                if (hasRecords) 
                {
                    this.display.setCurrent(subGalleryList);
                    try 
                    {
                        // After a delete the old index may be past the end; the exception is
                        // printed and the list stays shown.
                        subGalleryList.setSelectedIndex(selectedIndex, true);
                    } 
                    catch (Exception e) 
                    {
                        e.printStackTrace();
                    }
                }   
                else showAlertThen("", "No pictures available", 3000, 2, subGalleryList);
            }
        }
        else if (c.equals(deleteMessageCommand)) 
        {
            // With a single message open selectedMessageId is already set; from a list it comes
            // from recordIds.
            if(actionFlag== 0 || actionFlag== 5)
            {
                pendingAction= 1;
                this.display.setCurrent(confirmForm);
            }
            else
            {
                selectedIndex = ((List)s).getSelectedIndex();
                if (selectedIndex != -1) 
                {
                   selectedMessageId= recordIds[selectedIndex];
                   pendingAction= 1;
                   this.display.setCurrent(confirmForm);
                }
            }
        }
        else if (c.equals(openCommand))
        {
            System.out.println("pred spusti ");
            List lst= ((List)s);
            selectedIndex = lst.getSelectedIndex();
            handleListAction("",lst.getSelectedIndex(), 0);
        }
        else if (c.equals(openMessageCommand))
        {
            selectedIndex = ((List)s).getSelectedIndex();
            if (selectedIndex >= 0) handleListAction("",selectedIndex, 0);
        }
        else if (c.equals(sendImageCommand) || c.equals(sendImageEmailCommand)) 
        {
            System.out.println("sepic "+previewAdded);
            // The last item of recipientForm is an older preview when previewAdded is set, so it
            // is removed before adding the new one.
            if (previewAdded) 
            {
                recipientForm.delete(recipientForm.size() - 1);
            }
            System.out.println("selindex "+selectedIndex);
            System.out.println("poapend "+previewImages.length);
            previewAdded = true;
            // loadGallery(10) filtered by a single file id, so previewImages[0] is the thumbnail
            // of the image on the canvas.
            if (selectedIndex > -1) recipientForm.append(previewImages[0]); 
            System.out.println("poapend ");
            // SEND picks recipients for a message; Send to Email picks email contacts.
            if(c.equals(sendImageCommand))
            {
                openContactsFromMessage(true);
            }
            else
            {
                openContactsForSend();
            }
        }
        else if (!c.equals(insertCommand))
        {
            System.out.println("nenasiel cmd ");
            List lst= ((List)s);
            selectedIndex = lst.getSelectedIndex();
            handleListAction(lst.getString(lst.getSelectedIndex()),lst.getSelectedIndex(), 0);
        }
    }
    
   
    
    /**
     * Interprets a list selection according to screenState. filter is the row text where needed,
     * selected the row index and flag is stored in actionFlag for later message loading. States
     * not listed, such as inbox 3 and sent 4, fall through to a background load of the selected
     * message.
     */
    private void handleListAction(String filter, int selected, int flag)
    {
        boolean handled= false;
        SMSMessenger.actionFlag= flag;
        System.out.println("zmena actionFlag "+SMSMessenger.actionFlag);
        switch (screenState)
        {
            case 1: //hlavne menu
                handled= true;
                // Main menu rows: 0 compose, 1 message views, 2 invitation, 3 gallery, 4 contacts.
                if (selected == 0) this.display.setCurrent(messageBox);
                else if (selected == 1)
                {
                    screenState= 2;
                    // With security enabled the password form comes first and nextPasswordCommand
                    // opens the view list.
                    if(securityIndex==0)this.display.setCurrent(viewList);
                    else
                    {
                        enterPasswordField.setString("");
                        this.display.setCurrent(passwordForm);
                    }
                }
                if(selected==2)
                {
                    showInvitationForm();
                }
                if (selected == 3) 
                {
                    openGalleryList(2);
                }
                if (selected == 4) 
                {
                    // Prepares a name-sorted scan with an empty prefix, which matches all
                    // contacts, and fills contactsEditList.
                    screenState= 21;
                    contactsStore.sortIndex= 1;
                    contactsStore.caseSensitive= true;
                    contactsStore.exactMatch= false;
                    contactsStore.setFilterPrefix("");
                    loadContactRecords(16);
                    // An empty store triggers a download; loadContactsAltCommand makes run call
                    // loadContacts(2), which opens the contact list afterwards.
                    if(!hasRecords)
                    {
                        showAlert("", "Downloading contacts. Please wait.", 3000);
                        lastCommand= loadContactsAltCommand;
                        this.display.setCurrent(processingForm);
                        Thread t= new Thread(this);
                        t.start();
                    }
                    // contactsView 0 shows the editable list, 1 the letter list.
                    if(contactsView==0)this.display.setCurrent(contactsEditList);
                    else
                    {
                        contactsList.addCommand(backToSelectCommand);
                        this.display.setCurrent(selectContactsList);
                    }
                }
                break;
        
            case 2:
            {
                handled= true;
                // Shows the wait form while run loads the view. Inbox and sent add forward, reply
                // and delete to messageForm; pendingTask 2 to 5 choose the view.
                this.display.setCurrent(openingForm);
                if (selected == 0)
                {
                    commandsAdded= true;
                    updateMessageCommands(false);
                    pendingTask= 2;
                }
                else if (selected == 1) 
                {
                    commandsAdded= true;
                    updateMessageCommands(false);
                    pendingTask= 3;
                }
                if (selected ==2)
                { 
                    pendingTask= 4;
                }
                if (selected ==3)
                {
                    pendingTask= 5;
                }
                Thread t = new Thread(this);
                t.start();
                break;
            }
            // Cases 5 to 8 open a group: 5 and 7 filter the sender column 3, 6 and 8 the subject
            // column 6.
            case 5: handled= true;
                openMessages(filter, 3);
                break;
            case 6: handled= true;
                openMessages(filter, 6);
                break;
            case 7: handled= true;
                openMessages(filter, 3);
                break;
            case 8: handled= true;
                openMessages(filter, 6);
                break;
            case 9:
            {
                System.out.println("som v galer");
                // Gallery rows read like "Inbox ( 2 images )"; cutting before " (" gives "Inbox".
                String name= filter.substring(0, filter.indexOf(" ("));
                galleryName= name;
                handled= true;
                filesStore.filterIndex=2;
                // Column 2 is the gallery name; matching images go to subGalleryList, and
                // screenState 10 makes a selection open one.
                filesStore.sortIndex= 2;
                filesStore.setFilterPrefix(name);
                loadGallery(9);
                if(hasRecords)
                {
                    System.out.println("exist rec true");
                    this.display.setCurrent(subGalleryList);
                    screenState= 10;
                }   
                else showAlertThen("","No Message", 3000, 9, galleryList);
                break;
            }
            case 10: System.out.println("som v ingaler");
                handled= true;
                // Column 0 is the file id of the chosen row; loadGallery(10) opens it on the
                // canvas.
                filesStore.filterIndex=0;
                filesStore.setFilterPrefix(recordIds[selected]);
                loadGallery(10);
                if(hasRecords)
                {
                    System.out.println("exist rec true");
                    screenState= 10;
                }   
                else showAlertThen("","No Message", 3000, 10, subGalleryList);
                break; 
            case 12:
            {
                System.out.println("som v gruplist");
                // The row is split at the first newline into a name and at the last newline into
                // the members text.
                List lst= ((List)this.display.getCurrent());
                selectedIndex = lst.getSelectedIndex();
                String colContactData = lst.getString(selectedIndex);
                int nameEnd= colContactData.indexOf("\n");
                String name= colContactData.substring(0,nameEnd);
                String contacts= substringAfterLast(colContactData, "\n");
                
                for(int i =groupForm.size()-1; i>=0;  i--)
                    {groupForm.delete(i);}
                    
                groupForm.append(new StringItem(null, "Name: "+name+"\n"));
                groupForm.append(new StringItem(null, "Members: "+contacts));

                this.display.setCurrent(groupForm);
                handled= true;
                break;
            }
            case 13:
            {
                System.out.println("som v templates");
                handled= true;
                List lst= ((List)display.getCurrent());
                selectedIndex = lst.getSelectedIndex();
                String msgBodyTmp= lst.getString(selectedIndex);
                // Copies the chosen template into the message box.
                messageBox.setString(msgBodyTmp);
                this.display.setCurrent(messageBox);
                break; 
            }
            case 16: handled= true;
                // Help row i opens UiStrings.helpTexts[i].
                this.showDetailsText(UiStrings.helpTexts[selected]);
                break;    
            
            case 17: handled= true;
                // Settings row i opens settings page i.
                this.showSettingsPage(selected);
                break;
            
            case 18: 
                //Register Form, selected is licence or new user
                handled= true;
                // Row 0 opens the registration form with screenState 0; row 1 has run read the
                // license resource.
                if (selected == 0)
                {
                    this.screenState= 0;
                    this.display.setCurrent(registerForm);
                }
                if (selected == 1)
                {
                    this.display.setCurrent(openingForm);
                    pendingTask= 9;
                    Thread t = new Thread(this);
                    t.start();
                }
                break;
            
            case 19:
            {
                System.out.println("som v Contact list");
                List lst= ((List)display.getCurrent());
                selectedIndex = lst.getSelectedIndex();
                // The row text is split like a group row, and the text after the last newline
                // becomes the recipient.
                String colContactData1 = lst.getString(selectedIndex);
                int nameEnd1= colContactData1.indexOf("\n");
                String name1= colContactData1.substring(0,nameEnd1);
                String contacts1= substringAfterLast(colContactData1, "\n");
                
                for(int i =groupForm.size()-1; i>=0;  i--)
                    {groupForm.delete(i);}
                    
                groupForm.append(new StringItem(null, "Name: "+name1+"\n"));
                groupForm.append(new StringItem(null, "Members: "+contacts1));
                toField.setString(contacts1);

                this.display.setCurrent(recipientForm);
                handled= true;
                break;
            }
            case 21:
                handled= true;
                // With screenState 21 a selection on the edit list opens that contact or, from the
                // letter list, filters by letter.
                editContact(display.getCurrent());
                break;
        }
        // Fallback: run loads the message whose id is recordIds[selectedIndex] and acts on it
        // according to actionFlag.
        if (handled == false)
        {
            this.display.setCurrent(openingForm);
            pendingTask= 1;
            Thread t = new Thread(this);
            t.start();
        }
    }
    
    /**
     * Receives item commands; playCommand comes from ringToneChoice and previews the selected tone
     * on a worker thread.
     */
    public final void commandAction(Command c, Item item) 
    {
        System.out.println("comand  "+c);
        if (c== insertPictureCommand)
        {
            openGalleryList(1);
        }
        else if (c.equals(playCommand)) 
        {
            System.out.println("somv action item ");
            // toneFromItem makes run read the selected entry, and runPending makes run play rather
            // than act on lastCommand.
            toneFromItem= true;
            runPending= true;
            Thread t = new Thread(this);
            t.start();
        }
    }    
    
   /**
    * Shows one message on messageForm with or without sender, time and subject lines, then appends
    * its stored attachments. A subject of "$COMMAND$" marks a business card, which
    * showBusinessCard shows instead when it can parse it.
    */
   private void showMessageView(boolean showAllDet, String isIncoming,String numFrom, String name, String time, 
            String subject, String msgInput, String msgID) 
   {
       boolean handled= false;
       if(subject.equals("$COMMAND$"))
       {
           handled= showBusinessCard(msgInput);
       }
       if (!handled)
       {
            try 
            {
                for(int i =messageForm.size()-1; i>=0;  i--)
                    {messageForm.delete(i);}

                // Outgoing messages store their time as milliseconds and are formatted here;
                // incoming ones store the server's time text and are shown as is.
                if(isIncoming.equals("o"))//pri odchadzajucej sa cas formatuje
                {
                    if(showAllDet)
                    {
                        StringItem item= new StringItem(null, "To: "+numFrom+"\n");
                        item.setFont(boldFont);
                        messageForm.append(item);
                        messageForm.append(new StringItem(null, "Name: "+name+"\n"));
                        messageForm.append(new StringItem(null, "Time: "+formatTime(Long.parseLong(time))+"\n"));
                        messageForm.append(new StringItem(null, "Subject: "+subject+"\n"));
                        messageForm.append(icons[13]);
                    }
                    StringItem item=new StringItem(null, msgInput);
                    item.setFont(boldFont);
                    messageForm.append(item);
                }
                else
                {
                    if(showAllDet)
                    {
                        StringItem item=new StringItem(null, "From: "+numFrom+"\n");
                        item.setFont(boldFont);
                        messageForm.append(item);
                        messageForm.append(new StringItem(null, "Name: "+name+"\n"));
                        messageForm.append(new StringItem(null, "Time: "+time+"\n"));
                        messageForm.append(new StringItem(null, "Subject: "+subject+"\n"));
                        messageForm.append(icons[13]);
                    }
                    StringItem item=new StringItem(null, msgInput);
                    item.setFont(boldFont);
                    messageForm.append(item);
                }
                
                // Column 1 of the files store is the message id, so loadGallery(11) appends this
                // message's images; failures leave the text view as it is.
                try 
                {
                    filesStore.sortIndex=1;
                    filesStore.filterIndex=1;
                    filesStore.setFilterPrefix(msgID);
                    this.loadGallery(11);
                } 
                catch (Exception e) {}
                
                this.display.setCurrent(messageForm);
            }
            catch (Exception e) {System.out.println("Chyba v zobraz mes ");}
        } 
    }
   
    private void showRegisterStatus(String lastResult) //napln formular
    {
        try 
        {
            // The form is cleared first so only the latest result is shown.
            for(int i =registerStatusForm.size()-1; i>=0;  i--)
                {registerStatusForm.delete(i);}

            registerStatusForm.append(new StringItem(null, lastResult));
            this.display.setCurrent(registerStatusForm);
        } 
        catch (Exception e) {System.out.println("Chyba v zobrazregstav ");}
    }
    
    private void showSendStatus(String sendResult) //napln formular
    {
        try 
        {
            // The form is cleared first so only the latest failure is shown.
            for(int i =sendStatusForm.size()-1; i>=0;  i--)
                {sendStatusForm.delete(i);}

            sendStatusForm.append(new StringItem(null, sendResult));
            this.display.setCurrent(sendStatusForm);
        } 
        catch (Exception e) {System.out.println("Chyba v zobrazsendstav ");}
    }
    
   
    /**
     * Sets defaults and then overwrites them from the settings record, read in the order
     * saveSettings writes it. It also decides alarmDue from the saved next-alarm time.
     */
    private void loadSettings()
    {
        System.out.println("som v pustil ho alarm ");
        // Defaults cover a missing record or one that fails to parse part way, where later fields
        // keep their defaults.
        SMSMessenger.alarmDue = false;
        primaryServer= "https://www.messaging.example/msgserver/mcmd.aspx";
        backupServer= "https://www.messaging.example/msgserver/mcmd.aspx";
        checkInterval= "5";
        feedbackMode= 0; //Phone
        ringTone= 1; //melody1
        deliveryReports= 0;
        thumbnailWidthText= "40";
        nightSmsIndex= 0; //yes
        profileIndex= 0; //Normal
        securityIndex= 0; //no security
        volumeLevel= 0;
        contactsView= 0; //Show All
        System.out.println("po inite ");
        thumbnailWidth= 40; //default
        try 
        {
            RecordEnumeration re = settingsStore.enumerateRecords();
            System.out.println("enum<>0 ");
            try 
            {
                while (re.hasNextElement()) 
                {
                    DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
                    
                    System.out.println( "Nacitaj cas ");
                    // Record layout, one UTF string each: time, server, backup server, interval,
                    // feedback, tone, delivery reports, thumbnail width, night SMS, profile,
                    // security, volume, contacts view.
                    String time= inputStream.readUTF();
                    long timeSaved= Long.parseLong(time);
                    String primaryServerTemp= inputStream.readUTF();
                    System.out.println("Nacital srver " + primaryServerTemp);
                    String backupServerTemp= inputStream.readUTF();
                    System.out.println("Nacital busrver " + backupServerTemp);
                    String checkIntervalTemp= inputStream.readUTF();
                    System.out.println("Nacital refr " + checkIntervalTemp);
                    String feedbackModeTemp= inputStream.readUTF();
                    System.out.println("Nacital fedback " + feedbackModeTemp);
                    String ringToneTemp= inputStream.readUTF();
                    System.out.println("Nacital zvn " + ringToneTemp);
                    String deliveryReportsTemp= inputStream.readUTF();
                    System.out.println("Nacital deli " + deliveryReportsTemp);
                    // The width is parsed at once, so a bad value stops reading before the later
                    // fields are assigned.
                    thumbnailWidth= Integer.parseInt(inputStream.readUTF(), 10);
                    System.out.println("Nacital thw " + thumbnailWidth);
                    String nightSmsIndexTemp= inputStream.readUTF();
                    System.out.println("Nacital noc " + nightSmsIndexTemp);
                    String profileIndexTemp= inputStream.readUTF();
                    System.out.println("Nacital prof " + profileIndexTemp);
                    String securityIndexTemp= inputStream.readUTF();
                    System.out.println("Nacital secur " + securityIndexTemp);
                    String volumeLevelTemp= inputStream.readUTF();
                    System.out.println("Nacital volume " + volumeLevelTemp);
                    String contactsViewTemp= inputStream.readUTF();
                    SMSMessenger.primaryServer= primaryServerTemp;
                    SMSMessenger.backupServer= backupServerTemp;
                    SMSMessenger.checkInterval= checkIntervalTemp;
                    SMSMessenger.feedbackMode= Integer.parseInt(feedbackModeTemp, 10);
                    SMSMessenger.ringTone= Integer.parseInt(ringToneTemp, 10);
                    SMSMessenger.deliveryReports= Integer.parseInt(deliveryReportsTemp, 10);
                    SMSMessenger.thumbnailWidthText= String.valueOf(thumbnailWidth);
                    SMSMessenger.nightSmsIndex= Integer.parseInt(nightSmsIndexTemp, 10);
                    SMSMessenger.profileIndex= Integer.parseInt(profileIndexTemp, 10);
                    SMSMessenger.securityIndex= Integer.parseInt(securityIndexTemp, 10);
                    SMSMessenger.volumeLevel= Integer.parseInt(volumeLevelTemp, 10);
                    System.out.println("set_cg_volume "+SMSMessenger.volumeLevel);
                    SMSMessenger.contactsView= Integer.parseInt(contactsViewTemp, 10);
                    long timeNow= System.currentTimeMillis();
                    System.out.println("Cas " + timeSaved );
                    System.out.println("c_time "+ timeNow);
                    long timeElapsed;
                    // Absolute distance between the saved and current times. Saved 100000 and now
                    // 112000 gives 12000, under 20000, so the launch counts as alarm-driven; a
                    // saved time of 0 from Apply settings is far from now.
                    if(timeSaved>timeNow) timeElapsed= timeSaved-timeNow;
                    else timeElapsed= timeNow-timeSaved;
                    if (timeElapsed < 20000L)
                    {
                        SMSMessenger.alarmDue = true;
                    }
                    else
                    {
                        SMSMessenger.alarmDue = false;
                    }
                }
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        } 
        catch (Exception e) 
        {
            System.out.println("Chyba v pustil ho alarm ");
        }
        System.out.println("pust alarm " + SMSMessenger.alarmDue);
    }
   
    /**
     * Replaces the settings with one record; timeSaved is the next-alarm time destroyApp passes,
     * or 0 when the user applies settings.
     */
    private void saveSettings(long timeSaved)
    {
        // Deleting and reopening the store leaves at most one settings record, which loadSettings
        // depends on.
        settingsStore.closeStore();
        settingsStore.deleteStore("settings");
        settingsStore.openStore("settings");
        ByteArrayOutputStream outByteStream = new ByteArrayOutputStream();
        DataOutputStream outDataStream = new DataOutputStream(outByteStream);
        try 
        {
            try 
            {
                // Field order must stay identical to the reads in loadSettings.
                outDataStream.writeUTF(String.valueOf(timeSaved));
                System.out.println( "Zapis cas " + timeSaved );
                outDataStream.writeUTF(primaryServer);
                outDataStream.writeUTF(backupServer);
                outDataStream.writeUTF(checkInterval);
                outDataStream.writeUTF(String.valueOf(feedbackMode));
                outDataStream.writeUTF(String.valueOf(ringTone));
                outDataStream.writeUTF(String.valueOf(deliveryReports));
                outDataStream.writeUTF(String.valueOf(thumbnailWidth));
                outDataStream.writeUTF(String.valueOf(nightSmsIndex));
                outDataStream.writeUTF(String.valueOf(profileIndex));
                outDataStream.writeUTF(String.valueOf(securityIndex));
                outDataStream.writeUTF(String.valueOf(volumeLevel));
                System.out.println("Zapis set_cg_volume "+volumeLevel);
                outDataStream.writeUTF(String.valueOf(contactsView));
                System.out.println("Zapis set_server "+primaryServer);
                System.out.println("Zapis set_bckserver "+backupServer);
                System.out.println("Zapis set_tim "+checkInterval);
                System.out.println("Zapis set_cg_fback "+feedbackMode);
                System.out.println("Zapis set_cg_melody "+ringTone);
                System.out.println("Pridaj do storage ");
                if (settingsStore.addRecord(outByteStream))System.out.println("Ulozene Settingi OK ");
                else System.out.println("nepridal");
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        } 
        finally 
        {
            try 
            {
                outDataStream.close();
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
    }
   
    /**
     * Reads the user record: name, phone, password, email and server id, in the order
     * sendRegistration writes them. Finding one sets isRegistered.
     */
    private static void loadRegistration()
    {
        try 
        {
            RecordEnumeration re = usersStore.enumerateRecords();
            // Iterate over and read the user information
            try 
            {
                while (re.hasNextElement()) 
                {
                    DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
                    String registeredName= inputStream.readUTF();
                    nameField.setString(registeredName);
                    userPhone = inputStream.readUTF();
                    phoneField.setString(userPhone);
                    userPassword = inputStream.readUTF();
                    String registeredEmail= inputStream.readUTF();               
                    emailField.setString(registeredEmail);
                    userId = inputStream.readUTF();
                    System.out.println("ID "+userId);
                    isRegistered= true;
                }
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        } 
        catch (Exception e) {System.out.println("Chyba v jeuzreg ");}
    }
   
    /**
     * Sends post, followed by the attachment bytes when hasAttachements is true, as one HTTP POST
     * body and returns the reply as text. Errors are caught: networkError is set, connected stays
     * false and whatever was read is returned, "" when nothing arrived.
     */
    private static String sendPost(String url, String post, byte[] attachements, boolean hasAttachements)
            throws IOException
    {
        // Cleared first so callers can tell from it whether this call reached the end of the
        // reply.
        connected= false;
        System.out.println("conectsucces "+connected);
        HttpConnection hc = null;
        DataInputStream in = null;
        DataOutputStream dos = null;
        String read = "";
        System.gc(); 
        try 
        {
            hc = (HttpConnection) Connector.open(url,Connector.READ_WRITE);
            hc.setRequestMethod("POST");
            
            dos=hc.openDataOutputStream();
            byte[] data = post.getBytes();
            System.out.println("Posielam data na server");
            
            // post.getBytes uses the platform default encoding.
            for (int i = 0; i < data.length; i++) 
            {
                dos.writeByte(data[i]);
            }
            
            if(hasAttachements)
            {
                System.out.println("Posielam attach");
                for (int i = 0; i < attachements.length; i++)
                {
                    dos.writeByte(attachements[i]);
                }
            }    
            dos.flush();
            in = new DataInputStream(hc.openInputStream());
            int ch;  
            int cnt= 0; 
            serverResponse= "";
            System.out.println("Citam data so servera");
            // Each byte becomes one char, so the reply is read as single-byte text.
            while((ch = in.read()) != -1) 
            { 
                read = read + (char)ch; 
                cnt++;
            }
            System.out.println("pred server answer ");
            System.out.println("za server answer ");
            // Reached only after the whole reply was read; callers retry on the backup server
            // while this is false.
            connected= true;
            System.out.println("conectsucces "+connected);
            System.out.println("pocet prij bytov "+cnt);
            return read;
        } 
        catch (Exception se) 
        {
            System.out.println("vynimka send post ");
            SMSMessenger.networkError= true;
        } 
        finally 
        {
            if (hc != null) 
            {
                hc.close();
            }
            if (in != null) 
            {
                in.close();
            }
            if (dos != null) 
            {
                dos.close();
            }
        }
        return read;
    }
    
    /**
     * Splits a server reply according to commandType and returns its fields, or null when a case
     * returns early or fails before building its array. Several cases leave remainder at the rest
     * of the reply so callers can parse further records.
     */
    private static String[] parseResponse(String msg, int commandType)
    {
        String[] messageField= null;   
        try 
        {
            switch(commandType)
            {    
                case 1: //register
                {
                    System.out.println("Pokus o registraciu");
                    messageField= new String[] {"", ""};
                    System.out.println("Pomoc = "+ msg);
                    // Example: "|RegisterID|42|Registration successful..." gives [0] "42", and
                    // remainder "|Registration successful..." loses its first character to give
                    // [1].
                    messageField[0]= extractField(msg, "|RegisterID|", "|");
                    System.out.println("Param c1 "+ messageField[0]);
                    messageField[1]= remainder.substring(1);
                    System.out.println("Param c2 "+ messageField[1]);  
                    break;
                }
                case 2: //send msg
                {
                    System.out.println("Send Message");
                    messageField= new String[2];
                    System.out.println("Pomoc = "+ msg);
                    // Expects "...|DeliveryMsg|id|text|": [0] is the message id, [1] the next
                    // pipe-delimited field.
                    messageField[0]= extractField(msg, "|DeliveryMsg|", "|");
                    System.out.println("Send Message");
                    messageField[1]= extractField(remainder, "|", "|");
                    break;
                }
                case 3: //get msg
                {
                    System.out.println("Parse incoming Message");
                    // The first field names the record type; "" or "NoMessage" ends parsing with
                    // hasNewMessage false, and any type other than "Message" does as well.
                    String id= extractField(msg, "|", "|");
                    System.out.println("Is new-"+id);
                    System.out.println("isnew.length "+id.length());
                    if (id.equals("") || id.equals("NoMessage")) 
                    {
                        System.out.println("poporovnani = null ");
                        hasNewMessage= false;
                        break;
                    }
                    System.out.println("poporovnani <> null ");
                    if (!id.equals("Message"))
                    {
                        System.out.println("New mess false ");
                        hasNewMessage= false;
                        break;
                    }
                    // Result layout as storeMessage writes it: id, direction, number, name, group,
                    // time, subject, text, attachment flag.
                    messageField= new String[9];

                    String msgID= extractField(remainder, "|", "|");
                    messageField[0]= msgID;    /// zatvorene
                    // "iz" marks an unread incoming message; a flash message is stored as "i",
                    // read.
                    messageField[1]= "iz";  /// Incoming
                    messageField[2]= extractField(remainder, "|", "|");
                    System.out.println("Navrat 2 = "+messageField[2]);
                    messageField[3]= extractField(remainder, "|", "|");    /// meno
                    System.out.println("Navrat 3 = "+messageField[3]);
                    senders= senders+messageField[3]+",";
                    messageField[4]="";
                    messageField[5]= extractField(remainder, "|", "|"); /// cas
                    System.out.println("Navrat 5 = "+messageField[5]);
                    messageField[6]= extractField(remainder, "|", "|"); /// predmet
                    System.out.println("Navrat 6 = "+messageField[6]);
                    messageField[7]= extractField(remainder, "|", "|"); /// msg
                    // Texts longer than 300 characters are cut to the first 300.
                    if (messageField[7].length()> 300) messageField[7]= messageField[7].substring(0, 300);
                    System.out.println("navrat 7 = "+messageField[7]);
                    int wasFlash;
                    // A subject beginning with "@" marks a flash message: the "@" is stripped and
                    // the message is also shown on flashForm.
                    if(messageField[6].equals("")) wasFlash= 0;
                    else if(messageField[6].substring(0,1).equals("@"))
                    {
                        System.out.println("wasflash=true;");
                        hasFlash= true;
                        wasFlash= 1;
                        messageField[1]= "i";
                        messageField[6]=messageField[6].substring(1);
                        if(toggleIcon)
                        {
                            SMSMessenger.flashForm.append(icons[13]);
                        }
                        else
                        {
                            SMSMessenger.flashForm.append(icons[14]);
                        }
                        StringItem item= new StringItem(null, "From: "+messageField[3]+"\n");
                        item.setFont(SMSMessenger.boldFont);
                        SMSMessenger.flashForm.append(item);
                        SMSMessenger.flashForm.append(new StringItem(null, messageField[7]+"\n"));
                    }
                    else wasFlash= 0;
                    // Every parsed message is also appended to resultForm, which checkNewMessages
                    // shows when an attachment could not be stored.
                    if(toggleIcon)
                    {
                        SMSMessenger.resultForm.append(icons[13]);
                    }
                    else
                    {
                        SMSMessenger.resultForm.append(icons[14]);
                    }
                    SMSMessenger.resultForm.append(new StringItem(null, "From: "+messageField[3]+"\n"));
                    SMSMessenger.resultForm.append(new StringItem(null, "Time: "+messageField[5]+"\n"));
                    SMSMessenger.resultForm.append(new StringItem(null, "Subject: "+messageField[6]+"\n"));
                    SMSMessenger.resultForm.append(new StringItem(null, messageField[7]+"\n"));
                    String hasAtch= extractField(remainder, "|", "|") ;
                    System.out.println("ma atach ? = "+hasAtch);
                    
                    // The literal "'Filename'" means no attachment; otherwise the field is the
                    // file name, followed by the size of the Base64 text.
                    if(hasAtch.equals("'Filename'")) messageField[8]= "n";
                    else
                    {
                        try 
                        {
                            String sizeStr= extractField(remainder, "|", "|");
                            System.out.println("dlzka "+sizeStr);
                            int size= Integer.parseInt(sizeStr, 10);
                            System.out.println("dlzka int"+size); 
                            // remainder starts with the pipe that closed the size field, so the
                            // data begins at index 1. With a size of 8, characters 1 to 8 are the
                            // image and remainder continues after them.
                            String base64Image= remainder.substring(1, size+1);
                            remainder= remainder.substring(size+1);
                            byte[] image= Base64.decode(base64Image.getBytes()); // dekoduj a do byte

                            // The current time in milliseconds serves as file id; the image goes
                            // to the "Inbox" gallery under this message id.
                            long ms= System.currentTimeMillis();
                            String [] row= new String[4];
                            row[0]= String.valueOf(ms);
                            row[1]= msgID;
                            row[2]= "Inbox";
                            row[3]= hasAtch;
                            try
                            {
                                // Images wider than messageForm are scaled to its width;
                                // undecodable data is still stored but not shown.
                                Image image2= Image.createImage(image, 0,  image.length);
                                int formWidth= SMSMessenger.messageForm.getWidth();
                                if(formWidth < image2.getWidth()) 
                                {
                                    image2= scaleImage(formWidth, image2);
                                }
                                SMSMessenger.resultForm.append(image2);
                                if (wasFlash!=0)SMSMessenger.flashForm.append(image2); 
                            }
                            catch(Exception e)
                            {
                                System.out.println("Neni to obr ");
                            }
                            
                            // storeImage returns false and sets saveFailed when the files store
                            // refuses the record.
                            if(storeImage(-1, row, image, image.length))
                            {
                                System.gc();
                                System.out.println("Pridany obrazok ");
                            }
                            messageField[8]= "y";
                        } 
                        catch (Exception e) 
                        {
                            System.out.println("Chyba vo vytvarani obrazku ");
                            messageField[8]= "n";
                        }    
                    }
                    
                    System.out.println("navrat 8 = "+messageField[8]);
                    System.out.println("zbytok = "+remainder);
                    hasNewMessage= true;
                    break;
                }
                case 4: //get group
                {
                    System.out.println("Parse Get Group");
                    messageField= new String[2];
                    System.out.println("Pomoc = "+ msg);
                    // Takes the field after "Group|"; when the field after it is empty, keeps the
                    // rest without its first and last characters.
                    messageField[0]= extractField(msg, "Group|", "|");
                    if (!messageField[0].equals("") && !messageField[0].equals("NoGroup")) 
                    {
                        hasNewMessage= true;
                    }
                    else
                    {
                        System.out.println("poporovnani = null ");
                        hasNewMessage= false;
                    }
                    String rest= remainder;
                    messageField[1]= extractField(rest, "|", "|");
                    if (messageField[1].equals("") && rest.length()>1) messageField[1]= rest.substring(1,rest.length()-1);
                    break;
                }
                case 5: //send sett
                {
                    System.out.println("Pokus o poslanie settings");
                    messageField= new String[] {"", ""};
                    System.out.println("Pomoc = "+ msg);
                    // [1] is the rest after the "|Settings" field with its leading pipe removed;
                    // sendFeedbackSettings shows it.
                    messageField[0]= extractField(msg, "|Settings", "|");
                    System.out.println("Param c1 "+ messageField[0]);
                    messageField[1]= remainder.substring(1);
                    System.out.println("Param c2 "+ messageField[1]);  
                    break;
                }
                case 6: //update user information
                {
                    messageField= new String[] {"", ""};
                    System.out.println("Pomoc = "+ msg);
                    messageField[0]= extractField(msg, "|ChangeUserDet", "|");
                    // The reply "|User information changed." after "|ChangeUserDet" is mapped to
                    // code "666", which this case treats as success.
                    if (remainder.equals("|User information changed.")) messageField[0]= "666"; //code of OK
                    System.out.println("Param c1 "+ messageField[0]);
                    if (messageField[0].equals("666")) messageField[1]= "User data updated.";
                    break;
                }
                case 7: //invite friend
                {
                    System.out.println("Send Invitation");
                    messageField= new String[2];
                    System.out.println("Pomoc = "+ msg);
                    messageField[0]= extractField(msg, "|InvitationSent", "|");
                    System.out.println("Send Invitation");
                    // [1] keeps the rest after "|InvitationSent", starting at its pipe, so
                    // sendInvitation tests it for "|True".
                    messageField[1]= remainder;
                    break;
                }
                case 8: //get contact
                {
                    System.out.println("Get all contacts");
                    System.out.println("Parse incoming Contacts");
                    // A contact record reads like "|Contact|id|name|phone|email|group..."; an
                    // empty first field sets hasNewContact false.
                    String id= extractField(msg, "|", "|");
                    System.out.println("Is new-"+id);
                    System.out.println("isnewcon.length "+id.length());
                    if (id.equals("")) 
                    {
                        System.out.println("poporovnani = null ");
                        hasNewContact= false;
                        break;
                    }
                    System.out.println("poporovnani <> null "+id);
                    if (id.equals("Contact"))
                    {
                        messageField= new String[5];
                        id= extractField(remainder, "|", "|");
                        messageField[0]= id;    /// cont id
                        System.out.println("navrat "+id);
                        messageField[1]= extractField(remainder, "|", "|"); /// cont name
                        System.out.println("Navrat 1 = "+messageField[1]);
                        System.out.println("Zbytok = "+remainder);
                        messageField[2]= extractField(remainder, "|", "|"); /// cont phone
                        System.out.println("Navrat 2 = "+messageField[2]);
                        System.out.println("Zbytok = "+remainder);
                        messageField[3]= extractField(remainder, "|", "|"); /// cont email
                        System.out.println("Navrat 3 = "+messageField[3]);
                        System.out.println("Zbytok = "+remainder);
                        // The group is the next pipe-delimited field when the rest still holds a
                        // pipe, otherwise the rest as it stands.
                        if(remainder.indexOf("|") >= 0 )
                        {
                            messageField[4]= extractField(remainder, "|", "|"); /// group name
                            System.out.println("Navrat 4 = "+messageField[4]);
                        }    
                        else messageField[4]= remainder; /// group name
                        hasNewContact= true;
                    }
                    else
                    {
                        System.out.println("New cont false ");
                        hasNewContact= false;
                    }    
                    break;
                }
                case  9: //business card
                {
                    System.out.println("Pokus o poslanie settings");
                    messageField= new String[5];
                    System.out.println("Pomoc = "+ msg);
                    // Expects "BUSINESSCARD$number$name$email$field$flag": [2] number, [1] name,
                    // [3] email, [0] the next field, and [4] the rest such as "$True".
                    String number= extractField(msg, "BUSINESSCARD$", "$");
                    messageField[1]= extractField(remainder, "$", "$");
                    messageField[2]= number;
                    System.out.println("Navrat 1 = "+messageField[2]);
                    System.out.println("Zbytok = "+remainder);
                    messageField[3]= extractField(remainder, "$", "$");
                    System.out.println("Navrat 2 = "+messageField[3]);
                    System.out.println("Zbytok = "+remainder);
                    messageField[0]= extractField(remainder, "$", "$");
                    messageField[4]= remainder; /// set flag
                    break;
                }
                case 32: //add contact
                {
                    System.out.println("Parse Get Group");
                    messageField= new String[] {"0"};
                    System.out.println("Pomoc = "+ msg);
                    extractField(msg, "|ContactAdded", "|");
                    // Example: "|ContactAdded|57" leaves remainder "|57", so [0] is "57", which
                    // syncContact parses as the new id.
                    messageField[0]=remainder.substring("|".length());
                    break;
                }
                case 33: //update contact
                {
                    System.out.println("Parse Get Group");
                    messageField= new String[] {"False"};
                    System.out.println("Pomoc = "+ msg);
                    extractField(msg, "|ContactUpdated", "|");
                    // Like type 32, [0] is the text after "|ContactUpdated|", which syncContact
                    // compares with "True".
                    messageField[0]=remainder.substring("|".length());
                    break;
                }
            }
        } catch(Exception e) { 
            // A parse failure returns the array as built so far, or null if the case had not
            // created it yet.
            System.out.println("Chyba v parsestring ");
        }                    
        return messageField;
    }
    
    /**
     * Returns the text between the first leftDelimiter and the next rightDelimiter and sets
     * remainder to the input from that right delimiter on. Example: extractField("|A|B|", "|",
     * "|") gives "A" with remainder "|B|", ready for the next call; no match gives "" and
     * remainder "".
     */
    private static String extractField(String msgInput, String leftDelimiter, String rightDelimiter)
    {
        System.out.println("skocim do subparse ");
        String output= "";
        remainder="";
        try
        {
            if (msgInput.indexOf(leftDelimiter) >= 0) 
            {
                System.out.println("msg>0 ");
                int start= msgInput.indexOf(leftDelimiter) + leftDelimiter.length();
                String afterLeft= msgInput.substring(start);
                int end= afterLeft.indexOf(rightDelimiter);
                if (end >=0) 
                {
                    output= afterLeft.substring(0, end);
                    remainder= msgInput.substring(start + end);
                }
            }
        } catch(Exception e) { System.out.println("Chyba v subparse "); }
        return output;
    } 

    /**
     * Sends a new registration or an update of the user's data and, on a success reply, rewrites
     * the local user record. Returns true only when the record was built with a usable user id.
     */
    private boolean sendRegistration(boolean isNew)
    {
        boolean validated=false;
        lastResult= null;
        System.out.println("Skusam poslat reg info");
        String post;
        // A new user sends name, phone, password and email; an update sends the stored phone and
        // password to authenticate, then the new password, name and email.
        if (isNew)
        {
            post = "|Register|" + nameField.getString() +"|"+phoneField.getString()+"|"+passwordField.getString()+"|"+emailField.getString()+"|";
        }
        else
        {
            post = "|ChangeUserDet|" + userPhone +"|"+userPassword+"|"+passwordField.getString()+"|"+nameField.getString()+"|"+emailField.getString();
        }
        String resultString;
        try 
        {
            System.out.println("Pred poslanim dat");
            resultString = sendPost(primaryServer, post, null, false);
        } catch (IOException e) 
        {
            resultString = "ERROR";
        }
        // connected is still false when the primary server failed, so the same request goes to the
        // backup.
        if (connected== false) 
        {
            System.out.println("Posielam na zalozny server");
            try
            {
                resultString = sendPost(backupServer, post, null, false);
            } catch (IOException e) {
                resultString = "ERROR";
                e.printStackTrace();
            }
        }
        System.out.println("Po poslanim dat");
        System.out.println("Resultstring "+resultString);
        String[] response;
        if (isNew) response= parseResponse(resultString, 1);
        else response= parseResponse(resultString, 6);
            
        System.out.println("odpoved c1"+response[0]);
        System.out.println("odpoved c2"+response[1]);
        String newUserId;
        // An update keeps the existing id; a new registration takes the id returned by the server.
        if (!isNew) newUserId= userId;
        else newUserId= response[0];

        lastResult= response[1];
        // Success is recognised only by these exact reply texts.
        if(response[1].equals("Registration successful. Restart application please.") || response[1].equals("User data updated."))
        { 
            if(response[1].equals("Registration successful. Restart application please.")) registerStatusForm.removeCommand(backToCommandsCommand);
            ByteArrayOutputStream outByteStream = new ByteArrayOutputStream();
            DataOutputStream outDataStream = new DataOutputStream(outByteStream);
            try 
            {
                // An empty id or "0" counts as failure, and no fields are written.
                if(!newUserId.equals("") && !newUserId.equals("0"))
                {
                    // An update deletes and reopens the user store so the new record replaces the
                    // old one.
                    if(!isNew)
                    {
                        usersStore.closeStore();
                        usersStore.deleteStore("usernfo");
                        usersStore.openStore("usernfo");
                    }
                    validated = true;
                    outDataStream.writeUTF(nameField.getString());
                    System.out.println( "Zapis meno " + nameField.getString() );
                    outDataStream.writeUTF(phoneField.getString());
                    System.out.println( "Zapis cislo " + phoneField.getString());
                    outDataStream.writeUTF(passwordField.getString());
                    System.out.println( "Zapis heslo ");
                    outDataStream.writeUTF(emailField.getString());
                    System.out.println( "Zapis email " + emailField.getString());
                    System.out.println("odpoved[0] "+newUserId);
                    outDataStream.writeUTF(newUserId);
                    System.out.println( "Zapis odpoved " + newUserId);
                }
                else validated= false;
                System.out.println("Pridaj do storage ");
                usersStore.addRecord(outByteStream);
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            } 
            finally 
            {
                try 
                {
                    outDataStream.close();
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
            }
        }
        return validated;
    }
    
    /**
     * Sends the composed message to the server and stores a local outgoing copy. fromField true
     * sends to the typed recipient; false sends to recipients, the first as main recipient and the
     * rest joined with "$". Returns whether the copy was stored.
     */
    private boolean sendMessage(boolean fromField)
    {
        boolean validated=false;
        String notifStr;
        lastResult= null;
        sentMessageId= null;
        // deliveryReports 0, "Yes", asks for notifications.
        if (deliveryReports ==0) notifStr= "Notif";
        else notifStr= "NoNotif";
        System.out.println("Skusam poslat Message");
        String str_size= "";
        String fileName= "";
        byte[] encodedBytes= null;
        System.out.println("Existuje img data ????????");
        // The attachment is Base64 encoded and its size is given as the length of the encoded
        // bytes.
        if (previewAdded)
        {
            encodedBytes= Base64.encode(SMSMessenger.attachmentBytes);
            str_size= String.valueOf(encodedBytes.length);
            fileName= attachmentName;
            System.out.println("Maalo by to byt zakodovane dlzka ="+str_size);
        }
        String resultString;
        String mailRecipient= "";
        String recipient;
            
        if(fromField== false)
        {
            recipient= recipients[0];
            // Example: recipients {"a", "b", "c"} gives recipient "a" and mailRecipient "b$c".
            for(int i= 1; i <= recipients.length-1; i++)
            { 
                if (mailRecipient.equals(""))
                {
                    mailRecipient= recipients[i];
                }    
                else
                {
                    mailRecipient= mailRecipient+"$"+recipients[i];
                }
            }
        }
        else
        {
            recipient= toField.getString();
        }
        // Pipes in subject and text are replaced by "#|#" so they do not split the request fields.
        String post = "|Message|" + userPhone +"|"+userPassword+"|"+recipient+"|"+mailRecipient+"|"+
                replaceAll(subjectField.getString(),"|", "#|#")+"|"+replaceAll(messageBox.getString(), "|","#|#")+"|"+notifStr+"|"+fileName+"|"+str_size+"|";
        System.out.println("msg >");
        try 
        {
            System.out.println("conectsucces "+connected);
            resultString = sendPost(primaryServer, post, encodedBytes, previewAdded);
        } catch (IOException e) 
        {
            resultString = "ERROR";
        }
        System.out.println("po send post conectsucces "+connected);
        if (connected== false) 
        {
            System.out.println("Posielam na zalozny server");
            try
            {
                resultString = sendPost(backupServer, post, encodedBytes, previewAdded);
            } catch (IOException e) {
                e.printStackTrace();
                resultString = "ERROR";
            }
        }
        System.out.println("Resultstring "+resultString);
        String[] response= parseResponse(resultString, 2);
        System.out.println("odpoved c1"+response[0]);
        sentMessageId= response[0];
        lastResult= response[1];
        // The current time in milliseconds is both the local id and the time; showMessageView
        // formats it for outgoing messages.
        long ms= System.currentTimeMillis();
        String msgID= String.valueOf(ms);
        String [] row= new String[9];
        row[0]= msgID;
        row[1]= "o";
        if (toField.getString().equals("")) row[2]= "";
        else row[2]= toField.getString();
        // The server's message id goes into the fourth column, which the views show as the name.
        row[3]= sentMessageId;
        row[4]= "";
        row[5]= msgID;
        // The "@" of a flash subject is not kept in the local copy.
        if(subjectField.getString().equals("")) row[6]= "";
        else if(subjectField.getString().substring(0,1).equals("@")) row[6]= subjectField.getString().substring(1);
        else row[6]=subjectField.getString();
        row[7]= messageBox.getString();
        row[8]= "n";

        if(storeMessage(-1, row))validated = true;
        return validated;
    }
    
    private static void clearMessageForm()
    {
        for(int i =SMSMessenger.messageForm.size()-1; i>=0;  i--)
        {SMSMessenger.messageForm.delete(i);}
    }
     
    /**
     * Polls the server, stores new messages and chooses the next screen, and starts a thread to
     * ring when something arrived. Called from run for Get SMS and for idle polls; its result is
     * false on every path.
     */
    public final boolean checkNewMessages()
    {
        networkError= false;
        lastResult= null;
        // A poll starting outside the inbox resets the counters and sender list and prepares the
        // warning text that heads resultForm if an attachment cannot be stored.
        if (!inInbox) 
        {
            hasFlash= false;
            unreadCount= 0;
            senders= "";
            // Starts the request sendEmailCopy can send; storeImage appends the ids of messages
            // whose images failed to store.
            pendingRequest= "SendEmail|"+userPhone+"|"+userPassword;
            for(int i =SMSMessenger.flashForm.size()-1; i>=0;  i--)
               {SMSMessenger.flashForm.delete(i);}
               
            for(int i =SMSMessenger.resultForm.size()-1; i>=0;  i--)
               {SMSMessenger.resultForm.delete(i);}
            StringItem item= new StringItem(null ,"Warning !!!\n New message can't be saved! \n") ;
            item.setFont(boldFont);
            SMSMessenger.resultForm.append(item); 
            SMSMessenger.resultForm.append (new StringItem(null ,"Please delete some files from gallery and try save it again! \n") );
        }    
        System.out.println("Skusam poslat na server otazocku - mam nieco nove?");
        String post = "|IsNewMessage|" + userPhone +"|"+userPassword;
        System.out.println("send string ");
            
        try {
            serverResponse = sendPost(primaryServer, post, null, false);
        } catch (IOException e) 
        {
            serverResponse = "ERROR";
        }
        if (connected== false) 
        {
            System.out.println("Posielam na zalozny server");
            try
            {
                serverResponse = sendPost(backupServer, post, null, false);
            } catch (IOException e) {
                e.printStackTrace();
                serverResponse = "ERROR";
            }
        }
        System.out.println("Resultstring ");
        // Set before parsing so the first message gets icon 13 and later ones alternate.
        toggleIcon= true;
              
        String[] response= parseResponse(serverResponse, 3);
        
        if (hasNewMessage == true) 
        {
            try
            {
                storeMessage(-1,response);
                String resultString= null;
                inInbox= true;
                unreadCount++;
                toggleIcon= !toggleIcon;
                // Parses the next message from remainder until it is empty or stops changing,
                // which ends the loop when a chunk cannot be consumed.
                while(!remainder.equals("") && !remainder.equals(resultString))
                {   
                    resultString= remainder;
                    response= parseResponse(resultString, 3);

                    if (hasNewMessage)
                    {
                        storeMessage(-1,response);
                        unreadCount++;
                        toggleIcon= !toggleIcon;
                    }    
                }
                screenState= 3;
                System.out.println("pred if Neulozil ");
                // A failed attachment save takes priority: resultForm shows the warning and the
                // parsed messages.
                if(saveFailed)
                {
                    System.out.println("Neulozil =true");
                    this.display.setCurrent(resultForm);
                }
                else if(hasFlash)this.display.setCurrent(flashForm);
                else
                {
                    clearMessageForm();
                    messageForm.append(new StringItem(null ," \n") );
                    messageForm.append(icons[2] );
                    messageForm.append(new StringItem(null ," \n") );
                    StringItem item= new StringItem(null, String.valueOf(SMSMessenger.unreadCount)+" New message(s)! \n");
                    item.setFont(countFont);
                    messageForm.append(item);
                    messageForm.append(new StringItem(null , "From: "+SMSMessenger.senders));
                    messageForm.removeCommand(backToMessageViewCommand);
                    messageForm.addCommand(readCommand);
                    this.display.setCurrent(messageForm);
                }
                // runPending makes the new thread play the ring tone and return.
                runPending= true;
                Thread pl = new Thread(this); 
                pl.start();
            }
            catch(Exception e)
            {
                SMSMessenger.networkError= true;
            }
        }    
        else
        {
            try
            {
                // Nothing new: a user poll shows the flash form, the summary of earlier messages,
                // or the main menu, while an idle poll leaves the screen unchanged.
                if(!alarmDue)    
                {
                    if(hasFlash)this.display.setCurrent(flashForm);
                    else if(inInbox== true)
                    {
                        clearMessageForm();
                        System.out.println("pridajString Item ");
                        messageForm.append(new StringItem(null , " \n") );
                        messageForm.append(icons[2] );
                        messageForm.append(new StringItem(null , " \n") );
                        System.out.println("pocet_mes "+ SMSMessenger.unreadCount);
                        StringItem item= new StringItem(null, String.valueOf(SMSMessenger.unreadCount)+" New message(s)! \n");
                        item.setFont(countFont);
                        messageForm.append(item);
                        messageForm.append(new StringItem(null , "From: "+SMSMessenger.senders));
                        System.out.println("odkoho "+ SMSMessenger.senders);
                        this.display.setCurrent(messageForm);
                    }
                    else if(idleMode== false) display.setCurrent(SMSMessenger.mainMenu);

                    System.out.println("zobrz hlasku nic nove ");
                }  
                else if(inInbox== true)
                {
                    System.out.println("Nerob nic ");
                }    
                else
                {
                    // Alarm launch with nothing new and nothing unread: shut down, letting
                    // destroyApp register the next alarm.
                    System.out.println("Ide sa vypnut ");
                    this.destroyApp(true);
                    notifyDestroyed();
                }
            }
            catch(Exception e){SMSMessenger.networkError= true;}
        }
        // Reports a failed request or failed store; serverResponse is "ERROR" only when both
        // servers threw.
        if (SMSMessenger.networkError || SMSMessenger.serverResponse.equals("ERROR"))
        {
            showAlertThen("","Download error. Try later.",3000, 1, mainMenu);
        }
        return false;
    }
    
    /**
     * Tells the server whether to deliver to the phone or to email and shows the reply, returning
     * to the settings list.
     */
    private boolean sendFeedbackSettings()
    {
        lastResult= null;
        System.out.println("Skusam poslat nastavenia feedbacku?");
        String resultString;
        String mailRecipient= "Phone";
        if(feedbackMode!=0) mailRecipient= "Email";
        String post = "|Settings|" + userPhone +"|"+userPassword+"|"+mailRecipient;
        System.out.println("posielam ");
        try 
        {
            resultString = sendPost(primaryServer, post, null, false);
        } catch (IOException e) 
        {
            resultString = "ERROR";
        }
        if (connected== false) 
        {
            System.out.println("Posielam na zalozny server");
            try
            {
                resultString = sendPost(backupServer, post, null, false);
            } catch (IOException e) {
                e.printStackTrace();
                resultString = "ERROR";
            }
        }
        System.out.println("Resultstring "+resultString);
        String[] response= parseResponse(resultString, 5);
        System.out.println("zobrz hlasku ulozene na server ");
        // Both branches show a reply text; the first fixes the wording for success.
        if(response[1].equals("Setting send successfully"))
        {
            showAlertThen("","Setting send successfully",3000, 0, SMSMessenger.settingsList);
        }    
        else
        {
            showAlertThen("",response[1],3000, 0, SMSMessenger.settingsList);
        }   
        
        return false;
    }
    
    /**
     * Sends pendingRequest, asking for messages whose images were not stored, and reports whether
     * a server was reached.
     */
    private boolean sendEmailCopy()
    {
        lastResult= null;
        System.out.println("som v send to Email");
        System.out.println("Posielam ");
        
        String resultString;
        try 
        {
            resultString = sendPost(primaryServer, pendingRequest, null, false);
        } catch (IOException e) 
        {
            resultString = "ERROR";
        }
        if (connected== false) 
        {
            System.out.println("Posielam na zalozny server");
            try
            {
                resultString = sendPost(backupServer, pendingRequest, null, false);
            } catch (IOException e) {
                e.printStackTrace();
                resultString = "ERROR";
            }
        }
        System.out.println("Resultstring "+resultString);
        // Cleared whether or not the request worked, so the next poll does not show the warning
        // again for this batch.
        saveFailed= false;
        if (!connected) showAlertThen("","SMS Server is not available. Try later", 3000, 15, resultForm);
        else showAlertThen("","Message was send to Email", 3000, 15, resultForm);
        return false;
    }
    
    /**
     * Sends the friend's email and the name to use for the invitation and reports the result on
     * the main menu.
     */
    private boolean sendInvitation()
    {
        lastResult= null;
        System.out.println("Skusam poslat invitation?");
        String resultString;
        String email= friendEmailField.getString();
        String post = "Sendinvitation|" + userPhone +"|"+userPassword+"|"+email+"|"+friendNameField.getString();
        System.out.println("posielam ");
        try 
        {
            resultString = sendPost(primaryServer, post, null, false);
        } catch (IOException e) 
        {
            resultString = "ERROR";
        }
        if (connected== false) 
        {
            System.out.println("Posielam na zalozny server");
            try
            {
                resultString = sendPost(backupServer, post, null, false);
            } catch (IOException e) {
                e.printStackTrace();
                resultString = "ERROR";
            }
        }
        System.out.println("Resultstring "+resultString);
        String[] response= parseResponse(resultString, 7);
        System.out.println("zobrz hlasku ulozene na server ");
        // The reply rest after "|InvitationSent" must be exactly "|True" to count as success.
        if(response[1].equals("|True"))
        {
            showAlertThen("","Invitation was sent successfully.",3000, 1, mainMenu);
        }
        else
        {
            showAlertThen("","Invitation send error.",3000, 1, mainMenu);
        }
        return false;
    }
    
    
    /**
     * Sends the user's name and email as a business card to one number: the typed recipient when
     * toForm is true, else recipients[0]. The final "true" field goes with the card.
     */
    private boolean sendBusinessCard(boolean toForm)
    {
        boolean validated= false;
        lastResult= null;
        System.out.println("Skusam poslat bussines card?");
        String toAddres;
        if(toForm) toAddres= toField.getString();
        else toAddres= recipients[0];

        String post = "businesscard|" + userPhone +"|"+userPassword+"|"+nameField.getString()+ "|"+emailField.getString()+"|"+toAddres+"|"+"true";
        System.out.println("posielam ");
        String resultString;
        try 
        {
            resultString = sendPost(primaryServer, post, null, false);
        } catch (IOException e) 
        {
            resultString = "ERROR";
        }
        if (connected== false) 
        {
            System.out.println("Posielam na zalozny server");
            try
            {
                resultString = sendPost(backupServer, post, null, false);
            } catch (IOException e) {
                e.printStackTrace();
                resultString = "ERROR";
            }
        }
        System.out.println("Resultstring "+resultString);
        // Success requires the whole reply to equal "businesscard|True".
        if(resultString.equals("businesscard|True"))    
        {
            showAlertThen("","Business card send successfully",3000, 1, mainMenu);
            validated= true;
        }    
        else
        {
            showAlertThen("","Can't send Business card",3000, 1, mainMenu);
        }   
       
        return validated;
    }
    
    
    /**
     * Downloads the contacts and stores each one. Returns true when at least the first record was
     * a contact.
     */
    private boolean downloadContacts()
    {
        boolean all= false;
        lastResult= null;
        System.out.println("Skusam stiahnu kontakty ?");
        String post = "|getallcontacts|" + userPhone +"|"+userPassword;
        System.out.println("posielam ");
        String resultString;
        try 
        {
            resultString = sendPost(primaryServer, post, null, false);
        } catch (IOException e) 
        {
            resultString = "ERROR";
        }
        if (connected== false) 
        {
            System.out.println("Posielam na zalozny server");
            try
            {
                resultString = sendPost(backupServer, post, null, false);
            } catch (IOException e) {
                e.printStackTrace();
                resultString = "ERROR";
            }
        }
        System.out.println("Resultstring "+resultString);
        String[] contactContent= parseResponse(resultString, 8);
        if(hasNewContact== true)    
        {
            storeContact(contactContent);
            
            all= true;
            resultString= null;
                
            // Same consuming loop as the message poll: parse the next contact until remainder is
            // empty or unchanged.
            while(!remainder.equals("") && !remainder.equals(resultString))
            {  
                resultString= remainder;
                contactContent= parseResponse(resultString, 8);

                if (hasNewContact)
                {
                    storeContact(contactContent);
                }    
            }
        }   
        return all;
    }
    
    /**
     * Replaces the local contacts with the server's list and then shows a screen chosen by option:
     * 0 the contact list, 1 the main menu, 2 the contact view from contactsView.
     */
    private void loadContacts(int option)
    {
        // The local store is emptied before the download, so a failed download leaves no contacts.
        contactsStore.closeStore();
        contactsStore.deleteStore("contacts");
        contactsStore.openStore("contacts");
        if (downloadContacts()) 
        {
            switch (option)
            {
                case 0:
                    showAlert("","Contacts were loaded", 3000);
                    loadContactsForm(false);
                    break;
                case 1: 
                    showAlertThen("","Contacts were loaded", 3000, 1, mainMenu);
                    break;
                case 2:
                    openContactList();
                    break;
            }
        }
        else
        {
            showAlertThen("","Can't load contacts", 3000, 1, mainMenu);
        }
    }
    
    /**
     * Writes a message record of nine UTF strings: id, direction ("i", "iz" or "o"), number, name,
     * group, time, subject, text, attachment flag "y" or "n". id -1 adds a record, any other value
     * updates that record.
     */
    private static boolean storeMessage(int id, String[] content) 
    {
        boolean result= false;
        ByteArrayOutputStream outByteStream = new ByteArrayOutputStream();
        DataOutputStream outDataStream = new DataOutputStream(outByteStream);
        try 
        {
            outDataStream.writeUTF(content[0]);
            System.out.println( "Zapis msgID " + content[0] );
            outDataStream.writeUTF(content[1]);
            System.out.println( "Zapis in/out " + content[1] );
            outDataStream.writeUTF(content[2]);
            System.out.println( "Zapis S/R cislo " + content[2] );
            outDataStream.writeUTF(content[3]);
            System.out.println( "Zapis adresatove meno " + content[3] );
            outDataStream.writeUTF(content[4]);
            System.out.println( "Zapis poslat grupe " + content[4]);
            outDataStream.writeUTF(content[5]);
            System.out.println( "Zapis time " + content[5]);
            outDataStream.writeUTF(content[6]);
            System.out.println( "Zapis subj " + content[6]);
            outDataStream.writeUTF(content[7]);
            System.out.println( "Zapis msg " + content[7]);
            outDataStream.writeUTF(content[8]);
            System.out.println( "Zapis has attach " + content[8]);

            System.out.println("Pridaj do storage messages spravu");
            if(id== -1) messagesStore.addRecord(outByteStream);
            else messagesStore.updateRecord(id, outByteStream);
            result= true;
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        } 
        finally 
        {
            try 
            {
                outDataStream.close();
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Writes a contact record of five UTF strings: id, name, phone, email, group.
     */
    private static boolean storeContact(String[] content) 
    {
        boolean result= false;
        ByteArrayOutputStream outByteStream = new ByteArrayOutputStream();
        DataOutputStream outDataStream = new DataOutputStream(outByteStream);
        try 
        {
            outDataStream.writeUTF(content[0]);
            System.out.println( "Cont ID " + content[0] );
            outDataStream.writeUTF(content[1]);
            System.out.println( "Name " + content[1] );
            outDataStream.writeUTF(content[2]);
            System.out.println( "Phone " + content[2] );
            outDataStream.writeUTF(content[3]);
            System.out.println( "email " + content[3] );
            outDataStream.writeUTF(content[4]);
            System.out.println( "Nazov grupy " + content[4] );
            
            System.out.println("Pridaj do storage grups grupu");
            contactsStore.addRecord(outByteStream);
            result=true;
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        } 
        finally 
        {
            try 
            {
                outDataStream.close();
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
        return result;
    }
        
    
    /**
     * Accepts the form when the two passwords match and no field is empty; otherwise alerts and
     * returns to registerForm with screenState 0.
     */
    private boolean validateRegistration()
    {
        boolean isInputOK = false;
         
        if (passwordField.getString().equals(SMSMessenger.confirmPasswordField.getString())) 
        {
            System.out.println("Passwords are same");
            String name = nameField.getString();
            String number = phoneField.getString();
            String email= emailField.getString();
            String password = passwordField.getString();
            if (name.equals("") || number.equals("") || email.equals("") || password.equals("")) 
            {
                isInputOK = false;
                showAlertThen("","Please fill all fields", 3000, 0, registerForm);
                System.out.println("Input Validation failure");
            } 
            else 
            {
                System.out.println("Registration information is OK");
                isInputOK = true;
            }
        }
        else
        {
            showAlertThen("","Password are not the same", 3000, 0, registerForm);
        }

        return isInputOK;
    }
    
    /**
     * A recipient counts as present when toField is not empty; its format is not checked.
     */
    private static boolean validateRecipient() 
    {
        boolean isInputOK;
  
        if (toField.getString().equals("")) 
        {
            isInputOK = false;
            System.out.println("Input Validation failure");
        } 
        else 
        {
            System.out.println("Input Validation success");
            isInputOK = true;
        }
        return isInputOK;
    }
    
    /**
     * Reads the messages matching the filter the caller set and fills messagesList and recordIds.
     * flag picks the extra work: 0 and 5 open the last match, 1 adds list commands, 2 prepares a
     * forward, 3 a reply, 6 and 7 build group rows.
     */
    private void loadMessageList(int flag)
    {
        int messageNumber=0;
        String group= "";
        String groupMsg= "message";
        String[] message= new String[9];
        int groupDetail=0;
        hasRecords= false;
        recordIds= null;
            
        RecordEnumeration re = messagesStore.enumerateRecords();
        if(re!= null)
        {
            // recordIds is sized from the enumeration so row i and id i stay paired.
            recordIds= new String[re.numRecords()];
            for(int i =messagesList.size()-1; i>=0;  i--)
            {messagesList.delete(i);}

            try 
            {
                while (re.hasNextElement()) 
                {
                    DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
                    hasRecords= true;
                    messageNumber++;
                    String msgID = inputStream.readUTF();
                    String isIncoming = inputStream.readUTF();
                    String numberFrom= inputStream.readUTF(); 
                    String name= inputStream.readUTF();//Name
                    String messageGroup= inputStream.readUTF();
                    String time= inputStream.readUTF();
                    String subject= inputStream.readUTF(); 	
                    String text= inputStream.readUTF();
                    String hasAttachments= inputStream.readUTF();
                    int imageCode;
                    // Read incoming messages get icon 0, or 12 with an attachment; unread and
                    // outgoing ones get icon 2, or 11 with an attachment.
                    if (!isIncoming.equals("o") && !isIncoming.equals("iz"))
                    {
                        if (hasAttachments.equals("n")) imageCode = 0;
                        else imageCode = 12;
                    }
                    else
                    {
                        if (hasAttachments.equals("n")) imageCode= 2;
                        else imageCode= 11;
                    } 
                    // Group views replace the per-message rows with one row per group.
                    if (flag != 6 && flag != 7)
                    {
                        messagesList.append(name+": "+text, icons[imageCode]);
                        recordIds[messageNumber-1]= msgID;
                    }
                    try
                    {
                        switch (flag)
                        {
                            // Opening an unread "iz" message rewrites its record as "i", found by
                            // id in column 0, so it shows as read afterwards.
                            case 0:
                                selectedMessageId= msgID;
                                if (isIncoming.equals("iz"))
                                {
                                    message[0]= msgID;
                                    message[1]= "i";
                                    message[2]= numberFrom;
                                    message[3]= name;
                                    message[4]= messageGroup;
                                    message[5]= time;
                                    message[6]= subject;
                                    message[7]= text;
                                    message[8]= hasAttachments;
                                    storeMessage(lastRecordIdOf(messagesStore, msgID, 0) ,message);
                                }
                                showMessageView(false, isIncoming, numberFrom,name,time,subject,text, msgID);
                                break;
                            // Forward copies text and subject into the compose flow;
                            // loadGallery(2) adds the message's image as preview and attachment.
                            case 2: messageBox.setString(text);
                                subjectField.setString(subject);
                                filesStore.sortIndex=1;
                                filesStore.filterIndex=1;
                                filesStore.setFilterPrefix(msgID);
                                System.out.println("r_idms "+msgID);
                                this.loadGallery(2);
                                this.display.setCurrent(messageBox);
                                break;
                            // Reply starts an empty text addressed to the sender with the same
                            // subject, and recipientPending makes Next skip the picker.
                            case 3: messageBox.setString("");
                                toField.setString(numberFrom);
                                subjectField.setString(subject);
                                this.display.setCurrent(messageBox);
                                recipientPending= true;
                                break;
                            case 5: selectedMessageId= msgID;
                                if (isIncoming.equals("iz"))
                                {
                                    message[0]= msgID;
                                    message[1]= "i";
                                    message[2]= numberFrom;
                                    message[3]= name;
                                    message[4]= messageGroup;
                                    message[5]= time;
                                    message[6]= subject;
                                    message[7]= text;
                                    message[8]= hasAttachments;
                                    storeMessage(lastRecordIdOf(messagesStore, msgID, 0) ,message);
                                }
                                showMessageView(true, isIncoming, numberFrom,name,time,subject,text, msgID);
                                break;
                            // Counts runs of equal names, which need a name sort. Names A, A, B:
                            // the second A raises the count to 2; B appends "A (2 messages)" and,
                            // being last, a row for B with a count of 1.
                            case 6: //group by sender
                                if (name.equals(group))
                                {
                                    group= name;
                                    groupDetail++;
                                    if (groupDetail>1) groupMsg= "messages";
                                    else groupMsg= "message";
                                    if (messageNumber == re.numRecords())
                                    {
                                        messagesList.append(group+" ("+groupDetail+" "+groupMsg+")", icons[1]);
                                    }    
                                    break;
                                }
                                if (groupDetail!=0)
                                {
                                    if (groupDetail>1) groupMsg= "messages";
                                    else groupMsg= "message";
                                    messagesList.append(group+" ("+groupDetail+" "+groupMsg+")", icons[1]);
                                }
                                if (messageNumber == re.numRecords()) 
                                {
                                    groupDetail= 1;
                                    messagesList.append(name+" ("+1+" "+groupMsg+")", icons[1]);
                                }
                                groupDetail=1;
                                group= name;
                                break;
                            case 7: //group by subject
                            {
                                // Grouping by subject works the same way, with empty subjects
                                // counted as "(No Subject)"; rows are appended only while the
                                // current record has a subject.
                                boolean noSubject;
                                if (subject.equals("")) 
                                {
                                    subject= "(No Subject)";
                                    noSubject=true;
                                }
                                else noSubject= false;
                                if (subject.equals(group))
                                {
                                    group= subject;
                                    groupDetail++;
                                    if (groupDetail>1) groupMsg= "messages";
                                    else groupMsg= "message";
                                    if (messageNumber == re.numRecords() && noSubject == false)
                                    {
                                        messagesList.append(group+" ("+groupDetail+" "+groupMsg+")", icons[0]);
                                    }    
                                    break;
                                }
                                if (groupDetail!=0)
                                {
                                    if (groupDetail>1) groupMsg= "messages";
                                    else groupMsg= "message";
                                    if (noSubject ==false)
                                        messagesList.append(group+" ("+groupDetail+" "+groupMsg+")", icons[0]);
                                }
                                if (messageNumber == re.numRecords()) 
                                {
                                    groupDetail= 1;
                                    if (noSubject == false)                                        
                                        messagesList.append(subject+" ("+1+" "+groupMsg+")", icons[0]);
                                }
                                groupDetail=1;
                                group= subject;
                                break;
                            }
                        }
                    }
                    catch (Exception e) { System.out.println("Chyba v actualize ");}
                }
                // The per-message commands go on when a plain list is built; updateListCommands
                // removes them again.
                if (flag==1)
                {
                    messagesList.addCommand(forwardCommand);
                    messagesList.addCommand(replyCommand);
                    messagesList.addCommand(deleteMessageCommand);
                    messagesList.addCommand(openMessageCommand);
                    messagesList.addCommand(openDetailsCommand);
                    messagesList.addCommand(backFromGroupCommand);
                    messagesList.setCommandListener(this);
                }

                if (flag==6 || flag==7)
                {
                    messagesList.addCommand(openSubCommand);
                    messagesList.addCommand(backFromGroupCommand);
                    messagesList.setCommandListener(this);
                }
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Lists the messages matching the current filter on messageForm as one conversation: a heading
     * from the first record, then time, name and text per message. screenState 5 or 7 puts the
     * sender in the heading and leaves out the names.
     */
    private void showInboxDetails()
    {
        int messageNumber=0;
        RecordEnumeration re = messagesStore.enumerateRecords();
        if(re != null)
        {
            clearMessageForm();
        }
        try 
        {
            while (re.hasNextElement()) 
            {
                DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
                hasRecords= true;
                messageNumber++;
                inputStream.readUTF();
                String isIncoming = inputStream.readUTF();
                inputStream.readUTF(); 
                String name= inputStream.readUTF();
                inputStream.readUTF();
                String time= inputStream.readUTF();
                String subject= inputStream.readUTF(); 	
                String text= inputStream.readUTF();
                if(messageNumber==1)
                {
                    if(screenState!= 5 && screenState!= 7)
                    {
                        StringItem item= new StringItem(null, "Subject: "+subject+"\n");
                        item.setFont(boldFont);
                        messageForm.append(item);
                        messageForm.append(new StringItem(null, "    \n"));
                    }
                    else
                    {
                        StringItem item= new StringItem(null, "From: "+name+"\n");
                        item.setFont(boldFont);
                        messageForm.append(item);
                        messageForm.append(new StringItem(null, "    \n"));
                    }
                }
                if(screenState!= 5 && screenState!= 7)
                {    
                    // Incoming times are shown as received; outgoing ones are milliseconds and get
                    // formatted.
                    if(!isIncoming.equals("o")) messageForm.append(new StringItem(null, time+"\n"));
                    else messageForm.append(new StringItem(null, formatTime(Long.parseLong(time))+"\n"));
                    messageForm.append(new StringItem(null, "Name: "+name+"\n"));
                    StringItem item= new StringItem(null, text+"\n");
                    item.setFont(boldFont);
                    messageForm.append(item);
                    messageForm.append(new StringItem(null, "   \n"));
                }
                else
                {
                    if(!isIncoming.equals("o")) messageForm.append(new StringItem(null, time+"\n"));
                    else messageForm.append(new StringItem(null, formatTime(Long.parseLong(time))+"\n"));
                    StringItem item= new StringItem(null, text+"\n");
                    item.setFont(boldFont);
                    messageForm.append(item);
                    messageForm.append(new StringItem(null, "    \n"));
                }
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        this.display.setCurrent(messageForm);
    }
    
    /**
     * Deletes the records whose column starts with idPrefix, leaving that filter set on the store.
     * The result is false on every path.
     */
    private static boolean deleteByPrefix(RecordStoreManager store, String idPrefix,int column)
    {
        int id;
        store.filterIndex= column;
        System.out.println("nastav col > "+column);
        store.setFilterPrefix(idPrefix);
        System.out.println("nastav pref > "+idPrefix);
        
        RecordEnumeration re = store.enumerateRecords();
        if(re!= null)
        {
            try
            {
                while (re.hasNextElement()) 
                {
                    id= re.nextRecordId();
                    if(id>0)
                    {
                        store.deleteRecord(id);
                        System.out.println("zmazal som zaz. "+ id);
                    }
                }
                return false;
            }
            catch (Exception e) { e.printStackTrace();}
        }    
        return false;
    }
    
    /**
     * Returns the record id of the last record, in enumeration order, whose column starts with
     * idPrefix, or -1 when none matches. The filter stays set on the store afterwards.
     */
    private static int lastRecordIdOf(RecordStoreManager store, String idPrefix,int column)
    {
        int id= -1;
        store.filterIndex= column;
        System.out.println("nastav col > "+column);
        store.setFilterPrefix(idPrefix);
        System.out.println("nastav pref > "+idPrefix);
        
        RecordEnumeration re = store.enumerateRecords();
        if(re!= null)
        {
            try 
            {
                while (re.hasNextElement()) 
                {
                    id= re.nextRecordId();
                }
                System.out.println("actualna poz > "+id);
                return id;
            }
            catch (Exception e) { e.printStackTrace();}
        }   
        return id; 
    }
    
    //vlakno ktore vykonava ak sa dan request a nie je v hlavnom vlakne    
    public final void run() 
    {
        // Worker-thread entry, started from many places. A pending ring overrides lastCommand;
        // otherwise each branch below matches one command, pendingTask covers list loads, and with
        // no command and no task the thread performs an idle poll.
        if(runPending)lastCommand= playCommand;
        try
        {
            System.out.println("comand"+lastCommand);
            if(lastCommand == playCommand)
            {
                runPending= false;
                // The saved tone is used unless a preview asked for the entry currently selected.
                int tone= ringTone;
                if(toneFromItem)
                {
                    try 
                    {
                        tone=SMSMessenger.ringToneChoice.getSelectedIndex();
                        System.out.println("mam kt"+tone);
                        toneFromItem= false;
                    } 
                    catch (Exception e) {e.printStackTrace();}
                }
                playTone(tone);
                return;
            }    
            if(lastCommand == sendSettingsCommand)
            {
                sendFeedbackSettings();
            }
                
            if(lastCommand == yesCommand)
            {
                // The local record is removed only after the server confirmed the delete; on
                // failure the edit list is reloaded unfiltered.
                if( deleteContactRemote(contactsStore, contactToDelete, contactIndex)) openContactList();
                else
                {
                    showAlertThen("","Can't delete contact", 3000, 21, contactsEditList);
                    openContactDialog("");
                }
            }
            if(lastCommand == saveContactCommand)
            {
                // Adds or updates the contact on the server and locally, then reloads the edit
                // list on success.
                if(syncContact(contactsStore, contactNameField.getString(), contactPhoneField.getString(), contactEmailField.getString(), contactGroup, contactId, contactIndex, isNewContact)) 
                {
                    screenState= 21;
                    contactsStore.setFilterPrefix("");
                    contactsStore.sortIndex= 1;
                    contactsStore.caseSensitive= true;
                    contactsStore.exactMatch= false;
                    loadContactRecords(16);
                    showAlertThen("","Contact updated successfuly", 3000, 21, contactsEditList);
                }    
                else
                {
                    screenState= 21;
                    showAlertThen("","Can't update contact", 3000, 21, contactsEditList);
                }
            }
            if(lastCommand == sendInvitationCommand)
            {
                sendInvitation();
            }    
            
            if(lastCommand == sendEmailCommand) sendEmailCopy();
            // SEND on a registered form updates the user's data; Register creates a new user. Both
            // validate the form first.
            if(lastCommand==sendRegisterCommand && validateRegistration())   //send register command on Registration Form
            {
                if (sendRegistration(false)) 
                {
                    showRegisterStatus(lastResult);
                    System.out.println("Registration information is OK");
                } 
                else 
                {
                    showRegisterStatus("Your registration was not successfully completed!!! Try Again");
                    System.out.println("Registration information is wrong");
                }
            }
            if(lastCommand == registerCommand && validateRegistration()) //New register
            {
                if (sendRegistration(true)) 
                {
                    showRegisterStatus(lastResult);
                    System.out.println("Registration information is OK");
                } 
                else 
                {
                    showRegisterStatus("Your registration was not successfully completed!!! Try Again");
                    System.out.println("Registration information is wrong");
                }
            }
            
            if(lastCommand == getSmsCommand) this.checkNewMessages();
            // Contact downloads differ only in the screen shown afterwards: 0 list, 2 contact
            // view, 1 main menu.
            if (lastCommand == loadContactsCommand) loadContacts(0);
            if (lastCommand == loadContactsAltCommand) loadContacts(2);
            if (lastCommand == executeCommand && basicCommandsChoice.getSelectedIndex()==1) loadContacts(1);
            if (lastCommand == sendToRecipientsCommand)
            {
                // A server setting without ":" is taken as invalid and nothing is sent.
                if(primaryServer.indexOf(":")> -1)
                {
                    if(sendingBusinessCard)
                    {
                        sendBusinessCard(false);
                        sendingBusinessCard= false;
                    }
                    else if(sendMessage(false))
                    {
                        // An empty result text means no usable reply, shown as the server being
                        // unavailable.
                        if(lastResult.equals("")) lastResult= "SMS Server is not available. Try later";
                        showAlertThen("",lastResult,3000, 1, mainMenu);
                        System.out.println("Sprava zo servera "+serverResponse);
                        // After a successful send the preview and attachment are cleared so the
                        // next message goes without them.
                        if(previewAdded)
                        {
                            recipientForm.delete(recipientForm.size() - 1);
                            previewAdded= false;
                            attachmentBytes= null;
                            attachmentName="";
                            attachmentLength="";
                        }
                    }    
                    else
                    {
                        showSendStatus("Your message can't be delivered!!!");
                        System.out.println("Your message can't be delivered!!!");
                    }    
                }    
                else
                {
                    Alert errSettings= new Alert("","Wrong server settings, please check it out !!!", null ,AlertType.INFO);
                    display.setCurrent(errSettings, recipientForm);
                }
            } 
            
            if (lastCommand == sendMessageCommand)
            {
                // Typed recipients must be present before anything is sent.
                if(validateRecipient())
                {
                    if(primaryServer.indexOf(":")> -1)
                    {
                        if(sendingBusinessCard)
                        {
                            sendBusinessCard(true);
                            sendingBusinessCard= false;
                        }
                        else if(sendMessage(true))
                        {
                            if(lastResult.equals("")) lastResult= "SMS Server is not available. Try later";
                            showAlertThen("",lastResult,3000, 1, mainMenu);
                            System.out.println("Sprava zo servera "+serverResponse);
                            if(previewAdded)
                            {
                                recipientForm.delete(recipientForm.size() - 1);
                                previewAdded= false;
                                attachmentBytes= null;
                                attachmentName="";
                                attachmentLength="";
                            }
                        }    
                        else
                        {
                            showSendStatus("Your message can't be delivered!!!");
                            System.out.println("Your message can't be delivered!!!");
                        }    
                    }    
                    else
                    {
                        Alert errSettings= new Alert("","Wrong server settings, please check it out !!!", null ,AlertType.INFO);
                        display.setCurrent(errSettings, recipientForm);
                    }
                }
                else
                {
                    Alert noRecipients= new Alert("","No recipient selected.", null, AlertType.INFO);
                    display.setCurrent(noRecipients, recipientForm);
                }
            }    
            if (pendingTask!= 0)
            {
               switch(pendingTask)
               {
                    case 1: 
                        messagesStore.filterIndex= 0;
                        // Column 0 is the message id of the selected row; actionFlag decides
                        // whether loadMessageList opens, forwards, replies to or details it.
                        messagesStore.setFilterPrefix(recordIds[selectedIndex]);
                        loadMessageList(actionFlag);
                        break;
                    case 2: 
                        openInbox();
                        break;
                    case 3: 
                        openSent();
                        break;
                    case 4: 
                        openGroupBySender();
                        break;
                    case 5: 
                        openGroupBySubject();
                        break;
                    case 9: //zobrazenie licencie
                        // The license text is appended on each request.
                        licenseForm.append(this.readLicense());
                        display.setCurrent(licenseForm);
                        break;    
               }
               pendingTask= 0;
            }
            
            // No command and no task: reached by the thread startApp starts after an alarm launch,
            // and the poll runs as idle.
            if(SMSMessenger.lastCommand==null && pendingTask==0)
            {
                idleMode= true;
                checkNewMessages();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    /**
     * screenState is set before showing the alert so the next selection is read for the screen the
     * alert returns to.
     */
    private void showAlertThen(String title, String message, int timeout, int nextState, Form nextForm)
    {
        Alert alert = new Alert(title, message,null, AlertType.INFO);
        alert.setTimeout(timeout);
        this.screenState = nextState;
        this.display.setCurrent(alert, nextForm);
    }
    
    /**
     * Same as the form overload, for a list as the next screen.
     */
    private void showAlertThen(String title, String message, int timeout, int nextState, List nextList)
    {
        Alert alert = new Alert(title, message,null, AlertType.INFO);
        alert.setTimeout(timeout);
        this.screenState = nextState;
        this.display.setCurrent(alert, nextList);
    }
    
    /**
     * Shows an alert and returns to whatever screen was current when it times out.
     */
    private void showAlert(String title, String message, int timeout)
    {
        Alert alert = new Alert(title, message,null, AlertType.INFO);
        alert.setTimeout(timeout);
        this.display.setCurrent(alert);
    }
    
    /**
     * FOREVER makes the alert wait until the user dismisses it.
     */
    private void showAlertNoTimeout(String title, String message)
    {
        Alert alert = new Alert(title, message,null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }
    
    /**
     * option 0 removes the commands of a plain message list, any other value those of a group
     * list.
     */
    private static void updateListCommands(int option)
    {  
        System.out.println("Som v odpalcom "+option);
        if(option==0)
        {
            messagesList.removeCommand(forwardCommand);
            messagesList.removeCommand(replyCommand);
            messagesList.removeCommand(deleteMessageCommand);
            messagesList.removeCommand(openMessageCommand);
            messagesList.removeCommand(openDetailsCommand);
            messagesList.removeCommand(backFromGroupCommand);
        }
        else
        {
            messagesList.removeCommand(openSubCommand);
            messagesList.removeCommand(backFromGroupCommand);
        }
    }
    
    /**
     * Adds or removes forward, reply and delete on messageForm; adding a command already present
     * has no effect.
     */
    private static void updateMessageCommands(boolean remove)
    {
        if(remove)
        {
            messageForm.removeCommand(forwardCommand);
            messageForm.removeCommand(replyCommand);
            messageForm.removeCommand(deleteMessageCommand);
        }
        else
        {
            messageForm.addCommand(forwardCommand);
            messageForm.addCommand(replyCommand);
            messageForm.addCommand(deleteMessageCommand);
        }
    }
    
    /**
     * Example: "Alice (2 messages)" filters column sortCol on "Alice" and shows the conversation;
     * the list is sorted by column 0.
     */
    private void openMessages( String sndOrSubj, int sortCol)
    { 
        String selectedSender= sndOrSubj.substring(0, sndOrSubj.indexOf(" ("));
        messagesStore.filterIndex= sortCol;
        messagesStore.sortIndex= 0;
        System.out.println(selectedSender);
        messagesStore.setFilterPrefix(selectedSender);
        showInboxDetails();
    } 
    
    /**
     * Writes a file record: file id, message id, gallery name and file name as UTF strings, then
     * size as an int, then the raw bytes. id -1 adds, any other value updates that record.
     */
    private static boolean storeImage(int id, String[] content, byte[] image, int size) 
    {
        boolean result= false;
        ByteArrayOutputStream outByteStream = new ByteArrayOutputStream();
        DataOutputStream outDataStream = new DataOutputStream(outByteStream);
        try 
        {
            outDataStream.writeUTF(content[0]);
            System.out.println( "Zapis FileID " + content[0] );
            outDataStream.writeUTF(content[1]);
            System.out.println( "Zapis MessageID " + content[1] );
            outDataStream.writeUTF(content[2]);
            System.out.println( "Galery " + content[2] );
            outDataStream.writeUTF(content[3]);
            System.out.println( "FileName " + content[3] );
            outDataStream.writeInt(size);
            System.out.println( "FileLength " + size );
            outDataStream.write(image, 0, image.length);
            System.out.println("Pridaj do File storage file");
            if(id == -1 )
            {
                // A refused add is remembered: the message id goes into pendingRequest and
                // saveFailed is set for checkNewMessages.
                if(filesStore.addRecord(outByteStream)==false)
                {
                    pendingRequest= pendingRequest+"|"+content[1];
                    saveFailed= true;
                    return false;
                }
            }
            else filesStore.updateRecord(id, outByteStream);
            result=true;
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        } 
        finally 
        {
            try 
            {
                outDataStream.close();
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Reads the files matching the current filter and builds thumbnails and recordIds. flag picks
     * the use: 2 preview and attachment for a forward, 8 rows per gallery name, 9 gallery
     * contents, 10 canvas for one image, 11 images for a message, 12 edit form.
     */
    private void loadGallery(int flag)
    {
        System.out.println("som v nutri ");
        int imageNumber= 0;
        String group= "";
        String groupMsg= "message";
        int groupDetail=0;
        hasRecords= false;
        
        System.out.println("pred enumerat ");
        RecordEnumeration re = filesStore.enumerateRecords();
        if(re!= null)
        {
            System.out.println("enum <>0 ");
            // Sized from the enumeration so thumbnail i, record id i and row i stay paired.
            recordIds= new String[re.numRecords()];
            previewImages= new Image[re.numRecords()];
            System.out.println("pred ifom ");
            // Gallery contents replace subGalleryList; other flags clear galleryList.
            if (flag== 9)
            {
                System.out.println("mazem subgalist ");
                for(int i = SMSMessenger.subGalleryList.size()-1; i>=0;  i--)
                    {SMSMessenger.subGalleryList.delete(i);}
            }
            else
            {
                System.out.println("mazem galist ");
                for(int i = SMSMessenger.galleryList.size()-1; i>=0;  i--)
                    {SMSMessenger.galleryList.delete(i);}
            }
            System.out.println("pred try ");
            try 
            {
                System.out.println("pred while ");
                while (re.hasNextElement()) 
                {
                    DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
                    hasRecords= true;
                    imageNumber++;
                    String fileId= inputStream.readUTF();
                    String messageId= inputStream.readUTF();
                    String galeryName= inputStream.readUTF();
                    String filename= inputStream.readUTF();
                    int size= inputStream.readInt();
                    // The stored size tells how many image bytes follow the header.
                    byte[] image= new byte[size];
                    inputStream.read(image,0,image.length);
                    System.out.println("mam nacitane data "+imageNumber);
                    previewImages[imageNumber-1]= icons[8];
                    System.out.println("Flag!=C_GRPBYGAL "+flag);
                    if(flag!= 8)
                    {    
                        String detailsStr= filename+"  ("+size+" [Bytes])";
                        recordIds[imageNumber-1]= fileId;
                        
                        Image image2;
                        try 
                        {
                            image2= Image.createImage(image,0,  image.length);
                        } catch (Exception e) 
                        {
                            image2= null;
                            System.out.println("Neviem vytvorit Obrazcok ");
                        }

                        // Both branches set the attachment; images that cannot be decoded show
                        // icon 11 with the file name.
                        if (flag== 10)
                        {
                            if (image2!= null)
                            {
                                attachmentBytes= image;
                                attachmentName= filename;
                                attachmentLength= String.valueOf(size);

                                this.pictureCanvas= new PictureCanvas(image2, "");
                                pictureCanvas.addCommand(backFromPictureCommand);
                                pictureCanvas.addCommand(sendImageCommand);
                                pictureCanvas.addCommand(sendImageEmailCommand);
                                pictureCanvas.setCommandListener(this);
                                this.display.setCurrent(this.pictureCanvas);
                            }    
                            else
                            {
                                attachmentBytes= image;
                                attachmentName= filename;
                                attachmentLength= String.valueOf(size);

                                this.pictureCanvas= new PictureCanvas(icons[11], attachmentName);
                                pictureCanvas.addCommand(backFromPictureCommand);
                                pictureCanvas.addCommand(sendImageCommand);
                                pictureCanvas.addCommand(sendImageEmailCommand);
                                pictureCanvas.setCommandListener(this);
                                this.display.setCurrent(this.pictureCanvas);
                            }    
                        }
                        // Loads the file into the edit form; editGalleryId receives the message id
                        // from the record.
                        if (flag== 12)
                        {
                            attachmentBytes= image;
                            attachmentName= filename;
                            attachmentLength= String.valueOf(size);

                            editFileId= fileId;
                            editGalleryId= messageId;
                            fileNameField.setString(filename);
                            galleryField.setString(galeryName);
                            
                            this.display.setCurrent(editPropertiesForm);
                        }
                        // Message images wider than the form are scaled to its width.
                        if (flag== 11)//detailbody
                        {    
                            if (image2!= null)
                            {
                                int formWidth= SMSMessenger.messageForm.getWidth();
                                if(formWidth < image2.getWidth()) 
                                {
                                    image2= scaleImage(formWidth, image2);   
                                }
                                SMSMessenger.messageForm.append(image2);
                            }
                            else
                            {
                                SMSMessenger.messageForm.append("Can't display attach. "+filename);
                            }
                        }     
                        // Thumbnails wider than thumbnailWidth are scaled down to it; undecodable
                        // files get icon 11.
                        if(image2!= null)
                        {
                            if (image2.getWidth() > thumbnailWidth) previewImages[imageNumber-1]= scaleImage(thumbnailWidth, image2);
                            else previewImages[imageNumber-1]= image2;
                        }
                        else previewImages[imageNumber-1]= icons[11];
                        SMSMessenger.subGalleryList.append(detailsStr, previewImages[imageNumber-1] );
                    }
                    try
                    {
                        switch (flag)
                        {
                            // For a forward each match replaces the preview, so the last matching
                            // image becomes the attachment.
                            case 2: if (previewAdded) recipientForm.delete(recipientForm.size() - 1);
                                previewAdded = true;
                                recipientForm.append(previewImages[imageNumber-1]);
                                attachmentBytes= image;
                                attachmentName= filename;
                                attachmentLength= String.valueOf(size);
                                break;
                            // Counts runs of equal gallery names, which need the gallery-name sort
                            // set by openGalleryList, like the sender grouping of loadMessageList.
                            case 8: //group by gallery name
                                if (galeryName.equals(group))
                                {
                                    group= galeryName;
                                    groupDetail++;
                                    if (groupDetail>1) groupMsg= "images";
                                    else groupMsg= "image";
                                    if (imageNumber == re.numRecords())
                                    {
                                        SMSMessenger.galleryList.append(group+" ( "+groupDetail+" "+groupMsg+" )", previewImages[imageNumber-1]);
                                    }    
                                    break;
                                }
                                if (groupDetail!=0)
                                {
                                    if (groupDetail>1) groupMsg= "images";
                                    else groupMsg= "image";
                                    SMSMessenger.galleryList.append(group+" ( "+groupDetail+" "+groupMsg+" )", previewImages[imageNumber-1]);
                                }
                                if (imageNumber == re.numRecords()) 
                                {
                                    groupDetail= 1;
                                    SMSMessenger.galleryList.append(galeryName+" ( "+1+" "+groupMsg+" )", previewImages[imageNumber-1]);
                                }
                                groupDetail=1;
                                group= galeryName;
                                break;
                        }
                    }
                    catch (Exception e) { System.out.println("Chyba v actualize ");}
                }
                // Gallery contents get open, back, delete and edit commands; the overview gets
                // open and back.
                if (flag== 9)
                {
                    subGalleryList.addCommand(openImageCommand);
                    subGalleryList.addCommand(backFromGalleryCommand);
                    subGalleryList.addCommand(deleteFileCommand);
                    subGalleryList.addCommand(editFileCommand);
                    subGalleryList.setCommandListener(this);
                }
                if (flag==8)
                {
                    galleryList.addCommand(openGalleryCommand);
                    galleryList.addCommand(backCommand);
                    galleryList.setCommandListener(this);
                }
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }   
    }
    
    /**
     * Scales by nearest pixel to width limit, keeping the aspect ratio: a 200 by 100 image with
     * limit 50 becomes 50 by 25. Each target pixel is drawn through a 1 by 1 clip from the
     * matching source pixel.
     */
    private static Image scaleImage(int limit, Image image) 
    {
        int width = image.getWidth();
        int height = image.getHeight();
        int targetWidth = limit;
        int targetHeight = targetWidth * height / width;
            
        Image newImage = Image.createImage(targetWidth, targetHeight);
        Graphics g = newImage.getGraphics();

        for (int y = 0; y < targetHeight; y++) 
        {
            for (int x = 0; x < targetWidth; x++) 
            {
                g.setClip(x, y, 1, 1);
                // For x 10 the source column is 10 * 200 / 50 = 40; drawing at x - 40 puts that
                // column under the clip.
                int dx = x * width / targetWidth;
                int dy = y * height / targetHeight;
                g.drawImage(image, x - dx, y - dy,Graphics.LEFT | Graphics.TOP);
            }
        }
        // Returns an immutable copy of the drawn image.
        Image immutableImage= Image.createImage(newImage);

        return immutableImage;
    }
    
    /**
     * Replaces each occurrence of charFrom with charTo. "a|b" with "|" to "#|#" gives "a#|#b".
     */
    private static String replaceAll(String content,String charFrom, String charTo)
    {
        String outString= content;
        int location= outString.indexOf(charFrom);
        while(location < outString.length() && location >(-1))
        {
            outString= outString.substring(0,location)+charTo+outString.substring(location+charFrom.length(),outString.length());
            // The search resumes after the inserted text, so the "|" inside "#|#" is not replaced
            // again.
            location= outString.indexOf(charFrom, location+charTo.length());
        }
        return outString;
    }
    
    
    /**
     * Returns the text after the last occurrence of pattern, or the whole text when it does not
     * occur: "Name\nA\nB" gives "B".
     */
    private static String substringAfterLast(String content,String pattern)
    {
        String outString= content;
        for (int location= content.indexOf(pattern); location>=0; location= content.indexOf(pattern, location+1))
        {
            outString= content.substring(location+pattern.length(),content.length());
        }
        return outString;
    }
    
    
    /**
     * Returns the texts of the checked rows of contactsList, or a one-element array holding ""
     * when none is checked.
     */
    private static String[] getSelectedContacts()
    {
        String[] mailArray;
        int size= 0;
        System.out.println("Som tam kde mam byt");
        if (SMSMessenger.contactsList.size()>0)
        {
            String[] selected= new String[SMSMessenger.contactsList.size()];
            for (int index = 0; index < SMSMessenger.contactsList.size(); index++)
            {
                // Check to see if this item is selected
                if (SMSMessenger.contactsList.isSelected(index))
                {
                    selected[size]= SMSMessenger.contactsList.getString(index);
                    size++;
                }
            }
            if (size>0)
            {
                mailArray= new String[size];
                for (int index = 0; index < size; index++)
                {
                    mailArray[index]= selected[index];
                    System.out.println("cis "+index+" - "+mailArray[index]);
                }
                return mailArray;
            }
            mailArray= new String[1];
            mailArray[0]= "";
            return mailArray;
        }
        mailArray= new String[1];
        mailArray[0]= "";
        return mailArray;
    }
    
    /**
     * Maps each selected name to a field of the last contact whose name starts with it: 14 email,
     * 15 phone. Returns null for an empty input array.
     */
    private String[] resolveContacts(String[] contactsArray, int contentFlag)
    {
        String[] result= null;
        
        if (contactsArray.length > 0)
        {
            result= new String[contactsArray.length];
            
            for(int i= 0; contactsArray.length-1>= i ; i++)
            {
                contactsStore.filterIndex= 1;
                contactsStore.sortIndex= 1;
                contactsStore.setFilterPrefix(contactsArray[i]);
                System.out.println("pred actualize "+ i);
                result[i]= loadContactRecords(contentFlag);
            }
            return result;
        }    
        return result;
    }
    
    /**
     * Scans the contacts matching the current filter and, depending on option, fills a list or the
     * form, or returns a field. Both contact lists are cleared on each call, and returned fields
     * come from the last matching record.
     */
    private String loadContactRecords(int option)
    {
        String output= "";
        hasRecords= false;
        System.out.println("ex rec "+ hasRecords);
        RecordEnumeration re = contactsStore.enumerateRecords();
        if(re!= null)
        {   
            for (int i= contactsEditList.size()-1 ;i >= 0 ; i--) 
            {
                contactsEditList.delete(i);
            }
            for (int i= contactsList.size()-1 ;i >= 0 ; i--) 
            {
                contactsList.delete(i);
            }
            try 
            {
                while (re.hasNextElement()) 
                {
                    DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
                    hasRecords= true;
                    System.out.println("ex rec "+ hasRecords);
                    contactId = inputStream.readUTF();
                    contactName = inputStream.readUTF();
                    contactPhone= inputStream.readUTF();
                    contactEmail= inputStream.readUTF();               
                    contactGroup= inputStream.readUTF();
                    // 1 lists all names, 13 only those with an email, 14 and 15 return email or
                    // phone, 16 fills the edit list, 17 fills the contact form, 18 returns the
                    // contact id.
                    if (option==1)
                    {
                        allContacts= true;
                        contactsList.append(contactName,null);
                    }
                    if (option==13)
                    {
                        allContacts= false;
                        if(!contactEmail.equals(""))contactsList.append(contactName,null);
                    }
                    if (option==14)
                    {
                        output= contactEmail;
                    }
                    if (option==15)
                    {
                        System.out.println("ciselko "+contactPhone);
                        output= contactPhone;
                    }
                    if (option==16)
                    {
                        contactsEditList.append(contactName, null);
                    }
                    if (option==17)
                    {
                        contactNameField.setString(contactName);
                        contactPhoneField.setString(contactPhone);
                        contactEmailField.setString(contactEmail);
                    }
                    if (option==18)
                    {
                        output= contactId;
                    }
                }
                return output;
            }
            catch (Exception e) 
            {
                e.printStackTrace();
                return output;
            }
        }
        return output;
    }

    /**
     * Adds the text as a one-field template record.
     */
    private static boolean storeTemplate(String content) 
    {
        boolean result= false;
        ByteArrayOutputStream outByteStream = new ByteArrayOutputStream();
        DataOutputStream outDataStream = new DataOutputStream(outByteStream);
        try 
        {
            outDataStream.writeUTF(content);
            System.out.println( "Zapis FileID " + content );
            System.out.println("Pridaj do File storage file");
            templatesStore.addRecord(outByteStream);
            result= true;
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        } 
        finally 
        {
            try 
            {
                outDataStream.close();
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Fills an empty template store with the first ten entries of UiStrings.messageTemplates.
     */
    private void initTemplates()
    {
        try 
        {
            boolean hasTemplates= false;
            RecordEnumeration re = templatesStore.enumerateRecords();
            if(re!= null)
            {
                try 
                {
                    if(re.hasNextElement())
                    {
                        hasTemplates= true;
                    }
                }
                catch (Exception e) { e.printStackTrace();}
            }
            if(!hasTemplates)
            {
                for(int i= 0; i<= 9; i++)
                {
                    if(storeTemplate(UiStrings.messageTemplates[i])) System.out.println("Pridany template "+i);
                }
            }
        } 
        catch (Exception e) {System.out.println("Chyba v hasemoticons ");}
    }
    
    /**
     * Fills templatesList from the template store when flag is 1.
     */
    private static void loadTemplates(int flag)
    {
        hasRecords= false;
        RecordEnumeration re = templatesStore.enumerateRecords();
        if(re!= null)
        {
            // hasRecords becomes true as soon as an enumeration exists, even when it yields no
            // rows.
            hasRecords= true;
            for(int i =templatesList.size()-1; i>=0;  i--)
            {templatesList.delete(i);}

            try 
            {
                while (re.hasNextElement()) 
                {
                    DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
                    hasRecords= true;
                    String messageBody = inputStream.readUTF();
                    if (flag== 1)
                    {
                        templatesList.append(messageBody,icons[10]);
                    }
                }
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
    }
        
        
    /**
     * Plays tone 0 to 3 at the volume derived from volumeLevel. The sequences sleep between notes,
     * so this runs on a worker thread.
     */
    private void playTone(int tone) 
    {
        try 
        {
            int volume;
            try
            {
                // Index 2 (Average) gives (5 - 2) * 25 = 75.
                volume= (5-volumeLevel)*25;
            }
            catch (Exception e){volume= 100;}    
            try
            {
                switch (tone)
                {
                    case 0:
                        // playTone takes a MIDI note, a duration in milliseconds and a volume from
                        // 0 to 100; note 60 is middle C.
                        Manager.playTone(60,1000,volume);
                        break;
                    case 1:       
                        for(int i= 0; i < 5; i++)
                        {
                            Manager.playTone(90,50,volume);
                            Thread.sleep(400L);
                        }
                        for(int i= 0; i < 2; i++)
                        {
                            Manager.playTone(100,100,volume);
                            Thread.sleep(400L);
                        }
                        for(int i= 0; i < 5; i++)
                        {
                            Manager.playTone(90,50,volume);
                            Thread.sleep(400L);
                        }
                        break;
                    case 2:   
                        for(int i= 0; i < 3; i++)
                        {
                            Manager.playTone(90,100,volume);
                            Thread.sleep(400L);
                        }
                        for(int i= 0; i < 2; i++)
                        {
                            Manager.playTone(80,100,volume);
                            Thread.sleep(400L);
                        }
                        for(int i= 0; i < 3; i++)
                        {
                            Manager.playTone(100,100,volume);
                            Thread.sleep(400L);
                        }
                        break;
                    case 3: 
                        // The wav resource is played three times through a new player, and the
                        // previous player is closed first.
                        InputStream inputStream = getClass().getResourceAsStream( "/004.wav" );
                        try 
                        {
                            if (player != null) player.close();
                            player = Manager.createPlayer(inputStream, "audio/x-wav"  );
                            player.setLoopCount(3);
                            player.start();
                            try
                            {
                                VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                                vc.setLevel(volume);
                            }
                            catch (Exception e){System.out.println("Error volume control ");}    
                        } 
                        catch (IOException ex) 
                        {
                            ex.printStackTrace();
                        }
                        break;
                }    
            } 
            catch (MediaException ex) 
            {
                ex.printStackTrace();
            }
        }
        catch (InterruptedException ex) 
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Column 1 prefix "i" matches read "i" and unread "iz" messages; an empty result shows an
     * alert and returns to the view list.
     */
    private void openInbox()
    {
        actionFlag= 1;
        System.out.println("som v nutry inbox");
        screenState= 3;
        messagesStore.filterIndex= 1;
        messagesStore.sortIndex= 0;
        messagesStore.setFilterPrefix("i");
        loadMessageList(1);
        if(hasRecords) 
        {
            System.out.println("exist rec true");
            display.setCurrent(messagesList);
        }
        else showAlertThen("", " No Message",3000, 2, viewList);
    }    
    
    /**
     * Column 1 prefix "o" selects outgoing messages.
     */
    private void openSent()
    { 
        actionFlag=1;
        screenState= 4;
        System.out.println("som v nutry sent");
        messagesStore.filterIndex= 1;
        messagesStore.sortIndex= 0;
        messagesStore.setFilterPrefix("o");
        loadMessageList(1);
        if(hasRecords)display.setCurrent(messagesList);
        else showAlertThen("", " No Message", 3000, 2, SMSMessenger.viewList);
    } 
    
    /**
     * Filter and sort on the name column 3 with an empty prefix, so equal names are adjacent as
     * loadMessageList(6) requires.
     */
    private void openGroupBySender()
    {
        screenState= 5;
        System.out.println("som v nutry group by sender");
        messagesStore.filterIndex= 3;
        messagesStore.sortIndex= 3;
        messagesStore.setFilterPrefix("");
        loadMessageList(6);
        if(hasRecords)display.setCurrent(messagesList);
        else showAlertThen("", " No Message", 3000, 2, SMSMessenger.viewList);
    }
    
    /**
     * Filter and sort on the subject column 6, case sensitive, for loadMessageList(7).
     */
    private void openGroupBySubject()
    {
        screenState= 6;
        System.out.println("som v nutry group by subject");
        messagesStore.filterIndex= 6;
        messagesStore.sortIndex= 6;
        messagesStore.caseSensitive= true;
        messagesStore.setFilterPrefix("");
        loadMessageList(7);
        if(hasRecords)display.setCurrent(messagesList);
        else showAlertThen("", " No Message", 3000, 2, SMSMessenger.viewList);
    } 
    
    /**
     * Shows one row per gallery; option chooses where an empty gallery returns: 0 view list, 1
     * recipient form, 2 main menu, 3 no return screen.
     */
    private void openGalleryList(int option)
    {
        screenState= 9;
        filesStore.filterIndex= 2;
        filesStore.sortIndex= 2;
        filesStore.setFilterPrefix("");
        loadGallery(8);
        if (hasRecords)
        {
            System.out.println("exist rec true");
            this.display.setCurrent(galleryList);
            screenState= 9;
        }
        else 
        {
            switch(option)
            {
                case 0:
                    showAlertThen("", " No pictures available", 3000, 2, viewList );
                    break;
                case 1:
                    showAlertThen("", " No pictures available", 3000, 11, recipientForm );
                    break;
                case 2:
                    showAlertThen("", " No pictures available", 3000, 1, mainMenu);
                    break;
                case 3:
                    showAlertNoTimeout("", " No pictures available");
                    break;
            }
        }
    }
    
    /**
     * Splits the selected row at the first newline into a name and after the last newline into
     * members and shows both on groupForm.
     */
    private void showGroupContact(Displayable s)
    {
        List lst= ((List)s);
        selectedIndex = lst.getSelectedIndex();
        String colContactData = lst.getString(selectedIndex);
        int nameEnd= colContactData.indexOf("\n");
        String name= colContactData.substring(0,nameEnd);
        String contacts= substringAfterLast(colContactData, "\n");
                
        for(int i =groupForm.size()-1; i>=0;  i--)
        {groupForm.delete(i);}

        groupForm.append(new StringItem(null, "Name: "+name+"\n"));
        groupForm.append(new StringItem(null, "Members: "+contacts));

        this.display.setCurrent(groupForm);
    }
    
    private void showInvitationForm()
    {
        display.setCurrent(invitationForm);
    }
    
    /**
     * Lists contacts sorted by name: all of them, or with fromMessage only those with an email. An
     * empty store starts a download that opens the list afterwards.
     */
    private void loadContactsForm(boolean fromMessage)
    {
        contactsStore.filterIndex=1;
        contactsStore.sortIndex= 1;
        contactsStore.caseSensitive= true;
        contactsStore.exactMatch= false;
        contactsStore.setFilterPrefix("");
        if(!fromMessage)
        {   
            loadContactRecords(1);
        }    
        else 
        {
            loadContactRecords(13);
        }    
        if (hasRecords) 
        {
            display.setCurrent(contactsList);
            if(!fromMessage)
            {    
                screenState= 19;
            }
            else 
            {
                screenState= 20;
            }    
        }    
        else 
        {
            this.showAlert("","Downloading contacts. Please wait.", 3000);
            lastCommand= loadContactsCommand;
            this.display.setCurrent(processingForm);
            Thread t= new Thread(this);
            t.start();
        }   
    }
    
    private static void closeStores()
    {
        // The settings store is not included; callers close it separately.
        usersStore.closeStore();
        messagesStore.closeStore();
        filesStore.closeStore();
        templatesStore.closeStore();
        contactsStore.closeStore();
    }
            
    // parses the last server response again and stores the messages it holds
    private void saveLastMessage()
    {
        // Uses the same consuming loop as checkNewMessages on the stored reply, so each message in
        // it is stored again.
        String[] response= parseResponse(serverResponse, 3);
        
        if (hasNewMessage == true) 
        {
            storeMessage(-1,response);
            String resultString= null;
                
            while(!remainder.equals("") && !remainder.equals(resultString))
            {   
                resultString= remainder;
                response= parseResponse(resultString, 3);
                
                if (hasNewMessage)
                {
                    storeMessage(-1,response);
                }    
            }
        }    
    }
    
    private void showMemory()
    {
        System.out.println("pred mazanim ");
        // The form is cleared and a gc run before measuring so the reading reflects live data.
        for(int i= resultForm.size()-1; i>=0;  i--)
        {resultForm.delete(i);}
        System.out.println("po mazani ");
        System.gc(); 
         
        endMemory= Runtime.getRuntime().freeMemory();
        System.out.println("ending memory "+endMemory);
        // Used memory is the start reading minus the current free memory.
        usedMemory= startMemory-endMemory;
        System.out.println("Approximately "+usedMemory+" bytes used by 1 java.lang.Object with default constructor");
        resultForm.append("Max "+totalMemory+"\n"+"Start "+startMemory+"\n"+"Now "+endMemory+"\n"+"Use "+usedMemory);

        this.display.setCurrent(resultForm);
    }
     
    private void restoreListSelection()
    {
        try 
        {
            // An index past the end of a rebuilt list throws; the exception is printed and the
            // default selection stays.
            messagesList.setSelectedIndex(selectedIndex, true);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }   
        
    private static int currentHour()
    {
        // Hour of day from 0 to 23 in the device time zone, used by computeInterval.
        long now= System.currentTimeMillis();
        Date firstDate = new Date();
        firstDate.setTime(now);
                    
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(firstDate);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }
    
    /**
     * Formats milliseconds as day/month/year hour:minute:second. Calendar months start at 0, hence
     * the +1, and fields are not zero-padded: 9:05:03 prints as "9:5:3".
     */
    private static String formatTime(long msTime)
    {
        Date firstDate = new Date();
        firstDate.setTime(msTime);
                    
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(firstDate);
        String dayStr= String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        int month= calendar.get(Calendar.MONTH)+1;
        String yearStr= String.valueOf(calendar.get(Calendar.YEAR));
        String hourStr= String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        String minuteStr= String.valueOf(calendar.get(Calendar.MINUTE));
        String secondStr= String.valueOf(calendar.get(Calendar.SECOND));
        return dayStr+"/"+month+"/"+yearStr+" "
                +hourStr+":"+minuteStr+":"+secondStr;
    }
   
    private void showDetailsText(String text)
    {
        // The help form is cleared so only the chosen topic shows.
        for(int i =helpForm.size()-1; i>=0;  i--)
        {helpForm.delete(i);}
        StringItem item=new StringItem(null, text);
        item.setFont(boldFont);
        helpForm.append(item);
        this.display.setCurrent(helpForm);
    }
    
    /**
     * Fills settingsForm with the controls of one page, preset to the current values. The page
     * numbers must match saveSettingsField, which copies the same controls back.
     */
    private void showSettingsPage(int selected)
    {
        for(int i =settingsForm.size()-1; i>=0;  i--)
        {settingsForm.delete(i);}
        
        switch(selected)
        {
            case 0:
                smsServerField.setString(primaryServer);
                settingsForm.append(smsServerField);
                backupServerField.setString(backupServer);
                settingsForm.append(backupServerField);
                break;
            case 1: 
                checkIntervalField.setString(checkInterval);
                settingsForm.append(checkIntervalField);
                settingsForm.append(nightSmsChoice);
                settingsForm.append(profileChoice);
                nightSmsChoice.setSelectedIndex(nightSmsIndex, true);
                profileChoice.setSelectedIndex(profileIndex, true);
                // Page 1 adds View details, removed again when leaving settings through
                // detailsCommandAdded.
                settingsForm.addCommand(SMSMessenger.viewDetailsCommand);
                detailsCommandAdded= true;
                break;
            case 2:
                settingsForm.append(targetDeviceChoice);
                targetDeviceChoice.setSelectedIndex(feedbackMode, true);
                settingsForm.append("If you choose Email, every SMS will be forwarded to your Email account");
                break;
            case 3: 
                settingsForm.append(securityChoice);
                securityChoice.setSelectedIndex(securityIndex, true);
                settingsForm.append("Choose 'Password' to protect inbox by a password. After that open Options > Apply settings and go to Inbox to define your password.");
                break;
            case 4:
                settingsForm.append(deliveryReportsChoice);
                deliveryReportsChoice.setSelectedIndex(deliveryReports, true);
                settingsForm.append("This feature is not available in this version of SMS Messenger.");
                break;
            case 5:
                thumbnailWidthField.setString(thumbnailWidthText);
                settingsForm.append(thumbnailWidthField);
                settingsForm.append("To increase thumbnail width, type more than 40 pixels.");
                break;   
            case 6:
                settingsForm.append(ringToneChoice);
                ringToneChoice.setSelectedIndex(ringTone, true);
                settingsForm.append("Warning: Some tones are not audible on some phone models. Please refer this fact to help@messaging.example.");
                break;
            case 7: 
                System.out.println("Aktualne set_cg_volume "+volumeLevel);
                settingsForm.append(ringLevelChoice);
                ringLevelChoice.setSelectedIndex(volumeLevel, true);
                break;
            case 8:
                settingsForm.append(contactsChoice);
                contactsChoice.setSelectedIndex(contactsView, true);
                settingsForm.append("Choose 'Find dialog' if contacts appear slowly.");
                break;    
        }
        this.display.setCurrent(settingsForm);
    } 
    
    /**
     * Copies the controls of page selected into the setting fields; the caller saves them.
     */
    private static void saveSettingsField(int selected)
    {
        switch(selected)
        {
            case 0:
                primaryServer= smsServerField.getString();
                backupServer= backupServerField.getString();
                break;
            case 1: 
                checkInterval= checkIntervalField.getString();
                nightSmsIndex= nightSmsChoice.getSelectedIndex();
                profileIndex= profileChoice.getSelectedIndex();
                break;
            case 2:
                feedbackMode= targetDeviceChoice.getSelectedIndex();
                break;
            case 3: 
                securityIndex= securityChoice.getSelectedIndex();
                break;
            case 4:
                deliveryReports= deliveryReportsChoice.getSelectedIndex();
                break;
            case 5:
                thumbnailWidthText= thumbnailWidthField.getString();
                break;   
            case 6:
                ringTone= ringToneChoice.getSelectedIndex();
                break;
            case 7:
                volumeLevel= ringLevelChoice.getSelectedIndex();
                break;
            case 8:
                contactsView= contactsChoice.getSelectedIndex();
                break;    
        }
    } 

    // the minutes typed in the decimal field, in ms; 0 when they are no number
    private long checkIntervalMillis()
    {
        // Example: "2.5" gives 2.5 * 60000 = 150000 ms.
        try
        {
            return (long)(Double.parseDouble(checkInterval)*minuteMillis);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    // interval of the next check depends on the selected profile and the hour of day
    private long computeInterval()
    {
        // Starts from the typed interval, which profile 5 keeps unchanged, and resets
        // sendingPaused before the profile decides.
        long interval= checkIntervalMillis();
        sendingPaused= false;
        int hourInt= currentHour();
        switch (profileIndex)
        {
            case 0: 
                // Normal: one hour before 07:00, five minutes otherwise.
                if (hourInt <7) interval= 3600000L;
                else interval= 300000L;
                break;
            case 1: 
                // Work profiles poll every three minutes inside their hour window, 7 to 16, 8 to
                // 17 or 9 to 18 inclusive, and pause otherwise.
                if (hourInt >= 7 && hourInt <17) interval= 180000L;
                else sendingPaused= true;
                break;
            case 2:
                if (hourInt >= 8 && hourInt <18) interval= 180000L;
                else sendingPaused= true;
                break;
            case 3: 
                if (hourInt >= 9 && hourInt <19) interval= 180000L;
                else sendingPaused= true;
                break;
            // Every three minutes at any hour.
            case 4: interval= 180000L;
                break;
            case 6:
                sendingPaused= true;
                break;
        }
        System.out.println("nepustaj "+sendingPaused);
        System.out.println("def "+interval);
        System.out.println("hod "+hourInt);
        return interval;
    }
            
    /**
     * Reads the license resource byte by byte into text, one char per byte; returns null if
     * reading fails.
     */
    private String readLicense()
    {
        InputStream is = getClass().getResourceAsStream("/LicenseConditions.txt");
        
        try
        {
            StringBuffer buffer = new StringBuffer();
            int ch;
            
            while ((ch = is.read()) != -1) 
            {
                buffer.append((char)ch);
            }
            return buffer.toString();
        }
        catch (Exception e)
        {
            System.out.println("Unable to create stream");
            return null;
        }
    }
    
    /**
     * Shows a business card parsed from the message body and returns true, or returns false when
     * the field at [0] came out empty.
     */
    private boolean showBusinessCard(String bCard)
    {
        boolean result= false;
        businessCardData= parseResponse(bCard, 9);
        if(!businessCardData[0].equals(""))
        {
            result= true;
            for(int i =SMSMessenger.businessCardForm.size()-1; i>=0;  i--)
            {SMSMessenger.businessCardForm.delete(i);}
            StringItem item=new StringItem(null, "Name: "+businessCardData[1]+"\n");
            item.setFont(boldFont);
            businessCardForm.append(item);
            businessCardForm.append(new StringItem(null, "Number: "+businessCardData[2]+"\n"));
            businessCardForm.append(new StringItem(null, "Email: "+businessCardData[3]+"\n"));
            // The flag text "$True" means the sender asks for a card in return.
            if(businessCardData[4].equals("$True"))
            {
                businessCardForm.append("Sender requires your business card to be send back. See menu Options");
            }    
            this.display.setCurrent(businessCardForm);        
            return result;
        }
        return result;
    }
    
    /**
     * fromRecipient true picks recipients from contacts, as a list or the find dialog; false shows
     * the recipient form directly.
     */
    private void openContactsFromMessage(boolean fromRecipient)
    {
        if(fromRecipient)
        {
            if(contactsView== 0)
            {    
                loadContactsForm(false);
                return;
            }  
            screenState= 19;
            this.display.setCurrent(findForm);
            return;
        }
        this.display.setCurrent(recipientForm);
    }
    
    /**
     * Email recipients: the email-only contact list or the find dialog, with screenState 20.
     */
    private void openContactsForSend()
    {
       if(contactsView== 0)
       {    
           loadContactsForm(true);
       }  
       else
       {
           screenState= 20;
           this.display.setCurrent(findForm);
       }       
    }        
    
    /**
     * True when an unread "iz" message exists; it also rebuilds messagesList as a side effect.
     */
    private boolean hasUnreadInbox()
    {
        messagesStore.filterIndex= 1;
        messagesStore.sortIndex= 0;
        messagesStore.setFilterPrefix("iz");
        loadMessageList(1);
        if(hasRecords)return true;
        else return false;
    }   
    
    /**
     * Lists the contacts whose names start with name in the editable list; "" lists all of them.
     */
    private void openContactDialog(String name) 
    {
        contactsStore.filterIndex=1;
        contactsStore.sortIndex= 1;
        contactsStore.setFilterPrefix(name);
        loadContactRecords(16);
        this.display.setCurrent(contactsEditList);
    }
    
    /**
     * Prepares the filter for the selected row's name and sets contactIndex to the record id of
     * the last matching contact. Returns true when the list is the letter list, so the row is a
     * letter rather than a contact.
     */
    private boolean prepareContactEdit(Displayable s)
    {
        boolean result= false;
        System.out.println("enum start ");
        List lst= ((List)s);
        if(lst.getTitle().equals("Select Contacts")) result= true;
        selectedIndex = lst.getSelectedIndex();
        String prefix= lst.getString(lst.getSelectedIndex());
        contactIndex= lastRecordIdOf(contactsStore, prefix, 1);
        contactsStore.setFilterPrefix(prefix);
        contactsStore.sortIndex= 1;
        contactsStore.caseSensitive= true;
        contactsStore.exactMatch= false;
        return result;
    }
    
    /**
     * A letter filters the edit list; a contact fills the form for editing, and Save then updates
     * the record at contactIndex.
     */
    private void editContact(Displayable s) 
    {
        isNewContact= false;
        if(prepareContactEdit(s)) 
        {
            loadContactRecords(16);
            this.display.setCurrent(contactsEditList);
        }    
        else
        {    
            loadContactRecords(17);
            display.setCurrent(contactForm);
        }
    }
    
    
    /**
     * Like sendPost but lets IOException reach the caller and does not set networkError; connected
     * is still true only after the whole reply was read.
     */
    private static String sendPostChecked(String url, String post, byte[] attachements, boolean hasAttachements) throws IOException
    {
        connected= false;
        System.out.println("conectsucces "+connected);
        HttpConnection hc = null;
        DataInputStream in = null;
        DataOutputStream dos = null;
        String read = "";
        try 
        {
            hc = (HttpConnection) Connector.open(url,Connector.READ_WRITE);
            hc.setRequestMethod("POST");
            
            dos=hc.openDataOutputStream();
            byte[] data = post.getBytes();
            System.out.println("Posielam data na server");
            
            for (int i = 0; i < data.length; i++) 
            {
                dos.writeByte(data[i]);
            }
            
            if(hasAttachements)
            {
                System.out.println("Posielam attach");
                for (int i = 0; i < attachements.length; i++)
                {
                    dos.writeByte(attachements[i]);
                }
            } 
            dos.flush();
            in = new DataInputStream(hc.openInputStream());
            int ch;  
            int cnt= 0; 
            System.out.println("Citam data so servera");
            while((ch = in.read()) != -1) 
            { 
                read = read + (char)ch; 
                cnt++;
            }
            
            connected= true;
            System.out.println("conectsucces "+connected);
            System.out.println("nacital som"+read);
            System.out.println("pocet prij bytov "+cnt);
        } 
        finally 
        {
            if (hc != null) 
            {
                hc.close();
            }
            if (in != null) 
            {
                in.close();
            }
            if (dos != null) 
            {
                dos.close();
            }
        }
        return read;
    }
    
    /**
     * Writes content as UTF strings, then adds the record or updates record id; returns whether
     * writing succeeded.
     */
    private static boolean storeRecord(RecordStoreManager store, String[] content, int id, boolean add) 
    {
        boolean result= false;
        ByteArrayOutputStream outByteStream = new ByteArrayOutputStream();
        DataOutputStream outDataStream = new DataOutputStream(outByteStream);
        try 
        {
            for(int i=0; i<= content.length-1; i++)
            {
                outDataStream.writeUTF(content[i]);
            }
            if(add) store.addRecord(outByteStream);
            else store.updateRecord(id, outByteStream);
            return true;
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        } 
        finally 
        {
            try 
            {
                outDataStream.close();
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Sends to the primary server and, if that did not complete, to the backup; a thrown exception
     * yields "ERROR".
     */
    private static String sendAndRead(String request, byte[] optionalData, boolean hasAttachements)
    {
        String resultString;
        try 
        {
            System.out.println("conectsucces "+connected);
            resultString = sendPostChecked(primaryServer, request, optionalData, hasAttachements);
        } catch (IOException e) 
        {
            resultString = "ERROR";
        }
        System.out.println("po send post conectsucces "+connected);
        if (connected== false) 
        {
            System.out.println("Posielam na zalozny server");
            try
            {
                resultString = sendPostChecked(backupServer, request, optionalData, hasAttachements);
            } catch (IOException e) {
                e.printStackTrace();
                resultString = "ERROR";
            }
        }
        System.out.println("Resultstring "+resultString);
        return resultString;
    }
    
    /**
     * Asks the server to delete the contact and removes local record id only when the reply is
     * exactly "|ContactDeleted|True".
     */
    private static boolean deleteContactRemote(RecordStoreManager store, String contactID, int id)
    {
        boolean result= false;
        lastResult= null;
        System.out.println("Skusam zmazat kontakt ?");
        String post = "|deleteContact|" + userPhone +"|"+userPassword+"|"+contactID;
        System.out.println("posielam ");
        String serverOutput= sendAndRead(post, null, false);
        if(serverOutput.equals("|ContactDeleted|True"))
        {
            store.deleteRecord(id);
            result= true;
        }  
        return result;
    }
    
    private void openContactList()
    {
        // contactsView 0 shows the full editable list; otherwise the letter list.
        if(contactsView == 0)
        {
            openContactDialog("");
            return;
        }
        display.setCurrent(selectContactsList);
    }
    
    /**
     * Adds or updates a contact on the server and mirrors the result locally. A new contact is
     * stored under the id the server returns and must be positive; an update needs the reply
     * "True" and keeps id.
     */
    private static boolean syncContact(RecordStoreManager store, String name, String number, String email,
            String groupValue, String id, int recordId, boolean isNewContact )
    {
        boolean result= false;
        lastResult= null;
        System.out.println("Skusam synchronizovat kontakt ?");
        int newId= -1;
        String content;
        if (isNewContact)
        {
            content= "|addNewContact|"+userPhone+"|"+userPassword+"|"+groupValue+"|"
                    +name+"|"+number+"|"+email;
        }
        else
        {
            content= "|updateContact|"+userPhone+"|"+userPassword+"|"+groupValue+"|"
                    +name+"|"+number+"|"+email+"|"+id;
        }
        System.out.println("posielam ");
        String serverOutput= sendAndRead(content, null, false);
        String[] response;
        if (isNewContact)
        {
            response= parseResponse(serverOutput, 32);
            newId= Integer.parseInt(response[0], 10);
        }
        else response= parseResponse(serverOutput, 33);
            
        if((isNewContact && newId > 0) || (!isNewContact && response[0].equals("True")))
        {
            String[] outArray= new String[5];
            if(isNewContact)outArray[0]= response[0];     //ID
            else outArray[0]= id;  
            outArray[1]= name;
            outArray[2]= number;
            outArray[3]= email;
            outArray[4]= groupValue;
            result= storeRecord(store, outArray, recordId, isNewContact);
        }
        return result;
    }
    
    /**
     * Public access to this class's scheduling state for code holding the app; intervalOf also
     * refreshes sendingPaused through computeInterval.
     */
    public static long intervalOf(SMSMessenger app)
    {
        return app.computeInterval();
    }
    
    public static int getProfileIndex()
    {
        return profileIndex;
    }
    
    public static boolean isSendingPaused()
    {
        return sendingPaused;
    }
    
    public static void setIdleMode(boolean state)
    {
        idleMode= state;
    }
    
    public static Timer getScheduler()
    {
        return scheduler;
    }
}
