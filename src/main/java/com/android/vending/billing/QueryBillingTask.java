package com.android.vending.billing;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryBillingTask extends AsyncTask<BillingParameters, Void, Integer> {
	IInAppBillingService mService;
	
	private JSONObject jsonReturn = null;
	
	public interface QueryBillingDelegate { 
        void queryComplete(Integer iReturn, JSONObject jsonProduct);
    }
	private QueryBillingDelegate delegate;
    
    
	public QueryBillingTask(QueryBillingDelegate del) {
    	this.delegate = del;
    }
	

    @Override
    protected Integer doInBackground(BillingParameters... params) {
    	int iReturn = 0;
    	String productId = params[0].productId;		
    	String packageName = params[0].packageName;		
    	mService = params[0].mService;
    	
    	Log.i(getClass().getSimpleName(), "Query In-App Purchases: " + productId);
    	
    	ArrayList<String> skuList = new ArrayList<String> ();
		skuList.add(productId);
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		
		try {
			if (mService == null) {
				Log.e(getClass().getSimpleName(), "mService is null");
				return -1;
			}
			
			Bundle skuDetails = mService.getSkuDetails(3, packageName, "inapp", querySkus);
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				
				for (String thisResponse : responseList) {
				    JSONObject json = new JSONObject(thisResponse);
				    String sku = json.getString("productId");
				    String title = json.getString("title");
				    String price = json.getString("price");

				    Log.i(getClass().getSimpleName(), "In-App Purchase SKU: " + sku);
				    Log.i(getClass().getSimpleName(), "In-App Purchase Name: " + title);
				    Log.i(getClass().getSimpleName(), "In-App Purchase Price: " + price);
				    
				    if (sku.equalsIgnoreCase(productId)) {
				    	Log.i(getClass().getSimpleName(), "In-App Purchase - FOUND EVENT");
				    	jsonReturn = json;
				    	iReturn = 1;
				    }
				}
				

				
	        	Bundle ownedItems = mService.getPurchases(3, packageName, "inapp", null);
	        	response = ownedItems.getInt("RESPONSE_CODE");
	        	if(response == 0) {
	        	   ArrayList<String> ownedSkus =
	        	      ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	        	   ArrayList<String>  purchaseDataList =
	        	      ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	        	   ArrayList<String>  signatureList =
	        	      ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
	        	   ownedItems.getString("INAPP_CONTINUATION_TOKEN");

	        	   Log.i(getClass().getSimpleName(), "In-App Purchased Items Count: " + purchaseDataList.size());
	        	   
	        	   for (int i = 0; i < purchaseDataList.size(); ++i) {
	        	      String purchaseData = purchaseDataList.get(i);
	        	      String signature = signatureList.get(i);
	        	      String sku = ownedSkus.get(i);
	        	   
	        	      Log.i(getClass().getSimpleName(), "In-App Purchase SKU: " + sku);
	        	      Log.i(getClass().getSimpleName(), "In-App Purchase Data: " + purchaseData);
	        	      Log.i(getClass().getSimpleName(), "In-App Purchase Signature: " + signature);
	        	      
	        	      if (sku.equalsIgnoreCase(productId)) {
	        	    	  return 2;
	        	      }
	        	   }
	        	}
			}
			
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    	return iReturn;
    }

    @Override
    protected void onPostExecute(Integer intReturn) {
    	Log.i(getClass().getSimpleName(), "In-App Purchase Return Value: " + intReturn);  
    	if (delegate != null) {
   		 	delegate.queryComplete(intReturn, jsonReturn);
    	} else {
   		 	Log.i(getClass().getSimpleName(), "NO DELEGATE DEFINED");  
    	}
    }
    
}
