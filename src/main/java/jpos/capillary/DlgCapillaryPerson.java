package jpos.capillary;

import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.event.TitleChanged;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;

import java.awt.GraphicsEnvironment;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import jpos.DlgMessage;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.RestRequest;
import jpos.SP;
import jpos.browser.BrowserControl;
import jpos.logging.RollingLog;

public class DlgCapillaryPerson extends JDialog implements AutoCloseable, KeyEventDispatcher {
    // Instance objects
    private String baseUrl;
    private BrowserControl browserControl;
    private String username;
    private String password;
    
    // Data values
    private long peridx;
    private String externalId;
    private String docketNumber;
    private String custJson;
    private CapillaryCustomer customer;
    
    // State
    private PosFrame parent;
    private boolean failedToLoad = false;
    private boolean personSelected = false;
    
    // Constructors
    public DlgCapillaryPerson(PosFrame parent) {        
        super(parent, SP.getRS("Loading_dots"), true);   
        
        this.parent = parent;
        init();
    }
    
    private void init() {
        // Listen for escape key to cancel the dialog
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // ESCAPE key cancels dialog
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    setVisible(false);
                }
            }
        });
        
        // Listen for escape in the browser view as well
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this); 
        
        // Load settings
        CapillaryLoyaltySetup setup = new CapillaryLoyaltySetup();
        
        baseUrl = RestRequest.formatBaseURL(setup.getPersonScreenUrl());
        username = setup.getUsername();
        password = CapillaryUtils.getMd5Password(setup.getPassword());
        
        RollingLog.log(RollingLog.LogType.CAPILLARY, Level.CONFIG, 
                String.format("Capillary PersonScreen URL : %s", setup.getPersonScreenUrl()));
        RollingLog.log(RollingLog.LogType.CAPILLARY, Level.CONFIG, 
                String.format("Capillary LoayalityAPI URL : %s", setup.getLoyaltyApiUrl()));
        
        
        // Add the embedded browser component
        browserControl = new BrowserControl();
        
        // Add the JS binding for calling back into Java
        browserControl.getBrowser().set(InjectJsCallback.class, params -> {
            JsObject value = (JsObject)params.frame().executeJavaScript("window");
            value.putProperty("storeportal", new JavaBridge());
            return InjectJsCallback.Response.proceed();
        });
        
        // Event listener to determine if the browser failed to load
        browserControl.getBrowser().navigation().on(FrameLoadFailed.class, event -> {
            if (event.frame().isMain()) {
                failedToLoad = true;

                // Hide this modal dialog immediate
                setVisible(false);
            }
        });
        
        // Set dialog title to current web page
        browserControl.getBrowser().on(TitleChanged.class, event -> {
            setTitle(event.browser().title());
        });
        
        add(browserControl);
        
        // Set as large as possible
        Rectangle screenSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        setSize((int)(screenSize.width * 0.8), screenSize.height);

        // Initialise the divider location based on the window height
        browserControl.initialiseSplitterPosition(screenSize.height);
        
        // Centre dialog
        PosUtils.centreWindow(this);
    }
    
    // Methods
    public void setPersonFromAp21(long peridx) {
        this.peridx = peridx;
        this.externalId = CapillaryUtils.getCardNumberFromDatabase(this.peridx);
    }
    
    private void setPersonFromCapillary(String externalId) {
        this.externalId = externalId;
        this.peridx = CapillaryUtils.getPeridxFromDatabase(externalId);
        
        if (this.peridx < 0) {
            // This treated as an error
            personSelected = false;

            DlgMessage.showMessage(this, SP.getRS("capillary_failed_GetExternalId"), SP.getRS("capillary_failed_title"), JOptionPane.ERROR_MESSAGE);
        } else {
            personSelected = true;
        }         
    }
    
    private void setPersonFromCapillaryCust(String custJson) {
        CapillaryResult capillaryResult = CapillaryUtils.loadCapillaryResult(custJson);
        
        if (capillaryResult == null) {
            personSelected = false;
            DlgMessage.showMessage(this, SP.getRS("capillary_failed_GetCustomer"), SP.getRS("capillary_failed_title"), JOptionPane.ERROR_MESSAGE);
        } else if (!capillaryResult.response.status.success) {
            personSelected = false;
            DlgMessage.showMessage(this, capillaryResult.response.status.message, SP.getRS("capillary_failed_title"), JOptionPane.ERROR_MESSAGE);
        } else {
            // Obtain the common object from result
            customer = CapillaryUtils.getCapillaryCustomer(capillaryResult);
            
            this.externalId = customer.getExternalId();
            this.peridx = CapillaryUtils.getPeridxFromDatabase(externalId);
            
            if (this.peridx < 0) {
                // This treated as an error
                personSelected = false;

                DlgMessage.showMessage(this, SP.getRS("capillary_failed_GetExternalId"), SP.getRS("capillary_failed_title"), JOptionPane.ERROR_MESSAGE);
            } else {
                personSelected = true;
                
                // Confirm the external ID that was sent
                DlgMessage.showMessage(this, "Capillary external ID has been sent to Ap21 POS: ID = " + externalId);
            }
        }
    }      
    
    private void setPersonFromCapillaryCustNew(String custJson) {
        CapillaryResult capillaryResult = CapillaryUtils.loadCapillaryResult(custJson);
        
        if (capillaryResult == null) {
            personSelected = false;
            DlgMessage.showMessage(this, SP.getRS("capillary_failed_GetCustomer"), SP.getRS("capillary_failed_title"), JOptionPane.ERROR_MESSAGE);
        } else if (!capillaryResult.response.status.success) {
            personSelected = false;
            DlgMessage.showMessage(this, capillaryResult.response.status.message, SP.getRS("capillary_failed_title"), JOptionPane.ERROR_MESSAGE);
        } else {
            // Obtain the common object from result
            customer = CapillaryUtils.getCapillaryCustomer(capillaryResult);
            
            this.externalId = customer.getExternalId();
            this.peridx = CapillaryUtils.getPeridxFromDatabase(externalId);
            
            if (this.peridx < 0) {
                // This treated as an error
                personSelected = false;

                DlgMessage.showMessage(this, SP.getRS("capillary_failed_GetExternalId"), SP.getRS("capillary_failed_title"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }    
    
    // Getters
    public long getPersonId() {
        return peridx;
    }

    public String getExternalId() {
        return externalId;
    }
    
    public String getDocketNumber() {
        return docketNumber;
    }
    
    public String getCustomerJson() {
        return custJson;
    }
    
    public CapillaryCustomer getCapillaryCustomer() {
        setPersonFromCapillaryCustNew(custJson);
        return customer;
    }
    
    public void loadPage() {
        String url = baseUrl;
        
        url += "?till=" + username;
        url += "&password=" + password;
        
        // Load the page
        browserControl.loadURL(url);
    }
    
    public boolean hasFailedToLoad() {
        return failedToLoad;
    }

    public boolean isPersonSelected() {
        return personSelected;
    }

    @Override
    public void close() throws Exception {
        // Clean up the browser control
        if (browserControl != null) {
            browserControl.disposeBrowserObjects();
        }
        
        // Clean up the key dispatcher
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Listen for escape in the browser view as well
        if (isActive()) {
            processKeyEvent(event);
        }

        // Return false inorder that the key event is processed normally
        return false;        
    }
    
    // Embedded class that listens for javascript callbacks into java
    public class JavaBridge {
        @JsAccessible
        public void memberProfile_addToSale(String externalId) {
            // Set the person ID based on the card number/externalID
            setPersonFromCapillary(externalId);

            // Close this form
            setVisible(false);
        }

        @JsAccessible
        public void memberProfile_returnToPOS() {
            // Cancelled out of this form
            setVisible(false);
        }

        @JsAccessible
        public void memberProfile_loadTransaction(String externalId, String transactionId) {
            // Keep the transaction ID as the docket number
            docketNumber = transactionId;

            // Set the person ID based on the card number/externalID
            setPersonFromCapillary(externalId);

            // Close this form
            setVisible(false);
        }
        
        @JsAccessible
        public void memberProfile_loadNewCustomer(String customerJson) {
            RollingLog.log(RollingLog.LogType.CAPILLARY, Level.CONFIG, 
                    String.format("Cap Cust response : %s", customerJson));
            
            custJson = customerJson;
        }    
    }
}
