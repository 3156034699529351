/*
 * Books an Australia Post shipment for a customer order and saves its label. requestDespatch calls
 * createPackingOrder, which builds a Shipment from the DespatchInfo and the store location query,
 * looks up one product id by total pack count, and sends the Gson payload through the
 * "aps_create_packing_order" online query. From the XML reply it takes the connote, label URL and
 * shipment id. It then downloads the label and inserts a manifest row. printLabels opens the file
 * named in lastGeneratedLabelFilename, so it relies on an earlier requestDespatch on the same
 * instance.
 */
package jpos.custorder.auspost;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;

import jpos.DlgMessage;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.XMLUtils;
import jpos.custorder.DespatchInfo;
import jpos.custorder.Despatcher;
import jpos.custorder.Pack;
import jpos.custorder.ShippingLabelFilePurge;
import jpos.logging.RollingLog;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.jdom.Element;

public class AustraliaPost extends Despatcher
{		
	/**
	 * The three credentials go into both the request headers and the product-id query string, and
	 * hasCredentials needs all three.
	 */
	String accountNo = "";
	String apiKey = "";
	String apiPassword = "";
	
	String carrierName = "";
	String carrierIdx = "";
	String freightOption = "";
	
	/**
	 * Passed to ShippingLabelFilePurge for both label folders after every requestDespatch,
	 * whatever its outcome.
	 */
	int purgeTime=0;

	/**
	 * Copied onto every Item that buildShipment creates.
	 */
	boolean authority_to_leave=false;
	
    /**
     * Total attempts per label download, shared by all instances. With 10, attempts 0 to 8 fail
     * silently and only attempt 9 logs its error.
     */
    private static int downloadRetry = 10;
    
    String origDescription = "";
	
	public AustraliaPost (String accountNo, String apiKey, String apiPassword, 
						  String carrierIdx, String carrierName, String freightOption, boolean authToLeave, int purgeTime)
	{
		this.accountNo=accountNo;
		this.apiKey=apiKey;
		this.apiPassword=apiPassword;
		
		this.carrierIdx=carrierIdx;
		this.carrierName=carrierName;
		
		this.freightOption=freightOption;
		
		this.authority_to_leave=authToLeave;
			
	    this.purgeTime=	purgeTime;
	}
	
	@Override
	public String getDespatcherTitle() {

		if (isManualMode())
			return SP.getRS("Manual_Despatch");
		else
			return SP.getRS("AusPost_Despatch");
	}
	
	@Override
	public String getSwitchModeButtonText() {

		// The text names the mode a press would switch to, so outside manual mode the button
		// offers manual mode.
		if (!isManualMode())
			return SP.getRS("Manual_Switch");
		else
			return SP.getRS("AusPost_Switch");
	}
	
	@Override
	public boolean hasCredentials() {
		
		// Returns false as soon as any one of account number, key or password is null or empty.
		if ((StringUtils.isNullOrEmpty(accountNo))||(StringUtils.isNullOrEmpty(apiKey))||(StringUtils.isNullOrEmpty(apiPassword)))
			return false;
		else
			return true;
		
	}
	
	/**
	 * Null or empty input gives "n/a", so "" becomes "n/a", while "Unit 4" is returned unchanged.
	 */
	public String DefaultAddressField(String field)
	{
		if (StringUtils.isNullOrEmpty(field))
			return "n/a";
		else
			return field;
	}
    
    /**
     * On FileNotFoundException the user-facing message is left in printError and null is returned,
     * so callers must check for null.
     */
    private FileOutputStream CreateNewFileStream(String filename)
    {
    	try
    	{
			return new FileOutputStream(filename);
		}
    	catch (FileNotFoundException e)
    	{
    		printError = SP.getRS("Cannot_open_file_X_is_it_in_use_by_another_program", filename);
			return null;
		}
    }
        
	/**
	 * Closing the BufferedOutputStream at the end of the try also closes the FileOutputStream it
	 * wraps.
	 */
	private void writeToDisk(byte[] content, FileOutputStream fileStream) throws IOException
    {
		try (BufferedOutputStream bos = new BufferedOutputStream(fileStream))
		{
			
			bos.write(content);
			bos.flush();		
		}
		
    }
	
	public String escapeXml(String s) {

		// replaceAll takes a regular expression, and a null s throws NullPointerException here.
		String sTmp1 = s.replaceAll("[\\u2018\\u2019]", "'");
		sTmp1 = sTmp1.replaceAll("[\\u201C\\u201D]", "\"");
	   // The ampersand is replaced first so the ampersands of the entities added after it are not
	   // escaped again. Curly quotes were already turned into straight ones, so they also end up
	   // as &quot; or &apos;. Example: a<b becomes a&lt;b.
	   return sTmp1.replaceAll("&", "&amp;").replaceAll(">", "&gt;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;");
	}
	
	/**
	 * Returns false when no shipment can be built or the log write fails. Other exceptions, such
	 * as a malformed reply, propagate to requestDespatch.
	 */
	private boolean createPackingOrder(DespatchInfo despatchInfo) throws Exception
	{
		
		Payload payload = new Payload();
		
		payload.headers.AccId=accountNo;
        payload.headers.ApiKey=apiKey;
        payload.headers.ApiPassword=apiPassword;
        
        payload.headers.Vhidx=despatchInfo.getOriginalVhidx();
        payload.headers.CustOrderNum =despatchInfo.getCustomerOrderNumber();
				
		payload.shipment = buildShipment(despatchInfo);
		// Null means the store location reply had no tradename.
		if (payload.shipment == null)
			return false;
		
		Gson gson = new Gson();
		
		// This string still holds the API key and password and is what the online query receives.
		String json = gson.toJson(payload);
		// The log gets the request without the API key and password.
		JsonObject logged = gson.toJsonTree(payload).getAsJsonObject();
		// toJsonTree builds a separate tree, so removing the keys here leaves the json string
		// above unchanged.
		logged.getAsJsonObject("headers").remove("ApiKey");
		logged.getAsJsonObject("headers").remove("ApiPassword");
        
        try
        {
        	// If writing the request log throws, the request is never sent and the order is not
        	// created.
        	RollingLog.log(RollingLog.LogType.AUSPOST, Level.INFO, "Shipment Request" + System.lineSeparator() + logged);
        }
        catch (Exception e)
        {
        	RollingLog.log(RollingLog.LogType.AUSPOST, logged.toString(), e);
			return false;
        }
        
        //Get Response
        Element result = SP.sParams.OnlineQueryProvider.getOnlineQuery("aps_create_packing_order", json).getXML();
		
	    try
        {
        	RollingLog.log(RollingLog.LogType.AUSPOST, Level.INFO, "Shipment Response" + System.lineSeparator() + XMLUtils.toString(result));
        }
        catch (Exception e)
        {
        	RollingLog.log(RollingLog.LogType.AUSPOST, logged.toString(), e);
			return false;
        }
        
	    // Only the first item of itemList is read. A reply lacking itemList or item makes getChild
	    // return null, so this line throws and requestDespatch reports false.
	    String connote = result.getChild("itemList").getChild("item").getAttributeValue("connoteId");
	    String itemid = result.getChild("itemList").getChild("item").getAttributeValue("itemId");
	    String labelURL = result.getAttributeValue("labelURL");
	    String shipmentId = result.getAttributeValue("shipmentId");
		
        despatchInfo.setConnoteNumber(connote);
        
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
	    
		// The ready time is the local clock formatted in the default locale's date-time style.
		despatchInfo.setReadyDateTime(dateFormat.format(new Date()));
		despatchInfo.setCarrierIdx(this.carrierIdx);
		despatchInfo.setCarrierName(this.carrierName);
	    
	    // The final carrier is the configured one, matching canDoDynamicCarrierAllocation
	    // returning false.
	    despatchInfo.setFinalCarrierIdx(this.carrierIdx);

	    // Kept in a field because printLabels opens this same file later.
	    lastGeneratedLabelFilename = generateLabelsFilename(despatchInfo);
	    
		boolean shipping = DownloadFileRetry(labelURL, lastGeneratedLabelFilename);
		if (!shipping)
			DlgMessage.showMessage(null, SP.getRS("Cannot_Download_Label"), StoreParams.res.getString("Stop"), 1);

		// Runs even when the label download failed, so the order is still recorded and, once
		// recorded, reported as despatched. With no pack of count above zero the item list is
		// empty, get(0) throws, and requestDespatch returns false.
		if (!saveDataToDatabase(shipmentId, despatchInfo.getConnoteNumber(), despatchInfo.getCustomerOrderNumber(), labelURL, payload.shipment.items.get(0).product_id, despatchInfo.getCarrierName()))
			return false;
	
		// Reached only after the manifest insert succeeds, so this always returns true.
		despatchInfo.setDespatchSuccessful(true);
		
	    return despatchInfo.getDespatchSuccessful();
	}
	
	/**
	 * Maps the customer to the recipient and the store to the sender, then adds one Item per
	 * counted pack. Every item receives one product id and group, looked up from the total count.
	 */
	private Shipment buildShipment(DespatchInfo despatchInfo) 
	{
		
		Shipment shipment = new Shipment();
		
		shipment.customer_reference_1 = despatchInfo.getCustomerOrderNumber();	
		shipment.email_tracking_enabled=true; 
		
		shipment.to.name=despatchInfo.getCustomerName();
		shipment.to.business_name=despatchInfo.getCompanyName();
		// Both address lines are sent as given, including null ones.
		shipment.to.lines=new String[] {despatchInfo.getAddressLine1(), despatchInfo.getAddressLine2()};
        shipment.to.suburb=despatchInfo.getCity();
        shipment.to.state=despatchInfo.getState();
        shipment.to.postcode=despatchInfo.getPostcode();
        
        shipment.to.phone=despatchInfo.getBestPhoneNumber();
        shipment.to.email=despatchInfo.getEmail();
	
		Element storeInfo = SP.sParams.OnlineQueryProvider.getOnlineQuery("get_store_location_info", "").getXML();
		
		// Only tradename is required. A missing address line becomes an empty string, and any
		// other missing attribute stays null.
		if (storeInfo.getAttribute("tradename")==null)
		{
			String errorMsg = "No trade store name Found";
			PosUtils.logError(errorMsg);
			return null;
		}				
		
		shipment.from.name=storeInfo.getAttribute("tradename").getValue();
		shipment.from.lines=new String[] {storeInfo.getAttribute("address1")!=null ? storeInfo.getAttribute("address1").getValue() : "",
				storeInfo.getAttribute("address2")!=null ? storeInfo.getAttribute("address2").getValue() : ""};
		shipment.from.suburb=storeInfo.getAttribute("city")!=null ? storeInfo.getAttribute("city").getValue() : null;
		// The state is upper-cased, so "vic" becomes "VIC".
		shipment.from.state=storeInfo.getAttribute("state")!=null ? storeInfo.getAttribute("state").getValue().toUpperCase() : null;
		shipment.from.postcode=storeInfo.getAttribute("postcode")!=null ? storeInfo.getAttribute("postcode").getValue() : null;
		shipment.from.phone=storeInfo.getAttribute("phone")!=null ? storeInfo.getAttribute("phone").getValue() : null;
	    
	    int packCount=0;
	    
	    for (jpos.custorder.Pack pack : despatchInfo.getPacks()) 
		{	    	    		
	    	if (pack.getCount()>0)
	    	{
	    		// A pack with count 3 adds three identical items. Packs with counts 2 and 1 give
	    		// packCount 3, and counts of zero or below add nothing.
	    		for (int i=0; i<pack.getCount();i++)
	    		{
					Item item = new Item();		
					item.packaging_type=pack.getAlternativeName(); 
			        item.weight=String.valueOf(pack.getWeight());
			        item.width=String.valueOf(pack.getWidth());
			        // The pack's depth is sent as the item height.
			        item.height=String.valueOf(pack.getDepth());
			        item.length=String.valueOf(pack.getLength());
			        item.authority_to_leave=authority_to_leave;		      
			
			        shipment.items.add(item);
			        
			        packCount++;
	    		}
	    	}
	    	
		}
	    
	    //Use packCount to get product ID
	    String payload = accountNo + "," + carrierIdx + "," + freightOption + "," + packCount + "," + apiKey + "," + apiPassword; 
	    
	    // The comma-joined string holds account, carrier index, freight option, packCount, key and
	    // password in that order.
	    Element productPayload = SP.sParams.OnlineQueryProvider.getOnlineQuery("aps_get_product_id",payload ).getXML();
        
	    String productId = productPayload.getAttributeValue("productId");
	    // A missing group falls back to "Parcel Post", while a missing productId leaves product_id
	    // null.
	    String productGroup = productPayload.getAttributeValue("group")!=null ? productPayload.getAttributeValue("group") : "Parcel Post";

	    for (Item item : shipment.items) 
	    {
	    	item.product_id=productId;
	    	item.group=productGroup;
	    }
	   
		return shipment;
	}

	/**
	 * Open the label file
	 */
	@Override
	public boolean printLabels(DespatchInfo despatchInfo) 
	{

		// Cleared first so an error from an earlier print is not reported again.
		printError = null;
		
		try {
			// openDocument returns error text. Null or empty means the label opened.
			String labelError = SP.sParams.PrinterProvider.openDocument(lastGeneratedLabelFilename);
			
		    if (!StringUtils.isNullOrEmpty(labelError)) 
		    {
		        printError = labelError;
		    }
		    
		} catch (Exception e) {
			
			// In this path printError stays null, so false is returned without a message.
			e.printStackTrace();
			
			return false;
		}
		
	    if (StringUtils.isNullOrEmpty(printError))
	    {
	       return true;
	    }
	    else
	    {
	       return false;
	    }
	}
	
	@Override
	public boolean requestDespatch(DespatchInfo despatchInfo) 
	{
		try 
		{
			// Any exception, including a malformed reply or a failed insert, is logged and becomes
			// false.
			return createPackingOrder(despatchInfo);
			
		} catch (Exception e) 
		{
			PosUtils.logError(e);
		    
			return false;
		}
		finally 
		{
			//Purge
			ShippingLabelFilePurge.getDefault().purgeFolder(SP.sParams.getDeliveryLabelLogDirectory(), purgeTime);
			// Runs in finally, so both folders are purged after success and failure alike.
			ShippingLabelFilePurge.getDefault().purgeFolder(SP.sParams.getDeliveryLabelDirectory(), purgeTime);
		}
	}
	
	@Override
	public boolean canDoDynamicCarrierAllocation() {

		return false;
	}
	
	private boolean saveDataToDatabase(String shipmentId,  String connoteId, String orderId,  String labelUrl, String productId, String carrierName)
	{
		try {
			
		    // The id comes from the AUSPOST_MANIFEST_ID generator and the shipment date from the
		    // database clock. MANIFESTED starts at 0.
		    String queryId = "INSERT INTO AUSPOST_MANIFEST(ID, SHIPMENT_ID, SHIPMENT_DATE, CONNOTE, CORDER_NUM, FREIGHT_OPTION, CARRIERIDX, LABEL_URL, PRODUCT_ID, CARRIER_NAME, MANIFESTED) VALUES ((SELECT GEN_ID(AUSPOST_MANIFEST_ID, 1 ) FROM RDB$DATABASE),?,CURRENT_TIMESTAMP(2),?,?,?,?,?,?,?,0)";
		    
			// The statement uses the shared SP.sParams.conn and is closed by the
			// try-with-resources.
			try (PreparedStatement stmt = SP.sParams.conn.prepareStatement(queryId)) {				
			    
		          //Load parameter values
		    	stmt.setString(1, shipmentId);		    	
		        stmt.setString(2, connoteId);
		        stmt.setString(3, orderId);
		        stmt.setString(4, this.freightOption);
		        stmt.setString(5, this.carrierIdx);
		        stmt.setString(6, labelUrl);
		        stmt.setString(7, productId);
		        stmt.setString(8, carrierName);
		          
		        stmt.executeUpdate();
			}

			// Any exception during prepare or insert is logged and the method returns false.
			return true;
		
		} catch (Exception e) {

			PosUtils.logError(e);
			return false;
		}
	}
	
	/**
	 * Only a 200 status with a body writes the file. Any other status logs a warning even when
	 * suppressErrors is true and returns false.
	 */
	private boolean DownloadFile(String url, String filePath, boolean suppressErrors)
	{
		
		CloseableHttpClient httpClient = HttpClients.createDefault();
		HttpGet httpGet = new HttpGet(url); 
		
		CloseableHttpResponse response = null;
		
		// The client and its response are closed on every path, so no connection is left open.
		try
		{
			try
			{
				response = httpClient.execute(httpGet);
			}
			catch (Exception e)
			{
				if (!suppressErrors)
				{
					PosUtils.logError("Failed to get " + url);
					PosUtils.logError(e);
				}
			
				return false;
			}
		
		    HttpEntity entity = response.getEntity();
	    
		    if (entity != null && response.getStatusLine().getStatusCode() == 200) 
		    {
	    	
		    	// Opening the FileOutputStream truncates an existing file at filePath.
		    	try (FileOutputStream file = new FileOutputStream(filePath))
		    	{
		    
				    // BufferedHttpEntity reads the whole body into memory before writing it to the
				    // file.
				    BufferedHttpEntity inputStream = new BufferedHttpEntity(entity);
			    
				    inputStream.writeTo(file);
			    
				    file.flush();			    
				
					return true;
								
				} 
				catch (IOException e) 
				{
					if (!suppressErrors)
					{	
						PosUtils.logError("Failed to save " + url + " to  "  + filePath);
						PosUtils.logError(e);
					}
				
					return false;
				}
		    }
		    else
		    {	    	
		    	RollingLog.log(RollingLog.LogType.AUSPOST, Level.WARNING, "Saving File: " + url + " " + filePath);
		    }
	    
		    return false;
		}
		finally
		{
			// Runs on every return path, so both response and client are closed, and a null
			// response is tolerated by closeQuietly.
			HttpClientUtils.closeQuietly(response);
			HttpClientUtils.closeQuietly(httpClient);
		}
	}
	
	private Boolean DownloadFileRetry(String url, String filePath)
    {
        // A null or empty URL fails at once with no request made.
        if (StringUtils.isNullOrEmpty(url))
            return false;

        for (int count = 0; count < downloadRetry; count++)
        {
            Boolean result;
            // Attempts follow each other with no delay, and only the last one is allowed to log
            // its error.
            if (count == downloadRetry -1 )
                result = DownloadFile(url, filePath, false);
            else
            	result = DownloadFile(url, filePath, true);

            if (result)
                return result;
        }

        return false;
    }
	
	//---------------------------
	//AustraliaPost Payload
    //---------------------------
	
	public class Payload
	{							
		/**
		 * Gson turns field names into JSON keys, so the body has "headers" and "shipment" objects.
		 */
		public PayloadHeader headers = new PayloadHeader();														      
		public Shipment shipment = new Shipment();   
	}
	
	public class PayloadHeader
	{							
		public String AccId;
		public String ApiKey;
		public String ApiPassword;

		/**
		 * Taken from DespatchInfo.getOriginalVhidx.
		 */
		public long Vhidx;
		public String CustOrderNum;
	}
	

    public class Shipment 
	{
        public String customer_reference_1; //Order ID
        public boolean email_tracking_enabled;
        public Address from = new Address();
        public Address to = new Address();        
        /**
         * Items keep the order of the packs and of each pack's count.
         */
        public Vector <Item> items = new Vector<Item>();
	}
	
    public class Address 
	{
        public String name;
        public String business_name;
        public String[] lines;
        public String suburb;
        public String state;
        public String postcode;
        /**
         * Not set by buildShipment. Gson leaves out null fields by default, so no country key is
         * sent.
         */
        public String country;
        
        public String phone;
        public String email;
					
	}
	
    public class Item 
	{
		/**
		 * Never set here, so by default Gson omits it from the request.
		 */
		public String item_reference;
		public String product_id;
		public String group;
		public String packaging_type;
        public String weight;
        public String length;
        public String width;
        public String height;
        public boolean authority_to_leave;
		
	}
    
	
}
