/*
 * Loyalty redemption panel that shows a remote redemption page in a BrowserControl and reads the
 * result back through a JavaScript bridge. init reads the setup and prepares the browser with
 * window.storeportal and title syncing; load then opens the page with the till credentials, card
 * number and transaction total in the query string. When the page calls
 * memberProfile_redemptiondata, the parsed amount, points and coupon are stored on the panel and
 * the parent dialog is closed with OK. destroyPanel releases the browser and the shared engine
 * afterwards.
 */
package jpos.capillary;

import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.event.TitleChanged;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsObject;

import java.awt.BorderLayout;
import java.awt.Dimension;

import jpos.DlgManualLoyaltyDiscount;
import jpos.LoyaltyRedemptionPanel;
import jpos.PosUtils;
import jpos.RestRequest;
import jpos.browser.BrowserControl;

public class CapillaryLoyaltyRedemptionPanel extends LoyaltyRedemptionPanel {
    // Instance objects
    private BrowserControl browserControl;
    private String baseUrl;
    private String redeemRewardJson;
    private String username;
    private String password;
    private String externalId;
    private double pointsToBeRedeemed;
    private double pointsBalance;
    private String couponCode;

    // Constructors
    public CapillaryLoyaltyRedemptionPanel(DlgManualLoyaltyDiscount parentDlg) {
        super(parentDlg);
        
        try {
            // An exception from init is logged rather than thrown, so the panel can exist without
            // a browser; destroyPanel checks for that null.
            init();
        }
        catch(Exception ex) {
            PosUtils.logError(ex);
        }
    }
    
    private void init() {
        getParentDlg().setAcceptOnEnter(false);
        
        // Layout in a border layout
        setLayout(new BorderLayout());
        
        // Load settings
        CapillaryLoyaltySetup setup = new CapillaryLoyaltySetup();
        
        // Settings are read once here, so later setup changes reach only new panels.
        baseUrl = RestRequest.formatBaseURL(setup.getRedemptionScreenUrl());
        username = setup.getUsername();
        // The processed password, not the stored setting, is what loadPage puts in the URL.
        password = CapillaryUtils.getMd5Password(setup.getPassword());
        
        // Add the embedded browser
        browserControl = new BrowserControl();
        
        // Each frame injection exposes a new JavaBridge as window.storeportal, so the page can
        // call memberProfile_redemptiondata.
        browserControl.getBrowser().set(InjectJsCallback.class, params -> {
            JsObject value = (JsObject)params.frame().executeJavaScript("window");
            value.putProperty("storeportal", new JavaBridge());
            return InjectJsCallback.Response.proceed();
        });
        
        // Update the dialog title dynamically
        browserControl.getBrowser().on(TitleChanged.class, event -> {
            // The dialog title follows the loaded page's title.
            getParentDlg().setTitle(event.browser().title());
        });

        add(browserControl, BorderLayout.CENTER);
        
        // Default to 600x600 size
        setPreferredSize(new Dimension(600, 600));
        
        // Set the initial divider position
        
        browserControl.initialiseSplitterPosition(600);
    }
    
    @Override
    public void destroyPanel() {
        // Clean up the browser control
        if (browserControl != null) {
            // Also closes the shared BrowserEngine, so browsers created later start a new engine.
            browserControl.disposeBrowserObjects();
        }
    }
    
    @Override
    public void load() {
        loadPage();
    }
    
    public void loadPage() {
        // Parameters are appended in order, e.g. username T1 and card 123 give
        // ?till=T1&password=...&externalId=123&balanceAmount= followed by the transaction total.
        String url = baseUrl;
        
        url += "?till=" + username;
        url += "&password=" + password;
        url += "&externalId=" + getLoyaltyInfo().getCardNo();
        url += "&balanceAmount=" + getTransactionTotal();
        
        // Load the url
        browserControl.loadURL(url);
    }
    
    // Getters and Setters
    public String getRedeemRewardJson() {
        return redeemRewardJson;
    }

    /**
     * Points the page asked to redeem, set by the bridge; zero until the page reports back.
     */
    public double getPoints() {
        return pointsToBeRedeemed;
    }

    public void setPoints(double points) {
        this.pointsToBeRedeemed = points;
    }

    public double getPointsBalance() {
        return pointsBalance;
    }

    public void setPointsBalance(double points) {
        this.pointsBalance = points;
    }
    
    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    // Embedded class that receives javascript callbacks into java
    public class JavaBridge {
        /**
         * JsAccessible lets page script call this as
         * window.storeportal.memberProfile_redemptiondata(json).
         */
        @JsAccessible
        public void memberProfile_redemptiondata(String redeemJson) {
            // Raw JSON is kept even when parsing fails, so getRedeemRewardJson still returns it.
            redeemRewardJson = redeemJson;
            
            CapillaryRedemption redeemData = CapillaryUtils.loadCapillaryRedemptionData(redeemJson);
            
            // The dialog is closed with OK after every call, even when the JSON could not be
            // parsed, so callers must check the stored values rather than the dialog result.
            if (redeemData != null) {
                // Amount, points and balance are copied only for redeemable data; the coupon is
                // taken independently, so a non-redeemable result can still set a coupon.
                if (redeemData.isRedeemable) {
                    setAmount(redeemData.maxAmountCanBeRedeemed);
                    setPoints(redeemData.pointsToBeRedeemed);
                    setPointsBalance(redeemData.currentPointsBalance);
                }
                
                if (redeemData.couponCode != null) {
                    setCouponCode(redeemData.couponCode);
                }
            }
            
            // End the dialog with an OK
            getParentDlg().okDialog();
        }
    }
}
